/*
 * A menu action, registered as an AppAction component, that looks up the App service and shows the
 * shared editor dialog with the new-file panel. The bundle context is passed as the panel's input.
 */
package org.dranovex.asaf.editor.actions;

import aQute.bnd.annotation.component.Component;

import java.awt.event.ActionEvent;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppAction;
import org.dranovex.asaf.core.Utils;
import org.dranovex.asaf.core.task.Task;
import org.dranovex.asaf.editor.EditorDialog;
import org.dranovex.asaf.editor.EditorPanelFactory;

/**
 * Creates a file in the selected folder and opens it.
 */
@SuppressWarnings("serial")
@Component(properties = { "action.name:String=newFile", "action.group:String=newFile",
		"action.menu.path:String=file#100/new#100", "action.menu.priority:Integer=200",
		"action.menu.separator:String=#150" }, provide = AppAction.class)
public class NewFileAction extends AppAction {

	@Override
	public Task<?, ?> processAction(ActionEvent event) {
		App app = Utils.getService(bundleContext, App.class);
		EditorDialog.getInstance(app).show(false, bundleContext, EditorPanelFactory.NEW_FILE);
		// The dialog does the work, so no task is returned.
		return null;
	}
}
