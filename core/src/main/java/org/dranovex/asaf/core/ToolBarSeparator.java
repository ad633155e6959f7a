package org.dranovex.asaf.core;

import javax.swing.JToolBar;

/**
 * A tool bar separator placed among the buttons by its priority.
 */
@SuppressWarnings("serial")
public class ToolBarSeparator extends JToolBar.Separator {

	private final int priority;

	public ToolBarSeparator(int priority) {
		this.priority = priority;
	}

	public int getPriority() {
		return priority;
	}

	public void addToToolBar(JToolBar bar) {
		bar.remove(this);
		bar.add(this, Utils.getItemInsertPosition(bar, priority));
		bar.revalidate();
		bar.repaint();
	}
}
