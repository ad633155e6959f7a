/*
 * Menu action, provided as an AppAction component, that opens the installed JDKs panel in the
 * shared admin dialog, placed under the settings menu with priority 200 and a separator.
 */
package org.dranovex.asaf.admin.actions;

import aQute.bnd.annotation.component.Component;

import java.awt.event.ActionEvent;

import org.dranovex.asaf.admin.AdminDialog;
import org.dranovex.asaf.admin.AdminPanelFactory;
import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppAction;
import org.dranovex.asaf.core.Utils;
import org.dranovex.asaf.core.task.Task;

/**
 * Opens the list of installed JDKs, where one is added, removed or made current.
 */
@SuppressWarnings("serial")
@Component(properties = { "action.name:String=installedJDKs", "action.group:String=admin",
		"action.menu.path:String=settings#800", "action.menu.priority:Integer=200",
		"action.menu.separator:String=#600" }, provide = AppAction.class)
public class InstalledJDKsAction extends AppAction {

	@Override
	public Task<?, ?> processAction(ActionEvent event) {
		App app = Utils.getService(bundleContext, App.class);
		// getInstance reuses one dialog for every admin action; the bundle context is the panel
		// data, and the name maps to InstalledJDKsPanel.
		AdminDialog.getInstance(app).show(false, bundleContext, AdminPanelFactory.INSTALLED_JDKS);
		// Returns no task, as all the work happens inside the dialog.
		return null;
	}
}
