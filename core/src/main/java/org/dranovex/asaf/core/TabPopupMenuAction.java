package org.dranovex.asaf.core;

import bibliothek.gui.Dockable;
import bibliothek.gui.dock.action.view.ActionViewConverter;
import bibliothek.gui.dock.action.view.ViewTarget;
import bibliothek.gui.dock.common.action.CAction;
import bibliothek.gui.dock.common.action.core.CommonSimpleButtonAction;

/**
 * A button action that shows only in the pop-up menu of a tab, not on its title.
 */
public class TabPopupMenuAction extends CommonSimpleButtonAction {

	public TabPopupMenuAction(CAction action) {
		super(action);
	}

	@Override
	public <V> V createView(ViewTarget<V> target, ActionViewConverter converter, Dockable dockable) {
		if (target == ViewTarget.MENU)
			return super.createView(target, converter, dockable);
		return null;
	}
}
