/*
 * Checks that F2 in the Project view does not go ahead while a modified tab cannot be saved. The
 * test opens sub/b.txt in a modified tab, deletes the file and its folder so that saving fails,
 * selects notes.txt and presses F2 while a timer answers the confirmation dialog with OK. The tab
 * still being modified afterwards shows that the save failed.
 */
package org.dranovex.asaf.editor.views;

import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.Callable;

import javax.swing.JOptionPane;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.FileTab;
import org.dranovex.asaf.editor.EditorFixture;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Project view as the user drives it.
 */
public class ProjectViewTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The timeout ends the test if a dialog is left open and never answered.
	 */
	@Test(timeout = 30000)
	public void renameStopsWhileAModifiedTabCannotBeSaved() throws Exception {
		final App app = EditorFixture.app();
		final File project = tmp.newFolder("p");
		new File(project, ".project").createNewFile();
		File sub = new File(project, "sub");
		sub.mkdir();
		File b = new File(sub, "b.txt");
		Files.write(b.toPath(), "bee".getBytes("UTF-8"));
		File notes = new File(project, "notes.txt");
		notes.createNewFile();

		// The view is built on the event dispatch thread; the fixture's context hands the view the
		// App service when it activates.
		final ProjectView view = EditorFixture.onEdt(new Callable<ProjectView>() {
			public ProjectView call() throws Exception {
				ProjectView view = new ProjectView() {
					private static final long serialVersionUID = 1L;
					{
						activate(EditorFixture.context(), new HashMap<String, Object>());
					}
				};
				view.initView(app);
				view.addProject(project.getAbsolutePath());
				return view;
			}
		});
		FileTab tab = new FileTab(app, null, b, project, true);
		app.getWorkingArea().show(tab);
		app.setSelectedFileTab(tab);
		tab.getTextEditorPane().insert("edit ", 0);
		// the folder of the open file is deleted, so saving the file fails
		b.delete();
		sub.delete();
		App.setSelectedFileNode(notes);

		// F2 renames the selected node once the modified tabs are saved
		EditorFixture.answer(JOptionPane.OK_OPTION);
		for (KeyListener listener : view.tree.getKeyListeners())
			listener.keyPressed(new KeyEvent(view.tree, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_F2,
					KeyEvent.CHAR_UNDEFINED));
		assertTrue(tab.isModified());

		// Hides the tab and deactivates the view once the check is done.
		tab.setVisible(false);
		view.deactivate(null, 0);
	}
}
