/*
 * Paste edit command, enabled while the focused Editable reports isPastable and run by calling its
 * paste with the event. Its properties put it in the edit group and menu at priority 120 and on
 * the tool bar at 220; it returns no task.
 */
package org.dranovex.asaf.base.actions;

import aQute.bnd.annotation.component.Component;

import java.awt.event.ActionEvent;

import org.dranovex.asaf.core.AppAction;
import org.dranovex.asaf.core.Editable;
import org.dranovex.asaf.core.task.Task;

@SuppressWarnings("serial")
@Component(properties = { "action.name:String=paste", "action.group:String=edit", "action.menu.path:String=edit#200",
		"action.menu.priority:Integer=120", "action.toolbar.priority:Integer=220" }, provide = AppAction.class)
public class PasteAction extends EditAction {

	@Override
	protected boolean isEnabled(Editable editable) {
		return editable.isPastable();
	}

	@Override
	public Task<?, ?> processAction(ActionEvent event) {
		getEditable().paste(event);
		return null;
	}
}
