/*
 * Offers the configured OSGi start levels as radio items. Choosing one saves it in the settings
 * and asks the StartLevel service to move the framework to that level. initMenu reads the "levels"
 * property and preselects the saved level, which falls back to the default. It then applies the
 * saved level to the framework, so building the menu also sets the running start level.
 */
package org.dranovex.asaf.base.menus;

import aQute.bnd.annotation.component.Component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButtonMenuItem;

import org.osgi.service.startlevel.StartLevel;
import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppMenu;
import org.dranovex.asaf.core.Constants;
import org.dranovex.asaf.core.Utils;

@Component(properties = { "levels:Integer=1|2|3|4|5",
        "menu.name:String=startLevel", "menu.priority:Integer=700",
        "menu.path:String=settings#800" }, provide = AppMenu.class)
public class StartLevelMenu extends AppMenu {

    private static final long serialVersionUID = 5778585098933196602L;

    private ButtonGroup group = new ButtonGroup();

    private ActionListener listener = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            JRadioButtonMenuItem mi = (JRadioButtonMenuItem) e.getSource();

            // The item name is the level as a decimal string, so it is stored unchanged and parsed
            // back to an int for the service.
            App.getSettings().put(Constants.KEY_STARTLEVEL, mi.getName());

            StartLevel sl = Utils.getService(bundleContext, StartLevel.class);
            int level = Integer.parseInt(mi.getName());
            // Under the OSGi StartLevel service this call returns at once, and bundles are started
            // or stopped afterwards.
            sl.setStartLevel(level);
        }
    };

    @Override
    public boolean isRemovable() {
        return true;
    }

    @Override
    public void initMenu(App app) {
        int[] levels = (int[]) props.get("levels");

        JRadioButtonMenuItem menuItem;

        // The stored value goes through Integer.parseInt, so a non-numeric setting throws
        // NumberFormatException here, before any item is added.
        int savedLevel = Integer.parseInt(App.getSettings().getProperty(Constants.KEY_STARTLEVEL, Constants.DEFAULT_STARTLEVEL));

        for (int level : levels) {
            menuItem = new JRadioButtonMenuItem(String.valueOf(level));
            menuItem.setName(String.valueOf(level));
            // With levels 1 to 5 and a saved "3", only the item for 3 is selected; a saved level
            // outside the list leaves no item selected.
            if (level == savedLevel)
                menuItem.setSelected(true);
            menuItem.addActionListener(listener);

            group.add(menuItem);
            add(menuItem);
        }
        // the stored level is the framework's level after a start
        Utils.getService(bundleContext, StartLevel.class).setStartLevel(savedLevel);

    }

}
