package org.dranovex.asaf.core.panel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * A table of elements, one row each, built by a {@link TableGenerator}. Column 0 holds the element
 * itself and is shown with no width; the other columns take their titles from the keys
 * column + ".Column.title".
 */
public class TablePanel extends Panel {

	private static final long serialVersionUID = -1581426283113712587L;

	protected TableGenerator generator;

	protected String tableType;

	protected List<String> columns = new ArrayList<String>();

	protected DefaultTableModel model;

	protected JTable table;

	/**
	 * @param title
	 *            unused title key, may be null
	 * @param isEditable
	 *            whether the cells can be edited
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public TablePanel(PanelContainer pc, Object owner, TableGenerator generator, String tableType, String title,
			List columns, List elements, int width, int height, final boolean isEditable, boolean isEnabled) {
		super(pc, owner);
		this.generator = generator;
		this.tableType = tableType;
		for (Object column : columns)
			this.columns.add(column.toString());

		Vector<Object> titles = new Vector<Object>();
		titles.add("");
		for (String column : this.columns)
			titles.add(rb.getString(column + ".Column.title"));

		model = new DefaultTableModel(titles, 0) {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isCellEditable(int row, int column) {
				return isEditable && column > 0;
			}
		};
		table = new JTable(model);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setFillsViewportHeight(true);
		// the hidden element column must stay column 0
		table.getTableHeader().setReorderingAllowed(false);
		table.setEnabled(isEnabled);
		TableColumn elementColumn = table.getColumnModel().getColumn(0);
		elementColumn.setMinWidth(0);
		elementColumn.setMaxWidth(0);
		elementColumn.setPreferredWidth(0);

		generator.setPanelContainer(pc);
		generator.setSourcePanel(this);
		for (int i = 1; i < table.getColumnCount(); i++)
			generator.setColumnWidth(table.getColumnModel().getColumn(i));
		generator.addTableListener();

		setLayout(new BorderLayout());
		JToolBar toolBar = generator.createToolbar();
		if (toolBar != null)
			add(toolBar, BorderLayout.NORTH);
		JScrollPane scrollPane = new JScrollPane(table);
		scrollPane.setPreferredSize(new Dimension(width, height));
		add(scrollPane, BorderLayout.CENTER);

		fillTableContent(elements);
	}

	public JTable getTable() {
		return table;
	}

	public String getTableType() {
		return tableType;
	}

	public void addTableListener(ListSelectionListener listener) {
		table.getSelectionModel().addListSelectionListener(listener);
	}

	/**
	 * Replaces the rows with one row for each element.
	 */
	public void fillTableContent(List<?> elements) {
		model.setRowCount(0);
		for (Object element : elements)
			model.addRow(generator.createRow(model.getRowCount(), element, columns));
	}

	/**
	 * Replaces the rows and selects the given element again.
	 */
	public void fillTableContent(List<?> elements, Object selected) {
		fillTableContent(elements);
		setSelectedElement(selected);
	}

	public void insertRow(Object element, int index) {
		model.insertRow(index, generator.createRow(index, element, columns));
	}

	public void removeRow(Object element) {
		int row = generator.getRowIndex(element);
		if (row >= 0)
			model.removeRow(row);
	}

	public void removeAllRows() {
		model.setRowCount(0);
	}

	/**
	 * The element of the selected row, or null.
	 */
	public Object getSelectedObject() {
		int row = table.getSelectedRow();
		return row < 0 ? null : table.getValueAt(row, 0);
	}

	/**
	 * Selects the row of the element; returns false when no row holds it.
	 */
	@Override
	public boolean setSelectedElement(Object element) {
		int row = element == null ? -1 : generator.getRowIndex(element);
		if (row < 0)
			return false;
		table.setRowSelectionInterval(row, row);
		table.scrollRectToVisible(table.getCellRect(row, 0, true));
		return true;
	}

	public void clearSelection() {
		table.clearSelection();
	}
}
