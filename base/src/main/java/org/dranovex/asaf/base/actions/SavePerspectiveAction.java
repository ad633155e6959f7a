package org.dranovex.asaf.base.actions;

import aQute.bnd.annotation.component.Component;

import java.awt.event.ActionEvent;

import javax.swing.JOptionPane;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppAction;
import org.dranovex.asaf.core.Utils;
import org.dranovex.asaf.core.task.Task;

/**
 * Saves the current layout under a name the user types. The action is in the group "perspective",
 * so the enabled event fired after it rebuilds the Open and Delete perspective menus.
 */
@SuppressWarnings("serial")
@Component(properties = { "action.name:String=savePerspective", "action.group:String=perspective",
		"action.menu.path:String=window#900", "action.menu.priority:Integer=650" }, provide = AppAction.class)
public class SavePerspectiveAction extends AppAction {

	@Override
	public Task<?, ?> processAction(ActionEvent event) {
		App app = Utils.getService(bundleContext, App.class);
		String name = JOptionPane.showInputDialog(app.getMainFrame(), rb.getString("savePerspective.text"));
		if (name != null && !name.trim().isEmpty()) {
			app.getDockController().save(name.trim());
			app.loadPerspective(name.trim());
		}
		return null;
	}
}
