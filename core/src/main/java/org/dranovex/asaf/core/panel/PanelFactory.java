/*
 * Abstract factory for the Panel shown for an input and title; PanelContainer registers itself
 * through setPanelContainer and calls createPanel from setPanel.
 */
package org.dranovex.asaf.core.panel;

public abstract class PanelFactory {

	protected PanelContainer panelContainer;

	public PanelFactory() {

	}

	public PanelFactory(PanelContainer panelContainer) {
		this.panelContainer = panelContainer;
	}

	public PanelContainer getPanelContainer() {
		return panelContainer;
	}

	public void setPanelContainer(PanelContainer panelContainer) {
		this.panelContainer = panelContainer;
	}

	public abstract Panel createPanel(Object input, String title);

}
