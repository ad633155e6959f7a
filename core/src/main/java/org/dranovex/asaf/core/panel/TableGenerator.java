package org.dranovex.asaf.core.panel;

import java.util.List;
import java.util.Vector;

import javax.swing.JToolBar;
import javax.swing.table.TableColumn;

/**
 * Builds the rows of a {@link TablePanel} from its elements. A row keeps its element in the first
 * column, which the table hides.
 */
public interface TableGenerator {

	public void setPanelContainer(PanelContainer panelContainer);

	public void setSourcePanel(TablePanel sourcePanel);

	/** Called once the table exists, to add listeners to it. */
	public void addTableListener();

	/** The row that holds the element, or -1. */
	public int getRowIndex(Object object);

	public void setColumnWidth(TableColumn column);

	/** A tool bar shown above the table, or null. */
	public JToolBar createToolbar();

	/** The element first, then one cell for each column. */
	public Vector<Object> createRow(Object rowKey, Object rowData, List<String> columns);
}
