package org.dranovex.asaf.core;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import org.osgi.framework.BundleContext;

/**
 * App Menu.
 * 
 */
public class AppMenu extends JMenu {

    private static final long serialVersionUID = -2861514160623168723L;

    /**
     * bundleContext, props and rb are assigned only in activate.
     */
    protected BundleContext bundleContext;

    protected Map<String, Object> props;

    protected ResourceMap rb;

    private AppMenu parentMenu;

    private String menuName;

    private String menuGroup;

    /**
     * Default priority when neither the constructor nor "menu.priority" supplies one.
     */
    private int menuPriority = 999;

    private boolean inited = true;

    private PropertyChangeSupport changeSupport;

    public AppMenu() {

        changeSupport = new PropertyChangeSupport(this);
    }

    /**
     * Adds a listener for all properties.
     * 
     * @param changeListener
     */
    public void addEventListener(PropertyChangeListener changeListener) {
        changeSupport
                .addPropertyChangeListener(changeListener);
    }

    /**
     * Adds a listener for the given property.
     * 
     * @param propertyName
     * @param changeListener
     */
    public void addEventListener(String propertyName,
            PropertyChangeListener changeListener) {
        changeSupport.addPropertyChangeListener(
                propertyName, changeListener);
    }

    protected void activate(BundleContext context, Map<String, Object> props) {
        this.bundleContext = context;
        this.props = props;

        // Values from props replace any name or priority given to a constructor.
        menuName = (String) props.get("menu.name");
        menuGroup = (String) props.get("menu.group");
        if (menuGroup == null)
            menuGroup = "default";

        // Same sub-project rule as AppAction: "a.b.c" gives bundle "a.b.resources.locale". The
        // package name must contain a dot.
        String packageName = this.getClass().getPackage().getName();
        String subProject = packageName.substring(0, packageName.lastIndexOf("."));

        rb = ResourceMap.getBundle(subProject + ".resources.locale", this
                .getClass().getClassLoader());

        this.setText(rb.getString(menuName + ".Menu.text"));
        // The icon from "<menuName>.Menu.icon" can be overridden below by the "menu.icon" resource
        // key.
        this.setIcon(rb.getImageIcon(menuName + ".Menu.icon"));

        // The value must be an Integer object, or the cast throws ClassCastException.
        if (props.get("menu.priority") != null)
            menuPriority = (Integer) props.get("menu.priority");

        if (props.get("menu.icon") != null) {
            this.setIcon(rb.getImageIcon((String) props
                    .get("menu.icon")));
        }

        parentMenu = Utils.parseMenuPath((String) props.get("menu.path"), rb);

        // No App is available here, so overrides of initMenu must accept null.
        initMenu(null);
    }
    
    /**
     * Returns true if the AppMenu can be removed.
     * 
     * @return true if the AppMenu can be removed, false otherwise
     */      
    public boolean isRemovable() {
        // Separators count as menu components, so a menu holding only separators is not removable.
        if (this.getMenuComponentCount() == 0)
            return true;
        
        return false;
    }
    
    /**
     * Returns the inited flag of the AppMenu.
     * 
     * @return the inited flag
     */    
    public boolean isInited() {
        return inited;
    }
    
    /**
     * Sets the inited flag of the AppMenu.
     * 
     * @param inited
     *        the inited flag
     */     
    public void setInited(boolean inited) {
        this.inited = inited;
    }
    /**
     * Creates and adds menu items.
     * 
     * @param app
     *            the application, may be <code>null</code>
     */
    public void initMenu(App app) {
    }

    /**
     * Creates an <code>AppMenu</code> object.
     * 
     * @param parentMenu
     *            parent menu
     * @param menuName
     *            menu name
     * @param displayName
     *            display name
     * @param icon
     *            icon
     * @param priority
     *            menu priority
     */
    public AppMenu(AppMenu parentMenu, String menuName, String displayName,
            Icon icon, int priority) {
        this.parentMenu = parentMenu;
        this.menuName = menuName;
        this.menuPriority = priority;

        this.setText(displayName);
        this.setIcon(icon);

        changeSupport = new PropertyChangeSupport(this);
    }    
      
    /**
     * Gets the parent menu.
     * 
     * @return the parent menu
     */    
    public AppMenu getParentMenu() {
        return parentMenu;
    }

    /**
     * Gets the menu name.
     * 
     * @return the menu name
     */    
    public String getMenuName() {
        return menuName;
    }
    
    /**
     * Gets the menu priority.
     * 
     * @return the menu priority
     */    
    public int getMenuPriority() {
        return menuPriority;
    }

    /**
     * Sets the menu priority.
     * 
     * @param priority
     *        the menu priority
     */     
    public void setMenuPriority(int priority) {
        this.menuPriority = priority;
    }
    
    /**
     * Sets the parent menu.
     * 
     * @param parentMenu
     *        the parent menu
     */    
    public void setParentMenu(AppMenu parentMenu) {
        this.parentMenu = parentMenu;
    }
    
    /**
     * Inserts an AppMenu or AppAction to this menu and returns the created item.
     * 
     * @param item
     *        AppMenu or AppAction to be inserted 
     */     
    public JMenuItem insert(Object item) {
        // Returns null when item is neither an AppMenu nor an AppAction. In the AppAction case
        // Swing creates and returns a JMenuItem for the action.
        JMenuItem menuItem = null;
        int contPriority = 999;
        if (item instanceof AppMenu) {
            int priority = ((AppMenu) item).getMenuPriority();
            menuItem = insert((AppMenu) item, Utils.getItemInsertPosition(this.getPopupMenu(), priority));
        } else if (item instanceof AppAction) {
            AppAction a = (AppAction) item;
            int priority = a.getActionMenuPriority();
            menuItem = insert((AppAction) item, Utils.getItemInsertPosition(this.getPopupMenu(), priority));
            
            // Separators are placed after the item, each at its own priority slot in the popup.
            for (MenuSeparator sep : a.getMenuSeparators()) 
                this.add(sep, Utils.getItemInsertPosition(this.getPopupMenu(), sep.getPriority()));
        }
        return menuItem;
    }
    
    /**
     * Adds the menu to the menu bar.
     * 
     * @param menuBar
     *        menu bar to which menu will be added
     */   
    public void addToMenuBar(JMenuBar menuBar) {
        // The slot is chosen by menuPriority among the items already on the bar. A menu already
        // on the bar is taken off first, or a slot at the end would lie past the last item.
        menuBar.remove(this);
        menuBar.add(this, Utils.getItemInsertPosition(menuBar, menuPriority));
        menuBar.revalidate();
        menuBar.repaint();
    }
    
    /**
     * Removes the menu from the menu bar.
     * 
     * @param menuBar
     *        menu bar from which menu will be removed
     */     
    public void removeFromMenuBar(JMenuBar menuBar) {
        menuBar.remove(this);
        menuBar.revalidate();
        menuBar.repaint();
    }     
    
    /**
     * Removed the set of MenuSeparators in this menu.
     * 
     * @param separators
     *        set of menu separators
     */     
    public void removeSeparators(Set<MenuSeparator> separators) {
        // Separators live in the popup menu, so they are removed from there.
        for (MenuSeparator sep : separators)
            this.getPopupMenu().remove(sep);
    }
    
    /**
     * Fires an enabled event with the menu group.
     */
    public void fireEvent() {
        // A null old value makes the event fire on every call.
        changeSupport
                .firePropertyChange("enabled", null, menuGroup);
    }

    /**
     * React on property-change event of other objects.
     * 
     * @param event
     */
    public void processEvent(PropertyChangeEvent event) {

    }

    @Override
    public String toString() {
        return getText();
    }

    /**
     * Menus are equal when their names match, regardless of text, icon or priority. This menu's
     * name must not be null.
     */
    @Override
    public boolean equals(Object o) {

        if (o instanceof AppMenu) {
            AppMenu m = (AppMenu) o;

            return menuName.equals(m.getMenuName());
        } else
            return false;
    }

    /**
     * Comes from the name alone, as equals does.
     */
    @Override
    public int hashCode() {
        return menuName == null ? 0 : menuName.hashCode();
    }
}
