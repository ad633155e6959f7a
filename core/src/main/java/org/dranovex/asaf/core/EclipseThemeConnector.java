/*
 * Changes where the docking library's Eclipse-style theme puts tab actions. Close actions are
 * hidden on tabs that are not selected, unless the tab wraps a FileTab.
 */
package org.dranovex.asaf.core;

import bibliothek.extension.gui.dock.theme.eclipse.EclipseTabDockActionLocation;
import bibliothek.extension.gui.dock.theme.eclipse.EclipseTabStateInfo;
import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.action.CAction;
import bibliothek.gui.dock.common.action.predefined.CCloseAction;
import bibliothek.gui.dock.common.intern.DefaultCommonDockable;
import bibliothek.gui.dock.common.theme.eclipse.CommonEclipseThemeConnector;

public class EclipseThemeConnector extends CommonEclipseThemeConnector {

	public EclipseThemeConnector(CControl control) {
		super(control);
	}

	/**
	 * Hides the close action on unselected tabs, except for file tabs.
	 */
	@Override
	protected EclipseTabDockActionLocation getLocation(CAction action, EclipseTabStateInfo info) {
		// The cast is reached only for an unselected close action, because of short-circuit
		// evaluation. It expects the dockable to be a DefaultCommonDockable; any other type throws
		// ClassCastException. File tabs keep their close button when unselected.
		if (action instanceof CCloseAction && !info.isSelected()
				&& !(((DefaultCommonDockable) info.getDockable()).getDockable() instanceof FileTab)) {
			return EclipseTabDockActionLocation.HIDDEN;
		}

		// All other actions and tab states get the theme's default placement.
		return super.getLocation(action, info);
	}

}
