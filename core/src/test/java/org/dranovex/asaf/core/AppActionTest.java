/*
 * Checks that an AppAction made with its five-argument constructor, with no activate call, still
 * runs processAction when clicked.
 */
package org.dranovex.asaf.core;

import static org.junit.Assert.assertEquals;

import java.awt.event.ActionEvent;

import javax.swing.JMenuItem;

import org.dranovex.asaf.core.task.Task;
import org.junit.Test;

public class AppActionTest {

	@Test
	public void anActionBuiltWithoutActivateRunsItsWork() {
		final int[] runs = { 0 };
		AppAction action = new AppAction(null, "plain", "Plain", null, 10) {
			private static final long serialVersionUID = 1L;

			@Override
			public Task<?, ?> processAction(ActionEvent event) {
				runs[0]++;
				return null;
			}
		};
		// doClick fires the action at once, so by the next line the counter shows exactly one run;
		// the null Task means no background work follows.
		new JMenuItem(action).doClick();
		assertEquals(1, runs[0]);
	}
}
