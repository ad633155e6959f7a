package org.dranovex.asaf.editor.actions;

import aQute.bnd.annotation.component.Component;

import java.awt.event.ActionEvent;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppAction;
import org.dranovex.asaf.core.Utils;
import org.dranovex.asaf.core.task.Task;

/**
 * Asks the views to rename the selected resource; the project view does it while it has focus.
 */
@SuppressWarnings("serial")
@Component(properties = { "action.name:String=rename", "action.menu.path:String=file#100",
		"action.menu.priority:Integer=300", "action.menu.separator:String=#290" }, provide = AppAction.class)
public class RenameAction extends AppAction {

	@Override
	public Task<?, ?> processAction(ActionEvent event) {
		Utils.getService(bundleContext, App.class).fireViewEvent("renameFile", null);
		return null;
	}
}
