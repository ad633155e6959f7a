/*
 * Form for registering a JDK under a name, with one text field for the name and one for the home
 * folder, which a directory chooser can also fill. Edits in either field rerun validateInput,
 * which sets or clears the dialog's error message and its validation flag. On save the name and
 * home pair goes into App's JDK properties, the JDK file is written, and the combo of the parent
 * InstalledJDKsPanel is refreshed from the updated entries.
 */
package org.dranovex.asaf.admin.panels;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.Constants;
import org.dranovex.asaf.core.Utils;
import org.dranovex.asaf.core.panel.Panel;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.dranovex.asaf.core.panel.TextPanel;

/**
 * Adds a JDK: a name and its home folder. Opened from an InstalledJDKsPanel, whose combo is
 * refreshed when the panel is saved.
 */
public class AddJDKPanel extends Panel {

	private static final long serialVersionUID = -3016431489611408373L;

	private TextPanel namePanel;

	private TextPanel homePanel;

	public AddJDKPanel(PanelContainer panelContainer, Object target) {
		super(panelContainer, target);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		namePanel = new TextPanel(panelContainer, target, "name", false, "", 50, 300, 27, true);
		// Registers this panel so that edits in the field rerun validateInput.
		namePanel.addValidation(this);
		add(namePanel);

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));

		homePanel = new TextPanel(panelContainer, target, "home", false, "", 50, 300, 27, true);
		homePanel.addValidation(this);
		panel.add(homePanel);

		JButton selectButton = new JButton(rb.getString("select.Label.text"));
		selectButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The chooser opens in the folder used last; on approve, the chosen folder's
				// parent becomes the new last folder, so the next browse starts one level above
				// the chosen JDK home.
				JFileChooser chooser = new JFileChooser(App.getLastOpenDir());
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				chooser.setDialogTitle(rb.getString("selectJDKHome.Dialog.title"));
				chooser.setApproveButtonText(rb.getString("select.Label.text"));
				if (chooser.showOpenDialog(AddJDKPanel.this) == JFileChooser.APPROVE_OPTION) {
					File file = chooser.getSelectedFile();
					App.setLastOpenDir(file.getParent());
					homePanel.setText(file.getAbsolutePath());
				}
			}
		});
		panel.add(selectButton);
		panel.add(Box.createHorizontalStrut(5));
		add(panel);

		// Runs once at construction, so the empty form starts with its error shown and OK refused.
		validateInput();
	}

	/**
	 * The name must not be empty and the home folder must exist.
	 */
	public void validateInput() {
		String error = null;
		// The name is checked first, so with both fields empty only the empty-name message shows;
		// for example, name "jdk" with java.home passes, while java.home + "/missing" fails
		// isDirectory.
		if (namePanel.getText().trim().isEmpty()) {
			error = rb.getString("nameCanNotBeEmpty.text");
		} else if (!new File(homePanel.getText().trim()).isDirectory()) {
			error = rb.getString("dirNotExist.text", homePanel.getText().trim());
		}
		if (error != null) {
			getPanelContainer().setErrorMessage(error);
			getPanelContainer().getParentDialog().setHasValidationError(true);
			return;
		}
		getPanelContainer().clearMessage();
		getPanelContainer().getParentDialog().setHasValidationError(false);
	}

	@Override
	public void saveObjects() {
		// Values are trimmed as in validateInput, so the stored pair is the one that was checked;
		// an existing name is overwritten, since Properties keeps one value per key. The parent
		// panel must be an InstalledJDKsPanel, or the cast that follows fails.
		App.getJdks().setProperty(namePanel.getText().trim(), homePanel.getText().trim());
		// Persists the JDK list under the ASAF_JDK_HOME file name before the parent's combo is
		// refreshed.
		Utils.saveConfigureFile(Constants.ASAF_JDK_HOME);
		((InstalledJDKsPanel) getParentPanel()).getJdkPanel().refreshItem(App.getJdks().entrySet());
	}
}
