/*
 * Lets the user view and change the folder where received files are stored. The path field starts
 * from the app's stored folder and can be typed or picked with a directory chooser. validateInput
 * sets or clears the parent dialog's validation error flag. saveObjects writes the field back to
 * the app setting.
 */
package org.dranovex.asaf.p2p.panels;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.panel.Panel;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.dranovex.asaf.core.panel.TextPanel;

public class ReceivedFolderPanel extends Panel {
    
    private static final long serialVersionUID = -8135850303038318547L;

	private TextPanel dirPanel;
	
	public ReceivedFolderPanel(PanelContainer panelContainer, Object target) {
		super(panelContainer, target);
		
		setLayout(new BorderLayout());
		
		JLabel label = new JLabel(rb.getString("receivedFolder.Label.text"));
		label.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		add(label, BorderLayout.NORTH);
		
	    JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		
	    // The panel registers itself as validator of this editable field.
	    dirPanel = new TextPanel(panelContainer, target, null, false, App.getReceivedFolder(), 250, 27, true);
	    dirPanel.addValidation(this);
	    
	    panel.add(dirPanel);
	    
	    JButton selectButton = new JButton(rb.getString("select.Action.text"));
	    selectButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser(App.getLastOpenDir());
				chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				chooser.setDialogTitle(rb.getString("selectReceivedFolder.Dialog.title"));
				chooser.setApproveButtonText(rb.getString("select.Label.text"));
				int ret = chooser.showOpenDialog(ReceivedFolderPanel.this);
				if (ret == JFileChooser.APPROVE_OPTION) {
					File file = chooser.getSelectedFile();
					// Stores the parent of the chosen folder, so the next chooser opens one level
					// above it.
					App.setLastOpenDir(file.getParent());
					dirPanel.setText(file.getAbsolutePath());
				}				
			}
	    });
	    panel.add(selectButton);
	    panel.add(Box.createHorizontalStrut(5));
	    
	    add(panel);

	    // Run once during construction so the dialog's error state matches the initial folder
	    // before any edit.
	    validateInput();
	}

	/**
	 * A missing path shows a localized error naming the path and blocks the dialog. Any existing
	 * path, file or directory, clears the message and the flag.
	 */
	public void validateInput() {
		if (!(new File(dirPanel.getText())).exists()) {
			getPanelContainer().setErrorMessage(panelContainer.getResourceMap().getString("dirNotExist.text", dirPanel.getText()));
			getPanelContainer().getParentDialog().setHasValidationError(true);
			return;
		}
		getPanelContainer().clearMessage();
		getPanelContainer().getParentDialog().setHasValidationError(false);
	}

	@Override
	public void saveObjects() {
		App.setReceivedFolder(dirPanel.getText());
	}
}
