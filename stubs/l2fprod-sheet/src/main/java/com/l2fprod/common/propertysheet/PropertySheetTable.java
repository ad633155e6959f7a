/*
 * Stand-in for com.l2fprod.common.propertysheet.PropertySheetTable of the l2fprod property sheet,
 * which no registry serves. Only the members the program and the stand-in sheet call.
 */
package com.l2fprod.common.propertysheet;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Two columns, name and value. Rows with nested rows show them indented below; a click on such a
 * row's name folds or unfolds them. A value cell is edited as text when its property is editable
 * and has a type.
 */
public class PropertySheetTable extends JTable {

	private static final long serialVersionUID = 1L;

	private static final int INDENT = 16;

	private Property[] properties = new Property[0];

	private List<Property> rows = new ArrayList<Property>();

	private List<Integer> depths = new ArrayList<Integer>();

	private Set<Property> folded = new HashSet<Property>();

	private boolean wantsExtraIndent;

	private Model model = new Model();

	public PropertySheetTable() {
		setModel(model);
		getTableHeader().setReorderingAllowed(false);
		// a value typed but not yet entered is kept when another component is clicked
		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		getColumnModel().getColumn(0).setCellRenderer(new NameRenderer());
		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int row = rowAtPoint(e.getPoint());
				if (row >= 0 && columnAtPoint(e.getPoint()) == 0
						&& rows.get(row).getSubProperties().length > 0) {
					Property property = rows.get(row);
					if (!folded.remove(property))
						folded.add(property);
					refresh();
				}
			}
		});
	}

	/**
	 * With the extra indent, top-level rows are indented like nested ones, leaving room for the
	 * fold marker.
	 */
	public void setWantsExtraIndent(boolean wantsExtraIndent) {
		this.wantsExtraIndent = wantsExtraIndent;
		repaint();
	}

	void setProperties(Property[] properties) {
		if (isEditing())
			getCellEditor().cancelCellEditing();
		this.properties = properties;
		folded.clear();
		refresh();
	}

	Property[] getProperties() {
		return properties;
	}

	/**
	 * Rebuilds the visible rows after a change of the properties or of a fold, and repaints the
	 * values after a property changed.
	 */
	void refresh() {
		rows.clear();
		depths.clear();
		for (Property property : properties)
			addRows(property, 0);
		model.fireTableDataChanged();
	}

	private void addRows(Property property, int depth) {
		rows.add(property);
		depths.add(depth);
		if (!folded.contains(property))
			for (Property sub : property.getSubProperties())
				addRows(sub, depth + 1);
	}

	private class Model extends AbstractTableModel {

		private static final long serialVersionUID = 1L;

		@Override
		public int getRowCount() {
			return rows.size();
		}

		@Override
		public int getColumnCount() {
			return 2;
		}

		@Override
		public String getColumnName(int column) {
			return column == 0 ? "Name" : "Value";
		}

		@Override
		public Object getValueAt(int row, int column) {
			Property property = rows.get(row);
			return column == 0 ? property.getDisplayName() : property.getValue();
		}

		@Override
		public boolean isCellEditable(int row, int column) {
			Property property = rows.get(row);
			return column == 1 && property.isEditable() && property.getType() != null;
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			rows.get(row).setValue(value);
			fireTableCellUpdated(row, column);
		}
	}

	private class NameRenderer extends DefaultTableCellRenderer {

		private static final long serialVersionUID = 1L;

		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column) {
			JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
					row, column);
			Property property = rows.get(row);
			String marker = "";
			if (property.getSubProperties().length > 0)
				marker = folded.contains(property) ? "+ " : "- ";
			label.setText(marker + (value == null ? "" : value));
			int indent = depths.get(row) * INDENT + (wantsExtraIndent ? INDENT : 0);
			label.setBorder(BorderFactory.createEmptyBorder(0, indent, 0, 0));
			return label;
		}
	}
}
