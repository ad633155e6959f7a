/*
 * Checks how ProjectTreeNode builds the project tree from real folders in a temporary directory:
 * which folders count as projects, how children are ordered and filtered, where source folders
 * come from, and what a folder that cannot be listed shows. Each test inserts folders under the
 * root of a fresh ProjectTreeModel and reads the nodes back, either by their position or with
 * findNode on a file.
 */
package org.dranovex.asaf.editor.panels.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.dranovex.asaf.core.App;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProjectTreeNodeTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own model and starts
	 * with an empty root.
	 */
	private final ProjectTreeModel model = new ProjectTreeModel();

	/**
	 * A folder counts as a project here because an empty ".project" file exists in it; nothing is
	 * written to that file.
	 */
	private File project(String name) throws IOException {
		File project = tmp.newFolder(name);
		new File(project, ".project").createNewFile();
		return project;
	}

	/**
	 * Reads the children in model order through toString, so a test can compare the ordering with
	 * an expected list of names.
	 */
	private List<String> names(ProjectTreeNode node) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < node.getChildCount(); i++)
			names.add(node.getChildAt(i).toString());
		return names;
	}

	@Test
	public void projectsAreTopLevelFoldersHoldingAProjectFile() throws IOException {
		File project = project("p");
		File nested = new File(project, "nested");
		nested.mkdir();
		new File(nested, ".project").createNewFile();

		ProjectTreeNode projectNode = model.getRootNode().insertNode(project);
		ProjectTreeNode plainNode = model.getRootNode().insertNode(tmp.newFolder("plain"));
		// Only p was inserted, yet findNode is expected to reach the nested folder, because
		// inserting p loads its subfolders too.
		ProjectTreeNode nestedNode = model.findNode(nested);

		assertTrue(projectNode.isProjectNode());
		assertFalse(plainNode.isProjectNode());
		assertFalse(nestedNode.isProjectNode());
		// The nested folder has its own ".project" file but is not a project itself; its project
		// node is expected to be the enclosing top-level p.
		assertSame(projectNode, nestedNode.getProjectNode());
		assertNull(plainNode.getProjectNode());
	}

	@Test
	public void foldersComeFirstAndTheProjectFileIsHidden() throws IOException {
		File project = project("p");
		// The files and folders are created in reverse name order, so the creation order alone
		// cannot produce the sorted result.
		for (String name : new String[] { "b.txt", "a.txt" })
			new File(project, name).createNewFile();
		for (String name : new String[] { "z", "y" })
			new File(project, name).mkdir();

		ProjectTreeNode node = model.getRootNode().insertNode(project);

		// Folders y and z come first, then files a.txt and b.txt, each group sorted by name, and
		// ".project" does not appear.
		assertEquals(Arrays.asList("y", "z", "a.txt", "b.txt"), names(node));
	}

	@Test
	public void sourceFoldersComeFromTheFolderSrcSetting() throws IOException {
		File project = project("p");
		for (String name : new String[] { "src", "res", "doc" })
			new File(project, name).mkdir();
		ProjectTreeNode node = model.getRootNode().insertNode(project);

		// The project map is static and shared by every test, so the entry is removed first; with
		// no setting only "src" counts, even though res and doc exist too.
		App.getProjectMap().remove(project.getAbsolutePath());
		assertEquals("[src]", node.getAllSrcNodes().toString());

		Properties props = new Properties();
		// Entries are separated by ';'. No folder src/main/java exists, yet the expected list
		// still starts with src and then res, while doc stays out.
		props.setProperty("folder.src", "src/main/java;res");
		App.getProjectMap().put(project.getAbsolutePath(), props);
		try {
			assertEquals("[src, res]", node.getAllSrcNodes().toString());
		} finally {
			App.getProjectMap().remove(project.getAbsolutePath());
		}
	}

	@Test
	public void aFolderThatCannotBeListedShowsNoChildren() throws IOException {
		// listing fails, as it does for a folder the user may not read
		File locked = new File(project("p"), "locked") {
			// Both listFiles overloads return null, as java.io.File does when a folder cannot be
			// listed.
			private static final long serialVersionUID = 1L;

			public File[] listFiles() {
				return null;
			}

			public File[] listFiles(FileFilter filter) {
				return null;
			}
		};
		locked.mkdir();

		// Such a node is expected to be a leaf, and inserting it is expected to give zero children
		// rather than throw.
		assertTrue(new ProjectTreeModel(true).isLeaf(new ProjectTreeNode(locked, null)));
		assertEquals(0, model.getRootNode().insertNode(locked).getChildCount());
	}
}
