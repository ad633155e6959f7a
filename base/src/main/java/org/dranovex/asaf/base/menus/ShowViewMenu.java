/*
 * Keeps one menu entry for each AppView delivered to this component, and a click makes that view's
 * dockable visible and focused. addView is bound through a multiple, optional @Reference; it
 * creates an item and records it under the view's unique id, which removeView uses to take the
 * item out again. The listener does not use the map: it looks the dockable up by the item's name
 * through the dock controller.
 */
package org.dranovex.asaf.base.menus;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import bibliothek.gui.dock.common.SingleCDockable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppMenu;
import org.dranovex.asaf.core.AppView;
import org.dranovex.asaf.core.Utils;

@Component(properties = { "menu.name:String=showView",
        "menu.icon:String=icons/none.png", "menu.priority:Integer=200",
        "menu.path:String=window#900" }, provide = AppMenu.class)
public class ShowViewMenu extends AppMenu {

    private static final long serialVersionUID = 5778585098933196602L;

    // Maps a view's unique id to its menu item, so removeView can find the item to remove.
    private Map<String, JMenuItem> menuItemMap = new HashMap<String, JMenuItem>();

    private ActionListener listener = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            JMenuItem mi = (JMenuItem) e.getSource();

            App app = Utils.getService(bundleContext, App.class);

            // The lookup goes to the dock controller by id, so an id unknown there yields null and
            // the click does nothing.
            SingleCDockable viewer = app.getDockController().getSingleDockable(
                    mi.getName());

            if (viewer != null) {
                // Refreshing the view's UI delegates before showing it applies the current look
                // and feel to its components.
                SwingUtilities.updateComponentTreeUI(viewer.intern()
                        .getComponent());

                viewer.setVisible(true);

                app.getDockController().getController().setFocusedDockable(
                        viewer.intern(), true);
            }
        }
    };

    @Override
    public boolean isRemovable() {
        return true;
    }

    @Reference(type = '*')
    void addView(AppView source, Map<String, Object> props) {
        JMenuItem menuItem = addMenuItem(source);
        menuItemMap.put(source.getUniqueId(), menuItem);
    }

    void removeView(AppView source, Map<String, Object> props) {
        remove(menuItemMap.remove(source.getUniqueId()));
    }

    // Takes a SingleCDockable, which is why addView can pass an AppView. Title text and icon come
    // from the dockable's intern() form, and the item name carries the unique id that the listener
    // uses.
    private JMenuItem addMenuItem(SingleCDockable viewer) {
        JMenuItem menuItem = new JMenuItem(viewer.intern().getTitleText());
        menuItem.setIcon(viewer.intern().getTitleIcon());
        menuItem.setName(viewer.getUniqueId());
        menuItem.addActionListener(listener);

        add(menuItem);

        return menuItem;
    }

}
