package org.dranovex.asaf.core;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JToolBar;

import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;
import org.dranovex.asaf.core.task.Task;

/**
 * App Action.
 * 
 */
public abstract class AppAction extends AbstractAction {

    private static final long serialVersionUID = 2798750502735961255L;

    /**
     * bundleContext, rb and logger are assigned only in activate. An action built with the
     * five-argument constructor has them null until activate runs.
     */
    protected BundleContext bundleContext;

    protected ResourceMap rb;

    protected LogService logger;

    private String actionName;

    private String actionGroup;

    /**
     * Default menu priority when neither the constructor nor "action.menu.priority" supplies one.
     */
    private int actionMenuPriority = 999;

    /**
     * Tool bar priority stays -1 unless "action.toolbar.priority" is set.
     */
    private int actionToolBarPriority = -1;

    private AppMenu parentMenu;

    private Set<MenuSeparator> menuSeparators = new HashSet<MenuSeparator>();

    private Set<ToolBarSeparator> toolBarSeparators = new HashSet<ToolBarSeparator>();

    private PropertyChangeSupport changeSupport;

    /**
     * Used when all configuration comes later from activate. changeSupport must exist before any
     * addEventListener call.
     */
    public AppAction() {
        changeSupport = new PropertyChangeSupport(this);
    }

    /**
     * Creates an <code>AppAction</code> object.
     * 
     * @param parentMenu
     *            parent menu
     * @param actionName
     *            action name
     * @param displayName
     *            display name
     * @param icon
     *            icon.
     * @param priority
     *            menu priority
     */
    public AppAction(AppMenu parentMenu, String actionName,
            String displayName, Icon icon, int priority) {

        this.parentMenu = parentMenu;

        this.actionName = actionName;
        this.actionMenuPriority = priority;

        putValue(Action.NAME, displayName);
        // A null icon leaves SMALL_ICON unset instead of storing null.
        if (icon != null)
            putValue(Action.SMALL_ICON, icon);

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

    /**
     * Values from props replace any name or menu priority given to a constructor. Integer-valued
     * keys must hold Integer objects, or the casts throw ClassCastException.
     */
    protected void activate(BundleContext context, Map<String, Object> props) {
        bundleContext = context;
        logger = Utils.getService(context, LogService.class);

        actionName = (String) props.get("action.name");
        actionGroup = (String) props.get("action.group");
        if (actionGroup == null)
            actionGroup = "default";

        // Drops the last package segment: "org.dranovex.asaf.core" gives "org.dranovex.asaf", so
        // the bundle is "org.dranovex.asaf.resources.locale". The package name needs at least one
        // dot, or substring throws.
        String packageName = this.getClass().getPackage().getName();
        String subProject = packageName.substring(0, packageName.lastIndexOf("."));

        rb = ResourceMap.getBundle(subProject + ".resources.locale", this
                .getClass().getClassLoader());

        // The display text comes from the key "<actionName>.Action.text" and is handed to
        // MnemonicText.configure rather than put as NAME directly.
        String name = rb.getString(actionName + ".Action.text");
        MnemonicText.configure(this, name);

        String description;
        // Falls back to the display text when no short description resource exists.
        if (rb.getResource(actionName + ".Action.shortDescription") == null)
            description = name;
        else
            description = rb.getString(actionName + ".Action.shortDescription");

        putValue(Action.SHORT_DESCRIPTION, description);
        putValue(Action.SMALL_ICON,
                rb.getImageIcon(actionName + ".Action.icon"));
        putValue(Action.ACCELERATOR_KEY,
                rb.getKeyStroke(actionName + ".Action.accelerator"));

        if (props.get("action.menu.priority") != null)
            actionMenuPriority = (Integer) props.get("action.menu.priority");

        parentMenu = Utils.parseMenuPath((String) props.get("action.menu.path"),
                rb);

        // Format is tokens joined by "::". Only tokens starting with '#' count, each giving one
        // separator priority, so "#10::#20" adds separators at 10 and 20. A non-numeric value
        // after '#' throws NumberFormatException.
        String menuSeparatorStr = ((String) props.get("action.menu.separator"));
        if (menuSeparatorStr != null) {
            int priority = 999;
            for (String sepStr : menuSeparatorStr.split("::"))
                if (sepStr.startsWith("#")) {
                    int p = Integer.parseInt(sepStr.substring(1));
                    menuSeparators.add(new MenuSeparator(p));
                }
        }

        if (props.get("action.toolbar.priority") != null)
            actionToolBarPriority = (Integer) props.get("action.toolbar.priority");

        String toolbarSeparatorStr = ((String) props.get("action.toolbar.separator"));
        if (toolbarSeparatorStr != null) {
            int priority = 999;
            for (String sepStr : toolbarSeparatorStr.split("::"))
                if (sepStr.startsWith("#")) {
                    int p = Integer.parseInt(sepStr.substring(1));
                    toolBarSeparators.add(new ToolBarSeparator(p));
                }
        }
    }
    
    /**
     * Adds the action to a tool bar.
     * 
     * @param button
     *        button
     * @param bar
     *        tool bar
     */  
    public void addToToolBar(ToolBarButton button, JToolBar bar) {
        // The button and each separator get their own slot by priority, so separators can land
        // apart from the button. The separators come from the button's action, not from this one.
        // Items already on the bar are taken off first, or a slot at the end would lie past the
        // last item.
        bar.remove(button);
        bar.add(button, Utils.getItemInsertPosition(bar, actionToolBarPriority));        
        
        for (ToolBarSeparator sep : button.getButtonAction().getToolBarSeparators()) {
            bar.remove(sep);
            bar.add(sep, Utils.getItemInsertPosition(bar, sep.getPriority()));
        }
        
        // Revalidate and repaint so the bar lays out and shows the changed children.
        bar.revalidate();
        bar.repaint();
    }
    
    /**
     * Removes the action from a tool bar.
     * 
     * @param button
     *        button
     * @param bar
     *        tool bar
     */  
    public void removeFromToolBar(ToolBarButton button, JToolBar bar) {
        // Removes the separators that addToToolBar inserted for the same button's action.
        bar.remove(button);        
        for (ToolBarSeparator sep : button.getButtonAction().getToolBarSeparators()) 
            bar.remove(sep);

        bar.revalidate();
        bar.repaint();
    }
    
    /**
     * Gets the action name.
     * 
     * @return the action name
     */
    public String getActionName() {
        return actionName;
    }
    
    /**
     * Gets the action group.
     * 
     * @return the action group
     */
    public String getActionGroup() {
        return actionGroup;
    }
    
    /**
     * Gets the action menu priority.
     * 
     * @return the action menu priority
     */
    public int getActionMenuPriority() {
        return actionMenuPriority;
    }
    
    /**
     * Gets the action tool bar priority.
     * 
     * @return the action tool bar priority
     */
    public int getActionToolBarPriority() {
        return actionToolBarPriority;
    }
    
    /**
     * Gets the menu separators.
     * 
     * @return the menu separators
     */
    public Set<MenuSeparator> getMenuSeparators() {
        return menuSeparators;
    }
    
    /**
     * Gets the toolbar separators.
     * 
     * @return the toolbar separators
     */
    public Set<ToolBarSeparator> getToolBarSeparators() {
        return toolBarSeparators;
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
     * Sets the parent menu.
     * 
     * @param parentMenu the parent menu
     */
    public void setParentMenu(AppMenu parentMenu) {
        this.parentMenu = parentMenu;
    }
    
    public void setActionMenuPriority(int priority) {
        actionMenuPriority = priority;
    }

    /**
     * React on property-change event of other objects.
     * 
     * @param event
     */
    public void forwardEvent(PropertyChangeEvent event) {
        // Re-fires through AbstractAction's own listeners, not changeSupport. Only listeners added
        // with addPropertyChangeListener see these events.
        firePropertyChange(event.getPropertyName(), event.getOldValue(),
                event.getNewValue());
    }

    /**
     * A null old value makes PropertyChangeSupport deliver the event on every call, even when the
     * group is unchanged.
     */
    private void fireEvent() {
        changeSupport
                .firePropertyChange("enabled", null, actionGroup);
    }

    protected void fireEvent(String property, Object obj) {
        changeSupport.firePropertyChange(property, null, obj);
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        // logger is null until activate has run; the work runs all the same.
        if (logger != null)
            logger.log(LogService.LOG_DEBUG, "invoke " + this.getClass().getSimpleName());

        processAction(event);

        // Fired after processAction returns; the returned Task is not used here.
        fireEvent();
    }

    /**
     * Performs the work of this action.
     * 
     * @param event
     * @return the task started by the action, if any
     */
    abstract public Task<?, ?> processAction(ActionEvent event);
}
