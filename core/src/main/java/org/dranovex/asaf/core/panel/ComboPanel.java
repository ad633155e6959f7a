package org.dranovex.asaf.core.panel;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * A titled combo box whose items wrap the given objects in {@link ComboItem}s, optionally after an
 * empty first item. An editable combo returns the typed text as its selected item.
 */
public class ComboPanel extends Panel {

	private static final long serialVersionUID = 6392781245114707640L;

	protected JComboBox<Object> combo = new JComboBox<Object>();

	protected boolean hasEmptyItem;

	public ComboPanel(PanelContainer pc, Object owner, String title, Collection<?> items,
			boolean hasEmptyItem, boolean isEditable, boolean isEnabled) {
		super(pc, owner);
		this.hasEmptyItem = hasEmptyItem;
		setLayout(new BorderLayout(5, 0));
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		if (title != null)
			add(new JLabel(rb.getString(title + ".Label.text")), BorderLayout.WEST);

		combo.setEditable(isEditable);
		combo.setEnabled(isEnabled);
		refreshItem(items);
		add(combo, BorderLayout.CENTER);
	}

	/**
	 * Replaces the items with the given objects and selects the first, or nothing when there are
	 * none, so the listeners hear of the new selection once and never see an empty one in between.
	 */
	public void refreshItem(Collection<?> items) {
		DefaultComboBoxModel<Object> model = new DefaultComboBoxModel<Object>();
		if (hasEmptyItem)
			model.addElement(new ComboItem());
		for (Object item : items)
			model.addElement(new ComboItem(item));
		combo.setModel(model);
		combo.setSelectedItem(model.getSize() > 0 ? model.getElementAt(0) : null);
	}

	/**
	 * The selected {@link ComboItem}, the typed text of an editable combo, or null.
	 */
	public Object getSelectedItem() {
		Object item = combo.getSelectedItem();
		return item == null && combo.isEditable() ? combo.getEditor().getItem() : item;
	}

	/**
	 * Selects the item equal to the given one; ComboItems are equal when their texts are.
	 */
	public void setSelectedItem(Object item) {
		combo.setSelectedItem(item);
	}

	public void addActionListener(ActionListener listener) {
		combo.addActionListener(listener);
	}

	public void setEnabled(boolean isEnabled) {
		super.setEnabled(isEnabled);
		combo.setEnabled(isEnabled);
	}
}
