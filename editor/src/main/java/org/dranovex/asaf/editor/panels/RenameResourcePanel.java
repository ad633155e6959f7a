/*
 * Dialog panel that renames the file or folder held by a project tree node. The constructor reads
 * the node's current name and parent folder once, shows a text field seeded with that name, and
 * validates right away. validateInput runs again on each edit and sets the parent dialog's
 * validation flag. saveObjects then renames on disk using the last validated name, moves the
 * project's settings entry when the folder is a project, and updates the node.
 */
package org.dranovex.asaf.editor.panels;

import java.io.File;
import java.util.Properties;

import javax.swing.BoxLayout;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.Utils;
import org.dranovex.asaf.core.panel.Panel;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.dranovex.asaf.core.panel.TextPanel;
import org.dranovex.asaf.editor.panels.project.ProjectTreeNode;

public class RenameResourcePanel extends Panel {

	private static final long serialVersionUID = 5481689345717266832L;

	protected TextPanel nodenamePanel;

	/**
	 * Taken once from the node at construction; validateInput and saveObjects both build the
	 * target path from these.
	 */
	private String oldName;
	private String dir;
	protected String newname;

	public RenameResourcePanel(PanelContainer panelContainer, Object owner) {
		this(panelContainer, owner, "");
	}

	public RenameResourcePanel(PanelContainer panelContainer, Object owner, String padding) {
		super(panelContainer, owner);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		ProjectTreeNode fileNode = (ProjectTreeNode) owner;
		oldName = fileNode.getUserObject().getName();
		dir = fileNode.getUserObject().getParent();

		nodenamePanel = new TextPanel(panelContainer, owner, "newname", oldName, true);
		nodenamePanel.addValidation(this);

		add(nodenamePanel);

		// With the name still unchanged, this first run flags a validation error, so the dialog
		// cannot confirm until the name is edited.
		validateInput();
	}

	@Override
	public void validateInput() {
		newname = nodenamePanel.getText();
		if (newname.isEmpty()) {
			getPanelContainer().setErrorMessage(rb.getString("nameCanNotBeEmpty.text"));
			getPanelContainer().getParentDialog().setHasValidationError(true);
		} else if (oldName.equals(newname)) {
			getPanelContainer().clearMessage();
			getPanelContainer().getParentDialog().setHasValidationError(true);
		} else {
			// For dir "/ws/p" and newname "b.txt" this checks "/ws/p/b.txt"; any existing file or
			// folder there blocks the rename.
			String newPath = dir + File.separator + newname;
			File newFile = new File(newPath);
			if (newFile.exists()) {
				getPanelContainer().setErrorMessage(rb.getString("existResource.text", newname));
				getPanelContainer().getParentDialog().setHasValidationError(true);
			} else {
				getPanelContainer().clearMessage();
				getPanelContainer().getParentDialog().setHasValidationError(false);
			}
		}
	}

	public void saveObjects() {

		// newname is the value that validateInput read last, so it matches what the dialog
		// accepted.
		String newPath = dir + File.separator + newname;

		ProjectTreeNode fileNode = (ProjectTreeNode) owner;
		// Asked before the rename, which takes the folder from its old path. A rename that fails
		// leaves the project list, the selection and the node as they were.
		boolean isProject = fileNode.isProjectNode();
		File newFile = new File(newPath);
		if (!fileNode.getUserObject().renameTo(newFile))
			return;
		if (isProject) {
			// The node still holds the old File here, so the map is keyed by the old absolute
			// path; its Properties move under the new path and are saved.
			Properties prop = App.getProjectMap().remove(fileNode.getUserObject().getAbsolutePath());
			App.getProjectMap().put(newPath, prop);
			Utils.saveProjects();
		}

		App.setSelectedFileNode(newFile);
		fileNode.setUserObject(newFile);

		fileNode.fireNodeChangedEvent();
	}
}
