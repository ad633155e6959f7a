/*
 * Copy edit command, enabled while the focused Editable reports isCopyable and run by calling its
 * copy with the event. Its component properties put it in the edit group and edit menu at priority
 * 110 and on the tool bar at 210; it returns no task.
 */
package org.dranovex.asaf.base.actions;

import aQute.bnd.annotation.component.Component;

import java.awt.event.ActionEvent;

import org.dranovex.asaf.core.AppAction;
import org.dranovex.asaf.core.Editable;
import org.dranovex.asaf.core.task.Task;

@SuppressWarnings("serial")
@Component(properties = { "action.name:String=copy", "action.group:String=edit", "action.menu.path:String=edit#200",
		"action.menu.priority:Integer=110", "action.toolbar.priority:Integer=210" }, provide = AppAction.class)
public class CopyAction extends EditAction {

	@Override
	protected boolean isEnabled(Editable editable) {
		return editable.isCopyable();
	}

	@Override
	public Task<?, ?> processAction(ActionEvent event) {
		getEditable().copy(event);
		return null;
	}
}
