/*
 * Builds an admin panel that shows the configured JDKs in a combo, preselects the one whose key
 * matches the stored JDK home, and offers add and remove buttons. Removing edits App.getJdks()
 * directly, saves the JDK configuration file and rebuilds the combo. Adding opens an AdminDialog
 * on the add-JDK page. saveObjects() applies the current selection in a fixed order: it stores the
 * key in the settings, sets the entry's value as asaf.java.home, loads tools.jar, and then asks
 * the Java language support's jar manager to add the current JRE.
 */
package org.dranovex.asaf.admin.panels;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Map.Entry;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.fife.rsta.ac.LanguageSupportFactory;
import org.fife.rsta.ac.java.JavaLanguageSupport;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.dranovex.asaf.admin.AdminDialog;
import org.dranovex.asaf.admin.AdminPanelFactory;
import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.Constants;
import org.dranovex.asaf.core.Utils;
import org.dranovex.asaf.core.panel.ComboItem;
import org.dranovex.asaf.core.panel.ComboPanel;
import org.dranovex.asaf.core.panel.Panel;
import org.dranovex.asaf.core.panel.PanelContainer;

/**
 * Lists the JDKs from App.getJdks() in a combo and lets the user add or remove them.
 * saveObjects() makes the selected one current.
 */
public class InstalledJDKsPanel extends Panel {

	private static final long serialVersionUID = -6737211616925639071L;

	/**
	 * Each combo item wraps one Map.Entry of App.getJdks(); the key is what is stored under
	 * KEY_JDK_HOME and the value is what becomes asaf.java.home.
	 */
	private ComboPanel jdkPanel;

	/**
	 * Creates a new <code>InstalledJDKsPanel</code>
	 * 
	 * @param pc
	 *            The <code>PanelContainer</code> that this panel belongs to.
	 * @param owner
	 *            The owner object of this panel.
	 */
	public InstalledJDKsPanel(final PanelContainer pc, Object owner) {
		super(pc, owner);

		setLayout(new BorderLayout());

		JLabel label = new JLabel(rb.getString("jdktitle.Label.text"));
		label.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		add(label, BorderLayout.NORTH);

		Set<Entry<Object, Object>> set = App.getJdks().entrySet();
		jdkPanel = new ComboPanel(pc, owner, null, set, false, false, true);
		for (Entry<Object, Object> entry : set) {
			// Keys are compared as strings with the stored KEY_JDK_HOME, and the loop stops at the
			// first match; with no match nothing is preselected here.
			if (entry.getKey().toString().equals(App.getSettings().getProperty(Constants.KEY_JDK_HOME))) {
				jdkPanel.setSelectedItem(new ComboItem(entry));
				break;
			}
		}
		add(jdkPanel, BorderLayout.CENTER);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

		buttonPanel.add(Box.createHorizontalStrut(5));

		JButton addJDKButton = new JButton(rb.getString("add.Action.text"));
		addJDKButton.addActionListener(new AbstractAction("add") {

			private static final long serialVersionUID = -1168232891430658796L;

			public void actionPerformed(ActionEvent e) {
				// A new dialog is created on every click, with this panel passed to it.
				AdminDialog dialog = AdminDialog.createDialog(pc.getApp());
				dialog.show(InstalledJDKsPanel.this, false, owner, AdminPanelFactory.ADD_JDK);
			}
		});

		buttonPanel.add(addJDKButton);

		JButton removeJDKButton = new JButton(rb.getString("remove.Action.text"));
		removeJDKButton.addActionListener(new AbstractAction("remove") {
			private static final long serialVersionUID = -1168232891430658796L;

			public void actionPerformed(ActionEvent e) {
				// With no JDKs there is nothing to remove, so the click is ignored.
				if (App.getJdks().isEmpty() == true)
					return;

				@SuppressWarnings("unchecked")
				Entry<Object, Object> entry = (Entry<Object, Object>) ((ComboItem) jdkPanel.getSelectedItem()).getObject();
				// The shared map is changed first, then written to the file named by
				// ASAF_JDK_HOME, and only then is the combo rebuilt from the updated entries.
				App.getJdks().remove(entry.getKey());
				Utils.saveConfigureFile(Constants.ASAF_JDK_HOME);
				jdkPanel.refreshItem(App.getJdks().entrySet());
			}
		});
		buttonPanel.add(removeJDKButton);

		add(buttonPanel, BorderLayout.SOUTH);
	}

	/**
	 * Return the jdk panel.
	 * 
	 * @return The jdk panel.
	 */
	public ComboPanel getJdkPanel() {
		return jdkPanel;
	}

	public void saveObjects() {
		// Without a selection, the settings and system properties keep their previous values.
		if (jdkPanel.getSelectedItem() == null)
			return;

		@SuppressWarnings("unchecked")
		Entry<Object, Object> entry = (Entry<Object, Object>) ((ComboItem) jdkPanel.getSelectedItem()).getObject();
		App.getSettings().setProperty(Constants.KEY_JDK_HOME, entry.getKey().toString());
		System.setProperty("asaf.java.home", entry.getValue().toString());
		addToolsJar();

		// Errors from adding the JRE are only printed, so saving still completes.
		JavaLanguageSupport jls = (JavaLanguageSupport) LanguageSupportFactory.get().getSupportFor(SyntaxConstants.SYNTAX_STYLE_JAVA);
		try {
			jls.getJarManager().addCurrentJreClassFileSource();
		} catch (IOException | IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	private void addToolsJar() {
		// Nothing is loaded when no tools.jar is found.
		File toolsjar = Utils.getToolsJar(true);
		if (toolsjar != null) {
			try {
				String path = toolsjar.getAbsolutePath();
				// Example: for C:\jdk\lib\tools.jar the match starts at index 7, so the library
				// path becomes C:\jdk\jre\bin. The search uses backslashes, so a path written with
				// forward slashes, or a match at index 0, leaves the library path unchanged.
				int index = path.lastIndexOf("lib\\tools.jar");
				if (index > 0)
					Utils.setLibraryPath(path.substring(0, index) + "jre\\bin");
				// The jar is added to the class loader as a file URL whether or not the library
				// path was set; any failure is printed and ignored.
				Utils.addToClassLoader(new URL(toolsjar.toURI().toASCIIString()));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
