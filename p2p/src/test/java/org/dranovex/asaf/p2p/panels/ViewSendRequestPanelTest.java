/*
 * Builds a P2PDialog whose App returns null for every action lookup, shows a file request in its
 * "viewSendRequest" panel and triggers Accept through save(). The peer has only an id and the
 * sender no address. Accepting must leave the request's status empty and the same object stored
 * under its key.
 */
package org.dranovex.asaf.p2p.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Random;
import java.util.Set;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppAction;
import org.dranovex.asaf.core.panel.Dialog;
import org.dranovex.asaf.p2p.Number160;
import org.dranovex.asaf.p2p.P2PDialog;
import org.dranovex.asaf.p2p.Peer;
import org.dranovex.asaf.p2p.TextMessage;
import org.junit.Test;

/**
 * Answers a file request in the request dialog, as the Messages view opens it.
 */
public class ViewSendRequestPanelTest {

	@Test
	public void acceptingARequestFromASenderWithNoAddressKeepsItUnanswered() throws Exception {
		Peer peer = new Peer(new Number160(new Random()));
		Number160 sender = new Number160(new Random());
		long time = System.currentTimeMillis();
		String key = sender + "/" + time;
		// The request is keyed "<sender id>/<time>", like any received message.
		TextMessage request = new TextMessage(key, peer, sender, time, "file/request/a.txt/100/please");
		peer.addReceivedMessage(key, request);
		Dialog dialog = new P2PDialog(new App() {
			public AppAction getAction(String actionName) {
				return null;
			}

			public Set<AppAction> getGroupActions(String groupName) {
				return null;
			}
		}) {
			private static final long serialVersionUID = 1L;
			{
				buildDialog("accept.Button.text", "reject");
			}
		};
		dialog.getPanelContainer().setPanel(request, "viewSendRequest");
		dialog.save(); // Accept
		assertEquals("", request.getStatus());
		// assertSame: the map must still hold this very object, not a replacement.
		assertSame(request, peer.getReceivedMessages().get(key));
	}
}
