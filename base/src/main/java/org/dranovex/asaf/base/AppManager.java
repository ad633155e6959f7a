/*
 * Collects actions, menus and views as they are bound as components and wires them into the main
 * view's menu bar, tool bar and docking controller; while no main view exists yet it parks them in
 * rootMenus, initMenus, initViews and toolBarButtons for MainApp to drain later. Each bound item
 * gets the shared listener, which forwards an event to the actions of the group named by its new
 * value and to every registered menu, while viewListener forwards view events to every registered
 * view. A menu that menuMap already contains gives way to the registered instance, whose
 * placeholder text ending in .Menu.text is then replaced. Unbinding is skipped in the exit,
 * restart and update shutdown modes, binding only in the update mode.
 */
package org.dranovex.asaf.base;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.perspective.CControlPerspective;
import bibliothek.gui.dock.common.perspective.CPerspective;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.osgi.framework.BundleContext;
import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppAction;
import org.dranovex.asaf.core.AppMenu;
import org.dranovex.asaf.core.AppView;
import org.dranovex.asaf.core.Constants;
import org.dranovex.asaf.core.FrameView;
import org.dranovex.asaf.core.ToolBarButton;
import org.dranovex.asaf.core.ToolBarSeparator;
import org.dranovex.asaf.core.Utils;

@Component(provide = AppManager.class)
public class AppManager {

	/**
	 * Set by activate and used for every App service lookup, so the lookups need activation to
	 * have run first.
	 */
	private BundleContext bundleContext;

	/**
	 * Keyed by action name, so a later action with the same name replaces the earlier one here.
	 */
	private Map<String, AppAction> actionMap = new HashMap<String, AppAction>();
	/**
	 * Per-group actions are ordered by menu priority; the sorted set treats equal priority as a
	 * duplicate, so a second action with the same priority in a group is not added. The sets and
	 * menuMap are concurrent, since listener iterates them while actions and menus are bound.
	 */
	private Map<String, SortedSet<AppAction>> actionGroupMap = new HashMap<String, SortedSet<AppAction>>();
	private Map<String, AppMenu> menuMap = new ConcurrentHashMap<String, AppMenu>();
	/**
	 * Holds the item each parent menu returned for an action, keyed by action name, so
	 * removeAction can detach exactly that item.
	 */
	private Map<String, JMenuItem> menuItemMap = new HashMap<String, JMenuItem>();
	/**
	 * Tool bar buttons by action name, for removeAction to take back out of the tool bar.
	 */
	private Map<String, ToolBarButton> actionButtonMap = new HashMap<String, ToolBarButton>();
	/**
	 * Keyed by the view's unique id; a second view with the same id replaces the first here.
	 */
	private Map<String, AppView> viewMap = new ConcurrentHashMap<String, AppView>();

	/**
	 * Top-level menus that arrived before a main view existed; MainApp.addRootMenus puts them on
	 * the menu bar and clears this set.
	 */
	private Set<AppMenu> rootMenus = new HashSet<AppMenu>();
	/**
	 * Menus whose initMenu had to wait for the App; MainApp.initMenus runs it and clears the set.
	 */
	private Set<AppMenu> initMenus = new HashSet<AppMenu>();
	/**
	 * Views bound while no App service was found; MainApp.initViews initializes and docks them,
	 * then clears the set.
	 */
	private Set<AppView> initViews = new HashSet<AppView>();
	/**
	 * Holds both ToolBarButton and ToolBarSeparator instances, in no particular order, until
	 * MainApp.initToolBar adds them.
	 */
	private Set<java.awt.Component> toolBarButtons = new HashSet<java.awt.Component>();

	/**
	 * Shared by every action, menu and view and registered by MainApp for "enabled" changes; the
	 * event's new value must be a group name String or the cast fails.
	 */
	PropertyChangeListener listener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			String groupName = (String) evt.getNewValue();
			Set<AppAction> actions = getGroupActions(groupName);
			if (actions != null) {
				for (AppAction action : actions) {
					action.forwardEvent(evt);
				}
			}
			// dispatch to all menus
			for (Iterator<AppMenu> iter = menuMap.values().iterator(); iter.hasNext();) {
				AppMenu menu = iter.next();
				menu.processEvent(evt);
			}
		}
	};

	/**
	 * Registered by MainApp for "view" changes; it reaches only views still in viewMap.
	 */
	PropertyChangeListener viewListener = new PropertyChangeListener() {
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			// dispatch to all views
			for (Iterator<AppView> iter = viewMap.values().iterator(); iter.hasNext();) {
				AppView view = iter.next();
				view.processEvent(evt);
			}
		}
	};

	@SuppressWarnings("unused")
	void activate(BundleContext context, Map<String, Object> properties) {
		this.bundleContext = context;
	}

	/**
	 * Register actions, menus, and views
	 */
	@Reference(type = '*')
	void addAction(AppAction action, Map<String, Object> properties) {
		// With the system property asaf.shutdown.mode set to the update mode, nothing is registered;
		// an unset property reads as -1.
		if (Integer.getInteger(Constants.SHUTDOWN_MODE, -1) == Constants.SHUTDOWN_MODE_UPDATE) {
			return;
		}
		action.addEventListener(listener);

		actionMap.put(action.getActionName(), action);

		String groupName = action.getActionGroup();
		SortedSet<AppAction> actions = actionGroupMap.get(groupName);
		if (actions == null) {
			// Orders by menu priority through subtraction, e.g. priorities 10 and 20 give -10, so
			// the action with 10 comes first in its group.
			actions = new ConcurrentSkipListSet<AppAction>(new Comparator<AppAction>() {
				@Override
				public int compare(AppAction o1, AppAction o2) {
					return o1.getActionMenuPriority() - o2.getActionMenuPriority();
				}
			});
			actionGroupMap.put(groupName, actions);
		}
		actions.add(action);

		// Null while the App service or its main view is missing, which routes buttons and menus
		// into the pending sets below.
		FrameView view = getMainView();

		// A priority of zero or less means the action gets no tool bar button.
		if (action.getActionToolBarPriority() > 0) { // Actions with toolBar
			ToolBarButton button = new ToolBarButton(action);
			actionButtonMap.put(action.getActionName(), button);
			// Without a main view the button and each of its separators are queued for
			// MainApp.initToolBar.
			if (view == null) {
				toolBarButtons.add(button);
				for (Iterator<ToolBarSeparator> iter = button.getButtonAction()
						.getToolBarSeparators().iterator(); iter.hasNext();) {
					ToolBarSeparator separator = iter.next();
					toolBarButtons.add(separator);
				}
			}
			else {
				action.addToToolBar(button, view.getToolBar());
			}
		}

		/** Actions with menu */
		AppMenu parentMenu = action.getParentMenu();
		if (parentMenu == null) { // no menu for this action
			return;
		}
		else {
			if (!menuMap.containsValue(parentMenu)) {
				menuMap.put(parentMenu.getMenuName(), parentMenu);
			}
			else {
				// The menu already registered under this name is kept, so every action under that
				// name shares one menu instance.
				AppMenu oldMenu = menuMap.get(parentMenu.getMenuName());
				// Update text and priority of the registered menu while it still has its placeholder text
				if (oldMenu.getText().endsWith(".Menu.text")) {
					oldMenu.setText(parentMenu.getText());
					oldMenu.setMenuPriority(parentMenu.getMenuPriority());
				}
				parentMenu = oldMenu;
				// The action is pointed at the registered menu so removeAction later removes its
				// item from the menu that really holds it.
				action.setParentMenu(parentMenu);
			}
		}
		// The item returned by insert is stored so removeAction can detach it by action name.
		JMenuItem menuItem = parentMenu.insert(action);
		menuItemMap.put(action.getActionName(), menuItem);
		// insert menus
		insertMenu(parentMenu, view);
	}

	/**
	 * Unregister actions, menus, and views
	 */
	@SuppressWarnings("unchecked")
	void removeAction(AppAction action, Map<String, Object> properties) {
		// Removal is skipped in the exit, restart and update modes.
		int shutdownMode = Integer.getInteger(Constants.SHUTDOWN_MODE, -1);
		if (shutdownMode == Constants.SHUTDOWN_MODE_EXIT || shutdownMode == Constants.SHUTDOWN_MODE_RESTART
				|| shutdownMode == Constants.SHUTDOWN_MODE_UPDATE) {
			return;
		}
		// Name and group come from the service properties, not the action; a missing group falls
		// back to "default".
		String actionName = (String) properties.get("action.name");
		String groupName = (String) properties.get("action.group");
		if (groupName == null) {
			groupName = "default";
		}
		actionMap.remove(actionName);

		// remove this action from the action group set
		SortedSet<AppAction> set = actionGroupMap.get(groupName);
		if (set != null)
			set.remove(action);

		// if has toolBar button, remove it
		FrameView view = getMainView();

		// Without a main view the tool bar is left alone.
		if (action.getActionToolBarPriority() > 0 && view != null) {
			ToolBarButton button = actionButtonMap.remove(action.getActionName());
			action.removeFromToolBar(button, view.getToolBar());
		}

		/* Remove menu */
		AppMenu parentMenu = action.getParentMenu();
		if (parentMenu == null) {
			return;
		}
		JMenuItem menuItem = menuItemMap.remove(action.getActionName());
		parentMenu.remove(menuItem);
		parentMenu.removeSeparators(action.getMenuSeparators());
		// Afterwards the parent menu and its ancestors are pruned if they have become removable.
		removeMenu(parentMenu, view);
	}

	@Reference(type = '*')
	void addMenu(AppMenu menu, Map<String, Object> properties) {
		if (Integer.getInteger(Constants.SHUTDOWN_MODE, -1) == Constants.SHUTDOWN_MODE_UPDATE)
			return;
		// Menus get the shared listener too, so their events reach group actions and all menus.
		menu.addEventListener(listener);

		if (!menuMap.containsValue(menu)) {
			menuMap.put(menu.getMenuName(), menu);
		}
		else {
			AppMenu oldMenu = menuMap.get(menu.getMenuName());
			if (oldMenu.getText().endsWith(".Menu.text")) {
				oldMenu.setText(menu.getText());
				oldMenu.setMenuPriority(menu.getMenuPriority());
			}
			menu = oldMenu;
		}
		// Links the menu into its parent chain or the menu bar, or queues it until a main view
		// exists.
		insertMenu(menu, getMainView());
	}

	void removeMenu(AppMenu menu, Map<String, Object> properties) {
		int shutdownMode = Integer.getInteger(Constants.SHUTDOWN_MODE, -1);
		if (shutdownMode == Constants.SHUTDOWN_MODE_EXIT || shutdownMode == Constants.SHUTDOWN_MODE_RESTART
				|| shutdownMode == Constants.SHUTDOWN_MODE_UPDATE) {
			return;
		}
		removeMenu(menu, getMainView());
	}

	@Reference(type = '*')
	void addView(AppView view, Map<String, Object> properties) {
		if (Integer.getInteger(Constants.SHUTDOWN_MODE, -1) == Constants.SHUTDOWN_MODE_UPDATE)
			return;
		view.addEventListener(listener);
		// Besides the shared listener, the view listener lets events from this view reach every
		// registered view.
		view.addViewEventListener(viewListener);

		viewMap.put(view.getUniqueId(), view);

		// add view to dock
		final App app = Utils.getService(bundleContext, App.class);
		// Without an App the view waits in initViews for MainApp.initViews.
		if (app != null) {
			// Docking and perspective changes are run on the Swing event thread: directly when
			// already on it, otherwise through invokeLater.
			Runnable runnable = new Runnable() {
				public void run() {
					// A view already initialized is not initialized a second time.
					if (!(view.isInited())) {
						view.initView(app);
					}
					CControl dockController = app.getDockController();
					// a view left docked under this id (its removal skipped) gives way to this one
					while (dockController.getSingleDockable(view.getUniqueId()) != null)
						dockController.removeSingleDockable(view.getUniqueId());
					dockController.addDockable(view);
					/** apply the current perspective */
					CControlPerspective controller = app.getDockController().getPerspectives();
					// Uses the App's current perspective name, or the default when none is set; a
					// name missing from the perspective map also falls back to the default.
					CPerspective perspective = app.getPerspectiveMap().get(
							app.getCurrentPerspective() != null ? app.getCurrentPerspective() : Constants.DEFAULT_PERSPECTIVE);
					if (perspective == null) {
						perspective = app.getPerspectiveMap().get(Constants.DEFAULT_PERSPECTIVE);
					}
					controller.setPerspective(perspective, false);
				}
			};
			if (SwingUtilities.isEventDispatchThread()) {
				runnable.run();
			}
			else {
				SwingUtilities.invokeLater(runnable);
			}
		}
		else {
			initViews.add(view);
		}
	}

	void removeView(AppView view, Map<String, Object> properties) {
		int shutdownMode = Integer.getInteger(Constants.SHUTDOWN_MODE, -1);
		if (shutdownMode == Constants.SHUTDOWN_MODE_EXIT || shutdownMode == Constants.SHUTDOWN_MODE_RESTART
				|| shutdownMode == Constants.SHUTDOWN_MODE_UPDATE) {
			return;
		}
		// Removing it from viewMap stops viewListener events from reaching it.
		viewMap.remove(view.getUniqueId());
		// remove view from dock
		App app = Utils.getService(bundleContext, App.class);
		if (app != null) {
			app.getDockController().removeDockable(view);
		}
	}

	/**
	 * insert menu function
	 */
	private void insertMenu(AppMenu menu, FrameView view) {
		// Walks up from menu, linking each unregistered parent and registering it, until it
		// reaches a registered parent or the top. Example: C under B under A, none registered: B
		// gets C, A gets B, and A, having no parent, goes on the menu bar or into rootMenus.
		AppMenu currentMenu = menu;
		AppMenu parentMenu = menu.getParentMenu();
		while (parentMenu != null) {
			if (!menuMap.containsValue(parentMenu)) {
				menuMap.put(parentMenu.getMenuName(), parentMenu);
				/** Now the menu of parentMenu is empty, insert currentMenu */
				parentMenu.insert(currentMenu);
				currentMenu = parentMenu;
				parentMenu = parentMenu.getParentMenu();
			}
			else {
				// Reaching a registered parent ends the walk, since its own ancestors were linked
				// when it was registered.
				AppMenu oldParentMenu = menuMap.get(parentMenu.getMenuName());
				if (oldParentMenu.getText().endsWith(".Menu.text")) {
					oldParentMenu.setText(parentMenu.getText());
					oldParentMenu.setMenuPriority(parentMenu.getMenuPriority());
				}
				parentMenu = oldParentMenu;
				currentMenu.setParentMenu(parentMenu);
				parentMenu.insert(currentMenu);
				break;
			}
		}
		// Only when the walk ran off the top is currentMenu a top-level menu; it goes on the menu
		// bar or waits in rootMenus.
		if (parentMenu == null) { // Meaning that this menu is a top level menu
			if (view != null) {
				currentMenu.addToMenuBar(view.getMenuBar());
			}
			else {
				rootMenus.add(currentMenu);
			}
		}

		// Only the menu passed in is initialized here, not the ancestors linked above; with no
		// main view it waits in initMenus.
		if (!menu.isInited()) {
			if (view == null) {
				initMenus.add(menu);
			}
			else {
				menu.initMenu(Utils.getService(bundleContext, App.class));
			}
		}
	}

	/** remove the menu if it is removable */
	private void removeMenu(AppMenu menu, FrameView view) {
		// Climbs while each menu reports itself removable, taking it out of menuMap and out of its
		// parent, then stops at the first menu that is not.
		AppMenu parent = menu.getParentMenu();

		/*
		 * walk up the parents, removing each menu from its parent while it is removable
		 */
		while (parent != null && menu.isRemovable()) {
			// The menu removed from menuMap serves as the item detached from its parent.
			JMenuItem menuItem = menuMap.remove(menu.getMenuName());
			parent.remove(menuItem);
			menu = parent;
			parent = parent.getParentMenu();
		}
		// A removable top-level menu leaves the menu bar only when a main view exists.
		if (parent == null && menu.isRemovable() && view != null) { // the top menu
			menuMap.remove(menu.getMenuName());
			menu.removeFromMenuBar(view.getMenuBar());
		}
	}

	/**
	 * Get the main view of the App service
	 */
	private FrameView getMainView() {
		// Returns null when no App service is registered or it has no main view yet.
		App app = Utils.getService(bundleContext, App.class);
		if (app != null)
			return app.getMainView();
		return null;
	}

	public AppAction getAction(String name) {
		return actionMap.get(name);
	}

	/**
	 * Returns the live sorted set, or null for a group that never had an action.
	 */
	public Set<AppAction> getGroupActions(String groupName) {
		return actionGroupMap.get(groupName);
	}

	public AppMenu getMenu(String name) {
		return menuMap.get(name);
	}

	/**
	 * The pending sets below are returned live so MainApp can drain and clear them.
	 */
	public Set<AppMenu> getRootMenus() {
		return rootMenus;
	}

	public Set<AppMenu> getInitMenus() {
		return initMenus;
	}

	public Set<AppView> getInitViews() {
		return initViews;
	}

	public Set<java.awt.Component> getToolBarButtons() {
		return toolBarButtons;
	}

	public PropertyChangeListener getListener() {
		return listener;
	}

	public PropertyChangeListener getViewListener() {
		return viewListener;
	}
}
