/*
 * Takes the items AppManager parked while no main view existed and puts them into the application,
 * by overriding App's init hooks. initMainView, after the superclass builds the main view, adds
 * the parked root menus to its menu bar, initializes parked menus and adds parked buttons and
 * separators to its tool bar, clearing each set in AppManager once drained. Binding AppManager
 * registers its listeners for "enabled" and "view" changes, and action, menu and group lookups are
 * delegated to it, giving null while none is bound.
 */
package org.dranovex.asaf.base;

import aQute.bnd.annotation.component.Component;
import aQute.bnd.annotation.component.Reference;

import java.awt.event.WindowListener;
import java.util.Iterator;
import java.util.Set;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppAction;
import org.dranovex.asaf.core.AppMenu;
import org.dranovex.asaf.core.AppView;
import org.dranovex.asaf.core.StaticActionMap;
import org.dranovex.asaf.core.StaticActions;
import org.dranovex.asaf.core.ToolBarButton;
import org.dranovex.asaf.core.ToolBarSeparator;

/**
 * Published as the App service with the property name=main and activated immediately.
 */
@Component(
		properties = "name:String=main",
		provide = App.class, 
		immediate = true)
public class MainApp extends App {
	
	private AppManager appManager;
	private WebServiceManager wsManager;

	@Override
	protected void initViews() {
		// Views bound before the App service existed are initialized with this App and docked
		// here.
		for (Iterator<AppView> iter = appManager.getInitViews().iterator(); iter.hasNext(); ) {
			AppView view = iter.next();
			view.initView(this);
			dockController.addDockable(view);
		}
		appManager.getInitViews().clear();
		// The superclass step runs after the parked views have been docked.
		super.initViews();
	}
	
	/**
	 * Hands this App to every static action from StaticActionMap.
	 */
	protected void initActions() {
		Set<StaticActions> actionSet = StaticActionMap.getActions();
		for (Iterator<StaticActions> iter = actionSet.iterator(); iter.hasNext(); ) {
			StaticActions action = iter.next();
			action.setApp(this);
		}
	}
	
	@Override
	protected void initMainView() {
		// The superclass call comes first so mainView exists before menus and tool bar items are
		// added to it.
		super.initMainView();
		// add menus to menu bar and buttons to tool bar
		initMenuAndToolbar();
	}
	
	private void initMenuAndToolbar() {
		addRootMenus();
		initMenus();
		initToolBar();
	}

	private void addRootMenus() {
		for (Iterator<AppMenu> iter = appManager.getRootMenus().iterator(); iter.hasNext(); ) {
			AppMenu menu = iter.next();
			menu.addToMenuBar(mainView.getMenuBar());
		}
		appManager.getRootMenus().clear();
	}
	
	private void initMenus() {
		for (Iterator<AppMenu> iter = appManager.getInitMenus().iterator(); iter.hasNext(); ) {
			AppMenu menu = iter.next();
			menu.initMenu(this);
		}
		appManager.getInitMenus().clear();
	}
	
	private void initToolBar() {
		for (Iterator<java.awt.Component> iter = appManager.getToolBarButtons().iterator(); iter.hasNext(); ) {
			java.awt.Component button = iter.next();
			// Buttons and separators share one set, so each is told apart by type before being
			// added.
			if (button instanceof ToolBarButton) {
				((ToolBarButton) button).addToToolBar(mainView.getToolBar());
			} else if (button instanceof ToolBarSeparator) {
				((ToolBarSeparator) button).addToToolBar(mainView.getToolBar());
			}
		}
		appManager.getToolBarButtons().clear();
	}
	
	public Set<AppAction> getGroupActions(String groupName) {
		return (appManager == null) ? null : appManager.getGroupActions(groupName);
	}
	
	@Override
	public AppAction getAction(String actionName) {
		return (appManager == null) ? null : appManager.getAction(actionName);
	}
	
	public AppMenu getMenu(String name) {
		return (appManager == null) ? null : appManager.getMenu(name);
	}
	
	@Reference
	void setAppManager(AppManager manager) {
		this.appManager = manager;
		// From here on, "enabled" and "view" property changes reach AppManager's listeners, which
		// fan them out to actions, menus and views.
		changeSupport.addPropertyChangeListener("enabled", manager.getListener());
		changeSupport.addPropertyChangeListener("view", manager.getViewListener());
	}
	
	void unsetAppManager(AppManager manager) {
		// After this the lookup methods above return null.
		this.appManager = null;
	}
	
	public AppManager getAppManager() {
		return this.appManager;
	}
	
	@Reference
	void setWebServiceManager(WebServiceManager manager) {
		this.wsManager = manager;
	}
	
	void unsetWebServiceManager(WebServiceManager manager) {
		this.wsManager = null;
	}
	
	public WebServiceManager getWebServiceManager() {
		return this.wsManager;
	}
	
	/**
	 * Binds every WindowListener service whose type property is main and attaches it to the main
	 * frame.
	 */
	@Reference(type = '*', target = "(type=main)")
	void addWindowListener(WindowListener listener) {
		getMainFrame().addWindowListener(listener);
	}
	
	void removeWindowListener(WindowListener listener) {
		getMainFrame().removeWindowListener(listener);
	}
}
