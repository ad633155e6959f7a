/*
 * Tree model whose root node holds no File and whose other nodes each wrap a File. isLeaf decides
 * from the disk, and findNode searches the tree for a node by its File. refreshTreeNode rebuilds
 * one node's subtree from disk at the same position and then reloads open editor tabs.
 * refreshFileTab rewrites the Files below a renamed folder and points the matching tabs at the new
 * paths.
 */
package org.dranovex.asaf.editor.panels.project;

import java.io.File;
import java.io.FileFilter;
import java.util.Enumeration;
import java.util.Set;

import javax.swing.tree.DefaultTreeModel;

import org.dranovex.asaf.core.FileTab;

public class ProjectTreeModel extends DefaultTreeModel {

	private static final long serialVersionUID = 2897787627763711270L;

	/**
	 * Fixed at construction; when true, only folders that contain subfolders can be expanded.
	 */
	private boolean only_directory = false;

	public ProjectTreeModel() {
		this(false);
	}

	public ProjectTreeModel(boolean only_directory) {
		super(new ProjectTreeNode(), true);
		this.only_directory = only_directory;
	}

	public ProjectTreeNode getRootNode() {
		ProjectTreeNode root = (ProjectTreeNode) super.getRoot();
		// The root is created in the super constructor before this model exists, so its
		// back-reference is set here. Nodes inserted under the root need it, so getRootNode must
		// be called before inserting into the root.
		if (root.getTreeModel() == null) {
			root.setTreeModel(this);
		}

		return root;
	}

	@Override
	public boolean isLeaf(Object node) {
		File file = ((ProjectTreeNode) node).getUserObject();

		if (file != null) {
			if (only_directory) {
				if (file.isDirectory()) {
					File[] files = file.listFiles(new FileFilter() {
						public boolean accept(File pathname) {
							return pathname.isDirectory();
						}
					});

					// a directory that cannot be listed shows no children
					if (files == null || files.length == 0) {
						return true;
					} else {
						return false;
					}
				}
			} else {
				// In full mode only existing regular files are leaves; folders, including empty
				// ones, are not.
				if (file.isFile()) {
					return true;
				}
			}
		}

		// Every other case, including the root's null File and a path that no longer exists,
		// counts as not a leaf.
		return false;
	}

	public ProjectTreeNode findNode(Object o) {
		return findNode(getRootNode(), o);
	}

	private ProjectTreeNode findNode(ProjectTreeNode node, Object o) {
		// File.equals compares pathnames, so a relative and an absolute File for the same file do
		// not match.
		if (node.getUserObject() != null && node.getUserObject().equals(o)) {
			return node;
		}
		// Depth-first and pre-order: the first match found is returned and the rest of the tree is
		// not searched.
		Enumeration en = node.children();
		while (en.hasMoreElements()) {
			ProjectTreeNode found = findNode((ProjectTreeNode) en.nextElement(), o);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public void refreshTreeNode(FileTab selectedTab, ProjectTreeNode node) {
		ProjectTreeNode parent = (ProjectTreeNode) node.getParent();
		// The index is taken before removal so the rebuilt node goes back into the same slot.
		int index = getIndexOfChild(parent, node);
		File file = node.getUserObject();

		removeNodeFromParent(node);
		// insertNode lists the folder again from disk, so the new subtree shows the current
		// contents.
		parent.insertNode(file, index);

		// The removed node keeps its children, so this walks the old subtree to reload the tab of
		// each file in it.
		reloadFileTab(selectedTab, node);
	}

	public void reloadFileTab(FileTab selectedTab, ProjectTreeNode node) {
		// Folders recurse into their children; for a leaf, selectedTab looks up the tab open on
		// that File.
		if (!isLeaf(node)) {
			for (int i = 0; i < node.getChildCount(); i++) {
				reloadFileTab(selectedTab, (ProjectTreeNode) node.getChildAt(i));
			}
		} else {
			File fileOriginal = node.getUserObject();
			if (selectedTab != null) {
				FileTab fileTab = selectedTab.getFileTab(fileOriginal);
				if (fileTab != null) {
					fileTab.reload();
				}
			}
		}
	}

	public void refreshFileTab(FileTab selectedTab, ProjectTreeNode node) {
		// For a leaf, each tab that getOrphanTabs returns is pointed at this node's File.
		if (isLeaf(node)) {
			if (selectedTab == null) {
				return;
			}
			File fileOriginal = node.getUserObject();
			Set<FileTab> orphanTabs = selectedTab.getOrphanTabs();
			for (FileTab orphanTab : orphanTabs) {
				orphanTab.setFile(fileOriginal);
				orphanTab.reload();
				// the title, icon and syntax style follow the new name
				orphanTab.initStyle();
				if (orphanTab == selectedTab) {
					orphanTab.toFront();
				}
			}
		} else {
			for (int i = 0; i < node.getChildCount(); i++) {
				ProjectTreeNode child = (ProjectTreeNode) node.getChildAt(i);
				File fileOriginal = child.getUserObject();
				// The node's own File must already hold the new path: with node /ws/p/new and
				// child /ws/p/old/a.txt, the child becomes /ws/p/new/a.txt.
				File fileChanged = new File(node.getUserObject().getAbsolutePath() + File.separator
						+ fileOriginal.getName());
				child.setUserObject(fileChanged);

				if (fileChanged.isDirectory()) {
					// Subfolders recurse so the whole subtree is rewritten; files look up their
					// tab by the old File and move it to the new one.
					refreshFileTab(selectedTab, child);
				} else {
					// the children follow even when no tab is open
					FileTab fileTab = selectedTab == null ? null : selectedTab.getFileTab(fileOriginal);
					if (fileTab != null) {
						fileTab.setFile(fileChanged);
						fileTab.reload();
						if (fileTab == selectedTab) {
							fileTab.toFront();
						}
					}
				}
			}
		}
	}
}
