/*
 * Drives InsertProjectTreeNodeTask, both directly and through ProjectTreeTransferHandler, on a
 * project in a temporary folder, then checks file contents on disk, the model's nodes and an open
 * FileTab after a copy or a move. setUp builds project p with folders from (holding a.txt and
 * sub/x.txt) and to, loads the project into the model and keeps the node of to as the target of
 * every paste. Each task runs through invokeAndWait, so it has finished on the event dispatch
 * thread before the assertions read the results.
 */
package org.dranovex.asaf.editor.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.datatransfer.Clipboard;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import org.dranovex.asaf.core.FileTab;
import org.dranovex.asaf.core.ResourceMap;
import org.dranovex.asaf.editor.EditorFixture;
import org.dranovex.asaf.editor.panels.project.ProjectTreeModel;
import org.dranovex.asaf.editor.panels.project.ProjectTreeNode;
import org.dranovex.asaf.editor.panels.project.ProjectTreeTransferHandler;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Pasting or dropping a node: the task as the project tree's transfer handler builds it.
 */
public class InsertProjectTreeNodeTaskTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final ResourceMap rb = ResourceMap.getBundle("org.dranovex.asaf.editor.resources.locale",
			getClass().getClassLoader());

	private final ProjectTreeModel model = new ProjectTreeModel();

	private File from;
	private File to;
	private ProjectTreeNode toNode;

	@Before
	public void setUp() throws IOException {
		File project = tmp.newFolder("p");
		new File(project, ".project").createNewFile();
		from = new File(project, "from");
		to = new File(project, "to");
		new File(from, "sub").mkdirs();
		to.mkdir();
		write(new File(from, "a.txt"), "new");
		write(new File(from, "sub/x.txt"), "x");
		// Inserting p loads its whole subtree, so findNode can later reach to as well as the files
		// under from.
		model.getRootNode().insertNode(project);
		toNode = model.findNode(to);
	}

	private static void write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes("UTF-8"));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * Builds the task as a paste would: a copy of the source node, the original node in a
	 * one-element list, and a target with the same name inside to. The overwrite flag allows
	 * replacing an existing target, and move makes the source go away afterwards.
	 */
	private void run(FileTab selectedTab, File file, boolean overwrite, boolean move) throws Exception {
		ProjectTreeNode node = model.findNode(file);
		List<ProjectTreeNode> originalNodes = new ArrayList<ProjectTreeNode>();
		originalNodes.add(node);
		InsertProjectTreeNodeTask task = new InsertProjectTreeNodeTask(rb, selectedTab, model, node.copyNode(),
				toNode, file, new File(to, file.getName()), overwrite, originalNodes, move);
		SwingUtilities.invokeAndWait(task);
	}

	@Test
	public void copyKeepsTheSource() throws Exception {
		File a = new File(from, "a.txt");
		run(null, a, false, false);

		// A copy keeps the source file and its node, and adds the new file and a node for it under
		// to.
		assertEquals("new", read(new File(to, "a.txt")));
		assertTrue(a.isFile());
		assertNotNull(model.findNode(a));
		assertNotNull(model.findNode(new File(to, "a.txt")));
	}

	@Test
	public void moveTakesTheFolderAndItsOpenTab() throws Exception {
		File x = new File(from, "sub/x.txt");
		// The tab is open on x, which lies inside the folder sub that is being moved.
		FileTab tab = new FileTab(EditorFixture.app(), null, x, null, false);
		run(tab, new File(from, "sub"), false, true);

		File movedX = new File(to, "sub/x.txt");
		assertEquals("x", read(movedX));
		assertFalse(new File(from, "sub").exists());
		assertNull(model.findNode(new File(from, "sub")));
		// The moved x is expected to sit under the node of the moved sub, so the subtree arrives
		// whole under to.
		assertEquals(model.findNode(new File(to, "sub")), model.findNode(movedX).getParent());
		assertEquals(movedX, tab.getFile());

		// Writing new text to the moved file and reloading shows that the tab now reads from the
		// new path, not only that its getFile result changed.
		write(movedX, "changed");
		tab.reload();
		assertEquals("changed", tab.getTextEditorPane().getText());
	}

	@Test
	public void anExistingTargetIsReplacedOnlyWhenTold() throws Exception {
		File a = new File(from, "a.txt");
		write(new File(to, "a.txt"), "old");
		// The existing target is present both on disk and as a node under to.
		toNode.insertNode(new File(to, "a.txt"));

		// Without overwrite the move changes nothing: the old text stays, the source stays, and to
		// keeps a single child.
		run(null, a, false, true);
		assertEquals("old", read(new File(to, "a.txt")));
		assertTrue(a.isFile());
		assertEquals(1, toNode.getChildCount());

		// With overwrite the text is replaced and the source file and node are gone, while to
		// still holds exactly one child, so the existing node is not duplicated.
		run(null, a, true, true);
		assertEquals("new", read(new File(to, "a.txt")));
		assertFalse(a.exists());
		assertNull(model.findNode(a));
		assertEquals(1, toNode.getChildCount());
	}

	@Test
	public void aCopiedFileDeletedBeforeThePasteIsNotPasted() throws Exception {
		JTree tree = new JTree(model);
		ProjectTreeTransferHandler handler = new ProjectTreeTransferHandler(EditorFixture.app(), rb);
		File a = new File(from, "a.txt");
		tree.setSelectionPath(new TreePath(model.findNode(a).getPath()));
		Clipboard clipboard = new Clipboard("test");
		// Exporting to a private Clipboard keeps the test away from the system clipboard; the
		// exported data is taken from the tree's selected path.
		handler.exportToClipboard(tree, clipboard, TransferHandler.COPY);

		// the file is deleted from the tree before the paste
		a.delete();
		model.removeNodeFromParent(model.findNode(a));
		tree.setSelectionPath(new TreePath(toNode.getPath()));
		// Both the file and its node are gone before the paste, so importData is expected to
		// return false and leave nothing under to.
		assertFalse(handler.importData(new TransferHandler.TransferSupport(tree, clipboard.getContents(null))));
		assertFalse(new File(to, "a.txt").exists());
	}
}
