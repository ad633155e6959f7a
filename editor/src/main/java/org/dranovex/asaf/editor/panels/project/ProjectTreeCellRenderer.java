/*
 * Draws project tree rows with an icon chosen from each node's file on disk. A project folder gets
 * the icon for its project type, a source folder directly under its project gets the source-folder
 * icon, and folders deeper inside a source folder get Utils.getSrcFolderIcon. Other folders get
 * the plain folder icon and files get Utils.getFileIcon.
 */
package org.dranovex.asaf.editor.panels.project;

import java.awt.Color;
import java.awt.Component;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultTreeCellRenderer;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.Constants;
import org.dranovex.asaf.core.Utils;

public class ProjectTreeCellRenderer extends DefaultTreeCellRenderer {

	private static final long serialVersionUID = 7637767824254677990L;

	static {
		// These UIManager keys apply to every tree in the process, and the static block sets them
		// before any renderer instance exists.
		UIManager.put("Tree.drawsFocusBorderAroundIcon", false);
		UIManager.put("Tree.drawDashedFocusIndicator", false);
	}

	@Override
	public Color getBorderSelectionColor() {
		// Drawing the border in the background selection color leaves a selected row with no
		// separate border.
		return getBackgroundSelectionColor();
	}

	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
			int row, boolean hasFocus) {
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

		ProjectTreeNode node = (ProjectTreeNode) value;
		File file = node.getUserObject();
		Icon icon = null;
		if (file != null) {
			if (file.isDirectory()) {
				icon = Constants.NODE_ICON_FOLDER;

				if (node.isProjectNode()) {
					icon = App.getProjectIcon(App.getProjectType(file.getAbsolutePath()));
				} else {
					ProjectTreeNode projectNode = node.getProjectNode();
					// Top-level source folder: a direct child of its project that getAllSrcNodes
					// matched by name.
					if (node.getParent() == projectNode && projectNode.getAllSrcNodes().contains(node)) {
						icon = Constants.NODE_ICON_FOLDER_SRC;
					} else {
						// Deeper folders take the source icon if any source folder is among their
						// ancestors; otherwise they keep the plain folder icon.
						for (ProjectTreeNode src : projectNode.getAllSrcNodes()) {
							if (node.isNodeAncestor(src)) {
								icon = Utils.getSrcFolderIcon(file);
								break;
							}
						}
					}
				}
			} else if (file.isFile()) {
				icon = Utils.getFileIcon(file);
			}
			// A path that is neither a folder nor a file, such as a deleted one, ends up with a
			// null icon.
			setIcon(icon);
		}

		return this;
	}
}
