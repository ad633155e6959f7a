/*
 * Dialog panel for sending a file to another peer. Recipients are the union of direct and relayed
 * peers, with the peer's selected peer preselected. The file path is either picked with a chooser
 * or restored from the current message's pending or sent file, and the size and date fields are
 * filled to match. validateInput lets the dialog proceed only for an existing path of at most
 * 30,000,000 bytes. saveObjects registers the file as pending and sends a request message
 * describing it.
 */
package org.dranovex.asaf.p2p.panels;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.Constants;
import org.dranovex.asaf.core.panel.ComboItem;
import org.dranovex.asaf.core.panel.ComboPanel;
import org.dranovex.asaf.core.panel.Panel;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.dranovex.asaf.core.panel.TextPanel;
import org.dranovex.asaf.p2p.Number160;
import org.dranovex.asaf.p2p.Peer;
import org.dranovex.asaf.p2p.TextMessage;

public class SendFilePanel extends Panel {
    
    private static final long serialVersionUID = -7623488547885355819L;

    private Peer peer;
	
	private ComboPanel toPanel;
	private TextPanel filePanel;
	private TextPanel fileSizePanel;
	private TextPanel modDatePanel;
	private JTextArea notePane;
	
	public SendFilePanel(PanelContainer panelContainer, Object target) {
        super(panelContainer, target);
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		peer = (Peer) target;

		// Copied into a new set so that adding the relayed keys does not change the peer's own key
		// set. An id present in both maps appears once.
		Set<Number160> set = new HashSet<Number160>(peer.getPeers().keySet());
		set.addAll(peer.getRelayedPeers().keySet());
		
		toPanel = new ComboPanel(panelContainer, target, "to", set, false, false, true);
		
		toPanel.setSelectedItem(new ComboItem(peer.getSelectedPeer()));
		
		add(toPanel);
	    
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		
	    filePanel = new TextPanel(panelContainer, target, "file", false, "", 40, 250, 27, true);
	    filePanel.addValidation(this);
	    panel.add(filePanel);
	    
	    JButton selectButton = new JButton(rb.getString("select.Action.text"));
	    selectButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser(App.getLastOpenDir());
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				chooser.setDialogTitle(rb.getString("selectFile.Dialog.title"));
				chooser.setApproveButtonText(rb.getString("select.Label.text"));
				int ret = chooser.showOpenDialog(null);
				if (ret == JFileChooser.APPROVE_OPTION) {
					File file = chooser.getSelectedFile();
					App.setLastOpenDir(file.getParent());
					filePanel.setText(file.getAbsolutePath());
					// Size in KiB with two decimals and digit grouping, for example 2,621,440
					// bytes shows as 2,560.00. fileSizePanel is assigned further down, but this
					// listener only runs on a click after construction has finished.
					fileSizePanel.setText(String.format("%,.2f", (double) file.length() / 1024));
					modDatePanel.setText(Constants.DF.format(new Date(file.lastModified())));
				}				
			}
	    });
	    panel.add(selectButton);
	    panel.add(Box.createHorizontalStrut(5));
	    
	    add(panel);
	    
	    fileSizePanel = new TextPanel(panelContainer, target, "fileSize", "", 120, false);
	    add(fileSizePanel);

	    modDatePanel = new TextPanel(panelContainer, target, "modDate", "", 120, false);
	    add(modDatePanel);

	    add(createMessagePane());
	    
	    // When a current message exists, its note is restored and its file is looked up by message
	    // id, first among pending files and then among sent files.
	    TextMessage message = peer.getCurrentMessage();
	    if (message != null) {
	    	notePane.setText(message.getMessage());
	    	
	        File file = peer.getPendingFile(message.getId());
	        if (file == null) {
	            file = peer.getSentFile(message.getId());
	        }
	        if (file != null) {
				App.setLastOpenDir(file.getParent());
				filePanel.setText(file.getAbsolutePath());
				fileSizePanel.setText(String.format("%,.2f", (double) file.length() / 1024));
				modDatePanel.setText(Constants.DF.format(new Date(file.lastModified())));
	        }
	    }

	    validateInput();
	}
	
	private JTextArea createMessagePane() {
		notePane = new JTextArea(3, 30);
		notePane.setBorder(BorderFactory.createTitledBorder(rb.getString("note.title")));
		notePane.setLineWrap(true);
	    
	    return notePane;
	}
	
	public void validateInput() {
		String path = filePanel.getText();
		// An empty path blocks the dialog without an error text, so a fresh dialog starts disabled
		// with no message shown.
		if (path.isEmpty()) {
			getPanelContainer().clearMessage();
			getPanelContainer().getParentDialog().setHasValidationError(true);
		} else if (!(new File(path)).exists()) {
			getPanelContainer().setErrorMessage(rb.getString("fileNotExist.text", path));
			getPanelContainer().getParentDialog().setHasValidationError(true);
		} else if ((new File(path)).length() > 30000000) {
			getPanelContainer().setErrorMessage(rb.getString("fileSizeExceed30.text", path));
			getPanelContainer().getParentDialog().setHasValidationError(true);
		} else {
			getPanelContainer().clearMessage();
			getPanelContainer().getParentDialog().setHasValidationError(false);
		}
	}

	@Override
	public void saveObjects() {
		String sourceFile = filePanel.getText();
		File srcFile = new File(sourceFile);
		// Nothing is sent if the file disappeared after validation.
		if (srcFile.exists()) {
			String message = notePane.getText();
			if (message.isEmpty()) {
				message = rb.getString("note.text");
			}
			// Request text has the form file/request/name/length/note. For example, report.pdf of
			// 1024 bytes with an empty note gives file/request/report.pdf/1024/ followed by the
			// default note text.
			String content = "file/request/" + srcFile.getName() + "/" + srcFile.length() + "/" + message;
			long time = System.currentTimeMillis();
	        // The pending-file key joins the peer id and the same time value that is passed to
	        // sendMessage below.
	        peer.addPendingFile(peer.getPeerId() + "/" + time, srcFile);
			// The selected combo item wraps the recipient's Number160 id.
			peer.sendMessage((Number160) ((ComboItem)(toPanel.getSelectedItem())).getObject(), time, content);
		}
	}
}
