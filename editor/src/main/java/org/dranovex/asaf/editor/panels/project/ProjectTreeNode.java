/*
 * Tree node that wraps a File and holds a reference to its ProjectTreeModel. insertNode adds a
 * file or folder under a node through the model, reusing an existing node for the same File and
 * recursing into folders in sorted order. It can also copy the data on disk first. Other queries
 * find the enclosing project folder, its source folders, and lists of descendant nodes. Nodes and
 * the model depend on each other: insertion and change events go through treeModel, so it must be
 * set first.
 */
package org.dranovex.asaf.editor.panels.project;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.Utils;

public class ProjectTreeNode extends DefaultMutableTreeNode {

	private static final long serialVersionUID = 4533336714434792774L;

	/**
	 * Needed by insertNode and fireNodeChangedEvent; nodes made by insertNode get the model from
	 * the parent, and the root gets it from getRootNode.
	 */
	private ProjectTreeModel treeModel;

	public ProjectTreeNode() {
	}

	public ProjectTreeNode(Object userObject, ProjectTreeModel treeModel) {
		super(userObject);
		this.treeModel = treeModel;
	}

	public ProjectTreeModel getTreeModel() {
		return treeModel;
	}

	public void setTreeModel(ProjectTreeModel treeModel) {
		this.treeModel = treeModel;
	}

	public File getUserObject() {
		return (File) userObject;
	}

	public boolean isProjectNode() {
		File file = getUserObject();
		// A project node is a folder with no parent, or whose parent holds no File (a child of the
		// root), that contains an entry named ".project".
		if (file != null && file.isDirectory() && (getParent() == null || ((ProjectTreeNode) getParent()).getUserObject() == null)) {
			File[] files = file.listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					return pathname.getName().equals(".project");
				}
			});
			
			// listFiles returns null when the folder cannot be read, which counts as not a
			// project.
			if (files != null && files.length == 1) {
				return true;
			} else {
				return false;
			}
		}
		
		return false;
	}

	public ProjectTreeNode getProjectNode() {
		if (isProjectNode()) {
			return this;
		}
		ProjectTreeNode parentNode = (ProjectTreeNode) getParent();
		// Walks up through the parents; the result is null when no ancestor is a project folder,
		// as for the root.
		while (parentNode != null && !parentNode.isProjectNode()) {
			parentNode = (ProjectTreeNode) parentNode.getParent();
		}
		return parentNode;
	}

	public List<ProjectTreeNode> getAllChildNodes() {
		return getChildNode(this, null);
	}

	public List<ProjectTreeNode> getAllSrcNodes() {
		List<ProjectTreeNode> nodes = new ArrayList<ProjectTreeNode>();
		if (!this.isProjectNode()) {
			return nodes;
		}

		String projectSrcFolder = App.getProjectSrcFolder(getUserObject().getAbsolutePath());

		// The setting is a ";"-separated list of relative paths, for example "src;test/java".
		String[] srcPaths = projectSrcFolder.split(";");
		for (String srcPath : srcPaths) {
			String[] paths = srcPath.split("/");
			for (int i = 0; i < this.getChildCount(); i++) {
 				ProjectTreeNode child = (ProjectTreeNode) this.getChildAt(i);
				File file = child.getUserObject();
				// Only the first segment of each path is matched against direct children, so
				// "test/java" selects the "test" folder, and "src/main;src/test" adds "src" twice.
				if (file.isDirectory() && file.getName().equals(paths[0])) {
					nodes.add(child);
				}
			}
		}

		return nodes;
	}

	public List<ProjectTreeNode> getAllChildBuildFileNodes() {
		return getChildNode(this, new FileFilter() {
			public boolean accept(File pathname) {
				if (pathname.isFile() && pathname.getName().endsWith(".xml")) {
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Pre-order: each child comes before its descendants. The filter only decides inclusion, so
	 * the walk still descends into rejected children.
	 */
	private List<ProjectTreeNode> getChildNode(ProjectTreeNode node, FileFilter fileFilter) {
		List<ProjectTreeNode> nodes = new ArrayList<ProjectTreeNode>();
		for (int i = 0; i < node.getChildCount(); i++) {
			ProjectTreeNode child = (ProjectTreeNode) node.getChildAt(i);
			if (fileFilter == null || fileFilter.accept(child.getUserObject())) {
				nodes.add(child);
			}
			nodes.addAll(getChildNode(child, fileFilter));
		}
		
		return nodes;
	}

	public ProjectTreeNode copyNode() {
		// Deep copy of the structure that shares the same File objects and model; the copy has no
		// parent.
		ProjectTreeNode copiedNode = new ProjectTreeNode(userObject, treeModel);
		for (int i = 0; i < this.getChildCount(); i++) {
			copiedNode.add(((ProjectTreeNode) this.getChildAt(i)).copyNode());
		}
		return copiedNode;
	}

	public ProjectTreeNode insertNode(File file) {
		return insertNode(this, file, false, false, -1);
	}

	public ProjectTreeNode insertNode(File file, int index) {
		return insertNode(this, file, false, false, index);
	}

	/**
	 * node is the parent to insert under. With copyData, the file is first copied into node's
	 * folder and the copy is what gets inserted.
	 */
	public ProjectTreeNode insertNode(ProjectTreeNode node, File file, boolean copyData, boolean overwrite, int index) {
		// On IOException nothing is inserted and the result is null.
		if (copyData) {
			try {
				File copyFile = new File(node.getUserObject().getAbsolutePath() + File.separator + file.getName());
				Utils.copyFile(file, copyFile, overwrite);
				file = copyFile;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		// ".project" files are never shown, whatever the letter case of the name.
		if (file.isFile() && file.getName().equalsIgnoreCase(".project")) {
			return null;
		}

		ProjectTreeNode parentNode = null;
		// The lookup covers the whole tree by File. An existing folder node is reused, so its
		// listing is merged rather than duplicated.
		ProjectTreeNode insNode = treeModel.findNode(file);

		// Overwriting a file replaces its node with a fresh one at index.
		if (insNode != null && file.isFile() && overwrite) {
			treeModel.removeNodeFromParent(insNode);
			insNode = null;
		}
		if (insNode == null) {
			insNode = new ProjectTreeNode(file, treeModel);
			parentNode = insNode;
			// A negative index appends after the existing children.
			treeModel.insertNodeInto(insNode, node, index < 0 ? node.getChildCount() : index);
		} else {
			parentNode = insNode;
		}

		// A link back to a folder holding it would be listed again below itself.
		if (file.isDirectory() && !isLinkToAncestor(file)) {
			File[] listed = file.listFiles();
			// a directory that cannot be listed shows no children
			List<File> subFiles = Arrays.asList(listed != null ? listed : new File[0]);
			// directories first, then files, each group in path order
			Collections.sort(subFiles, new Comparator<File>() {
				public int compare(File o1, File o2) {
					if (o1.isDirectory() && o2.isDirectory() || o1.isFile() && o2.isFile()) {
						return o1.compareTo(o2);
					} else if (o1.isDirectory()) {
						return -1;
					} else if (o2.isDirectory()) {
						return 1;
					} else {
						return o1.compareTo(o2);
					}
				}
			});

			for (File subFile : subFiles) {
				// Children are inserted without copyData and are read from the folder that was
				// just inserted.
				insertNode(parentNode, subFile, false, overwrite, -1);
			}
		}

		return insNode;
	}

	/**
	 * Whether the directory leads back to a folder that holds it, as a symbolic link inside a
	 * project to the project folder does.
	 */
	public static boolean isLinkToAncestor(File dir) {
		try {
			// Path.startsWith compares whole name elements. For /p/link resolving to /p, the
			// parent /p starts with /p, which gives true. For /p/sub, /p does not start with
			// /p/sub, which gives false.
			return dir.getParentFile() != null
					&& dir.getParentFile().getCanonicalFile().toPath().startsWith(dir.getCanonicalFile().toPath());
		} catch (IOException e) {
			// A path that cannot be resolved is treated as an ordinary folder.
			return false;
		}
	}

	@Override
	public String toString() {
		// The root holds no File and shows an empty label.
		if (userObject == null) {
			return "";
		} else if (userObject instanceof File) {
			return ((File) userObject).getName();
		} else {
			return userObject.toString();
		}
	}

	public void fireNodeChangedEvent() {
		// Called after the user object changes so listeners repaint this row; treeModel must be
		// set.
		treeModel.nodeChanged(this);
	}
}
