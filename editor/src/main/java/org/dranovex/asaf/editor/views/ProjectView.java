/*
 * Shows the open projects as a dockable file tree in the editor and ties that tree to the
 * application's file tabs, toolbar and edit actions. initView builds the tree over a
 * ProjectTreeModel filled from the App project map, adds dock actions, and puts a "new" button on
 * the main toolbar that deactivate later removes. Mouse clicks select nodes, open or focus file
 * tabs and show a context menu, while processEvent applies commands broadcast by the application.
 * Cut, copy and paste go through Swing's shared TransferHandler actions on the tree, and delete
 * confirms each node, closes its open tabs, then removes it from the model and disk. Most methods
 * dereference tree, treeModel or linkButton, so they assume initView has already run with a
 * non-null App.
 */
package org.dranovex.asaf.editor.views;

import aQute.bnd.annotation.component.Component;

import bibliothek.gui.Dockable;
import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.SelectableDockAction;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.gui.dock.action.actions.SimpleSelectableAction;
import bibliothek.gui.dock.event.SelectableDockActionListener;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

import org.osgi.framework.BundleContext;
import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppAction;
import org.dranovex.asaf.core.AppView;
import org.dranovex.asaf.core.FileTab;
import org.dranovex.asaf.core.Utils;
import org.dranovex.asaf.editor.EditorDialog;
import org.dranovex.asaf.editor.EditorPanelFactory;
import org.dranovex.asaf.editor.panels.project.ProjectTreeCellRenderer;
import org.dranovex.asaf.editor.panels.project.ProjectTreeModel;
import org.dranovex.asaf.editor.panels.project.ProjectTreeNode;
import org.dranovex.asaf.editor.panels.project.ProjectTreeTransferHandler;
import org.dranovex.asaf.editor.tasks.RefreshProjectTreeNodeTask;

/**
 * ProjectView
 */
@Component(provide = AppView.class)
public class ProjectView extends AppView {

	/**
	 * Check toggle in the dock title. When selected, a single click on an already open file brings
	 * its tab to front, and "selectFile" events select the matching tree node.
	 */
	protected SimpleSelectableAction linkButton;
	protected ProjectTreeModel treeModel;
	protected JTree tree;
	protected JToolBar toolBar;
	private JButton newButton;

	/**
	 * Reacts only to change events that carry exactly one child node, passing that node and the
	 * currently selected file tab to the model's refreshFileTab; insert, remove and structure
	 * events are ignored.
	 */
	private TreeModelListener treeModelHandler = new TreeModelListener() {

		public void treeNodesChanged(TreeModelEvent e) {
			Object[] children = e.getChildren();
			if (children.length == 1) {
				ProjectTreeNode node = (ProjectTreeNode) children[0];
				treeModel.refreshFileTab(app.getSelectedFileTab(), node);
			}
		}

		public void treeNodesInserted(TreeModelEvent e) {
		}

		public void treeNodesRemoved(TreeModelEvent e) {
		}

		public void treeStructureChanged(TreeModelEvent e) {
		}
	};

	/**
	 * F2 renames the selected node, which first offers to save modified tabs and opens the rename
	 * dialog only if saving succeeded.
	 */
	private KeyListener keyHandler = new KeyListener() {

		public void keyTyped(KeyEvent e) {
		}

		public void keyPressed(KeyEvent e) {
			if (e.getKeyCode() == KeyEvent.VK_F2) {
				renameSelectedNode();
			}
		}

		public void keyReleased(KeyEvent e) {
		}

	};

	private MouseAdapter mouseHandler = new MouseAdapter() {
		public void mouseClicked(final MouseEvent e) {

			ProjectTreeNode currentNode = null;
			// The path is null when the click lands outside any row; selectNode then clears the
			// selection and the selected file node.
			TreePath currentPath = tree.getPathForLocation(e.getX(), e.getY());
			if (currentPath != null) {
				currentNode = (ProjectTreeNode) currentPath
						.getLastPathComponent();
			}

			// Only a right click sets the selection path here, so the context menu acts on the row
			// under the pointer; every click updates the selected file node and the project and
			// edit action states.
			selectNode(currentPath, SwingUtilities.isRightMouseButton(e));

			if (currentNode != null && treeModel.isLeaf(currentNode)) {
				File projectDir = currentNode.getProjectNode()
						.getUserObject();
				File file = currentNode.getUserObject();
				// Builds a title from the project name plus the file's path relative to the
				// project root; with root /work/demo and file /work/demo/src/a.txt the result is
				// "demo/src/a.txt".
				String shortDesc = new StringBuilder(projectDir.getName())
						.append(
								file.getAbsolutePath().substring(
										projectDir.getAbsolutePath()
												.length())).toString();
				FileTab fileTab = app.getFileTab(file);
				if (e.getClickCount() > 1) {
					if (fileTab == null) {
						// A registered editor class is built reflectively through its
						// (BundleContext, File, File) constructor; if that fails the trace is
						// printed and the handler returns, so no popup is shown even for a right
						// click.
						Class fileEditor = Utils.getFileEditor(file);
						if (fileEditor != null) {
							try {
								fileTab = (FileTab) fileEditor.getConstructor(
										BundleContext.class, File.class,
										File.class).newInstance(
										bundleContext, file,
										projectDir);
							} catch (Exception e1) {
								e1.printStackTrace();
								return;
							}
						} else {
							fileTab = new FileTab(bundleContext, file,
									projectDir);
						}
						// Only a newly created tab is placed in the working area; a tab that
						// already exists is just brought to front below.
						app.getWorkingArea().show(fileTab);
					}
					fileTab.toFront();
					app.setFrameTitle(shortDesc, file);

				} else if (linkButton.isSelected() && fileTab != null) {
					fileTab.toFront();
					app.setFrameTitle(shortDesc, file);
				}
			}

			if (SwingUtilities.isRightMouseButton(e)) {
				showPopupMenu(e);
			}
		}
	};

	/**
	 * Default constructor
	 */
	public ProjectView() {
		super("project");
	}

	public void initView(App app) {
		// With no App the view is marked not inited and no tree, model or toolbar button is
		// created.
		if (app == null) {
			setInited(false);
			return;
		}

		this.app = app;

		initNewPopupMenu(app);

		// The dock actions are placed on the left of the dockable's title: a collapse-all button,
		// the link toggle, then a separator.
		DefaultDockActionSource dockActionSource = new DefaultDockActionSource(
				new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT));
		dockActionSource.add(createButtonAction("collapseAll"));
		dockActionSource.add(createLinkButtonAction());
		dockActionSource.addSeparator();
		intern().setActionOffers(dockActionSource);

		setLayout(new BorderLayout());

		treeModel = new ProjectTreeModel();
		treeModel.addTreeModelListener(treeModelHandler);
		tree = new JTree(treeModel);
		tree.putClientProperty("JTree.lineStyle", "None");
		tree.setCellRenderer(new ProjectTreeCellRenderer());
		// The transfer handler supplies drag and drop as well as the data used by the cut, copy
		// and paste methods below.
		tree.setTransferHandler(new ProjectTreeTransferHandler(app, rb));
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		tree.setDragEnabled(true);
		// DropMode.ON makes drops target a node itself rather than a position between rows.
		tree.setDropMode(DropMode.ON);
		tree.setRowHeight(18);
		tree.addMouseListener(mouseHandler);
		tree.addKeyListener(keyHandler);

		JScrollPane scrollPane = new JScrollPane();
		scrollPane
				.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		scrollPane
				.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setViewportView(tree);

		add(scrollPane, BorderLayout.CENTER);

		// Runs after the model and tree exist, because it inserts project nodes into the model's
		// root.
		initProjectTree();

		setInited(true);

	}

	/**
	 * Creates the toolbar "new" action; pressing its button shows a popup below it with the
	 * "newProject" group actions, a separator, then the "newFile" group actions.
	 */
	private void initNewPopupMenu(final App app) {
		toolBar = app.getMainView().getToolBar();
		Action newAction = new AbstractAction(rb.getString(
				"new.Action.text", new String[0]), rb.getImageIcon(
				"new.Action.icon")) {

			private static final long serialVersionUID = -1742285672879597809L;

			public void actionPerformed(ActionEvent actionEvent) {
				// The source must be a JButton because its parent and bounds position the popup.
				if (actionEvent.getSource() instanceof JButton) {
					JButton sourceButton = (JButton) actionEvent.getSource();

					JPopupMenu popupMenu = new JPopupMenu();
					Set<AppAction> newProjectActions = app.getGroupActions("newProject");
					if (newProjectActions != null) {
						for (AppAction appAction : newProjectActions) {
							popupMenu.add(appAction);
						}
					}
					popupMenu.addSeparator();
					Set<AppAction> newFileActions = app.getGroupActions("newFile");
					if (newFileActions != null) {
						for (AppAction appAction : newFileActions) {
							popupMenu.add(appAction);
						}
					}
					popupMenu.show(sourceButton.getParent(), sourceButton.getX(),
							sourceButton.getY() + sourceButton.getHeight());
				}
			}

		};
		newAction.putValue(Action.SHORT_DESCRIPTION,
				newAction.getValue(Action.NAME));

		newButton = toolBar.add(newAction);
		
		// JToolBar.add(Action) appended the button at the end; adding the same component again at
		// index 0 moves it to the front, since a component has only one parent.
		toolBar.add(newButton, 0);
	}

	@SuppressWarnings("unchecked")
	private void initProjectTree() {
		// Iterates over a copy of the keys so entries for project directories that no longer exist
		// can be removed from the map during the loop.
		ArrayList projectList = new ArrayList(App.getProjectMap().keySet());
		for (Iterator iterator = projectList.iterator(); iterator.hasNext();) {
			Object filePath = iterator.next();
			File projectRootDir = new File(filePath.toString());
			if (projectRootDir.exists()) {
				treeModel.getRootNode().insertNode(projectRootDir);
			} else {
				App.getProjectMap().remove(filePath);
			}
		}
	}

	protected void deactivate(Map<String, Object> params, int reason) {
		// toolBar stays null if initView never ran, so there is no button to remove.
		if (toolBar != null) {
			toolBar.remove(newButton);
		}
	}

	/**
	 * Unlike initProjectTree, this inserts the directory without checking that it exists or adding
	 * it to the project map.
	 */
	public void addProject(String projectDir) {
		File projectRootDir = new File(projectDir);
		treeModel.getRootNode().insertNode(projectRootDir);
	}

	/**
	 * Text and icon come from the resource keys, but the listener always collapses the whole tree
	 * whatever resource is passed.
	 */
	private SimpleButtonAction createButtonAction(String resource) {
		SimpleButtonAction action = new SimpleButtonAction();
		action.setText(rb.getString(resource + ".Action.text", new String[0]));
		action.setIcon(rb.getImageIcon(resource + ".Action.icon"));
		action.setEnabled(true);
		action.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int row = tree.getRowCount();
				// Walking from the last row upward means collapsing a row never shifts the indices
				// still to be visited.
				while (row >= 0) {
					tree.collapseRow(row--);
				}
			}
		});
		return action;
	}

	private SimpleSelectableAction createLinkButtonAction() {
		linkButton = new SimpleSelectableAction.Check();
		linkButton.setText(rb.getString("linkEditor.Action.text", new String[0]));
		linkButton.setIcon(rb.getImageIcon("linkEditor.Action.icon"));
		linkButton.setEnabled(true);
		linkButton.addSelectableListener(new SelectableDockActionListener() {
			public void selectedChanged(SelectableDockAction action,
					Set<Dockable> selected) {
				// The listener fires on both toggle directions; only switching on syncs the tree
				// to the selected tab's file.
				if (linkButton.isSelected()) {
					FileTab fileTab = app.getSelectedFileTab();
					if (fileTab != null) {
						selectNode(fileTab.getFile());
					}
				}
			}

		});

		return linkButton;
	}

	/**
	 * The flag setSelection decides whether the selection path is set here. A null path clears the
	 * selection and the selected file node. The project and edit states are refreshed so action
	 * enablement follows.
	 */
	public void selectNode(TreePath path, boolean setSelection) {
		if (setSelection) {
			tree.setSelectionPath(path);
		}

		if (path != null) {
			tree.expandPath(path);
			App.setSelectedFileNode(((ProjectTreeNode) path
					.getLastPathComponent()).getUserObject());
		} else {
			tree.clearSelection();
			App.setSelectedFileNode(null);
		}

		// Refreshing these states re-evaluates action enablement, such as the isCuttable and
		// isDeletable checks below, for the new selection.
		app.refreshState("project");
		app.refreshState("edit");
	}

	/**
	 * Finds the node for a file; unlike the other overload it always sets the selection, scrolls
	 * the node into view and does not refresh action states.
	 */
	public void selectNode(Object file) {
		ProjectTreeNode node = treeModel.findNode(file);
		TreePath currentPath = null;
		if (node != null) {
			currentPath = new TreePath(node.getPath());
		}

		tree.setSelectionPath(currentPath);
		if (currentPath != null) {
			App.setSelectedFileNode(((ProjectTreeNode) currentPath
					.getLastPathComponent()).getUserObject());
			tree.expandPath(currentPath);
			tree.scrollPathToVisible(currentPath);
		} else {
			tree.clearSelection();
			App.setSelectedFileNode(null);
		}
	}

	public void processEvent(PropertyChangeEvent evt) {
		if (app == null)
			return;

		// Rename and refresh are broadcast commands, so they run only in the view that holds
		// focus.
		boolean focused = app.getDockController().getFocusedCDockable() == this;

		// The command name travels in the old value and its argument in the new value.
		Object command = evt.getOldValue();
		if (command != null) {
			if ("selectFile".equals(command.toString()) && linkButton.isSelected()) {
				selectNode((File) evt.getNewValue());
			} else if ("renameFile".equals(command.toString())) {
				if (focused)
					renameSelectedNode();
			} else if ("addFile".equals(command.toString())) {
				File newFile = (File) evt.getNewValue();
				// A file is added only when its parent directory is already in the tree; the new
				// node is then inserted and selected.
				ProjectTreeNode parentNode = treeModel.findNode(newFile.getParentFile());
				if (parentNode != null) {
					parentNode.insertNode(newFile);
					selectNode(newFile);
				}
			} else if ("renameNode".equals(command.toString())) {
				ProjectTreeNode newNode = (ProjectTreeNode) evt.getNewValue();
				treeModel.reload(newNode);
			} else if ("refresh".equals(command.toString())) {
				if (focused)
					refreshSelectedNode();
			}
		}
	}

	// Edit
	public boolean isCuttable() {
		ProjectTreeNode node = treeModel.findNode(App.getSelectedFileNode());
		if (node != null && !node.isProjectNode()) {
			return true;
		}
		return false;
	}

	public boolean isCopyable() {
		ProjectTreeNode node = treeModel.findNode(App.getSelectedFileNode());
		if (node != null && !node.isProjectNode()) {
			return true;
		}
		return false;
	}

	/**
	 * Paste needs a non-leaf node, which can receive the pasted files.
	 */
	public boolean isPastable() {
		ProjectTreeNode node = treeModel.findNode(App.getSelectedFileNode());
		if (node == null)
			return false;
		if (treeModel.isLeaf(node))
			return false;
		return true;
	}

	/**
	 * Any node, project roots included, can be deleted.
	 */
	public boolean isDeletable() {
		ProjectTreeNode node = treeModel.findNode(App.getSelectedFileNode());
		if (node == null)
			return false;
		return true;
	}

	public void cut(ActionEvent e) {
		// The incoming event is ignored; a new event with the tree as source makes the shared
		// TransferHandler action work through the tree's ProjectTreeTransferHandler.
		ActionEvent cutEvent = new ActionEvent(tree, 0, "cut");
		TransferHandler.getCutAction().actionPerformed(cutEvent);
	}

	public void copy(ActionEvent e) {
		ActionEvent copyEvent = new ActionEvent(tree, 0, "copy");
		TransferHandler.getCopyAction().actionPerformed(copyEvent);
	}

	public void paste(ActionEvent e) {
		ActionEvent pasteEvent = new ActionEvent(tree, 0, "paste");
		TransferHandler.getPasteAction().actionPerformed(pasteEvent);
	}

	public void delete(ActionEvent e) {
		deleteSelectedNode();
	}

	/**
	 * Removes the node from the model only; nothing on disk changes, and a file with no node is
	 * ignored.
	 */
	public void deleteNode(File file) {
		ProjectTreeNode node = treeModel.findNode(file);
		if (node == null)
			return;
		treeModel.removeNodeFromParent(node);
	}

	private void refreshSelectedNode() {
		ProjectTreeNode node = treeModel.findNode(App.getSelectedFileNode());
		if (node == null)
			return;

		// The refresh task is handed to the app's task service only after modified tabs are saved
		// or there were none.
		boolean saved = saveOpenedFileTabs();
		if (saved) {
			RefreshProjectTreeNodeTask task = new RefreshProjectTreeNodeTask(rb, tree, app.getSelectedFileTab(), node);
			app.getTaskService().execute(task);
		}
	}

	private void renameSelectedNode() {
		ProjectTreeNode node = treeModel.findNode(App.getSelectedFileNode());
		if (node == null)
			return;
		boolean saved = saveOpenedFileTabs();
		if (saved) {
			EditorDialog.getInstance(app).show(node, EditorPanelFactory.RENAME_RESOURCE);
		}
	}

	/**
	 * Returns false when the user cancels, or when a tab cannot be saved: that tab stays modified
	 * and the IOException is printed.
	 */
	private boolean saveOpenedFileTabs() {
		FileTab rootTab = app.getSelectedFileTab();
		if (rootTab != null && rootTab.hasModifiedTabs()) {
			if (JOptionPane.showConfirmDialog(null, rb.getString("saveModifiedResources.text", new String[0]), 
					rb.getString("confirmSaveResources.Dialog.title", new String[0]),
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) != JOptionPane.OK_OPTION) {
				return false;
			}

			Set<FileTab> tabs = rootTab.getModifiedTabs();
			for (FileTab tab : tabs) {
				try {
					if (tab.setModified(false))
						tab.getTextEditorPane().save();
				} catch (IOException e) {
					e.printStackTrace();
					tab.setModified(true);
					return false;
				}
			}

			// Refreshes file action states once every modified tab has been saved.
			app.refreshState("file");
			return true;
		} else {
			return true;
		}
	}

	private void deleteSelectedNode() {
		if (tree.getSelectionCount() < 1) {
			return;
		}

		List<ProjectTreeNode> removedNodes = new ArrayList<ProjectTreeNode>();
		for (TreePath path : tree.getSelectionPaths()) {
			removedNodes.add((ProjectTreeNode) path.getLastPathComponent());
		}

		// Nodes are handled shallowest first, so confirmations for outer folders and projects come
		// before deeper ones.
		Collections.sort(removedNodes, new Comparator<ProjectTreeNode>() {
			public int compare(ProjectTreeNode o1, ProjectTreeNode o2) {
				return o1.getLevel() - o2.getLevel();
			}
		});

		// drop nodes whose ancestor is also selected
		List<ProjectTreeNode> copy1 = new ArrayList<ProjectTreeNode>(removedNodes);
		for (ProjectTreeNode p1 : copy1) {
			List<ProjectTreeNode> copy2 = new ArrayList<ProjectTreeNode>(removedNodes);
			for (ProjectTreeNode p2 : copy2) {
				if (p1 == p2) {
					continue;
				}
				if (p1.isNodeAncestor(p2)) {
					removedNodes.remove(p1);
					break;
				}
			}
		}

		// Each node gets its own confirmation; cancelling skips only that node, but a tab that
		// refuses to close stops the rest of the deletion.
		for (ProjectTreeNode node : removedNodes) {
			if (node.isProjectNode()) {
				JPanel panel = new JPanel();
				panel.setLayout(new BorderLayout());
				panel.add(new JLabel(rb.getString("removeProject.text", new String[] { node.toString() })), BorderLayout.NORTH);
				panel.add(Box.createVerticalStrut(30));
				JCheckBox deleteOnDiskCheckBox = new JCheckBox(rb.getString("deleteOnDisk.Label.text", new String[0]));
				panel.add(deleteOnDiskCheckBox, BorderLayout.SOUTH);

				if (JOptionPane.showConfirmDialog(null, panel, rb.getString("delete.Dialog.title", new String[0]),
						JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
					// Tabs are closed before any change to the project map, the model or the disk,
					// so a refusal leaves everything untouched.
					if (!closeFileTabs(node)) {
						return;
					}
					// The project is dropped from the map and the project list saved; the
					// directory is deleted on disk only when the checkbox was ticked.
					App.getProjectMap().remove(node.getUserObject().getAbsolutePath());
					Utils.saveProjects();
					treeModel.removeNodeFromParent(node);
					if (deleteOnDiskCheckBox.isSelected())
						Utils.deleteDirectory(node.getUserObject());
				}
				continue;
			} else {
				File file = node.getUserObject();
				// Nodes that are neither a directory nor a file on disk get no dialog and stay in
				// the tree.
				if (file.isDirectory()) {
					if (JOptionPane.showConfirmDialog(null, rb.getString(
							"removeFolder.text", new String[] { node
									.toString() }), rb.getString(
							"confirmDelete.Dialog.title", new String[0]),
							JOptionPane.OK_CANCEL_OPTION,
							JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
						if (!closeFileTabs(node)) {
							return;
						}

						treeModel.removeNodeFromParent(node);
						Utils.deleteDirectory(file);
					}
					continue;
				} else if (file.isFile()) {
					if (JOptionPane.showConfirmDialog(null, rb.getString(
							"removeFile.text", new String[] { node.toString() }), rb.getString(
							"confirmDelete.Dialog.title", new String[0]), 
							JOptionPane.OK_CANCEL_OPTION,
							JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
						if (!closeFileTabs(node)) {
							return;
						}

						treeModel.removeNodeFromParent(node);
						file.delete();
					}
					continue;
				}
			}
		}
	}

	/**
	 * Closes every open tab for files that Utils.getFilesInDirectory lists for the node, returning
	 * false at the first tab that refuses to close. When no file tab is selected it returns true
	 * without checking.
	 */
	private boolean closeFileTabs(ProjectTreeNode node) {
		File file = node.getUserObject();
		FileTab rootTab = app.getSelectedFileTab();
		if (rootTab != null) {
			List<File> files = Utils.getFilesInDirectory(file);
			for (File f : files) {
				FileTab tab = app.getFileTab(f);
				if (tab != null) {
					if (!tab.closeTab()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	private void showPopupMenu(MouseEvent evt) {
		// The event point is converted to tree coordinates so the menu opens at the pointer.
		Point mousePoint = SwingUtilities.convertPoint(evt.getComponent(), evt.getPoint(), tree);
		JPopupMenu popupMenu = new JPopupMenu();

		// With no selected node, as after a click on empty space, the menu offers only new-project
		// actions and refresh.
		if (App.getSelectedFileNode() == null) {
			JMenu newMenu = new JMenu(rb.getString("new.Menu.text", new String[0]));
			Set<AppAction> actions = app.getGroupActions("newProject");
			if (actions != null) {
				for (AppAction appAction : actions) {
					newMenu.add(appAction);
				}
			}
			popupMenu.add(newMenu);
			popupMenu.addSeparator();
			popupMenu.add(app.getAction("refresh"));
		} else {
			if (App.getSelectedFileNode().isDirectory()) {
				JMenu newMenu = new JMenu(rb.getString("new.Menu.text", new String[0]));
				Set<AppAction> actions = app.getGroupActions("newFile");
				if (actions != null) {
					for (AppAction appAction : actions) {
						newMenu.add(appAction);
					}
				}
				popupMenu.add(newMenu);
				popupMenu.addSeparator();

				ProjectTreeNode node = treeModel.findNode(App.getSelectedFileNode());
				if (node != null) {
					if (node.isProjectNode()) {
						// A project root also gets the "project" group actions and the group named
						// by its project type, with a separator added only if either group exists.
						String projectType = App.getProjectType(node.getUserObject().getAbsolutePath());
						boolean separate = false;
						Set<AppAction> projectActions = app.getGroupActions("project");
						if (projectActions != null) {
							for (AppAction appAction : projectActions) {
								popupMenu.add(appAction);
							}
							separate = true;
						}
						projectActions = app.getGroupActions(projectType);
						if (projectActions != null) {
							for (AppAction appAction : projectActions) {
								popupMenu.add(appAction);
							}
							separate = true;
						}
						if (separate)
							popupMenu.addSeparator();
					}
				}
			}

			popupMenu.add(app.getAction("rename"));
			popupMenu.add(app.getAction("refresh"));
			popupMenu.addSeparator();
			popupMenu.add(app.getAction("cut"));
			popupMenu.add(app.getAction("copy"));
			popupMenu.add(app.getAction("paste"));
			popupMenu.addSeparator();
			popupMenu.add(app.getAction("delete"));
		}

		popupMenu.show(tree, mousePoint.x, mousePoint.y);

		// Consuming the event keeps other listeners from handling this click again.
		evt.consume();
	}

}
