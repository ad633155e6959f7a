package org.dranovex.asaf.base.actions;

import aQute.bnd.annotation.component.Component;

import java.awt.event.ActionEvent;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppAction;
import org.dranovex.asaf.core.Utils;
import org.dranovex.asaf.core.task.Task;

/**
 * Restarts the program in place, as after a change of language.
 */
@SuppressWarnings("serial")
@Component(properties = { "action.name:String=restart" }, provide = AppAction.class)
public class RestartAction extends AppAction {

	@Override
	public Task<?, ?> processAction(ActionEvent event) {
		// Passing null makes App restart through its own bundle context; the action declares no
		// menu path or tool bar priority, so it has no place in either.
		Utils.getService(bundleContext, App.class).restart(null);
		return null;
	}
}
