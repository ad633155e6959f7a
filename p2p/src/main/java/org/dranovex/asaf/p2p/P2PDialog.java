/*
 * Builds the peer-to-peer dialog, whose init fills it with a panel container over a new
 * P2PPanelFactory; getInstance creates one shared dialog on first call and reuses it afterwards.
 */
package org.dranovex.asaf.p2p;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.panel.Dialog;
import org.dranovex.asaf.core.panel.PanelContainer;

public class P2PDialog extends Dialog {
	private static final long serialVersionUID = -9125430575432898541L;

	private static Dialog dialog = null;

	public P2PDialog(App app) {
		super(app);
	}

	protected void init() {
		this.panelContainer = new PanelContainer(this, new P2PPanelFactory());

	}

	/**
	 * The app argument is used only on the first call; later calls return the cached dialog
	 * whatever app is passed.
	 */
	public static Dialog getInstance(App app) {
		if (dialog == null)
			dialog = createDialog(app);
		return dialog;
	}

	/**
	 * Always builds a new dialog and does not store it in the cached instance.
	 */
	public static Dialog createDialog(App app) {
		return new P2PDialog(app);
	}


}
