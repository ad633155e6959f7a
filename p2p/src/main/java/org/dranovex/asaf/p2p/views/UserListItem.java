/*
 * Wraps a peer for the Swing user list and shows it as id, address, port and client version. Two
 * items are equal when they hold the same or equal peers, so a fresh wrapper can find an existing
 * row.
 */
package org.dranovex.asaf.p2p.views;

import org.dranovex.asaf.p2p.Peer;

public class UserListItem {

	protected Peer peer;

	public UserListItem() {
		peer = null;
	}

	public UserListItem(Peer peer) {
		this.peer = peer;
	}


	public Peer getObject() {
		return peer;
	}


	/**
	 * Only an item without a peer is empty, because text built from a peer always contains "(".
	 */
	public boolean isEmpty() {
		return (this.toString().isEmpty());
	}


	public boolean equals(Object otherObject) {
		if (!(otherObject instanceof UserListItem)) {
			return false;
		}

		if (otherObject == this) {
			return true;
		}

		if (this.getObject()==((UserListItem) otherObject).getObject()) {
			return true;
		}

		return this.getObject().equals(((UserListItem) otherObject).getObject());
	}

	public String toString() {
		if (peer == null) {
			return "";
		}

		return peer.getPeerId() + "(" + peer.getPeerAddress().getIpAddress().getHostAddress() + ":" + peer.getPeerAddress().getPort() + ")/v" + peer.getClientVersion();
	}


}
