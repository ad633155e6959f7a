/*
 * Opens the shared P2P dialog on the panel for choosing where received files go, as a settings
 * menu entry placed after the profile entry. The Peer and App services are looked up from the
 * bundle context each time the action runs.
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
 * Lets the user choose the folder that received files go to.
 */
@SuppressWarnings("serial")
@Component(properties = { "action.name:String=receivedFolder", "action.group:String=p2p",
		"action.menu.path:String=settings#800", "action.menu.priority:Integer=310" }, provide = AppAction.class)
public class ReceivedFolderAction extends AppAction {

	@Override
	public Task<?, ?> processAction(ActionEvent event) {
		Peer peer = Utils.getService(bundleContext, Peer.class);
		P2PDialog.getInstance(Utils.getService(bundleContext, App.class)).show(false, peer, P2PPanelFactory.RECEIVED_FOLDER);
		// No task is returned, so nothing runs after the dialog is shown.
		return null;
	}
}
