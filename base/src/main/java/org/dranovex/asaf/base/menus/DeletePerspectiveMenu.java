/*
 * Builds a menu that lists saved dock layouts as radio items. Choosing one deletes that layout
 * after a yes/no confirmation. initMenu clears the menu and refills it from the dock controller's
 * layouts, always skipping the default perspective. processEvent calls initMenu again whenever an
 * event's new value is "perspective", so the list follows later changes to the layouts. A deletion
 * first loads the default perspective if the chosen layout is the current one, then removes the
 * layout and calls fireEvent.
 */
package org.dranovex.asaf.base.menus;

import aQute.bnd.annotation.component.Component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;

import javax.swing.ButtonGroup;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppMenu;
import org.dranovex.asaf.core.Constants;
import org.dranovex.asaf.core.Utils;

@Component(properties = { "menu.name:String=deletePerspective",
        "menu.group:String=perspective", "menu.icon:String=icons/none.png",
        "menu.priority:Integer=700", "menu.path:String=window#900" }, provide = AppMenu.class)
public class DeletePerspectiveMenu extends AppMenu {

    private static final long serialVersionUID = 5778585098933196602L;

    private ButtonGroup group = new ButtonGroup();

    // Each item's name is its layout name, so the listener reads which layout to delete from the
    // event source rather than from stored state.
    private ActionListener listener = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            JRadioButtonMenuItem mi = (JRadioButtonMenuItem) e.getSource();

            App app = Utils.getService(bundleContext, App.class);

            if (JOptionPane.showConfirmDialog(
                    null,
                    rb.getString("confirmDeletePerspective.text",
                            new String[] { mi.getName() }),
                    rb.getString("deletePerspective.Dialog.title", new String[0]),
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {

                // Loading the default perspective first means the current perspective is never the
                // layout just deleted; the default itself is never offered here, so it cannot be
                // removed this way.
                if (mi.getName().equals(app.getCurrentPerspective()))
                    app.loadPerspective(Constants.DEFAULT_PERSPECTIVE);

                app.getDockController().delete(mi.getName());

                fireEvent();
            }
        }
    };

    @Override
    public boolean isRemovable() {
        return true;
    }

    @Override
    public void initMenu(App app) {
        if (app == null) {
            setInited(false);
            return;
        }

        // Clearing the items and creating a fresh ButtonGroup lets this method run repeatedly
        // without stacking duplicate items or leaving stale buttons in the old group.
        removeAll();
        group = new ButtonGroup();

        JMenuItem menuItem = null;

        for (String layout : app.getDockController().layouts()) {
            if (Constants.DEFAULT_PERSPECTIVE.equals(layout))
                continue;

            menuItem = new JRadioButtonMenuItem(layout);
            menuItem.setName(layout);
            menuItem.addActionListener(listener);

            group.add(menuItem);
            add(menuItem);
        }

        // When every layout is skipped, for example when only the default perspective exists, a
        // plain "None" item with no listener is shown, so clicking it does nothing.
        if (group.getButtonCount() == 0) {
            menuItem = new JMenuItem("None");
            add(menuItem);
        }

        setInited(true);

    }

    @Override
    public void processEvent(PropertyChangeEvent e) {
        String groupName = (String) e.getNewValue();

        // The event's new value carries the group name. Only "perspective" triggers a rebuild.
        if ("perspective".equals(groupName)) {
            App app = Utils.getService(bundleContext, App.class);
            initMenu(app);
        }
    }

}
