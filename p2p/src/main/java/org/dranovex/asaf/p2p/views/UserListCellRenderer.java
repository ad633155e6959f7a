/*
 * Renders each user list row as a peer. The default label look is kept, then the row gets a
 * one-pixel empty border, an icon chosen from the peer's operating system string, and a text
 * colour from its status flags. Every list value must be a UserListItem.
 */
package org.dranovex.asaf.p2p.views;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.border.EmptyBorder;

import org.dranovex.asaf.core.Constants;
import org.dranovex.asaf.p2p.Peer;

public class UserListCellRenderer extends DefaultListCellRenderer {

	private static final long serialVersionUID = -952072638674859354L;

	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		super.getListCellRendererComponent(list, value, index, isSelected,
				cellHasFocus);


		setBorder(new EmptyBorder(1, 1, 1, 1));

		Peer peer = ((UserListItem) value).getObject();
		setIcon(getIcon(peer));
		setForeground(getForeground(peer));
		return this;
	}

	private Icon getIcon(Peer peer) {
		// The "Windows 8" prefix is tested before the plain "Windows" prefix, which would also
		// match it. Systems that match no prefix get no icon.
		if (peer.getOS().startsWith("Windows 8")) {
			return Constants.OS_ICON_WIN8;
		} else if (peer.getOS().startsWith("Windows")) {
			return Constants.OS_ICON_WIN;
		} else if (peer.getOS().startsWith("Mac OS")) {
			return Constants.OS_ICON_MAC;
		} else if (peer.getOS().startsWith("Linux")) {
			return Constants.OS_ICON_LINUX;
		}
		return null;
	}

	private Color getForeground(Peer peer) {
		// Starts from the colour the superclass call set for the selection state. A removed peer
		// wins over a super peer, which wins over a relayed peer.
		Color foreground = this.getForeground();
		if (peer.isRemoved()) {
			foreground = Color.RED;
		} else if (peer.isSuperPeer()) {
			foreground = Color.BLUE;
		} else if (peer.isRelayedPeer()) {
			foreground = Color.YELLOW.darker();
		}
		return foreground;
	}
}
