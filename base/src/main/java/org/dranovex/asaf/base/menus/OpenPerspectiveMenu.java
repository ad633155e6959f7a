/*
 * Shows every dock layout, including the default, as radio items and loads the chosen one as the
 * current perspective. initMenu rebuilds the list from the dock controller and marks the current
 * perspective as selected. processEvent calls initMenu again when an event's new value is
 * "perspective", which matches this component's own menu.group property.
 */
package org.dranovex.asaf.base.menus;

import aQute.bnd.annotation.component.Component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButtonMenuItem;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppMenu;
import org.dranovex.asaf.core.Utils;

@Component(properties = { "menu.name:String=openPerspective",
        "menu.group:String=perspective", "menu.icon:String=icons/none.png",
        "menu.priority:Integer=100", "menu.path:String=window#900" }, provide = AppMenu.class)
public class OpenPerspectiveMenu extends AppMenu {

    private static final long serialVersionUID = 5778585098933196602L;

    private ButtonGroup group = new ButtonGroup();

    private ActionListener listener = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            JRadioButtonMenuItem mi = (JRadioButtonMenuItem) e.getSource();

            App app = Utils.getService(bundleContext, App.class);

            app.loadPerspective(mi.getName());
        }
    };

    @Override
    public boolean isRemovable() {
        return true;
    }

    @Override
    public void initMenu(App app) {
        // A null app marks the menu as not initialised and leaves any existing items in place.
        if (app == null) {
            setInited(false);
            return;
        }

        // Replacing the group, not only removing the items, stops old buttons from sharing
        // selection state with the new ones.
        removeAll();
        group = new ButtonGroup();

        JRadioButtonMenuItem menuItem;

        for (String layout : app.getDockController().layouts()) {
            menuItem = new JRadioButtonMenuItem(layout);
            menuItem.setName(layout);
            menuItem.addActionListener(listener);

            group.add(menuItem);
            add(menuItem);
            
            // Selection is set after the item joins the group, so the ButtonGroup deselects any
            // other item that was marked.
            if (layout.equals(app.getCurrentPerspective()))
                menuItem.setSelected(true);
        }

        setInited(true);

    }
    
    @Override
    public void processEvent(PropertyChangeEvent e) {
        String groupName = (String) e.getNewValue();

        // Events whose new value is another string or null are ignored.
        if ("perspective".equals(groupName)) {
            App app = Utils.getService(bundleContext, App.class);
            initMenu(app);
        }
    }
}
