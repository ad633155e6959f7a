/*
 * Supplies row building, row lookup and column widths for the peer-to-peer message tables.
 * getInstance creates one instance on first use, and setSourcePanel binds it to a table panel and
 * fetches the resource map. setSourcePanel must run before getRowIndex or setColumnWidth, since
 * both read the fields it sets. createRow turns a text or file message into a row whose first cell
 * is the message object itself, followed by one cell per requested column key. getRowIndex later
 * finds a row by comparing that first cell.
 */
package org.dranovex.asaf.p2p.panels;

import java.util.List;
import java.util.Vector;

import javax.swing.JToolBar;
import javax.swing.table.TableColumn;

import org.dranovex.asaf.core.ResourceMap;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.dranovex.asaf.core.panel.TableGenerator;
import org.dranovex.asaf.core.panel.TablePanel;
import org.dranovex.asaf.p2p.FileMessage;
import org.dranovex.asaf.p2p.TextMessage;

public class P2PTableGenerator implements TableGenerator{

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static TableGenerator tableGenerator;
    private TablePanel sourcePanel;
    private ResourceMap rb;
    
	public static TableGenerator getInstance() {

        if (tableGenerator == null) {
            tableGenerator = createTableGenerator();
        }

        return tableGenerator;
    }
	
	private static TableGenerator createTableGenerator() {
        return new P2PTableGenerator();
    }
	
	@Override
	public void setPanelContainer(PanelContainer panelContainer) {
	}
	
	@Override
	public void addTableListener() {
		
	}

    @Override
	public void setSourcePanel(TablePanel sourcePanel) {
    	this.sourcePanel = sourcePanel;
    	this.rb = sourcePanel.getPanelContainer().getResourceMap();
    }
    
    @Override
	public int getRowIndex(Object object) {
		// Stays -1 when no row matches. Column 0 is compared with ==, so only the very same
		// message instance that createRow put there matches, not an equal copy.
		int ret = -1;
		
		for (int i = 0; i < sourcePanel.getTable().getRowCount(); i++) {
			if (object == sourcePanel.getTable().getValueAt(i, 0)) {
				ret = i;
				break;
			}
		}
		
		return ret;
	}
	
	@Override
	public void setColumnWidth(TableColumn column) {
		// Widths are chosen by comparing the header text with localized titles, so they depend on
		// the resource map strings. The time column is capped at 150 and the party columns at 350,
		// and the content column and any other column are left unchanged.
		if (column.getHeaderValue().toString().equals(rb.getString("time.Column.title"))) {
			column.setMaxWidth(150);
			column.setPreferredWidth(150);
		} else if (column.getHeaderValue().toString().equals(rb.getString("from.Column.title"))
				|| column.getHeaderValue().toString().equals(rb.getString("to.Column.title"))
				|| column.getHeaderValue().toString().equals(rb.getString("fromto.Column.title"))) {
			column.setMaxWidth(350);
			column.setPreferredWidth(350);
		} else if (column.getHeaderValue().toString().equals(rb.getString("content.Column.title"))) {
		}
	}	
	
	public JToolBar createToolbar() {
		return null;
	}
		
	/**
	 * If rowData is neither a TextMessage nor a FileMessage, the row holds only rowData. Example:
	 * columns [time, from, content] with a TextMessage give [message, time, other party, text].
	 */
	public Vector<Object> createRow(Object rowKey, Object rowData, List<String> columns) {
		
		Vector<Object> row = new Vector<Object>();
		
		if (rowData instanceof TextMessage) {
			TextMessage message = (TextMessage) rowData;
			for (String column : columns) {
				row.add(createCell(message, column));
			}
		} else if (rowData instanceof FileMessage) {
			FileMessage message = (FileMessage) rowData;
			for (String column : columns) {
				row.add(createCell(message, column));
			}
		}
		        
        // The message is inserted at index 0 after the cells are built, which shifts them right.
        // Each row therefore has one more entry than the columns list, and getRowIndex relies on
        // this.
        row.add(0, rowData);
        
        return row;
	}

    /**
     * Only time, to, from and content are recognized, and to and from both give the other party.
     * Any other key, including fromto, yields a null cell.
     */
    private Object createCell(TextMessage message, String column) {
    	Object object = null;
    	
        if ("time".equals(column)) {
        	object = message.getTime();
        } else if ("to".equals(column) || "from".equals(column)) {
        	object = message.getOther().toString();
        } else if ("content".equals(column)) {
        	object = message.getMessage();
        }

        return object;
    }

    /**
     * Unlike the text variant, this one also maps fromto to the other party, and adds the file and
     * status keys. Unknown keys yield null.
     */
    private Object createCell(FileMessage message, String column) {
    	Object object = null;
    	
        if ("time".equals(column)) {
        	object = message.getTime();
        } else if ("to".equals(column) || "from".equals(column) || "fromto".equals(column)) {
        	object = message.getOther().toString();
        } else if ("file".equals(column)) {
        	object = message.getFile();
        } else if ("status".equals(column)) {
        	object = message.getStatus();
        }

        return object;
    }

}
