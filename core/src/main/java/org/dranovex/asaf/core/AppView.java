package org.dranovex.asaf.core;

import bibliothek.gui.dock.common.DefaultSingleCDockable;
import bibliothek.gui.dock.common.action.CAction;
import bibliothek.gui.dock.common.event.CFocusListener;
import bibliothek.gui.dock.common.intern.CDockable;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Map;

import javax.swing.JPanel;

import org.osgi.framework.BundleContext;
import org.osgi.service.log.LogService;
import org.dranovex.asaf.core.panel.PanelContainer;

/**
 * AppView.
 */
@SuppressWarnings("serial")
public class AppView extends DefaultSingleCDockable implements Editable {
    
    /**
     * bundleContext, rb and logger are assigned only in activate.
     */
    protected BundleContext bundleContext;

    protected App app;
    
    protected ResourceMap rb;

    protected PanelContainer panelContainer;
    
    protected LogService logger;

    private boolean inited = true;
                
    private PropertyChangeSupport changeSupport;
        
    private Color color;
    
    /**
     * The App service is looked up lazily on first focus. If it is still unavailable, the refresh
     * is skipped and the lookup is retried on the next focus.
     */
    private CFocusListener focusListener = new CFocusListener() {
        public void focusGained(CDockable dockable) {
            // while the App is being activated, its service can't be had yet
            if (app == null && App.isReady())
                app = Utils.getService(bundleContext, App.class);

            if (app != null)
                app.refreshState("file");
        }
        public void focusLost(CDockable dockable) {
        }
    };
    
    
    public AppView(String id) {
        // An empty action array gives the view no extra title-bar actions.
        super(id, new CAction[] {});
        changeSupport = new PropertyChangeSupport(this);
    }
    
    /**
     * Adds a listener for enabled events.
     * 
     * @param changeListener
     */
    public void addEventListener(PropertyChangeListener changeListener) {
        // Unlike AppAction, this registers only for "enabled" events, not for all properties.
        changeSupport.addPropertyChangeListener("enabled",
                changeListener);
    }

    /**
     * Adds a listener for view events.
     * 
     * @param changeListener
     */
    public void addViewEventListener(PropertyChangeListener changeListener) {
        changeSupport.addPropertyChangeListener("view",
                changeListener);
    }
    
    protected void activate(BundleContext context, Map<String, Object> props) {
        this.bundleContext = context;
        logger = Utils.getService(context, LogService.class);
        
        // The default initView reads this colour, so it must be set before initView runs.
        color = new Color(218, 118, 33);
        
        setExternalizable(false);
        setCloseable(true);
        
        addFocusListener(focusListener);
        
        // The view's unique id doubles as the resource key prefix, for example "<id>.View.title".
        String viewName = this.getUniqueId();
        String packageName = this.getClass().getPackage().getName();
        String subProject = packageName.substring(0, packageName.lastIndexOf("."));

        // Without "resource.name" the bundle is "<subProject>.resources.locale".
        String resourceName = (String) props.get("resource.name");
        if (resourceName == null)
            resourceName = "locale";
        
        rb = ResourceMap.getBundle(subProject + ".resources." + resourceName, this
                .getClass().getClassLoader());

        this.setTitleText(rb.getString(viewName + ".View.title"));
        this.setTitleIcon(rb.getImageIcon(viewName
                + ".View.icon"));
        
        // No App is available here, so overrides of initView must accept null.
        initView(null);
    }   
    
    /**
     * Returns the inited flag of the AppView.
     * 
     * @return the inited flag
     */    
    public boolean isInited() {
        return inited;
    }
    
    /**
     * Sets the inited flag of the AppView.
     * 
     * @param inited
     *        the inited flag
     */     
    public void setInited(boolean inited) {
        this.inited = inited;
    }    
 
    /**
     * @param panelContainer
     *            the panelContainer to set
     */
    public void setPanelContainer(PanelContainer panelContainer) {
        this.panelContainer = panelContainer;
    }

    /**
     * @return the panelContainer
     */
    public PanelContainer getPanelContainer() {
        return panelContainer;
    }        

    /**
     * Gets the app.
     * 
     * @return the app
     */
    public App getApp() {
        return app;
    }
    
    /**
     * Gets the resource map.
     * 
     * @return the resource map
     */     
    public ResourceMap getResourceMap() {
        return rb;
    } 
    
    /**
     * Gets the bundle context.
     * 
     * @return the bundle context
     */     
    public BundleContext getBundleContext() {
        return this.bundleContext;
    }   
    
    /**
     * The default view content is a single opaque panel in the colour set by activate.
     */
    public void initView(App app) {

        JPanel p = new JPanel();
        p.setOpaque(true);
        p.setBackground(color);
        add(p);
    }
    
    /**
     * All four edit operations report false, matching the empty cut, copy, paste and delete
     * bodies.
     */
    @Override
    public boolean isCuttable() {
        return false;
    }
    @Override
    public boolean isCopyable() {
        return false;
    }
    @Override
    public boolean isPastable() {
        return false;
    }
    @Override
    public boolean isDeletable() {
        return false;
    }
    
    /**
     * Fires an enabled event.
     * 
     * @param newVal
     *        new value
     */
    public void fireEvent(String newVal) {
        // A null old value makes the event fire on every call.
        changeSupport.firePropertyChange("enabled",
                null, newVal);
    }
    
    /**
     * Fires a view event.
     * 
     * @param name
     *        event name, sent as the old value
     * @param value
     *        event value, sent as the new value
     */
    public void fireViewEvent(String name, Object value) {
        // PropertyChangeSupport skips delivery when name and value are both non-null and equal.
        changeSupport.firePropertyChange("view",
                name, value);
    }  
    
    /**
     * Processes change events.
     * 
     * @param evt
     *        event
     */    
    public void processEvent(PropertyChangeEvent evt) {
        
    }
    
	/**
     * Cuts elements.
     * 
     * @param e
     *        event that caused this method to be called
     */   	
    @Override
    public void cut(ActionEvent e) {
    }
    
	/**
     * Copies elements.
     * 
     * @param e
     *        event that caused this method to be called
     */    
    @Override
    public void copy(ActionEvent e) {
    }
    
	/**
     * Pastes elements.
     * 
     * @param e
     *        event that caused this method to be called
     */    
    @Override
    public void paste(ActionEvent e) {
    }
    
	/**
     * Deletes elements.
     * 
     * @param e
     *        event that caused this method to be called
     */    
    @Override
    public void delete(ActionEvent e) {
    }   
}
