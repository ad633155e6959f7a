/*
 * Checks how AppManager turns actions into menus and groups. Three actions share the tools path
 * and group: they must share one menu ordered by menu priority, the group must keep one action per
 * priority, and each action must stay reachable by name. It also checks that, before any view
 * exists, the first top menu added later gives the placeholder its text and priority, while a
 * second one changes neither.
 */
package org.dranovex.asaf.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dranovex.asaf.core.AppAction;
import org.dranovex.asaf.core.AppMenu;
import org.dranovex.asaf.core.task.Task;
import org.junit.Test;

public class AppManagerTest {

	/** An action configured through AppAction.activate, as SCR does. */
	static class TestAction extends AppAction {
		private static final long serialVersionUID = 1L;

		/**
		 * The same map serves as the properties for activate and for addAction.
		 */
		final Map<String, Object> props = new HashMap<String, Object>();

		/**
		 * Counts processAction calls.
		 */
		int runs;

		TestAction(String name, String group, String menuPath, int menuPriority, int toolBarPriority) {
			props.put("action.name", name);
			props.put("action.group", group);
			props.put("action.menu.path", menuPath);
			props.put("action.menu.priority", menuPriority);
			props.put("action.toolbar.priority", toolBarPriority);
			// The context holds no App, only the silent log service.
			activate(FakeContext.with(null), props);
		}

		@Override
		public Task<?, ?> processAction(ActionEvent event) {
			runs++;
			return null;
		}
	}

	@Test
	public void actionsShareTheMenuTheirPathsNameAndGroupsKeepOneActionAPriority() {
		AppManager manager = new AppManager();
		manager.activate(FakeContext.with(null), null);
		TestAction late = new TestAction("late", "tools", "tools#300", 20, -1);
		TestAction early = new TestAction("early", "tools", "tools#300", 10, -1);
		// twin has the same priority 10 as early and is added after it, so the menu keeps it but
		// the group does not.
		TestAction twin = new TestAction("twin", "tools", "tools#300", 10, -1);
		for (TestAction action : new TestAction[] { late, early, twin })
			manager.addAction(action, action.props);

		AppMenu menu = manager.getMenu("tools");
		assertSame(menu, early.getParentMenu());
		assertSame(menu, late.getParentMenu());
		assertEquals(3, menu.getItemCount());
		// Items sort by menu priority, early (10) first and late (20) last; the texts are the
		// resource keys built from the action names.
		assertEquals("early.Action.text", menu.getItem(0).getText());
		assertEquals("late.Action.text", menu.getItem(2).getText());

		List<AppAction> group = new ArrayList<AppAction>(manager.getGroupActions("tools"));
		assertEquals(2, group.size());
		assertSame(early, group.get(0));
		assertSame(late, group.get(1));
		assertSame(twin, manager.getAction("twin"));

		// no view yet: the top menu waits, and the first real text replaces the placeholder
		assertEquals(1, manager.getRootMenus().size());
		assertEquals("tools.Menu.text", menu.getText());
		// The first real menu of that name gives the placeholder the text Tools and priority 300.
		manager.addMenu(new AppMenu(null, "tools", "Tools", null, 300), new HashMap<String, Object>());
		assertEquals("Tools", menu.getText());
		// A second menu of the same name, Other at 400, changes neither text nor priority.
		manager.addMenu(new AppMenu(null, "tools", "Other", null, 400), new HashMap<String, Object>());
		assertEquals("Tools", menu.getText());
		assertEquals(300, menu.getMenuPriority());
	}
}
