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
 * Creates a project, or imports an existing one not yet listed. The dialog edits no file, so it
 * is shown with saveRequired false.
 */
@SuppressWarnings("serial")
@Component(properties = { "action.name:String=newProject", "action.group:String=newProject",
		"action.menu.path:String=file#100/new#100", "action.menu.priority:Integer=100" }, provide = AppAction.class)
public class NewProjectAction extends AppAction {

	@Override
	public Task<?, ?> processAction(ActionEvent event) {
		App app = Utils.getService(bundleContext, App.class);
		EditorDialog.getInstance(app).show(false, bundleContext, EditorPanelFactory.NEW_PROJECT);
		return null;
	}
}
