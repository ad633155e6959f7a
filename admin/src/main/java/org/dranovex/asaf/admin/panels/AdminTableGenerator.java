package org.dranovex.asaf.admin.panels;

import java.util.List;
import java.util.Vector;

import javax.swing.JToolBar;
import javax.swing.table.TableColumn;

import org.apache.felix.bundlerepository.Resource;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.dranovex.asaf.core.ResourceMap;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.dranovex.asaf.core.panel.TableGenerator;
import org.dranovex.asaf.core.panel.TablePanel;

/**
 * Builds table rows for installed bundles (the Modules table) and for OBR resources (the
 * Repository tables). Column 0 of every row holds the bundle or resource itself, followed by one
 * cell per requested column.
 */
public class AdminTableGenerator implements TableGenerator {

	/** Texts of the bundle states, by the bit of the state: 1, 2, 4, 8, 16, 32. */
	private static final String[] STATES = { "uninstalled", "installed", "resolved", "starting", "stopping", "active" };

	private TablePanel sourcePanel;
	private ResourceMap rb;

	/**
	 * A new generator for each table: a generator finds rows in the one table it serves.
	 */
	public static TableGenerator getInstance() {
		return new AdminTableGenerator();
	}

	@Override
	public void setPanelContainer(PanelContainer panelContainer) {
	}

	@Override
	public void addTableListener() {
	}

	/**
	 * Must run before setColumnWidth, which reads the resource map taken here.
	 */
	@Override
	public void setSourcePanel(TablePanel sourcePanel) {
		this.sourcePanel = sourcePanel;
		this.rb = sourcePanel.getPanelContainer().getResourceMap();
	}

	/**
	 * Matches by identity against column 0. Returns -1 when no row holds the object.
	 */
	@Override
	public int getRowIndex(Object object) {
		for (int i = 0; i < sourcePanel.getTable().getRowCount(); i++) {
			if (object == sourcePanel.getTable().getValueAt(i, 0)) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void setColumnWidth(TableColumn column) {
		String title = column.getHeaderValue().toString();
		if (title.equals(rb.getString("id.Column.title"))) {
			column.setMaxWidth(50);
			column.setPreferredWidth(40);
		} else if (title.equals(rb.getString("version.Column.title")) || title.equals(rb.getString("state.Column.title"))
				|| title.equals(rb.getString("size.Column.title"))) {
			column.setMaxWidth(150);
			column.setPreferredWidth(90);
		}
	}

	public JToolBar createToolbar() {
		return null;
	}

	public Vector<Object> createRow(Object rowKey, Object rowData, List<String> columns) {
		Vector<Object> row = new Vector<Object>();
		for (String column : columns) {
			if (rowData instanceof Bundle) {
				row.add(createCell((Bundle) rowData, column));
			} else if (rowData instanceof Resource) {
				row.add(createCell((Resource) rowData, column));
			}
		}
		row.add(0, rowData);
		return row;
	}

	private Object createCell(Bundle bundle, String column) {
		Object object = null;
		if ("id".equals(column)) {
			object = bundle.getBundleId();
		} else if ("name".equals(column)) {
			// a bundle without a Bundle-Name shows its symbolic name
			object = bundle.getHeaders().get(Constants.BUNDLE_NAME);
			if (object == null)
				object = bundle.getSymbolicName();
		} else if ("version".equals(column)) {
			object = bundle.getVersion().toString();
		} else if ("state".equals(column)) {
			object = rb.getString(STATES[Integer.numberOfTrailingZeros(bundle.getState())] + ".State.text");
		}
		return object;
	}

	private Object createCell(Resource resource, String column) {
		Object object = null;
		if ("name".equals(column)) {
			object = resource.getPresentationName();
		} else if ("version".equals(column)) {
			object = resource.getVersion().toString();
		} else if ("size".equals(column)) {
			object = resource.getSize();
		} else if ("category".equals(column)) {
			String[] categories = resource.getCategories();
			object = categories == null ? null : String.join(", ", categories);
		}
		return object;
	}
}
