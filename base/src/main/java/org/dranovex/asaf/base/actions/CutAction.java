/*
 * Cut edit command, enabled while the focused Editable reports isCuttable and run by calling its
 * cut with the event. It sits in the edit menu at priority 100 and on the tool bar at 200, with a
 * tool bar separator property #199, and returns no task.
 */
package org.dranovex.asaf.base.actions;

import aQute.bnd.annotation.component.Component;

import java.awt.event.ActionEvent;

import org.dranovex.asaf.core.AppAction;
import org.dranovex.asaf.core.Editable;
import org.dranovex.asaf.core.task.Task;

@SuppressWarnings("serial")
@Component(properties = { "action.name:String=cut", "action.group:String=edit", "action.menu.path:String=edit#200",
		"action.menu.priority:Integer=100", "action.toolbar.priority:Integer=200", "action.toolbar.separator:String=#199" }, provide = AppAction.class)
public class CutAction extends EditAction {

	@Override
	protected boolean isEnabled(Editable editable) {
		return editable.isCuttable();
	}

	@Override
	public Task<?, ?> processAction(ActionEvent event) {
		getEditable().cut(event);
		return null;
	}
}
