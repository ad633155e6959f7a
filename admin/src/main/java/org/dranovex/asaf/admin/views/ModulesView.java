/*
 * Lists the framework's installed bundles in a table and offers install, start, stop, uninstall
 * and update actions on the selected one. A bundle listener refills the table on the event
 * dispatch thread after install, start, stop and uninstall events. The table's selection listener
 * enables the buttons to match the selected bundle's state and fires moduleInfo events for the
 * info view. activate has to run before initView: it looks up PackageAdmin, which the selection
 * listener uses, and it registers the bundle listener, which ignores events until initView has
 * created the table. The busy flag, shared by both listeners and the update action, keeps refills
 * and running updates from triggering selection handling.
 */
package org.dranovex.asaf.admin.views;

import aQute.bnd.annotation.component.Component;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.DockAction;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.service.log.LogService;
import org.osgi.service.packageadmin.PackageAdmin;
import org.dranovex.asaf.admin.AdminPanelFactory;
import org.dranovex.asaf.admin.tasks.StartModuleTask;
import org.dranovex.asaf.admin.tasks.UpdateModuleTask;
import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppView;
import org.dranovex.asaf.core.Constants;
import org.dranovex.asaf.core.Utils;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.dranovex.asaf.core.panel.TablePanel;
import org.dranovex.asaf.core.task.Task;
import org.dranovex.asaf.core.task.TaskEvent;
import org.dranovex.asaf.core.task.TaskListener;

@Component(provide = AppView.class)
public class ModulesView extends AppView {

    private TablePanel installedModuleTable;

    /** Selection restored when the table is refilled or the view is rebuilt. */
    private static Bundle lastSelectedBundle;

    private SimpleButtonAction installButton;
    private SimpleButtonAction startButton;
    private SimpleButtonAction stopButton;
    private SimpleButtonAction uninstallButton;
    private SimpleButtonAction updateButton;

    /**
     * Set during a table refill and for the whole run of an update task. While it is set, both
     * listeners return early.
     */
    private boolean busy;

    private PackageAdmin packageAdmin;

    private BundleListener bundleListener = new BundleListener() {

        // OSGi event types are single bits, so a bitwise AND with this mask tests for one of these
        // four kinds. RESOLVED, UPDATED and the other event types do not refresh the table.
        int mask = BundleEvent.INSTALLED|BundleEvent.STARTED|BundleEvent.STOPPED|BundleEvent.UNINSTALLED;

        public void bundleChanged(BundleEvent evt) {
            // ignore bundle events while the application is shutting down or updating
            int shutdownMode = Integer.getInteger(Constants.SHUTDOWN_MODE, -1);
            // -1 is the default when the property is unset. The uninstall mode is not
            // listed, so the UNINSTALLED event still refreshes the table.
            if (shutdownMode == Constants.SHUTDOWN_MODE_EXIT || shutdownMode == Constants.SHUTDOWN_MODE_RESTART
                    || shutdownMode == Constants.SHUTDOWN_MODE_UPDATE) {
                return;
            }
            int type = evt.getType();
            // Events that arrive before initView (table still null), or while busy is set, are
            // dropped.
            if ((type & mask) != 0 && installedModuleTable != null && !busy) {
                // A system module that stops leaves the table as it is, while its other listed
                // events still refresh it.
                if (Constants.SYSTEM_MODULES.contains(evt.getBundle().getSymbolicName())
                        && type == BundleEvent.STOPPED) {
                    return;
                }
                // The framework's thread hands the refill to the event dispatch thread, which alone
                // may lay out and change the window.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                app.getMainFrame().validate();
                // Set so that tableListener skips the selection changes caused by the refill; the
                // fill reselects lastSelectedBundle itself, and the listener then runs once for it.
                busy = true;
                installedModuleTable.fillTableContent(
                        Arrays.asList(bundleContext.getBundles()), 
                        lastSelectedBundle);
                busy = false;
                // valueChanged never reads its argument, so passing null re-reads the restored
                // selection and updates the buttons and the info view.
                if (lastSelectedBundle != null)
                    tableListener.valueChanged(null);
                    }
                });
            }
        }

    };

    /**
     * Runs on every selection change, and is also called directly with null after refills and
     * after update tasks finish.
     */
    private ListSelectionListener tableListener = new ListSelectionListener() {
        public void valueChanged(ListSelectionEvent e) {
            if (busy) {
                return;
            }
            Bundle selectedBundle = (Bundle) installedModuleTable.getSelectedObject();
            fireViewEvent("moduleInfo", selectedBundle);

            // With no selection, every action except install is disabled, and the remembered
            // bundle is selected again if there is one.
            if (selectedBundle == null) {
                startButton.setEnabled(false);
                stopButton.setEnabled(false);
                uninstallButton.setEnabled(false);
                updateButton.setEnabled(false);
                if (lastSelectedBundle != null) {
                    installedModuleTable.setSelectedElement(lastSelectedBundle);
                }
            } else {
                lastSelectedBundle = selectedBundle;
                // System modules can never be uninstalled, and the branch below also keeps them
                // from being stopped while active.
                if (Constants.SYSTEM_MODULES.contains(selectedBundle.getSymbolicName())) {
                    uninstallButton.setEnabled(false);
                } else {
                    uninstallButton.setEnabled(true);
                }
                updateButton.setEnabled(!busy);

                // Only ACTIVE, RESOLVED and INSTALLED change start and stop. In states such as
                // STARTING or STOPPING, both buttons keep their previous values.
                int bstate =  selectedBundle.getState();
                if (bstate == Bundle.ACTIVE ) {
                    startButton.setEnabled(false);
                    if (Constants.SYSTEM_MODULES.contains(selectedBundle.getSymbolicName())) {
                        stopButton.setEnabled(false);
                    } else {
                        stopButton.setEnabled(true);
                    }
                } else if (bstate == Bundle.RESOLVED || bstate == Bundle.INSTALLED ) {
                        // OSGi fragments cannot be started, so start stays disabled for them.
                        startButton.setEnabled(packageAdmin.getBundleType(selectedBundle) != PackageAdmin.BUNDLE_TYPE_FRAGMENT);
                        stopButton.setEnabled(false);
                }
            }
        }
    };

    public ModulesView() {
        super("modules");
    }

    @Override
    protected void activate(BundleContext bundleContext, Map<String, Object> properties) {
        super.activate(bundleContext, properties);
        // Looked up once here and used by the selection listener and by installBundles.
        this.packageAdmin = Utils.getService(this.bundleContext, PackageAdmin.class);
        bundleContext.addBundleListener(bundleListener);
    }

    @Override
    public void initView(App app) {
        // A null app marks the view as not initialised and builds nothing, so the buttons and the
        // table stay null.
        if (app == null) {
            this.setInited(false);
            return;
        }

        this.app = app;

        DefaultDockActionSource source = new DefaultDockActionSource(
                new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT));

        // Install works without a selection, so it starts enabled. The other four start disabled
        // until the selection listener enables them.
        installButton = createButtonAction("installNewModule");
        installButton.setEnabled(true);
        startButton = createButtonAction("start");
        stopButton = createButtonAction("stop");
        uninstallButton = createButtonAction("uninstall");
        updateButton = createButtonAction("update");
        
        source.add(installButton);
        source.addSeparator();
        source.add(startButton);
        source.add(stopButton);
        source.add(uninstallButton);
        source.add(updateButton);
        source.addSeparator();
        intern().setActionOffers(source);

        panelContainer = new PanelContainer(this, AdminPanelFactory.getInstance());
        panelContainer.setPanel(bundleContext, AdminPanelFactory.MODULES);
        this.add(panelContainer);

        installedModuleTable = (TablePanel)panelContainer.getViewPanel();

        installedModuleTable.getTable().getSelectionModel().addListSelectionListener(tableListener);
        // lastSelectedBundle is static, so a view rebuilt as a new instance reselects the bundle
        // chosen in the previous one.
        if (lastSelectedBundle != null) {
            this.installedModuleTable.setSelectedElement(lastSelectedBundle);
        }

        this.setInited(true);
    }

    /**
     * Builds one action whose text and icon come from the keys type.Action.text and
     * type.Action.icon. Its listener branches on the same type string, so type must be one of the
     * five names used in initView. For example, "stop" reads stop.Action.text and runs the stop
     * branch.
     */
    private SimpleButtonAction createButtonAction(String type) {
        SimpleButtonAction action = new SimpleButtonAction();
        action.setText(rb.getString(type + ".Action.text"));
        action.setIcon(rb.getImageIcon(type + ".Action.icon"));
        action.setEnabled(false);
        action.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // Read at click time. Install ignores it, and the other four actions are only
                // enabled while a bundle is selected.
                Bundle selectedBundle = (Bundle) installedModuleTable.getSelectedObject();
                
                try {
                    if ("start".equals(type)) {
                        // Disabled at once so that a second click cannot queue another start. The
                        // STARTED event later refills the table and re-runs the selection
                        // listener.
                        startButton.setEnabled(false);
                        StartModuleTask task = new StartModuleTask(rb, selectedBundle);
                        app.getTaskService().execute(task);
                    } else if ("stop".equals(type)) {
                        stopButton.setEnabled(false);
                        // stop runs synchronously on the event dispatch thread. Its STOPPED event
                        // refreshes the table through the bundle listener, except for system
                        // modules.
                        selectedBundle.stop();
                    } else if ("update".equals(type)) {
                        updateButton.setEnabled(false);
                        // Stays set until UpdateModuleTaskListener.finished clears it, so neither
                        // listener reacts to the events the update produces.
                        busy = true;
                        Task<Void, Void> task = new UpdateModuleTask(rb, bundleContext, app, selectedBundle);
                        task.addTaskListener(new UpdateModuleTaskListener(selectedBundle.getSymbolicName()));
                        app.getTaskService().execute(task);
                    } else if ("uninstall".equals(type)) {
                        if (JOptionPane.showConfirmDialog(null, 
                                rb.getString("confirmUninstallModule.text", selectedBundle.getHeaders().get(org.osgi.framework.Constants.BUNDLE_NAME)),
                                rb.getString("uninstallModule.Dialog.title"),
                                JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                            // Set before uninstalling. The uninstall mode is not ignored by the bundle
                            // listener, so the table still refreshes.
                            System.setProperty(Constants.SHUTDOWN_MODE, Integer.toString(Constants.SHUTDOWN_MODE_UNINSTALL));
                            // A failed uninstall throws before the updateModule event, and the
                            // caught exception is logged below.
                            selectedBundle.uninstall();
                            fireViewEvent("updateModule", selectedBundle.getSymbolicName());
                        }
                    } else if ("installNewModule".equals(type)) {
                        JFileChooser chooser = new JFileChooser(App.getLastOpenDir());
                        chooser.setMultiSelectionEnabled(true);
                        // Only directories and files ending in .jar, in any letter case, are
                        // offered.
                        chooser.setAcceptAllFileFilterUsed(false);
                        chooser.setFileFilter(new FileFilter() {

                            @Override
                            public boolean accept(File f) {
                                if (f.isDirectory() || f.getName().toLowerCase().endsWith(".jar")) {
                                    return true;
                                } else {
                                    return false;
                                }
                            }

                            @Override
                            public String getDescription() {
                                return "OSGi Bundle " + rb.getString("file.Label.text") + " (.jar)";
                            }
                        });
                        chooser.setApproveButtonText(rb.getString("install.Button.text"));
                        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
                            // The next chooser opens in the folder of the first selected file.
                            App.setLastOpenDir(chooser.getSelectedFile().getParent());
                            Utils.installBundles(bundleContext, packageAdmin, chooser.getSelectedFiles());
                        }
                    }
                } catch (BundleException ex) {
                    // Only BundleException is caught. A button disabled above stays disabled until
                    // the next selection change re-enables it.
                    logger.log(LogService.LOG_ERROR, null, ex);
                }
            }
        });
        return action;
    }

    /**
     * Follows one update task by the symbolic name of the bundle being updated, and ends the busy
     * period that the update action began.
     */
    class UpdateModuleTaskListener extends TaskListener.Adapter<Void, Void> {

        private final String sname;

        public UpdateModuleTaskListener(String sname) {
            this.sname = sname;
        }

        @Override
        public void doInBackground(TaskEvent<Void> event) {
            // Cleared when the task starts, so the valueChanged call in finished finds no
            // remembered bundle to restore, since the old Bundle object is the one being replaced.
            lastSelectedBundle = null;
        }

        @Override
        public void finished(TaskEvent<Void> event) {
            // base and admin updates restart the application instead
            if (!sname.equals("org.dranovex.asaf.base") && !sname.equals("org.dranovex.asaf.admin")) {
                // The refill happens here because busy made the bundle listener drop the events
                // from the update, and UPDATED is not in its mask anyway. This call passes no
                // bundle to select.
                installedModuleTable.fillTableContent(Arrays.asList(bundleContext.getBundles()));
                fireViewEvent("updateModule", sname);
            }
            // Cleared for every bundle, including base and admin; the buttons then follow the
            // selection again.
            busy = false;
            tableListener.valueChanged(null);
        }
    }
}
