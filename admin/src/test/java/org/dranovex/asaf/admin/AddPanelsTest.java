/*
 * Tests the add-repository and add-JDK forms inside an AdminDialog that is built but never shown.
 * Each test types into the form's text fields and checks that the dialog's OK state follows the
 * validation rules. It then saves and checks the stored values and the refreshed combo. Both tests
 * first reset App's static repository map or JDK list, because that state outlives a single test.
 */
package org.dranovex.asaf.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import javax.swing.Action;

import org.dranovex.asaf.admin.panels.InstalledJDKsPanel;
import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.Constants;
import org.dranovex.asaf.core.panel.ComboPanel;
import org.dranovex.asaf.core.panel.Panel;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.dranovex.asaf.core.panel.TextPanel;
import org.junit.Test;

public class AddPanelsTest {

	/**
	 * The dialog built as show() builds it, without showing it.
	 */
	@SuppressWarnings("serial")
	private static AdminDialog dialog(final Panel parent) {
		// The instance initializer runs after the AdminDialog constructor, so parentPanel and the
		// save flag are set before buildDialog lays out the panels.
		return new AdminDialog(null) {
			{
				parentPanel = parent;
				panelContainer.setSaveRequired(false);
				buildDialog(null, null);
			}
		};
	}

	private static List<TextPanel> fields(AdminDialog dialog) {
		// Depth-first order yields url at 0 and name at 1 for addRepo, and name at 0 and home at 1
		// for addJDK, matching the order in which the panels add them.
		return Fakes.find(dialog.getPanelContainer().getViewPanel(), TextPanel.class);
	}

	@Test
	public void addRepositoryChecksTheEntryAndStoresAndSelectsIt() {
		App.getRepositoryURLMap().clear();
		App.getRepositoryURLMap().put(Constants.DEFAULT_REPOSITORY_URL, "ASAF Repository");
		AdminDialog dialog = dialog(null);
		ComboPanel repos = new ComboPanel(dialog.getPanelContainer(), null, null,
				App.getRepositoryURLMap().entrySet(), true, false, true);
		// The combo is the panel's target, which AddRepositoryPanel refreshes and selects into on
		// save.
		dialog.getPanelContainer().setPanel(repos, "addRepo");
		List<TextPanel> fields = fields(dialog);
		// With both fields empty the URL fails to parse, so OK is refused from the start.
		assertFalse(dialog.isOK());
		fields.get(1).setText("Local");
		// The name is set first so that only the URL is wrong; "no url" has no protocol and throws
		// MalformedURLException.
		fields.get(0).setText("no url");
		assertFalse(dialog.isOK());
		// Enter does what OK does: nothing while the entry is refused
		Action enter = dialog.getRootPane().getActionMap().get("OK");
		enter.actionPerformed(null);
		// The refused entry leaves only the default repository in the map.
		assertEquals(1, App.getRepositoryURLMap().size());
		fields.get(0).setText("file:/tmp/repo/repository.xml");
		assertTrue(dialog.isOK());
		fields.get(1).setText("");
		assertFalse(dialog.isOK());
		// The URL is valid here, so only the '=' in the name refuses the entry.
		fields.get(1).setText("Lo=cal");
		assertFalse(dialog.isOK());
		fields.get(1).setText("Local");
		assertTrue(dialog.isOK());

		enter.actionPerformed(null);
		assertEquals("Local", App.getRepositoryURLMap().get("file:/tmp/repo/repository.xml"));
		assertEquals("Local - file:/tmp/repo/", repos.getSelectedItem().toString());
	}

	@Test
	public void addJDKChecksNameAndFolderSavesTheJDKAndRefreshesTheList() throws Exception {
		App.getJdks().clear();
		PanelContainer pc = dialog(null).getPanelContainer();
		// With null data the factory builds the installed JDKs panel; with the list cleared, its
		// combo has no selection.
		pc.setPanel(null, "installedJDKs");
		InstalledJDKsPanel jdks = (InstalledJDKsPanel) pc.getViewPanel();
		assertNull(jdks.getJdkPanel().getSelectedItem());

		// A second dialog whose parent is the JDKs panel, because AddJDKPanel.saveObjects casts
		// its parent panel to InstalledJDKsPanel.
		AdminDialog dialog = dialog(jdks);
		dialog.getPanelContainer().setPanel(null, "addJDK");
		List<TextPanel> fields = fields(dialog);
		String home = System.getProperty("java.home");
		// Home is set before the name, so the empty name alone keeps OK off.
		fields.get(1).setText(home);
		assertFalse(dialog.isOK());
		fields.get(0).setText("jdk");
		assertTrue(dialog.isOK());
		// A path that does not exist under java.home fails the isDirectory check.
		fields.get(1).setText(home + "/missing");
		assertFalse(dialog.isOK());
		fields.get(1).setText(home);

		dialog.save();
		// The saved pair must show up in memory, in the file under the user home, and as the
		// combo's selection.
		assertEquals(home, App.getJdks().getProperty("jdk"));
		Properties stored = new Properties();
		InputStream in = new FileInputStream(new File(Constants.ASAF_USER_HOME, Constants.ASAF_JDK_HOME));
		stored.load(in);
		in.close();
		assertEquals(home, stored.getProperty("jdk"));
		assertEquals(home + " - jdk", jdks.getJdkPanel().getSelectedItem().toString());

		// the JDKs panel makes the selected one current
		pc.apply();
		// The setting stores the JDK's name, while the system property holds its home folder.
		assertEquals("jdk", App.getSettings().getProperty(Constants.KEY_JDK_HOME));
		assertEquals(home, System.getProperty("asaf.java.home"));
	}
}
