/*
 * Starts one MainApp for the whole class on the Swing thread, with a FakeContext holding it and an
 * AppManager, and stops it after the last test. All tests share that running app. They cover
 * buffered tool bar buttons and menus moving into the main view, a bound view replacing a docked
 * one with the same id, the perspective menus, the language menu, and edit actions following the
 * focused view. Since the state is static and shared, tests undo what they add, such as the Work
 * layout and the bound view.
 */
package org.dranovex.asaf.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.dranovex.asaf.base.AppManagerTest.TestAction;
import org.dranovex.asaf.base.actions.CutAction;
import org.dranovex.asaf.base.actions.PasteAction;
import org.dranovex.asaf.base.menus.DeletePerspectiveMenu;
import org.dranovex.asaf.base.menus.LanguageMenu;
import org.dranovex.asaf.base.menus.OpenPerspectiveMenu;
import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppAction;
import org.dranovex.asaf.core.AppMenu;
import org.dranovex.asaf.core.AppView;
import org.dranovex.asaf.core.ToolBarButton;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.BundleContext;

/**
 * The application started as SCR starts it: references bound first, then activate.
 */
public class MainAppTest {

	/**
	 * Static because the BeforeClass and AfterClass methods that set and use it are static.
	 */
	static StartedApp app;

	static AppManager manager;

	static TestAction buffered;

	static BundleContext context;

	/**
	 * Exposes MainApp's activate and deactivate to the test.
	 */
	static class StartedApp extends MainApp {
		void start() {
			activate(context, new HashMap<String, Object>());
		}

		void stop() {
			deactivate();
		}
	}

	/** A view whose edit state the test sets. */
	static class EditableView extends AppView {
		/**
		 * Set by the test and read through isCuttable when CutAction asks whether it is enabled.
		 */
		boolean cuttable;

		/**
		 * Records cut and paste calls in order.
		 */
		List<String> calls = new ArrayList<String>();

		EditableView() {
			super("editable");
		}

		@Override
		public boolean isCuttable() {
			return cuttable;
		}

		@Override
		public boolean isPastable() {
			return true;
		}

		@Override
		public void cut(ActionEvent e) {
			calls.add("cut");
		}

		@Override
		public void paste(ActionEvent e) {
			calls.add("paste");
		}
	}

	@BeforeClass
	public static void start() throws Exception {
		app = new StartedApp();
		// The registry holds the app, so code that looks up App through this context finds it.
		context = FakeContext.with(app);
		manager = new AppManager();
		manager.activate(context, null);
		// Added before the app starts, with menu priority 10 and tool bar priority 50.
		buffered = new TestAction("buffered", "tools", "tools#300", 10, 50);
		manager.addAction(buffered, buffered.props);
		// 2 = one buffered tool bar button plus one root menu (tools), both held by the manager
		// because no main view exists yet.
		assertEquals(2, manager.getToolBarButtons().size() + manager.getRootMenus().size());
		app.setAppManager(manager);
		// activate builds Swing components, so it runs on the event dispatch thread, and
		// invokeAndWait blocks until it is done.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				app.start();
			}
		});
	}

	@AfterClass
	public static void stop() throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				app.stop();
			}
		});
	}

	@Test
	public void bufferedButtonsAndMenusJoinTheMainViewAndLaterOnesGoThereDirectly() {
		// After start the manager's buffers are empty because their contents moved into the main
		// view.
		assertTrue(manager.getToolBarButtons().isEmpty());
		assertTrue(manager.getRootMenus().isEmpty());
		assertSame(buffered, ((ToolBarButton) app.getMainView().getToolBar().getComponent(0)).getButtonAction());
		assertSame(manager.getMenu("tools"), app.getMainView().getMenuBar().getMenu(0));

		// Tool bar priority 40 is below buffered's 50, so this button becomes component 0.
		TestAction later = new TestAction("later", "tools", "tools#300", 20, 40);
		manager.addAction(later, later.props);
		assertSame(later, ((ToolBarButton) app.getMainView().getToolBar().getComponent(0)).getButtonAction());
		assertEquals(2, manager.getMenu("tools").getItemCount());
	}

	@Test
	public void aViewBoundUnderTheIdOfOneStillDockedTakesItsPlace() throws Exception {
		// left is docked directly and bound is then added through the manager under the same id
		// twin.
		final AppView left = new AppView("twin");
		final AppView bound = new AppView("twin");
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				app.getDockController().addDockable(left);
				manager.addView(bound, new HashMap<String, Object>());
			}
		});
		assertSame(bound, app.getDockController().getSingleDockable("twin"));
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				// Removes bound so later tests do not see a twin view.
				manager.removeView(bound, null);
			}
		});
	}

	/**
	 * Item texts, with "*" appended to selected items, e.g. "Work*" for the current layout.
	 */
	private static List<String> items(AppMenu menu) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < menu.getItemCount(); i++) {
			JMenuItem item = menu.getItem(i);
			names.add(item.getText() + (item.isSelected() ? "*" : ""));
		}
		return names;
	}

	@Test
	public void perspectiveMenusListTheLayoutsButDefaultIsNeverOfferedForDeletion() {
		OpenPerspectiveMenu open = new OpenPerspectiveMenu();
		DeletePerspectiveMenu delete = new DeletePerspectiveMenu();
		delete.initMenu(app);
		// With only the Default layout stored, the delete menu shows just None.
		assertEquals(Arrays.asList("None"), items(delete));

		// Stores Work and makes it current, so the open menu marks it selected.
		app.getDockController().save("Work");
		app.loadPerspective("Work");
		open.initMenu(app);
		delete.initMenu(app);
		// Compared as sets, so the order of the items does not matter.
		assertEquals(new HashSet<String>(Arrays.asList("Default", "Work*")), new HashSet<String>(items(open)));
		assertEquals(Arrays.asList("Work"), items(delete));
		// Returns to Default and deletes Work, so the shared app keeps no extra layout.
		app.loadPerspective("Default");
		app.getDockController().delete("Work");
	}

	@Test
	public void languageMenuOffersTheLocalesAndMarksTheStoredOne() {
		// The stored Language setting the menu should mark; App settings are static.
		App.getSettings().setProperty("Language", "pt_BR");
		final Map<String, Object> menuProps = new HashMap<String, Object>();
		menuProps.put("menu.name", "language");
		menuProps.put("locales", new String[] { "en", "pt_BR" });
		LanguageMenu menu = new LanguageMenu() {
			private static final long serialVersionUID = 1L;
			{
				activate(context, menuProps);
			}
		};
		// One item per locale; the second, named pt_BR, is selected because it matches the stored
		// setting.
		assertEquals(2, menu.getItemCount());
		assertFalse(menu.getItem(0).isSelected());
		assertTrue(menu.getItem(1).isSelected());
		assertEquals("pt_BR", menu.getItem(1).getName());
	}

	@Test
	public void editActionsFollowTheFocusedEditable() throws Exception {
		// Both actions get the same properties, holding only the name cut.
		final Map<String, Object> props = new HashMap<String, Object>();
		props.put("action.name", "cut");
		AppAction cut = new CutAction() {
			private static final long serialVersionUID = 1L;
			{
				activate(context, props);
			}
		};
		AppAction paste = new PasteAction() {
			private static final long serialVersionUID = 1L;
			{
				activate(context, props);
			}
		};
		// Nothing is focused and no file tab is selected, so getEditable finds no Editable and the
		// action is disabled.
		assertFalse(cut.isEnabled());

		final EditableView view = new EditableView();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				app.getDockController().addDockable(view);
				view.setVisible(true);
				// Focusing the view makes it the focused dockable that getEditable returns.
				app.getDockController().getController().setFocusedDockable(view.intern(), true);
			}
		});
		assertFalse(cut.isEnabled());
		assertTrue(paste.isEnabled());
		// isEnabled asks the Editable on each call, so flipping the field enables cut with no
		// refresh.
		view.cuttable = true;
		assertTrue(cut.isEnabled());
		// actionPerformed reaches processAction, which calls the view's cut and then its paste;
		// calls records that order.
		cut.actionPerformed(new ActionEvent(this, 0, "cut"));
		paste.actionPerformed(new ActionEvent(this, 0, "paste"));
		assertEquals(Arrays.asList("cut", "paste"), view.calls);
	}
}
