package org.dranovex.asaf.editor.tasks;

import java.io.File;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.dranovex.asaf.core.FileTab;
import org.dranovex.asaf.core.ResourceMap;
import org.dranovex.asaf.core.task.Task;
import org.dranovex.asaf.editor.panels.project.ProjectTreeModel;
import org.dranovex.asaf.editor.panels.project.ProjectTreeNode;

/**
 * Reads the node again from disk and reloads the open tabs of its files. The rebuilt node takes
 * the place of the old one and is selected and expanded again.
 */
public class RefreshProjectTreeNodeTask extends Task<Void, Void> {

	private JTree tree;
	private FileTab selectedTab;
	private ProjectTreeNode node;

	public RefreshProjectTreeNodeTask(ResourceMap resourceMap, JTree tree, FileTab selectedTab, ProjectTreeNode node) {
		super(resourceMap);
		this.tree = tree;
		this.selectedTab = selectedTab;
		this.node = node;
	}

	@Override
	protected Void doInBackground() throws Exception {
		message(resourceMap.getString("refreshResource.text", node.toString()));
		return null;
	}

	@Override
	protected void succeeded(Void result) {
		ProjectTreeModel treeModel = (ProjectTreeModel) tree.getModel();
		File file = node.getUserObject();
		treeModel.refreshTreeNode(selectedTab, node);

		ProjectTreeNode newNode = treeModel.findNode(file);
		if (newNode != null) {
			TreePath path = new TreePath(newNode.getPath());
			tree.setSelectionPath(path);
			tree.expandPath(path);
		}
	}
}
