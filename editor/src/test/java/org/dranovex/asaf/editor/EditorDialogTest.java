/*
 * Shows the new project, file and folder panels and the rename panel inside a real EditorDialog
 * whose setDialogVisible does nothing, and reads each panel's name field and its validation
 * message. user.home points at a temporary folder for each test, and the static project map and
 * selected file node are reset. Tests that confirm press the dialog's default button and then
 * check the disk, the project map and the project list file.
 */
package org.dranovex.asaf.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.Constants;
import org.dranovex.asaf.core.panel.Dialog;
import org.dranovex.asaf.editor.panels.project.ProjectTreeModel;
import org.dranovex.asaf.editor.panels.project.ProjectTreeNode;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.BundleContext;

/**
 * The new project, file and folder panels and the rename panel, shown in the editor's dialog and
 * confirmed with its OK button.
 */
public class EditorDialogTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Kept so tearDown can restore the property that setUp changes.
	 */
	private final String userHome = System.getProperty("user.home");

	private BundleContext context;

	private Dialog dialog;

	@Before
	public void setUp() throws Exception {
		context = EditorFixture.context();
		// The project map and selected file node are static, so each test clears them first.
		App.getProjectMap().clear();
		App.setSelectedFileNode(null);
		// the panels start in the user's home folder
		System.setProperty("user.home", tmp.getRoot().getAbsolutePath());
		// An empty setDialogVisible lets show build the panels without making the window visible.
		dialog = new EditorDialog(EditorFixture.app()) {
			private static final long serialVersionUID = 1L;

			@Override
			protected void setDialogVisible() {
			}
		};
	}

	@After
	public void tearDown() {
		System.setProperty("user.home", userHome);
		App.getProjectMap().clear();
		dialog.dispose();
	}

	/**
	 * The view panel's text fields, in component order; index 0 is the name field.
	 */
	private JTextField field(int index) {
		List<JTextField> fields = EditorFixture.find(dialog.getPanelContainer().getViewPanel(), JTextField.class);
		return fields.get(index);
	}

	/**
	 * The validation message is the label in the SOUTH position of the view's BorderLayout.
	 */
	private String message() {
		JPanel view = dialog.getPanelContainer().getView();
		return ((JLabel) ((BorderLayout) view.getLayout()).getLayoutComponent(BorderLayout.SOUTH)).getText();
	}

	/**
	 * Clicks the default button only after checking that OK is enabled.
	 */
	private void ok() {
		assertTrue(dialog.isOK());
		dialog.getRootPane().getDefaultButton().doClick();
	}

	private String projectList() throws IOException {
		return new String(Files.readAllBytes(new File(Constants.ASAF_USER_HOME, ".projectlist").toPath()), "UTF-8");
	}

	@Test
	public void newProjectIsNumberedCheckedAndCreated() throws IOException {
		// "project" is taken by a folder, so the suggested name becomes "project1".
		tmp.newFolder("project");
		dialog.show(false, context, "newProject");
		assertEquals("project1", field(0).getText());
		assertTrue(dialog.isOK());

		field(0).setText("");
		assertFalse(dialog.isOK());
		assertEquals("The name cannot be empty.", message());
		field(0).setText("project");
		assertFalse(dialog.isOK());
		// A folder without a ".project" file cannot be used as a project.
		assertEquals("The folder \"project\" exists and is no project.", message());

		field(0).setText("demo");
		ok();
		File demo = new File(tmp.getRoot(), "demo");
		assertTrue(new File(demo, ".project").isFile());
		assertTrue(App.getProjectMap().containsKey(demo.getAbsolutePath()));
		assertTrue(projectList().contains(demo.getAbsolutePath()));
	}

	@Test
	public void anExistingProjectIsImportedOnce() throws IOException {
		// The ".project" file makes "old" an existing project, so it is imported and keep.txt
		// survives.
		File old = tmp.newFolder("old");
		Files.write(new File(old, "keep.txt").toPath(), "kept".getBytes("UTF-8"));
		new File(old, ".project").createNewFile();

		dialog.show(false, context, "newProject");
		field(0).setText("old");
		assertEquals("The project \"old\" exists and will be imported.", message());
		ok();
		assertTrue(App.getProjectMap().containsKey(old.getAbsolutePath()));
		assertTrue(new File(old, "keep.txt").isFile());

		// After the import, the same name is refused.
		dialog.show(false, context, "newProject");
		field(0).setText("old");
		assertFalse(dialog.isOK());
		assertEquals("The project \"old\" is already in the list.", message());
	}

	@Test
	public void newFolderAndFileGoIntoTheSelectedFolder() throws Exception {
		File project = tmp.newFolder("p");
		new File(project, ".project").createNewFile();
		File src = new File(project, "src");
		new File(src, "folder").mkdirs();
		new File(src, "file").createNewFile();
		App.getProjectMap().put(project.getAbsolutePath(), new Properties());
		// A file is selected, so new resources go into its folder, src.
		App.setSelectedFileNode(new File(src, "file"));

		dialog.show(false, context, "newFolder");
		// src already holds "folder", so the suggestion gets the number 1.
		assertEquals("folder1", field(0).getText());
		field(0).setText("");
		assertEquals("The name cannot be empty.", message());
		field(0).setText("folder");
		assertFalse(dialog.isOK());
		assertEquals("The folder \"folder\" already exists.", message());
		field(0).setText("sub");
		ok();
		assertTrue(new File(src, "sub").isDirectory());

		dialog.show(false, context, "newFile");
		assertEquals("file1", field(0).getText());
		field(0).setText("file");
		assertEquals("The file \"file\" already exists.", message());
		field(0).setText("A.java");
		ok();
		File file = new File(src, "A.java");
		assertTrue(file.isFile());
		// The created file opens in a tab.
		assertNotNull(EditorFixture.app().getFileTab(file));
	}

	@Test
	public void renameChecksTheNameAndMovesFileAndProject() throws IOException {
		File project = tmp.newFolder("p");
		new File(project, ".project").createNewFile();
		File a = new File(project, "a.txt");
		a.createNewFile();
		new File(project, "b.txt").createNewFile();
		App.getProjectMap().put(project.getAbsolutePath(), new Properties());
		ProjectTreeModel model = new ProjectTreeModel();
		ProjectTreeNode projectNode = model.getRootNode().insertNode(project);
		ProjectTreeNode node = model.findNode(a);

		dialog.show(node, "renameResource");
		// OK stays off while the name is unchanged.
		assertFalse(dialog.isOK());
		field(0).setText("b.txt");
		assertFalse(dialog.isOK());
		assertEquals("\"b.txt\" already exists.", message());
		field(0).setText("c.txt");
		ok();
		File c = new File(project, "c.txt");
		assertTrue(c.isFile());
		assertFalse(a.exists());
		// The node's user object is updated to the renamed file.
		assertEquals(c, node.getUserObject());

		// Renaming the project moves its folder and replaces its key in the project map and in the
		// project list.
		dialog.show(projectNode, "renameResource");
		field(0).setText("q");
		ok();
		File q = new File(tmp.getRoot(), "q");
		assertTrue(new File(q, "c.txt").isFile());
		assertTrue(App.getProjectMap().containsKey(q.getAbsolutePath()));
		assertFalse(App.getProjectMap().containsKey(project.getAbsolutePath()));
		assertTrue(projectList().contains(q.getAbsolutePath()));
	}

	@Test
	public void anEmptyLocationStillGivesTheDefaultNames() {
		// no folder is selected and the location, the home folder, is empty
		System.setProperty("user.home", "");
		dialog.show(false, context, "newFile");
		assertEquals("file", field(0).getText());
		dialog.show(false, context, "newFolder");
		assertEquals("folder", field(0).getText());
		dialog.show(false, context, "newProject");
		assertEquals("project", field(0).getText());
	}

	/**
	 * The timeout ends the test if a link is followed without end.
	 */
	@Test(timeout = 30000)
	public void aLinkBackToTheProjectIsNotListedBelowItself() throws IOException {
		File project = tmp.newFolder("p");
		new File(project, ".project").createNewFile();
		new File(project, "src").mkdir();
		// each folder below would list both links again
		Files.createSymbolicLink(new File(project, "up").toPath(), project.toPath());
		Files.createSymbolicLink(new File(project, "up2").toPath(), project.toPath());
		App.getProjectMap().put(project.getAbsolutePath(), new Properties());

		dialog.show(false, context, "newFolder");
		JTree tree = EditorFixture.find(dialog.getPanelContainer().getViewPanel(), JTree.class).get(0);
		TreeNode folders = ((TreeNode) tree.getModel().getRoot()).getChildAt(0);
		// The three children are src, up and up2, and none of them lists any children.
		assertEquals(3, folders.getChildCount());
		for (int i = 0; i < 3; i++)
			assertEquals(0, folders.getChildAt(i).getChildCount());

		// the project view lists it alike
		ProjectTreeNode node = new ProjectTreeModel().getRootNode().insertNode(project);
		assertEquals(3, node.getChildCount());
		for (int i = 0; i < 3; i++)
			assertEquals(0, node.getChildAt(i).getChildCount());
	}

	@Test
	public void aRenameThatFailsChangesNothing() throws IOException {
		File project = tmp.newFolder("p");
		new File(project, ".project").createNewFile();
		App.getProjectMap().put(project.getAbsolutePath(), new Properties());
		ProjectTreeNode projectNode = new ProjectTreeModel().getRootNode().insertNode(project);

		dialog.show(projectNode, "renameResource");
		// there is no folder "missing" to move it into
		field(0).setText("missing/q");
		ok();
		assertTrue(project.isDirectory());
		assertEquals(project, projectNode.getUserObject());
		assertTrue(App.getProjectMap().containsKey(project.getAbsolutePath()));
		// After the failed rename, no file node is selected.
		assertNull(App.getSelectedFileNode());
	}
}
