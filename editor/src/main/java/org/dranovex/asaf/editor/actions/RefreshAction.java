package org.dranovex.asaf.editor.actions;

import aQute.bnd.annotation.component.Component;

import java.awt.event.ActionEvent;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppAction;
import org.dranovex.asaf.core.Utils;
import org.dranovex.asaf.core.task.Task;

/**
 * Asks the views to read the selected resource again from disk; the project view does it while
 * it has focus.
 */
@SuppressWarnings("serial")
@Component(properties = { "action.name:String=refresh", "action.menu.path:String=file#100",
		"action.menu.priority:Integer=310" }, provide = AppAction.class)
public class RefreshAction extends AppAction {

	@Override
	public Task<?, ?> processAction(ActionEvent event) {
		Utils.getService(bundleContext, App.class).fireViewEvent("refresh", null);
		return null;
	}
}
