package org.dranovex.asaf.admin;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.panel.Dialog;
import org.dranovex.asaf.core.panel.PanelContainer;

/**
 * The dialog that shows the admin panels: proxy, JDKs, and the add repository and add JDK panels.
 * None of them edits a file, so they are shown with saveRequired false.
 */
public class AdminDialog extends Dialog {
	private static final long serialVersionUID = 4415096781637720385L;

	private static AdminDialog dialog = null;

	public AdminDialog(App app) {
		super(app);
	}

	protected void init() {
		this.panelContainer = new PanelContainer(this, new AdminPanelFactory());
	}

	public static AdminDialog getInstance(App app) {
		if (dialog == null)
			dialog = createDialog(app);
		return dialog;
	}

	/**
	 * A dialog of its own, for a panel opened from a panel that the shared dialog already shows.
	 */
	public static AdminDialog createDialog(App app) {
		return new AdminDialog(app);
	}

}
