/*
 * Compose panel for text messages. The recipient combo holds the direct and relayed peers, with
 * the selected peer preselected, and the text area is prefilled from the peer's current message.
 * validateInput blocks the dialog while the text is empty. saveObjects sends the text to the
 * chosen recipient stamped with the current time.
 */
package org.dranovex.asaf.p2p.panels;

import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JTextArea;

import org.dranovex.asaf.core.panel.ComboItem;
import org.dranovex.asaf.core.panel.ComboPanel;
import org.dranovex.asaf.core.panel.Panel;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.dranovex.asaf.p2p.Number160;
import org.dranovex.asaf.p2p.Peer;
import org.dranovex.asaf.p2p.TextMessage;

public class SendMessagePanel extends Panel {
    
    private static final long serialVersionUID = -7623488547835355819L;

    private Peer peer;
	
	private ComboPanel toPanel;
	private JTextArea msgPane;
	
	public SendMessagePanel(PanelContainer panelContainer, Object target) {
        super(panelContainer, target);
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		peer = (Peer) target;

		// Copied so that merging in the relayed keys leaves the peer's own key set unchanged.
		// Duplicate ids collapse to one entry.
		Set<Number160> set = new HashSet<Number160>(peer.getPeers().keySet());
		set.addAll(peer.getRelayedPeers().keySet());
		
		toPanel = new ComboPanel(panelContainer, target, "to", set, false, false, true);
		toPanel.setSelectedItem(new ComboItem(peer.getSelectedPeer()));
        
		add(toPanel);
	    
		add(createMessagePane());

		validateInput();
	}
	
	private JTextArea createMessagePane() {
        msgPane = new JTextArea(5, 30);
        msgPane.setBorder(BorderFactory.createTitledBorder(rb.getString("message.title")));
        msgPane.setLineWrap(true);
        TextMessage message = peer.getCurrentMessage(); 
        if (message != null) {
        	msgPane.setText(message.getMessage());
        }
        // Attached after the prefill, so setting the initial text does not pass through the
        // listener. The constructor calls validateInput explicitly instead.
        msgPane.getDocument().addDocumentListener(documentListener);
        
        return msgPane;
    }
	
	public void validateInput() {
		// Only a truly empty text blocks the dialog, and no error text is shown; whitespace-only
		// text passes.
		if (msgPane.getText().isEmpty()) {
			getPanelContainer().getParentDialog().setHasValidationError(true);
		} else {
			getPanelContainer().clearMessage();
			getPanelContainer().getParentDialog().setHasValidationError(false);
		}
	}

	@Override
	public void saveObjects() {
		String message = msgPane.getText();
		// The timestamp is taken at send time, not when the dialog opened.
		long time = System.currentTimeMillis();
		peer.sendMessage((Number160) ((ComboItem)(toPanel.getSelectedItem())).getObject(), time, message);
	}
}
