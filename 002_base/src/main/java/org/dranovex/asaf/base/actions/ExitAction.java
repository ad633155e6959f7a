package org.dranovex.asaf.base.actions;

import aQute.bnd.annotation.component.Component;

import java.awt.event.ActionEvent;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppAction;
import org.dranovex.asaf.core.Utils;
import org.dranovex.asaf.core.task.Task;

/**
 * Ends the program, as closing the main window does.
 */
@SuppressWarnings("serial")
@Component(properties = { "action.name:String=exit", "action.menu.path:String=file#100",
		"action.menu.priority:Integer=900", "action.menu.separator:String=#899" }, provide = AppAction.class)
public class ExitAction extends AppAction {

	@Override
	public Task<?, ?> processAction(ActionEvent event) {
		Utils.getService(bundleContext, App.class).exit();
		return null;
	}
}
