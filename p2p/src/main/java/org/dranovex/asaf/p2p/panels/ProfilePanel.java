/*
 * Builds a read-only profile view for the Peer passed as target, stacked vertically. The peer id
 * is on top, then a row with the external and local host addresses, then a row with the client
 * version, OS and P2P port. If building the address row throws, for example when the local host
 * cannot be resolved, that whole row is left out and the rest still shows.
 */
package org.dranovex.asaf.p2p.panels;

import java.net.InetAddress;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.dranovex.asaf.core.panel.Panel;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.dranovex.asaf.core.panel.TextPanel;
import org.dranovex.asaf.p2p.Peer;

public class ProfilePanel extends Panel {
	
	private static final long serialVersionUID = -670814366691395940L;

	public ProfilePanel(PanelContainer panelContainer, Object target) {
		super(panelContainer, target);
		
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		
		// target must be a Peer, or this cast throws.
		Peer peer = (Peer) target;
		
		this.add(new TextPanel(panelContainer, target, "peerId", false, peer.getPeerId().toString(), 300, 27, false));
		try {
			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
			
			panel.add(new TextPanel(panelContainer, target, "extAddress", false, peer.getPeerAddress().getIpAddress().getHostAddress(), 100, 100, 27, false));
			panel.add(new TextPanel(panelContainer, target, "localAddress", false, InetAddress.getLocalHost().getHostAddress(), 70, 100, 27, false));
			
			// Added only after both address fields are built, so a failure never leaves a
			// half-filled row.
			this.add(panel);		
		} catch (Exception ex) {
		}
		
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		
		panel.add(new TextPanel(panelContainer, target, "clientVer", false, peer.getClientVersion(), 100, 100, 27, false));
		panel.add(new TextPanel(panelContainer, target, "os", false, peer.getOS(), 40, 80, 27, false));
		panel.add(new TextPanel(panelContainer, target, "p2pPort", false, Integer.toString(peer.getPeerAddress().getPort()), 40, 50, 27, false));
		
		this.add(panel);		
	}
}
