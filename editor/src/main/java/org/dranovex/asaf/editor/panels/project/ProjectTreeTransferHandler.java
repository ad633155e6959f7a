/*
 * Drag-and-drop and paste for the project tree. createTransferable puts deep copies of the
 * selected nodes in the payload and keeps the live nodes in originalNodes. canImport checks the
 * target folder and the sources. importData asks about each name clash and queues one
 * InsertProjectTreeNodeTask per item on the app's task service, passing along originalNodes.
 * exportDone records whether the last export ended as a move or a copy, which a later paste uses.
 * originalNodes is shared between export and import and is cleared on each failed import.
 */
package org.dranovex.asaf.editor.panels.project;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.ResourceMap;
import org.dranovex.asaf.editor.tasks.InsertProjectTreeNodeTask;

public class ProjectTreeTransferHandler extends TransferHandler {

	private static final long serialVersionUID = 6144203532000223565L;

	/**
	 * Used only for paste; it starts true and changes only when an export finishes as MOVE or
	 * COPY.
	 */
	private boolean isMoveAction = true;
	/**
	 * Live nodes from the latest export; this same list is handed to every task that importData
	 * creates.
	 */
	List<ProjectTreeNode> originalNodes = new ArrayList<ProjectTreeNode>();

	private App app;
	private ResourceMap rb;

	public ProjectTreeTransferHandler(App app, ResourceMap resourceMap) {
		this.app = app;
		this.rb = resourceMap;
	}

	public int getSourceActions(JComponent c) {
		return MOVE | COPY;
	}

	protected Transferable createTransferable(JComponent c) {
		JTree tree = (JTree) c;
		TreePath[] paths = tree.getSelectionPaths();
		List<ProjectTreeNode> selectedNodes = new ArrayList<ProjectTreeNode>();

		// Cleared at the start of each export so only the current selection is held.
		originalNodes.clear();
		if (paths != null) {
			for (TreePath path : paths) {
				ProjectTreeNode node = (ProjectTreeNode) path.getLastPathComponent();
				originalNodes.add(node);
				selectedNodes.add(node.copyNode());
			}
		}

		return new ProjectTreeNodesTransferable(selectedNodes);
	}

	public boolean importData(TransferSupport supp) {
		// A paste is checked with canImport here; a drop goes straight on.
		if (!supp.isDrop() && !canImport(supp)) {
			originalNodes.clear();
			return false;
		}

		JTree tree = (JTree) supp.getComponent();
		ProjectTreeModel treeModel = (ProjectTreeModel) tree.getModel();
		ProjectTreeNode parentNode = null;
		// The target is the folder under the drop point, or the selected node for a paste.
		if (supp.isDrop()) {
			JTree.DropLocation dl = (JTree.DropLocation) supp.getDropLocation();
			if (dl.getPath() != null) {
				parentNode = (ProjectTreeNode) dl.getPath().getLastPathComponent();
			}
		} else {
			parentNode = (ProjectTreeNode) tree.getLastSelectedPathComponent();
		}
		if (parentNode == null) {
			originalNodes.clear();
			return false;
		}

		Transferable t = supp.getTransferable();
		if (t.isDataFlavorSupported(ProjectTreeNodesTransferable.dataFlavor)) {
			ProjectTreeNodesTransferable nodesTransferable = null;
			try {
				// For this flavor, getTransferData returns the payload object itself.
				nodesTransferable = (ProjectTreeNodesTransferable) t.getTransferData(ProjectTreeNodesTransferable.dataFlavor);
			} catch (Exception e) {
				e.printStackTrace();
			}

			for (ProjectTreeNode node : nodesTransferable.getNodes()) {
				File file = node.getUserObject();
				// Parent /ws/p/src and file a.txt give the target /ws/p/src/a.txt.
				File copyFile = new File(parentNode.getUserObject().getAbsolutePath() + File.separator + file.getName());

				int returnValue = JOptionPane.NO_OPTION;
				if (copyFile.exists()) {
					// The shown path is the project's name plus the part after the project folder:
					// project /ws/p and target /ws/p/src/a.txt give "p/src/a.txt".
					String relativePath = parentNode.getProjectNode()
					        + copyFile.getAbsolutePath().substring(parentNode.getProjectNode().getUserObject().getAbsolutePath().length());
					returnValue = JOptionPane.showConfirmDialog(null, rb.getString("overwriteResource.text", relativePath),
					        rb.getString("confirmOverwrite.Dialog.title"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

					// Cancel or closing the dialog stops the remaining items; tasks already queued
					// for earlier items still run.
					if (returnValue == JOptionPane.CANCEL_OPTION || returnValue == JOptionPane.CLOSED_OPTION) {
						originalNodes.clear();
						return false;
					}
				}

				// YES means overwrite, and NO or no clash passes false. A drop moves when its
				// action is MOVE, while a paste uses the last recorded export action.
				InsertProjectTreeNodeTask task = new InsertProjectTreeNodeTask(rb, app.getSelectedFileTab(), treeModel, node, parentNode, file,
				        copyFile, returnValue == JOptionPane.YES_OPTION, originalNodes, supp.isDrop() ? (supp.getDropAction() == MOVE)
				                : isMoveAction);
				app.getTaskService().execute(task);
			}

			return true;
		} else if (t.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			List<File> files = null;
			try {
				files = (List<File>) t.getTransferData(DataFlavor.javaFileListFlavor);
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (files != null) {
				for (File file : files) {
					File copyFile = new File(parentNode.getUserObject().getAbsolutePath() + File.separator + file.getName());

					int returnValue = JOptionPane.NO_OPTION;
					if (copyFile.exists()) {
						String relativePath = parentNode.getProjectNode()
						        + copyFile.getAbsolutePath().substring(parentNode.getProjectNode().getUserObject().getAbsolutePath().length());
						returnValue = JOptionPane.showConfirmDialog(null, rb.getString("overwriteResource.text", relativePath),
						        rb.getString("confirmOverwrite.Dialog.title"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

						if (returnValue == JOptionPane.CANCEL_OPTION || returnValue == JOptionPane.CLOSED_OPTION) {
							originalNodes.clear();
							return false;
						}
					}

					InsertProjectTreeNodeTask task = new InsertProjectTreeNodeTask(rb, app.getSelectedFileTab(), treeModel, null, parentNode, file,
					        copyFile, returnValue == JOptionPane.YES_OPTION, originalNodes, false);
					app.getTaskService().execute(task);
				}

				return true;
			}
		}

		// A transfer with neither flavor, or a file list that came back null, still reports
		// success.
		return true;
	}

	protected void exportDone(JComponent c, Transferable data, int action) {
		if (action == MOVE) {
			// Any action other than MOVE or COPY leaves the previous value in place.
			isMoveAction = true;
		} else if (action == COPY) {
			isMoveAction = false;
		}
	}

	public boolean canImport(TransferSupport supp) {
		if (supp.isDrop()) {
			supp.setShowDropLocation(true);
		}

		JTree tree = (JTree) supp.getComponent();
		ProjectTreeModel treeModel = (ProjectTreeModel) tree.getModel();
		ProjectTreeNode parentNode = null;
		if (supp.isDrop()) {
			JTree.DropLocation dl = (JTree.DropLocation) supp.getDropLocation();
			if (dl.getPath() != null) {
				parentNode = (ProjectTreeNode) dl.getPath().getLastPathComponent();
			}
		} else {
			parentNode = (ProjectTreeNode) tree.getLastSelectedPathComponent();
		}
		if (parentNode == null) {
			return false;
		}

		// A leaf cannot take children: a regular file, or in directory-only mode a folder without
		// subfolders.
		if (treeModel.isLeaf(parentNode)) {
			return false;
		}

		if (supp.isDataFlavorSupported(ProjectTreeNodesTransferable.dataFlavor)) {
			ProjectTreeNodesTransferable nodesTransferable = null;
			try {
				Transferable t = supp.getTransferable();
				nodesTransferable = (ProjectTreeNodesTransferable) t.getTransferData(ProjectTreeNodesTransferable.dataFlavor);
			} catch (Exception e) {
				e.printStackTrace();
			}

			ProjectTreeNode prevNode = null;
			for (ProjectTreeNode sourceNode : nodesTransferable.getNodes()) {
				// The payload holds copies, so the live node is looked up by its File; a node gone
				// from the tree, as a deleted or moved file's is, cannot be pasted.
				sourceNode = treeModel.findNode(sourceNode.getUserObject());

				// don't drop on myself or my own child
				if (sourceNode == null || sourceNode == parentNode || sourceNode.getParent() == parentNode) {
					return false;
				}
				// Rejects a move into a source's own subtree, such as dropping /p/a onto /p/a/b.
				if (parentNode.isNodeAncestor(sourceNode)) {
					return false;
				}
				// Project folders themselves can be neither moved nor copied.
				if (sourceNode.isProjectNode()) {
					return false;
				}
				// All sources must share one parent; a selection spanning levels is refused.
				if (prevNode != null && !prevNode.isNodeSibling(sourceNode)) {
					return false;
				}
				prevNode = sourceNode;
			}

			return true;
		} else if (supp.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
			// External file lists are accepted into any folder that can take children.
			return true;
		}

		return false;
	}
}
