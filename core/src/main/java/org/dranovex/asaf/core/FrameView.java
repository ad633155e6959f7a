package org.dranovex.asaf.core;

import javax.swing.JMenuBar;
import javax.swing.JToolBar;

/**
 * The bars of the main window: menu bar, tool bar and status bar.
 */
public class FrameView {

	private final JMenuBar menuBar = new JMenuBar();

	private final JToolBar toolBar = new JToolBar();

	private final StatusBar statusBar;

	public FrameView(App app) {
		toolBar.setFloatable(false);
		statusBar = new StatusBar(app);
	}

	public JMenuBar getMenuBar() {
		return menuBar;
	}

	public JToolBar getToolBar() {
		return toolBar;
	}

	public StatusBar getStatusBar() {
		return statusBar;
	}
}
