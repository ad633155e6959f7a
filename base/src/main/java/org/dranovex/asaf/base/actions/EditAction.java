package org.dranovex.asaf.base.actions;

import bibliothek.gui.dock.common.intern.CDockable;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppAction;
import org.dranovex.asaf.core.Editable;
import org.dranovex.asaf.core.Utils;

/**
 * An edit command on the {@link Editable} that has the focus: the focused view or file tab, else
 * the selected file tab. It is enabled while that Editable allows the command; refreshState("edit")
 * tells its menu items and buttons to ask again.
 */
@SuppressWarnings("serial")
public abstract class EditAction extends AppAction {

	protected Editable getEditable() {
		App app = Utils.getService(bundleContext, App.class);
		if (app == null || app.getDockController() == null)
			return null;
		CDockable focused = app.getDockController().getFocusedCDockable();
		return focused instanceof Editable ? (Editable) focused : app.getSelectedFileTab();
	}

	@Override
	public boolean isEnabled() {
		Editable editable = getEditable();
		return editable != null && isEnabled(editable);
	}

	protected abstract boolean isEnabled(Editable editable);
}
