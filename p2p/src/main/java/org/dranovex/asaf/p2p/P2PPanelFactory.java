/*
 * Turns panel names into panel objects for the peer-to-peer dialog. createPanel compares the
 * requested name with the string constants and builds the matching panel over the inherited
 * panelContainer, passing the caller's data through unchanged. The three message views share
 * ViewMessagePanel and the three request views share ViewSendRequestPanel, which are also given
 * the name itself. getInstance keeps one lazily created factory, separate from the factory
 * P2PDialog constructs for itself.
 */
package org.dranovex.asaf.p2p;

import org.dranovex.asaf.core.panel.Panel;
import org.dranovex.asaf.core.panel.PanelFactory;
import org.dranovex.asaf.p2p.panels.ProfilePanel;
import org.dranovex.asaf.p2p.panels.ReceivedFolderPanel;
import org.dranovex.asaf.p2p.panels.SendFilePanel;
import org.dranovex.asaf.p2p.panels.SendMessagePanel;
import org.dranovex.asaf.p2p.panels.ViewMessagePanel;
import org.dranovex.asaf.p2p.panels.ViewSendRequestPanel;

public class P2PPanelFactory extends PanelFactory {

	public static final String PROFILE = "profile";

	public static final String SEND_MESSAGE = "sendMessage";

	public static final String VIEW_MESSAGE = "viewMessage";

	public static final String VIEW_SENDING_MESSAGE = "viewSendingMessage";

	public static final String VIEW_SENT_MESSAGE = "viewSentMessage";

	public static final String SEND_FILE = "sendFile";

	public static final String VIEW_SEND_REQUEST = "viewSendRequest";

	public static final String VIEW_SENT_REQUEST = "viewSentRequest";

	public static final String VIEW_SENDING_REQUEST = "viewSendingRequest";

	public static final String RECEIVED_FOLDER = "receivedFolder";

	private static P2PPanelFactory factory = null;

	public static P2PPanelFactory getInstance() {
		if (factory == null) {
			factory = new P2PPanelFactory();
		}
		return factory;
	}

	/**
	 * Each test calls equals on the constant, so a null name matches nothing and, like any unknown
	 * name, returns null.
	 */
	public Panel createPanel(Object data, String name) {
		Panel panel = null;
		if (PROFILE.equals(name)) {
			panel = new ProfilePanel(this.panelContainer, data);
		} else if (VIEW_MESSAGE.equals(name) || VIEW_SENDING_MESSAGE.equals(name) || VIEW_SENT_MESSAGE.equals(name)) {
			panel = new ViewMessagePanel(this.panelContainer, data, name);
		} else if (SEND_MESSAGE.equals(name)) {
			panel = new SendMessagePanel(this.panelContainer, data);
		} else if (SEND_FILE.equals(name)) {
			panel = new SendFilePanel(this.panelContainer, data);
		} else if (VIEW_SEND_REQUEST.equals(name) || VIEW_SENDING_REQUEST.equals(name)|| VIEW_SENT_REQUEST.equals(name)) {
			panel = new ViewSendRequestPanel(this.panelContainer, data, name);
		} else if (RECEIVED_FOLDER.equals(name)) {
			panel = new ReceivedFolderPanel(this.panelContainer, data);
		}
		return panel;
	}

}
