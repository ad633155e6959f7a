/*
 * Stand-in for com.l2fprod.common.propertysheet.PropertySheetPanel of the l2fprod property sheet,
 * which no registry serves. Only the members the program calls.
 */
package com.l2fprod.common.propertysheet;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A property sheet: the table of rows, without a tool bar or description. A change of any row's
 * value, nested rows included, is passed on to the sheet's listeners with that row's property as
 * the event's source.
 */
public class PropertySheetPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private PropertySheetTable table = new PropertySheetTable();

	private List<PropertyChangeListener> sheetListeners = new ArrayList<PropertyChangeListener>();

	private PropertyChangeListener forwarder = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			table.repaint();
			for (PropertyChangeListener listener : new ArrayList<PropertyChangeListener>(sheetListeners))
				listener.propertyChange(evt);
		}
	};

	public PropertySheetPanel() {
		setLayout(new BorderLayout());
		add(new JScrollPane(table), BorderLayout.CENTER);
	}

	public PropertySheetTable getTable() {
		return table;
	}

	public void setToolBarVisible(boolean visible) {
	}

	public void setDescriptionVisible(boolean visible) {
	}

	public void addPropertySheetChangeListener(PropertyChangeListener listener) {
		sheetListeners.add(listener);
	}

	public void setProperties(Property[] properties) {
		for (Property property : table.getProperties())
			listen(property, false);
		for (Property property : properties)
			listen(property, true);
		table.setProperties(properties);
	}

	public Property[] getProperties() {
		return table.getProperties();
	}

	private void listen(Property property, boolean add) {
		if (add)
			property.addPropertyChangeListener(forwarder);
		else
			property.removePropertyChangeListener(forwarder);
		for (Property sub : property.getSubProperties())
			listen(sub, add);
	}
}
