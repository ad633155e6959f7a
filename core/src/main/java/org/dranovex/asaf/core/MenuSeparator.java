package org.dranovex.asaf.core;

import javax.swing.JPopupMenu;

/**
 * A menu separator placed among the menu items by its priority.
 */
@SuppressWarnings("serial")
public class MenuSeparator extends JPopupMenu.Separator {

	private final int priority;

	public MenuSeparator(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}
}
