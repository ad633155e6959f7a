/*
 * Shows one text message read-only, in a mode chosen by argType: received (VIEW_MESSAGE), still
 * sending (VIEW_SENDING_MESSAGE), or any other type, which is treated as sent. The header shows
 * the other party and the time. The dialog's option button, if present, deletes the message from
 * the matching store after the user confirms. saveObjects handles the main button: a reply for
 * received messages, a resend for sending ones, and reopening in the compose panel for sent ones.
 */
package org.dranovex.asaf.p2p.panels;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.dranovex.asaf.core.panel.Panel;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.dranovex.asaf.core.panel.TextPanel;
import org.dranovex.asaf.p2p.P2PDialog;
import org.dranovex.asaf.p2p.P2PPanelFactory;
import org.dranovex.asaf.p2p.Peer;
import org.dranovex.asaf.p2p.TextMessage;

public class ViewMessagePanel extends Panel {
    
    private static final long serialVersionUID = -905702002228126634L;

    private Peer peer;
    private TextMessage message;
    private String type;
	
	private JTextArea msgPane;
	
	public ViewMessagePanel(PanelContainer panelContainer, Object target, final String argType) {
        super(panelContainer, target);
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		message = (TextMessage) target;
		peer = message.getOwner();
		type = argType;
		
		// Only VIEW_MESSAGE labels the other party as sender; both other modes label it as
		// recipient.
		add(new TextPanel(panelContainer, target, type.equals(P2PPanelFactory.VIEW_MESSAGE) ? "from" : "to", false, message.getOther().toString(), 300, 27, false));
		add(new TextPanel(panelContainer, target, "time", false, message.getTime(), 300, 27, false));

	    add(createMessagePane(message.getMessage()));
	    
	    // Received messages skip validation, so their status never blocks the dialog.
	    if (!type.equals(P2PPanelFactory.VIEW_MESSAGE)) {
	    	validateInput();	   	
	    }
	    
	    // When the dialog has no option button, no delete action is offered.
	    JButton btn = getDialog().getOptionButton();
	    if (btn != null) {
	        btn.addActionListener(new ActionListener() {
	            @Override
				public void actionPerformed(ActionEvent evt) {
	                if (JOptionPane.showConfirmDialog(null, rb.getString("confirmDeleteMessage.text"), rb.getString("confirmDelete.Dialog.title") , JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
	                	if (type.equals(P2PPanelFactory.VIEW_MESSAGE)) {
	                		peer.removeReceivedMessage(message.getId());
	                	} else if (type.equals(P2PPanelFactory.VIEW_SENDING_MESSAGE)) {
	                		peer.removeSendingMessage(message.getId());
	                	} else {
	                		peer.removeSentMessage(message.getId());
	                	}
	                	getDialog().close();	                	
	                }
	            }
	        });
	    }
	}

	public void validateInput() {
	    // An empty status leaves the dialog enabled. Otherwise the status is used as a key prefix:
	    // a status s looks up s + ".text", inserts that into requestProcessed.text, and blocks the
	    // dialog.
	    if (message.getStatus().isEmpty()) {
	        getPanelContainer().clearMessage();
	        getPanelContainer().getParentDialog().setHasValidationError(false);
		} else {
	        getPanelContainer().setErrorMessage(rb.getString("requestProcessed.text", rb.getString(message.getStatus() + ".text")));
	        getPanelContainer().getParentDialog().setHasValidationError(true);
		}
	}
		
    private JTextArea createMessagePane(String content) {
    	msgPane = new JTextArea(5, 30);
    	msgPane.setEditable(false);
    	msgPane.setBorder(BorderFactory.createTitledBorder(rb.getString("message.title")));
        msgPane.setLineWrap(true);
        
        msgPane.setText(content);
        
        return msgPane;
    }

	@Override
	public void saveObjects() {
		if (type.equals(P2PPanelFactory.VIEW_MESSAGE)) {
		    // Reply: preselect the sender and clear the current message so the compose panel opens
		    // empty.
		    peer.setSelectedPeer(message.getOther());
		    peer.setCurrentMessage(null);
		    getDialog().close();
			P2PDialog.createDialog(getPanelContainer().getApp()).show(false, "send.Button.text", peer, P2PPanelFactory.SEND_MESSAGE);
		} else if (type.equals(P2PPanelFactory.VIEW_SENDING_MESSAGE)) {
        	// Resend: drops the old sending entry and sends the same text to the same party with a
        	// fresh timestamp. The pane is not editable, so the text is the original.
        	peer.removeSendingMessage(message.getId());
    		String content = msgPane.getText();
    		long time = System.currentTimeMillis();
    		peer.sendMessage(message.getOther(), time, content);
        } else {
		    // Setting the current message makes the compose panel open prefilled with this text.
		    peer.setCurrentMessage(message);
		    getDialog().close();
			P2PDialog.createDialog(getPanelContainer().getApp()).show(false, "send.Button.text", peer, P2PPanelFactory.SEND_MESSAGE);
		}
	}

}
