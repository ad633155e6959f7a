/*
 * Hosts the current editing Panel inside a scroll pane, with a message label under it, and tracks
 * whether the panel has been edited. setPanel asks the PanelFactory for a new panel, resets the
 * modified flag and the message, and swaps the view; panels report edits through panelChanged.
 * apply hands saving to the panel's saveObjects, and showModifiedWarning asks the user before
 * doing so. The saveRequired flag is set by Dialog.show and read by Dialog when deciding whether
 * to mark the file tab modified.
 */
package org.dranovex.asaf.core.panel;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppView;
import org.dranovex.asaf.core.ResourceMap;

public class PanelContainer extends JPanel {

	private static final long serialVersionUID = 1966907830916610312L;

	protected App app;

	protected ResourceMap rb;

	protected AppView view;

	protected Dialog parentDialog;

	protected JScrollPane scrollPane;

	protected Panel viewPanel;

	protected JLabel messagePane;

	protected PanelFactory panelFactory;

	protected boolean modified = false;

	protected boolean saveRequired = true;

	public PanelContainer(AppView view, PanelFactory panelFactory) {
		this.view = view;
		this.app = view.getApp();
		this.rb = view.getResourceMap();
		this.panelFactory = panelFactory;
		// Binding the factory back lets createPanel reach this container through
		// getPanelContainer.
		this.panelFactory.setPanelContainer(this);
		init();
	}

	public PanelContainer(Dialog parentDialog, PanelFactory panelFactory) {
		this.parentDialog = parentDialog;
		this.app = parentDialog.getApp();
		this.rb = parentDialog.getResourceMap();
		this.panelFactory = panelFactory;
		this.panelFactory.setPanelContainer(this);
		init();
	}

	/**
	 * Leaves panelFactory null, so setPanel cannot be used on a container built this way.
	 */
	public PanelContainer(App app, ResourceMap rb) {
		this.app = app;
		this.rb = rb;
		init();
	}

	public void init() {
		setLayout(new BorderLayout());

		scrollPane = new JScrollPane();
		// Both scroll bars are off, so the view is never scrolled; the dialog sizes itself to it
		// through pack.
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		add(scrollPane, BorderLayout.CENTER);

		messagePane = new JLabel();
		messagePane.setBorder(BorderFactory.createEmptyBorder(5, 5, 10, 5));
		// The label is pinned at 100 by 27 pixels whether or not it holds text, so showing or
		// clearing a message keeps the same space.
		Dimension size = new Dimension(100, 27);
		messagePane.setMinimumSize(new Dimension(size));
		messagePane.setMaximumSize(new Dimension(size));
		messagePane.setPreferredSize(new Dimension(size));
	}

	public JComponent getDisplay() {
		return this;
	}

	public boolean isModified() {
		return modified;
	}

	public boolean isSaveRequired() {
		return saveRequired;
	}

	public void setSaveRequired(boolean saveRequired) {
		this.saveRequired = saveRequired;
	}

	public void panelChanged() {
		setModified(true);
	}

	/**
	 * Returns the raw JOptionPane answer; only YES applies the panel here, leaving the caller to
	 * act on the others.
	 */
	public int showModifiedWarning() {
		int n = JOptionPane.showConfirmDialog(null, rb.getString("saveChanges.text"),
				rb.getString("dialog.title"), JOptionPane.YES_NO_CANCEL_OPTION);

		if (n == JOptionPane.YES_OPTION) {
			apply();
		}

		return n;
	}

	public void apply() {
		Panel panel = getViewPanel();
		if (panel != null)
			panel.saveObjects();
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	public void setPanel(Object input, String title) {
		setModified(false);
		clearMessage();
		setViewPanel(getPanelFactory().createPanel(input, title));
	}

	public App getApp() {
		return app;
	}

	public AppView getAppView() {
		return view;
	}

	public Dialog getParentDialog() {
		return parentDialog;
	}

	public PanelFactory getPanelFactory() {
		return panelFactory;
	}

	public ResourceMap getResourceMap() {
		return rb;
	}

	public void setErrorMessage(String message) {
		messagePane.setIcon(rb.getImageIcon("error.icon"));
		messagePane.setText(message);
	}

	public void setWarningMessage(String message) {
		messagePane.setIcon(rb.getImageIcon("warning.icon"));
		messagePane.setText(message);
	}

	public void clearMessage() {
		messagePane.setIcon(null);
		messagePane.setText(null);
	}

	public Panel getViewPanel() {
		return viewPanel;
	}

	public JPanel getView() {
		return (JPanel) scrollPane.getViewport().getView();
	}

	/**
	 * A fresh wrapper is built each time and the single messagePane is moved into it, since Swing
	 * lets a component have one parent; a null panel is replaced by an empty one.
	 */
	protected void setViewPanel(Panel viewPanel) {
		this.viewPanel = viewPanel;
		JPanel panel = new JPanel();
		panel.setLayout(new BorderLayout());
		panel.add(Box.createVerticalStrut(1), BorderLayout.NORTH);
		panel.add(viewPanel == null ? new JPanel() : viewPanel, BorderLayout.CENTER);
		panel.add(messagePane, BorderLayout.SOUTH);
		scrollPane.setViewportView(panel);
	}

}
