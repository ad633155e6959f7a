/*
 * Shows a UsersView holding one peer in a real frame and right-clicks the first row with a press
 * and a release. It counts how often the App is asked for group actions, which the test takes as
 * once per build of the user menu. A count of 1 means the pair built the menu once. A JFrame is
 * shown, so the test cannot run headless.
 */
package org.dranovex.asaf.p2p.views;

import static org.junit.Assert.assertEquals;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.MenuSelectionManager;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppAction;
import org.dranovex.asaf.p2p.Number160;
import org.dranovex.asaf.p2p.Peer;
import org.junit.Test;

/**
 * Clicks a user in the Users view.
 */
public class UsersViewTest {

	@Test
	public void rightClickOpensTheMenuOnce() throws Exception {
		final AtomicInteger menus = new AtomicInteger();
		final App main = new App() {
			public AppAction getAction(String actionName) {
				return null;
			}

			public Set<AppAction> getGroupActions(String groupName) {
				// asked once each time the user menu is built
				menus.incrementAndGet();
				return null;
			}
		};
		final Peer peer = new Peer(new Number160(new Random()));
		Number160 other = new Number160(new Random());
		// Adds one other peer, so the list has a row 0 to click.
		peer.getPeers().put(other, new Peer(other, InetAddress.getByName("127.0.0.1"), 7000, false, "Linux", "1.0.1"));
		UsersView view = new UsersView() {
			{
				setPeer(peer);
				activate(null, new HashMap<String, Object>());
				// app is set after activate inside the initializer, so the menu is built against
				// this App.
				app = main;
			}
		};
		JFrame frame = new JFrame();
		frame.add(view.getContentPane());
		frame.setSize(400, 300);
		frame.setVisible(true);
		Field field = UsersView.class.getDeclaredField("userList");
		field.setAccessible(true);
		JList<?> list = (JList<?>) field.get(view);
		// Waits until the list is showing, so that indexToLocation gives an on-screen row
		// position.
		while (!list.isShowing())
			Thread.sleep(20);
		Point row = list.indexToLocation(0);
		long when = System.currentTimeMillis();
		// The press has popupTrigger true and the right button down, 5 pixels into row 0.
		list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_PRESSED, when, InputEvent.BUTTON3_DOWN_MASK, row.x + 5,
				row.y + 5, 1, true, MouseEvent.BUTTON3));
		// The release 50 ms later has popupTrigger false. A listener that opened the menu on both
		// events would make the count 2.
		list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_RELEASED, when + 50, 0, row.x + 5, row.y + 5, 1, false,
				MouseEvent.BUTTON3));
		// Closes any open popup menu before the frame is disposed.
		MenuSelectionManager.defaultManager().clearSelectedPath();
		frame.dispose();
		assertEquals(1, menus.get());
	}
}
