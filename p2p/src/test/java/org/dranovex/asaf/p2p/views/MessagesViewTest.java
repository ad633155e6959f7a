/*
 * Builds a MessagesView with an empty activation map and a peer that has no messages. It then
 * double-clicks each of its five tables and triggers "delete" on the transferring-file table. The
 * test passes if none of this throws while no row is selected. The tables are read from the view's
 * fields by reflection.
 */
package org.dranovex.asaf.p2p.views;

import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;

import javax.swing.JTable;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppAction;
import org.dranovex.asaf.core.panel.TablePanel;
import org.dranovex.asaf.p2p.Number160;
import org.dranovex.asaf.p2p.Peer;
import org.junit.Test;

/**
 * Drives the Messages view's tables with no row selected.
 */
public class MessagesViewTest {

	@Test
	public void doubleClickAndDeleteKeyWithNoRowSelectedDoNothing() throws Exception {
		MessagesView view = new MessagesView() {
			{
				// activate runs in the anonymous subclass's initializer, before setPeer and
				// initView.
				activate(null, new HashMap<String, Object>());
			}
		};
		view.setPeer(new Peer(new Number160(new Random())));
		view.initView(new App() {
			public AppAction getAction(String actionName) {
				return null;
			}

			public Set<AppAction> getGroupActions(String groupName) {
				return null;
			}
		});
		for (String name : new String[] { "receivedMessageTable", "receivedFileTable", "sentMessageTable",
				"transferringFileTable", "sendingMessageTable" }) {
			Field field = MessagesView.class.getDeclaredField(name);
			field.setAccessible(true);
			JTable table = ((TablePanel) field.get(view)).getTable();
			// a double click on the empty table, where nothing is selected
			table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2,
					false, MouseEvent.BUTTON1));
			// Only this table gets the "delete" action. The test throws if the action map does not
			// hold it, because get returns null.
			if (name.equals("transferringFileTable"))
				table.getActionMap().get("delete").actionPerformed(new ActionEvent(table, ActionEvent.ACTION_PERFORMED, "delete"));
		}
	}
}
