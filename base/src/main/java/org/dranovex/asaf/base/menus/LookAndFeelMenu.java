/*
 * Lists every installed Swing look and feel as a radio item. Selecting one saves its class name as
 * the theme, installs it through UIManager and refreshes the main frame's component tree. initMenu
 * preselects the saved theme, or the platform's system look and feel when no theme is stored.
 */
package org.dranovex.asaf.base.menus;

import aQute.bnd.annotation.component.Component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppMenu;
import org.dranovex.asaf.core.Constants;
import org.dranovex.asaf.core.Utils;

@Component(properties = { "menu.name:String=lookAndFeel",
		"menu.icon:String=icons/theme.png", "menu.priority:Integer=900",
		"menu.path:String=settings#800" }, provide = AppMenu.class)
public class LookAndFeelMenu extends AppMenu {

	private static final long serialVersionUID = 5778585098933196602L;

	private ButtonGroup group = new ButtonGroup();

	private ActionListener listener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			JRadioButtonMenuItem mi = (JRadioButtonMenuItem) e.getSource();

			try {
				// The theme is stored before setLookAndFeel runs; any exception from this block is
				// printed and not rethrown.
				App.getSettings().put(Constants.KEY_THEME, mi.getName());
				UIManager.setLookAndFeel(mi.getName());

				App app = Utils.getService(bundleContext, App.class);
				java.awt.Component c = app.getMainFrame();

				// updateComponentTreeUI reinstalls UI delegates on the frame and all its
				// descendants; without it, components already on screen keep the previous look.
				SwingUtilities.updateComponentTreeUI(c);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	};

	@Override
	public boolean isRemovable() {
		return true;
	}

	@Override
	public void initMenu(App app) {
		JRadioButtonMenuItem menuItem;

		LookAndFeelInfo[] infos = UIManager.getInstalledLookAndFeels();

		String savedTheme = App.getSettings().getProperty(Constants.KEY_THEME,
				UIManager.getSystemLookAndFeelClassName());

		for (LookAndFeelInfo info : infos) {
			menuItem = new JRadioButtonMenuItem(info.getName());
			// The name holds the fully qualified class name, which is both the value compared with
			// the saved theme and the argument later passed to setLookAndFeel.
			menuItem.setName(info.getClassName());
			if (info.getClassName().equals(savedTheme))
				menuItem.setSelected(true);
			menuItem.addActionListener(listener);

			group.add(menuItem);
			add(menuItem);
		}
	}

}
