/*
 * Shared base for the new-file and new-folder forms. It builds a location box holding a tree of
 * the known project directories, plus a file-system option with a folder field and a browse
 * button. Subclasses add locationPanel to their layout and read selectedNode, projectNode,
 * dirPanel and fileSystemLocation in their own validateInput, which this class calls after each
 * tree click. The checkbox switches between the two modes, enabling one and disabling the other,
 * and clears selectedNode when tree mode is left.
 */
package org.dranovex.asaf.editor.panels;

import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.SystemInfo;
import org.dranovex.asaf.core.panel.Panel;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.dranovex.asaf.core.panel.TextPanel;
import org.dranovex.asaf.editor.panels.project.ProjectTreeCellRenderer;
import org.dranovex.asaf.editor.panels.project.ProjectTreeModel;
import org.dranovex.asaf.editor.panels.project.ProjectTreeNode;

public class NewPanel extends Panel {

    private static final long serialVersionUID = 7956903364663072541L;

    /**
     * Folder the new item goes into in tree mode; a preselected file is replaced by its parent
     * directory, and null means nothing is selected.
     */
    protected File selectedNode;
    /**
     * Root directory of the project holding selectedNode; it is not reset when the file-system
     * option is turned on.
     */
    protected File projectNode;
    private ProjectTreeModel treeModel;

    protected JTree tree;

    protected JPanel locationPanel;
    protected JCheckBox fileSystemLocation;
    protected TextPanel dirPanel;

    protected MouseAdapter mouseHandler = new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
            TreePath path = tree.getPathForLocation(e.getX(), e.getY());
            if (path == null) {
                return;
            }
            ProjectTreeNode node = (ProjectTreeNode) path.getLastPathComponent();
            projectNode = node.getProjectNode().getUserObject();
            selectedNode = node.getUserObject();
            validateInput();
        }
    };

    public NewPanel(PanelContainer panelContainer, Object owner) {
        super(panelContainer, owner);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        // initProjectTree fills the tree right away, before the checkbox and folder field exist;
        // this works because it touches only the tree and its model.
        treeModel = new ProjectTreeModel(true);
        tree = new JTree(treeModel);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.putClientProperty("JTree.lineStyle", "None");
        tree.setCellRenderer(new ProjectTreeCellRenderer());
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.setRowHeight(18);
        tree.addMouseListener(mouseHandler);

        locationPanel = new JPanel();
        locationPanel.setLayout(new BoxLayout(locationPanel, BoxLayout.Y_AXIS));
        locationPanel.setBorder(BorderFactory.createTitledBorder(rb.getString("location.Label.text")));

        JScrollPane mainscrollPane = new JScrollPane();
        mainscrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        mainscrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        mainscrollPane.setViewportView(tree);
        initProjectTree();

        JPanel fspanel = new JPanel();
        fspanel.setLayout(new BoxLayout(fspanel, BoxLayout.X_AXIS));

        fileSystemLocation
                = new JCheckBox(rb.getString("fileSystem.Label.text"));
        fspanel.add(fileSystemLocation);

        String path = System.getProperty("user.home");

        // The folder field holds the home directory from the start, so when no tree folder is
        // selected a subclass's name suggestion checks names there.
        dirPanel = new TextPanel(panelContainer, owner, null,
                false, path, 250, 27, false);
        dirPanel.addValidation(this);
        fspanel.add(dirPanel);

        final JButton browseButton
                = new JButton(rb.getString("browse.Action.text"));
        // Browsing becomes possible only once the file-system option is ticked.
        browseButton.setEnabled(false);
        browseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (SystemInfo.isMacOS()) {
                    // On macOS the native FileDialog picks directories only while this property is
                    // true, so it is set just around the dialog and reset afterwards.
                    System.setProperty("apple.awt.fileDialogForDirectories", "true");
                    FileDialog fileDialog = new FileDialog((Frame) null,
                            rb.getString("selectLocation.Dialog.title"));
                    fileDialog.setDirectory(App.getLastOpenDir());
                    fileDialog.setVisible(true);
                    System.setProperty("apple.awt.fileDialogForDirectories", "false");
                    String path = fileDialog.getDirectory();
                    String file = fileDialog.getFile();

                    File dir = null;
                    // The dialog reports the chosen directory as its parent (getDirectory) and its
                    // name (getFile), so both are joined back; a cancelled dialog leaves them
                    // null.
                    if (path != null && file != null) {
                        dir = new File(path + System.getProperty("file.separator") + file);
                    }
                    if (dir != null && dir.isDirectory()) {
                        // The last-open directory remembers the parent, while the field gets the
                        // chosen folder itself.
                        App.setLastOpenDir(path);
                        dirPanel.setText(dir.getAbsolutePath());
                    }
                } else {
                    JFileChooser fc = new JFileChooser(dirPanel.getText());
                    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    fc.setDialogTitle(rb.getString("selectLocation.Dialog.title"));
                    fc.setApproveButtonText(rb.getString("select.Label.text"));

                    int returnVal = fc.showOpenDialog(null);
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        // Here the chosen folder itself becomes the last-open directory.
                        App.setLastOpenDir(fc.getSelectedFile().getAbsolutePath());
                        dirPanel.setText(fc.getSelectedFile().getAbsolutePath());
                    }
                }
            }
        });
        fspanel.add(browseButton);
        fspanel.add(Box.createHorizontalStrut(5));

        locationPanel.add(mainscrollPane);
        locationPanel.add(fspanel);

        fileSystemLocation.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dirPanel.setEnabled(fileSystemLocation.isSelected());
                browseButton.setEnabled(fileSystemLocation.isSelected());

                // Turning the option on resets the field to the home directory and drops the tree
                // selection. Turning it off empties the field, so selectedNode stays null until a
                // tree click, and validation asks for a folder.
                if (fileSystemLocation.isSelected()) {
                    dirPanel.setText(System.getProperty("user.home"));
                    tree.setEnabled(false);
                    selectedNode = null;
                } else {
                    dirPanel.setText("");
                    tree.setEnabled(true);
                }
            }
        });
    }

    private void initProjectTree() {
        // projects whose directory no longer exists are dropped from the map
        List<String> projectList = new ArrayList<>(App.getProjectMap().keySet());
        for (String p : projectList) {
            File pfile = new File(p);
            if (!pfile.exists() || !pfile.isDirectory()) {
                App.getProjectMap().remove(p);
                continue;
            }
            insertNode(treeModel.getRootNode(), pfile);
        }
        // The preselected folder is App's selected file node, or that file's parent directory when
        // it is a file.
        selectedNode = App.getSelectedFileNode();
        if (selectedNode != null && selectedNode.isFile()) {
            selectedNode = selectedNode.getParentFile();
        }
        selectNode();
    }

    private void selectNode() {

        // If the folder is not found in the tree, the selection is cleared and projectNode keeps
        // its value.
        ProjectTreeNode fnode = treeModel.findNode(selectedNode);
        TreePath selection = null;
        if (fnode != null) {
            selection = new TreePath(fnode.getPath());
            projectNode = fnode.getProjectNode().getUserObject();
        }

        tree.setSelectionPath(selection);
        if (selection != null) {
            tree.scrollPathToVisible(selection);
        } else {
            tree.clearSelection();
        }
    }

    /**
     * Appends a node for dir as the last child of parent, then recurses into subdirectories only;
     * plain files are skipped. listFiles returns null for an unreadable directory, which ends the
     * recursion there, as a link back to a folder holding it does. There is no depth limit.
     */
    private ProjectTreeNode insertNode(ProjectTreeNode parent, File dir) {
        ProjectTreeNode treeNode = new ProjectTreeNode(dir, treeModel);
        treeModel.insertNodeInto(treeNode, parent, parent.getChildCount());

        File[] files = dir.listFiles(new FileFilter() {

            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    return true;
                }
                return false;
            }
        });
        if (files != null && !ProjectTreeNode.isLinkToAncestor(dir)) {
            for (File f : files) {
                insertNode(treeNode, f);
            }
        }
        return treeNode;

    }
}
