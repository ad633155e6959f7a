/*
 * Delete edit command, enabled while the focused Editable reports isDeletable and run by calling
 * its delete with the event. It sits in the edit menu at priority 200 with a menu separator
 * property #190 and on the tool bar at 230, and returns no task.
 */
package org.dranovex.asaf.base.actions;

import aQute.bnd.annotation.component.Component;

import java.awt.event.ActionEvent;

import org.dranovex.asaf.core.AppAction;
import org.dranovex.asaf.core.Editable;
import org.dranovex.asaf.core.task.Task;

@SuppressWarnings("serial")
@Component(properties = { "action.name:String=delete", "action.group:String=edit", "action.menu.path:String=edit#200",
		"action.menu.priority:Integer=200", "action.toolbar.priority:Integer=230", "action.menu.separator:String=#190" }, provide = AppAction.class)
public class DeleteAction extends EditAction {

	@Override
	protected boolean isEnabled(Editable editable) {
		return editable.isDeletable();
	}

	@Override
	public Task<?, ?> processAction(ActionEvent event) {
		getEditable().delete(event);
		return null;
	}
}
