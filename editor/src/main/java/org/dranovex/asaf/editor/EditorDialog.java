/*
 * A Dialog whose PanelContainer builds its panels with EditorPanelFactory, plus a shared instance
 * made on first request.
 */
package org.dranovex.asaf.editor;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.panel.Dialog;
import org.dranovex.asaf.core.panel.PanelContainer;

public class EditorDialog extends Dialog {
	private static final long serialVersionUID = 3684923615440873163L;

	private static Dialog dialog = null;

	public EditorDialog(App app) {
		super(app);
	}

	protected void init() {
		this.panelContainer = new PanelContainer(this, new EditorPanelFactory());

	}

	public static Dialog getInstance(App app) {
		// Built only on the first call, so the app passed to any later call is ignored.
		if (dialog == null)
			dialog = createDialog(app);
		return dialog;
	}

	public static Dialog createDialog(App app) {
		return new EditorDialog(app);
	}


}
