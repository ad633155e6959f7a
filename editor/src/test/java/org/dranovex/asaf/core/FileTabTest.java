/*
 * Tests a FileTab on a temporary "notes.txt" holding "one two one\nOne\n". The tests cover
 * searching, the modified mark in the title, reloading from disk, the save prompt on close and
 * exit, failed reads and writes, and sharing a dock station. EditorFixture.answer sets the reply
 * to the next confirmation, and EditorFixture.onEdt runs Swing work on the event dispatch thread.
 */
package org.dranovex.asaf.core;

import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.action.predefined.CCloseAction;
import bibliothek.gui.dock.common.intern.CDockable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

import org.dranovex.asaf.editor.EditorFixture;
import org.fife.ui.rsyntaxtextarea.TextEditorPane;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The editor tab: its search bar, its modified mark, reloading it from disk and closing it.
 */
public class FileTabTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File file;

	private FileTab tab;

	private TextEditorPane pane;

	@Before
	public void setUp() throws Exception {
		file = tmp.newFile("notes.txt");
		// Offsets used by the search test: "one" starts at 0 and 8, and "One" at 12.
		Files.write(file.toPath(), "one two one\nOne\n".getBytes("UTF-8"));
		tab = new FileTab(EditorFixture.app(), null, file, null, true);
		pane = tab.getTextEditorPane();
	}

	/**
	 * Runs reload on the event dispatch thread and returns its result.
	 */
	private boolean reload() throws Exception {
		return EditorFixture.onEdt(new Callable<Boolean>() {
			public Boolean call() {
				return tab.reload();
			}
		});
	}

	/**
	 * Closes the tab through its close action, the same one its close button uses.
	 */
	private void close() throws Exception {
		final CCloseAction action = (CCloseAction) tab.getAction(CDockable.ACTION_KEY_CLOSE);
		EditorFixture.onEdt(new Callable<Object>() {
			public Object call() {
				action.close(tab);
				return tab;
			}
		});
	}

	/**
	 * Clicks every button in the tab's content whose label equals text.
	 */
	private void click(String text) {
		for (JButton button : EditorFixture.find(tab.getContentPane(), JButton.class))
			if (button.getText().equals(text))
				button.doClick();
	}

	@Test
	public void searchFindsForwardAndBack() {
		// choosing the text in the field searches at once, as Enter does
		EditorFixture.find(tab.getContentPane(), JComboBox.class).get(0).setSelectedItem("one");
		assertEquals(0, pane.getSelectionStart());
		click("Next");
		assertEquals(8, pane.getSelectionStart());
		click("Next");
		// The match at 12 is "One", so the search ignores case.
		assertEquals(12, pane.getSelectionStart());
		click("Previous");
		// "Previous" goes back from 12 to the match at 8.
		assertEquals(8, pane.getSelectionStart());
	}

	@Test
	public void typingMarksTheTitle() {
		assertEquals("notes.txt", tab.getTitleText());
		pane.insert("zero ", 0);
		assertTrue(tab.isModified());
		// The asterisk in front of the name marks unsaved edits.
		assertEquals("*notes.txt", tab.getTitleText());
	}

	@Test
	public void reloadDropsEditsOnlyAfterYes() throws Exception {
		pane.insert("zero ", 0);
		Files.write(file.toPath(), "disk".getBytes("UTF-8"));

		// Answering No keeps the edits and makes reload return false.
		EditorFixture.answer(JOptionPane.NO_OPTION);
		assertFalse(reload());
		assertTrue(pane.getText().startsWith("zero one"));
		assertEquals("*notes.txt", tab.getTitleText());

		// Answering Yes drops the edits and reads the disk content again, which clears the mark.
		EditorFixture.answer(JOptionPane.YES_OPTION);
		assertTrue(reload());
		assertEquals("disk", pane.getText());
		assertFalse(tab.isModified());
		assertEquals("notes.txt", tab.getTitleText());
	}

	@Test
	public void exitStopsAtCancel() throws Exception {
		EditorFixture.app().getWorkingArea().show(tab);
		pane.insert("zero ", 0);
		// Cancel at the save prompt stops the exit, so the tab stays visible.
		EditorFixture.answer(JOptionPane.CANCEL_OPTION);
		EditorFixture.onEdt(new Callable<Object>() {
			public Object call() throws Exception {
				EditorFixture.app().exit();
				return tab;
			}
		});
		assertTrue(tab.isVisible());
	}

	@Test
	public void theCloseButtonAsksToSave() throws Exception {
		EditorFixture.app().getWorkingArea().show(tab);
		pane.insert("zero ", 0);

		// Cancel keeps the tab open; Yes then saves the edit and closes it.
		EditorFixture.answer(JOptionPane.CANCEL_OPTION);
		close();
		assertTrue(tab.isVisible());

		EditorFixture.answer(JOptionPane.YES_OPTION);
		close();
		assertFalse(tab.isVisible());
		assertEquals("zero one two one\nOne\n", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	@Test
	public void aSaveThatFailsKeepsTheTabAndItsEdits() throws Exception {
		EditorFixture.app().getWorkingArea().show(tab);
		pane.insert("zero ", 0);
		// a folder now has the file's name, so writing the file fails
		file.delete();
		file.mkdir();

		// Yes tries to save, but the write fails, so the tab, its mark and its text all remain.
		EditorFixture.answer(JOptionPane.YES_OPTION);
		close();
		assertTrue(tab.isVisible());
		assertTrue(tab.isModified());
		assertTrue(pane.getText().startsWith("zero one"));
		// Hides the tab here because closing it cannot.
		tab.setVisible(false);
	}

	@Test
	public void aReloadThatFailsStillTracksEdits() throws Exception {
		// a folder now has the file's name, so reading the file fails
		file.delete();
		file.mkdir();
		// The first reload fails to read and returns false, yet edits made afterwards still mark
		// the tab.
		assertFalse(reload());
		pane.insert("zero ", 0);
		assertTrue(tab.isModified());

		EditorFixture.answer(JOptionPane.YES_OPTION);
		// Even after Yes, the failed read keeps the edits, the mark and the false result.
		assertFalse(reload());
		assertTrue(tab.isModified());
		assertEquals("*notes.txt", tab.getTitleText());
	}

	@Test
	public void cyclingMeetsAViewBesideTheTab() throws Exception {
		final DefaultSingleCDockable view = new DefaultSingleCDockable("other", "Other");
		EditorFixture.onEdt(new Callable<Object>() {
			public Object call() throws Exception {
				// minimized, the tab and the view share one station
				EditorFixture.app().getDockController().addDockable(view);
				view.setLocation(CLocation.base().minimalWest());
				view.setVisible(true);
				EditorFixture.app().getWorkingArea().show(tab);
				tab.setLocation(CLocation.base().minimalWest());
				return tab;
			}
		});
		// Both dockables being minimized to the west puts them on one station.
		assertSame(view.intern().getDockParent(), tab.intern().getDockParent());
		assertTrue(tab.isSingleTab());
		// The station's only other dockable is not a FileTab, so neither call finds one.
		assertNull(tab.getFileTab(true));
		assertNull(tab.getFileTab(false));
		EditorFixture.onEdt(new Callable<Object>() {
			public Object call() throws Exception {
				// Removes both dockables so later tests start without them.
				tab.setVisible(false);
				EditorFixture.app().getDockController().removeDockable(view);
				return tab;
			}
		});
	}
}
