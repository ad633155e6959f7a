/*
 * Opens the shared P2P dialog on its profile panel for this peer, as a settings menu entry. The
 * Peer and App services are looked up from the bundle context each time the action runs.
 */
package org.dranovex.asaf.p2p.actions;

import aQute.bnd.annotation.component.Component;

import java.awt.event.ActionEvent;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppAction;
import org.dranovex.asaf.core.Utils;
import org.dranovex.asaf.core.task.Task;
import org.dranovex.asaf.p2p.P2PDialog;
import org.dranovex.asaf.p2p.P2PPanelFactory;
import org.dranovex.asaf.p2p.Peer;

/**
 * Shows this peer: its id, addresses, client version, OS and port.
 */
@SuppressWarnings("serial")
@Component(properties = { "action.name:String=profile", "action.group:String=p2p",
		"action.menu.path:String=settings#800", "action.menu.priority:Integer=300" }, provide = AppAction.class)
public class ProfileAction extends AppAction {

	@Override
	public Task<?, ?> processAction(ActionEvent event) {
		Peer peer = Utils.getService(bundleContext, Peer.class);
		P2PDialog.getInstance(Utils.getService(bundleContext, App.class)).show(false, peer, P2PPanelFactory.PROFILE);
		// No task is returned, so nothing runs after the dialog is shown.
		return null;
	}
}
