package org.dranovex.asaf.editor;

import org.dranovex.asaf.core.panel.Panel;
import org.dranovex.asaf.core.panel.PanelFactory;
import org.dranovex.asaf.editor.panels.NewFilePanel;
import org.dranovex.asaf.editor.panels.NewFolderPanel;
import org.dranovex.asaf.editor.panels.NewProjectPanel;
import org.dranovex.asaf.editor.panels.RenameResourcePanel;

/**
 * The new panels start from a default name, which gets a number when it is taken ("project",
 * "project1", ...). Their input is the BundleContext; the rename panel's is the tree node.
 */
public class EditorPanelFactory extends PanelFactory {

	public static final String NEW_PROJECT = "newProject";

	public static final String NEW_FILE = "newFile";

	public static final String NEW_FOLDER = "newFolder";

	public static final String RENAME_RESOURCE = "renameResource";

	public Panel createPanel(Object data, String name) {
		Panel panel = null;
		if (NEW_PROJECT.equals(name)) {
			panel = new NewProjectPanel(this.panelContainer, data, "project", "");
		} else if (NEW_FILE.equals(name)) {
			panel = new NewFilePanel(this.panelContainer, data, "file", "");
		} else if (NEW_FOLDER.equals(name)) {
			panel = new NewFolderPanel(this.panelContainer, data, "folder", "");
		} else if (RENAME_RESOURCE.equals(name)) {
			panel = new RenameResourcePanel(this.panelContainer, data);
		}
		return panel;
	}

}
