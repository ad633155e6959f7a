package org.dranovex.asaf.editor.tasks;

import java.io.File;
import java.util.List;

import org.dranovex.asaf.core.FileTab;
import org.dranovex.asaf.core.ResourceMap;
import org.dranovex.asaf.core.Utils;
import org.dranovex.asaf.core.task.Task;
import org.dranovex.asaf.editor.panels.project.ProjectTreeModel;
import org.dranovex.asaf.editor.panels.project.ProjectTreeNode;

/**
 * Copies or moves one file or folder to copyFile, the place of the same name under parentNode.
 * The disk work runs in the background, the tree work afterwards on the event dispatch thread.
 * An existing target is replaced only when overwrite is set; a move onto a target that is kept
 * leaves its source where it is.
 */
public class InsertProjectTreeNodeTask extends Task<Boolean, Void> {

	private FileTab selectedTab;
	private ProjectTreeModel treeModel;
	/** The transferred copy of the source node, null for files from outside the tree. */
	private ProjectTreeNode node;
	private ProjectTreeNode parentNode;
	private File file;
	private File copyFile;
	private boolean overwrite;
	private List<ProjectTreeNode> originalNodes;
	private boolean move;

	public InsertProjectTreeNodeTask(ResourceMap resourceMap, FileTab selectedTab, ProjectTreeModel treeModel,
			ProjectTreeNode node, ProjectTreeNode parentNode, File file, File copyFile, boolean overwrite,
			List<ProjectTreeNode> originalNodes, boolean move) {
		super(resourceMap);
		this.selectedTab = selectedTab;
		this.treeModel = treeModel;
		this.node = node;
		this.parentNode = parentNode;
		this.file = file;
		this.copyFile = copyFile;
		this.overwrite = overwrite;
		this.originalNodes = originalNodes;
		this.move = move;
	}

	/**
	 * Returns whether the source was moved, that is copied and then deleted.
	 */
	@Override
	protected Boolean doInBackground() throws Exception {
		message(resourceMap.getString(move ? "moveResource.text" : "copyResource.text", file.getName()));
		boolean existed = copyFile.exists();
		Utils.copyFile(file, copyFile, overwrite);
		if (move && (overwrite || !existed)) {
			Utils.deleteDirectory(file);
			return true;
		}
		return false;
	}

	@Override
	protected void succeeded(Boolean moved) {
		ProjectTreeNode newNode = parentNode.insertNode(parentNode, copyFile, false, overwrite, -1);
		// open tabs of replaced files show the new content
		if (overwrite && newNode != null) {
			treeModel.reloadFileTab(selectedTab, newNode);
		}
		if (!moved) {
			return;
		}

		ProjectTreeNode sourceNode = treeModel.findNode(file);
		if (sourceNode != null) {
			originalNodes.remove(sourceNode);
			treeModel.removeNodeFromParent(sourceNode);
		}

		// the open tabs of the moved files follow them to their new paths
		if (selectedTab != null && node != null) {
			List<ProjectTreeNode> movedNodes = node.getAllChildNodes();
			movedNodes.add(node);
			for (ProjectTreeNode movedNode : movedNodes) {
				File oldFile = movedNode.getUserObject();
				FileTab fileTab = selectedTab.getFileTab(oldFile);
				if (fileTab != null) {
					fileTab.setFile(new File(copyFile.getAbsolutePath()
							+ oldFile.getAbsolutePath().substring(file.getAbsolutePath().length())));
					fileTab.reload();
				}
			}
		}
	}
}
