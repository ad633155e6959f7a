package org.dranovex.asaf.core;

import javax.swing.JButton;
import javax.swing.JToolBar;

/**
 * The tool bar button of an {@link AppAction}; it shows the action's icon only.
 */
@SuppressWarnings("serial")
public class ToolBarButton extends JButton {

	public ToolBarButton(AppAction action) {
		super(action);
		setHideActionText(true);
		setFocusable(false);
	}

	public AppAction getButtonAction() {
		return (AppAction) getAction();
	}

	public void addToToolBar(JToolBar bar) {
		getButtonAction().addToToolBar(this, bar);
	}
}
