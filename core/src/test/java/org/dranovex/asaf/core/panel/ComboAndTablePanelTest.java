/*
 * Exercises a ComboPanel and a TablePanel built on one shared PanelContainer whose texts come from
 * the sample locale bundle. The combo test covers the optional leading empty item, selecting items
 * that wrap map entries, and refilling the items. The table test supplies LengthGenerator, which
 * turns each element into a row of the element and its length. It then checks selecting,
 * inserting, removing and refilling rows.
 */
package org.dranovex.asaf.core.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JToolBar;
import javax.swing.table.TableColumn;

import org.dranovex.asaf.core.ResourceMap;
import org.junit.Test;

public class ComboAndTablePanelTest {

	private final PanelContainer pc = new PanelContainer(null,
			ResourceMap.getBundle("org.dranovex.asaf.sample.resources.locale", getClass().getClassLoader()));

	/** Rows of strings: the element, then its length. */
	static class LengthGenerator implements TableGenerator {
		/**
		 * Set through setSourcePanel, and read by getRowIndex, so the panel has to hand itself
		 * over before rows are looked up.
		 */
		TablePanel source;

		public void setPanelContainer(PanelContainer panelContainer) {
		}

		public void setSourcePanel(TablePanel sourcePanel) {
			source = sourcePanel;
		}

		public void addTableListener() {
		}

		/**
		 * Scans column 0, where each row keeps its element, comparing with equals. It returns -1
		 * when no row matches, as for "missing". The object must not be null, because equals is
		 * called on it.
		 */
		public int getRowIndex(Object object) {
			for (int i = 0; i < source.getTable().getRowCount(); i++)
				if (object.equals(source.getTable().getValueAt(i, 0)))
					return i;
			return -1;
		}

		public void setColumnWidth(TableColumn column) {
		}

		public JToolBar createToolbar() {
			return null;
		}

		/**
		 * rowKey and columns are ignored: "three" gives the row ["three", 5], and "zero" gives
		 * ["zero", 4].
		 */
		public Vector<Object> createRow(Object rowKey, Object rowData, List<String> columns) {
			return new Vector<Object>(Arrays.asList(rowData, rowData.toString().length()));
		}
	}

	@Test
	public void comboWrapsItemsAfterTheEmptyItem() {
		Map<String, String> repos = new LinkedHashMap<String, String>();
		repos.put("http://a/repo.xml", "A");
		repos.put("http://b/repo.xml", "B");
		ComboPanel combo = new ComboPanel(pc, null, null, repos.entrySet(), true, false, true);

		// With the first boolean true, an empty item comes before the entries and is selected at
		// the start; the last panel below, built with false, selects its first item instead.
		assertTrue(((ComboItem) combo.getSelectedItem()).isEmpty());
		ComboItem a = new ComboItem(repos.entrySet().toArray()[0]);
		combo.setSelectedItem(a);
		assertEquals("A - http://a/", combo.getSelectedItem().toString());

		combo.setSelectedItem(new ComboItem(repos.entrySet().toArray()[1]));
		ComboItem selected = (ComboItem) combo.getSelectedItem();
		assertEquals("B - http://b/", selected.toString());
		assertEquals("http://b/repo.xml", ((Map.Entry<?, ?>) selected.getObject()).getKey());

		repos.remove("http://b/repo.xml");
		// The refill keeps only A, so the B item selected before no longer matches any item.
		combo.refreshItem(repos.entrySet());
		// B is gone: selecting it keeps the empty item the refill selected
		combo.setSelectedItem(selected);
		assertTrue(((ComboItem) combo.getSelectedItem()).isEmpty());
		combo.setSelectedItem(a);
		assertEquals("A - http://a/", combo.getSelectedItem().toString());

		// Without the empty item, the first element of the list is selected.
		ComboPanel noEmpty = new ComboPanel(pc, null, null, Arrays.asList("HTTP", "Socks"), false, false, true);
		assertEquals("HTTP", noEmpty.getSelectedItem().toString());
	}

	@Test
	public void tableKeepsItsElementsInTheHiddenFirstColumn() {
		// Only "length" is listed as a column, and column 1 holds it, so the element column at
		// index 0 comes in addition to the listed ones.
		TablePanel table = new TablePanel(pc, null, new LengthGenerator(), "words", null, Arrays.asList("length"),
				Arrays.asList("one", "three"), 300, 100, false, true);

		// A maximum width of 0 keeps the element column from being seen.
		assertEquals(0, table.getTable().getColumnModel().getColumn(0).getMaxWidth());
		// The header is the column name followed by ".Column.title".
		assertEquals("length.Column.title", table.getTable().getColumnName(1));
		assertNull(table.getSelectedObject());

		assertTrue(table.setSelectedElement("three"));
		assertEquals("three", table.getSelectedObject());
		// Selecting an element that no row holds returns false.
		assertFalse(table.setSelectedElement("missing"));

		// The row for "zero" goes to index 0, and LengthGenerator puts its length, 4, in column 1.
		table.insertRow("zero", 0);
		assertEquals(4, table.getTable().getValueAt(0, 1));
		// Rows are removed by element: three rows ("zero", "one", "three") become two.
		table.removeRow("one");
		assertEquals(2, table.getTable().getRowCount());

		table.fillTableContent(Arrays.asList("a", "bb"), "bb");
		// The selected object is the very instance passed as the selection.
		assertSame("bb", table.getSelectedObject());
		table.removeAllRows();
		assertEquals(0, table.getTable().getRowCount());
		// Refilling with an empty list leaves no row to select, so the selection is null.
		table.fillTableContent(Collections.emptyList());
		assertNull(table.getSelectedObject());
	}
}
