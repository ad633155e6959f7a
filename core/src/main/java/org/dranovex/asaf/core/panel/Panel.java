/*
 * Base for editing panels shown in a PanelContainer or an AppView, taking its resource map from
 * whichever it was built with. saveObjects and validateInput are empty hooks: the container calls
 * saveObjects on apply, and the shared documentListener calls validateInput on every text change.
 */
package org.dranovex.asaf.core.panel;

import java.awt.Container;

import javax.swing.JPanel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.dranovex.asaf.core.AppView;
import org.dranovex.asaf.core.ResourceMap;

public class Panel extends JPanel {

	private static final long serialVersionUID = -6925374282740136464L;

	protected ResourceMap rb;

	protected AppView view;

	protected PanelContainer panelContainer;

	protected Object owner;

	public Panel(AppView view, Object owner) {
		this.view = view;
		this.owner = owner;
		rb = view.getResourceMap();
	}

	public Panel(PanelContainer panelContainer, Object owner) {
		this.panelContainer = panelContainer;
		this.owner = owner;
		rb = panelContainer.getResourceMap();
	}

	public void saveObjects() {
	}

	public PanelContainer getPanelContainer() {
		return this.panelContainer;
	}

	public void setOwner(Object aOwner) {
		owner = aOwner;
	}

	public Object getOwner() {
		return owner;
	}

	public Panel getParentPanel() {
		if (getDialog() != null) {
			Dialog dialog = getDialog();
			return dialog.getParentPanel();
		} else
			return null;
	}

	/**
	 * Walks up from the container's parent to the nearest enclosing Dialog; a panel built from an
	 * AppView has no container and gets null, as does one not inside any Dialog.
	 */
	public Dialog getDialog() {
		if (getPanelContainer() != null) {
			Container container = getPanelContainer().getParent();
			while (container != null) {
				if (container instanceof Dialog)
					break;
				container = container.getParent();
			}

			if (container != null && container instanceof Dialog)
				return ((Dialog) container);
		}

		return null;
	}

	public ResourceMap getResourceMap() {
		return rb;
	}

	public boolean setSelectedElement(Object obj) {
		return false;
	}

	/**
	 * Attach to text fields' documents so insertions, removals and attribute changes all trigger
	 * validateInput.
	 */
	public DocumentListener documentListener = new DocumentListener() {
		public void changedUpdate(DocumentEvent e) {
			validateInput();
		}

		public void removeUpdate(DocumentEvent e) {
			changedUpdate(e);
		}

		public void insertUpdate(DocumentEvent e) {
			changedUpdate(e);
		}
	};

	public void validateInput() {
	}

}
