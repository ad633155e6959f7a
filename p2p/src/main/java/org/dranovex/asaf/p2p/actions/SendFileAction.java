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
 * Offers a file to the peer selected in the Users view, as the view's own file button does; the
 * group "send" fills the view's pop-up menu.
 */
@SuppressWarnings("serial")
@Component(properties = { "action.name:String=sendFile", "action.group:String=send",
		"action.menu.priority:Integer=200" }, provide = AppAction.class)
public class SendFileAction extends AppAction {

	@Override
	public Task<?, ?> processAction(ActionEvent event) {
		Peer peer = Utils.getService(bundleContext, Peer.class);
		peer.setCurrentMessage(null);
		P2PDialog.getInstance(Utils.getService(bundleContext, App.class)).show(false, "send.Button.text", peer,
				P2PPanelFactory.SEND_FILE);
		return null;
	}
}
