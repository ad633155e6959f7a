/*
 * Menu action, provided as an AppAction component, that opens the proxy settings in the shared
 * admin dialog, placed under the settings menu with priority 100.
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
 * Opens the proxy settings.
 */
@SuppressWarnings("serial")
@Component(properties = { "action.name:String=proxy", "action.group:String=admin",
		"action.menu.path:String=settings#800", "action.menu.priority:Integer=100" }, provide = AppAction.class)
public class ProxyAction extends AppAction {

	@Override
	public Task<?, ?> processAction(ActionEvent event) {
		App app = Utils.getService(bundleContext, App.class);
		// Same shared AdminDialog as the JDKs action; the name maps to ProxyPanel in
		// AdminPanelFactory.
		AdminDialog.getInstance(app).show(false, bundleContext, AdminPanelFactory.PROXY);
		return null;
	}
}
