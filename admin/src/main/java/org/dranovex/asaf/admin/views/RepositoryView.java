/*
 * Lets the user pick a bundle repository from a combo box and sorts that repository's resources
 * into three tables: modules not installed, modules installed at the same version, and newer
 * versions of installed modules. Dock actions add, remove and refresh repositories and install or
 * uninstall modules. Repository loads and installs run as Tasks, and their listeners refill the
 * tables once a task succeeds. activate must run before initView so that the RepositoryAdmin and
 * PackageAdmin services are set. Repository data lives in App's static maps, shared with the tasks
 * that fill them.
 */
package org.dranovex.asaf.admin.views;

import aQute.bnd.annotation.component.Component;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.DockAction;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.felix.bundlerepository.Repository;
import org.apache.felix.bundlerepository.RepositoryAdmin;
import org.apache.felix.bundlerepository.Resource;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Version;
import org.osgi.service.log.LogService;
import org.osgi.service.packageadmin.PackageAdmin;
import org.dranovex.asaf.admin.AdminDialog;
import org.dranovex.asaf.admin.AdminPanelFactory;
import org.dranovex.asaf.admin.panels.RepositoryPanel;
import org.dranovex.asaf.admin.tasks.AddRepositoryTask;
import org.dranovex.asaf.admin.tasks.InstallModuleTask;
import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppView;
import org.dranovex.asaf.core.Constants;
import org.dranovex.asaf.core.Utils;
import org.dranovex.asaf.core.panel.ComboItem;
import org.dranovex.asaf.core.panel.ComboPanel;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.dranovex.asaf.core.panel.TablePanel;
import org.dranovex.asaf.core.task.Task;
import org.dranovex.asaf.core.task.TaskEvent;
import org.dranovex.asaf.core.task.TaskListener;

@Component(provide = AppView.class)
public class RepositoryView extends AppView {

    private ComboPanel reposPanel;
    private JTabbedPane modulesPanel;
    /**
     * The three module tables are refilled together by fillModuleTables and cleared together when
     * a repository is removed or an empty item is chosen.
     */
    private TablePanel availableModuleTable;
    private TablePanel installedModuleTable;
    private TablePanel updateModuleTable;

    /**
     * Static, so the selection outlives a view instance; install, uninstall and processEvent take
     * the repository URL from the key of its Map.Entry object.
     */
    private static ComboItem lastSelectedRepo = null;

    /**
     * createButtonAction creates these disabled; the combo, table and task listeners enable them
     * later.
     */
    private SimpleButtonAction addRepoButton;
    private SimpleButtonAction removeRepoButton;
    private SimpleButtonAction refreshRepoButton;

    private SimpleButtonAction installButton;
    private SimpleButtonAction uninstallButton;

    private RepositoryAdmin repositoryAdmin;
    private PackageAdmin packageAdmin;

    public RepositoryView() {
        super("repository");
    }

    @Override
    protected void activate(BundleContext bundleContext, Map<String, Object> properties) {
        super.activate(bundleContext, properties);

        // Both services are needed by the button handlers and fillModuleTables, which run only
        // after initView.
        repositoryAdmin = Utils.getService(bundleContext, RepositoryAdmin.class);
        packageAdmin = Utils.getService(bundleContext, PackageAdmin.class);
    }

    public void initView(App app) {
        // With no App the view is marked not inited and no actions or panels are built.
        if (app == null) {
            setInited(false);
            return;
        }

        this.app = app;

        // These start before the panels exist and carry no listener, so they only fill App's
        // repository map; the tables are filled later from that map.
        initRepositories(app);

        DefaultDockActionSource actionSource = new DefaultDockActionSource(new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT), new DockAction[0]);

        installButton = createButtonAction("install");
        uninstallButton = createButtonAction("uninstall");

        addRepoButton = createButtonAction("addRepo");
        // Only addRepo starts enabled; the other actions need a selected repository or module
        // first.
        addRepoButton.setEnabled(true);
        removeRepoButton = createButtonAction("removeRepo");
        refreshRepoButton = createButtonAction("refreshRepo");

        actionSource.add(installButton);
        actionSource.add(uninstallButton);
        actionSource.addSeparator();
        actionSource.add(addRepoButton);
        actionSource.add(removeRepoButton);
        actionSource.add(refreshRepoButton);
        actionSource.addSeparator();

        intern().setActionOffers(actionSource);

        panelContainer = new PanelContainer(this, AdminPanelFactory.getInstance());
        panelContainer.setPanel(bundleContext, AdminPanelFactory.REMOTE_MODULES);
        this.add(panelContainer);
        // The cast relies on the REMOTE_MODULES panel being a RepositoryPanel.
        RepositoryPanel panel = (RepositoryPanel) panelContainer.getViewPanel();

        reposPanel = panel.getReposPanel();
        reposPanel.addActionListener(new RepoComboListener());

        modulesPanel = panel.getModulesPanel();
        availableModuleTable = panel.getAvailableModuleTable();
        // Only the available-modules table gets the double-click handler, which triggers the
        // install action.
        availableModuleTable.getTable().addMouseListener(new MouseHandler());
        availableModuleTable.addTableListener(new TableListener());

        installedModuleTable = panel.getInstalledModuleTable();
        installedModuleTable.addTableListener(new TableListener());

        updateModuleTable = panel.getUpdateModuleTable();
        updateModuleTable.addTableListener(new TableListener());

        // lastSelectedRepo is reset before reselecting because RepoComboListener ignores an item
        // equal to it; if the combo reports the restored item, the listener then treats it as new
        // and loads its tables.
        ComboItem selectedRepo = lastSelectedRepo;
        lastSelectedRepo = null;

        reposPanel.setSelectedItem(selectedRepo);

        setInited(true);
    }

    private void initRepositories(App app) {
        Set<String> urls = App.getRepositoryURLMap().keySet();
        for (String url : urls) {
            // One AddRepositoryTask is queued for each URL key.
            app.getTaskService().execute(new AddRepositoryTask(rb, App.getRepositoryMap(), repositoryAdmin, url));
        }
    }

    /**
     * Rebuilds App's shared repoResources for one repository URL, grouping resources by symbolic
     * name, then sorts each group against installed bundles. Example: the repository holds foo 1.0
     * and 2.0 with foo 1.0 installed, so 1.0 goes to the installed table and 2.0 to the update
     * table; with no foo installed, both go to available.
     */
    private void fillModuleTables(Object repo) {

        Map<String, Map<Version, Resource>> repoResources = App.getRepoResources();
        // Clearing the shared map first means it only ever holds the repository being shown.
        repoResources.clear();

        List<Resource> availList = new ArrayList<Resource>();
        List<Resource> installList = new ArrayList<Resource>();
        List<Resource> updateList = new ArrayList<Resource>();

        // A URL that has not been loaded yet leaves all three lists empty, so the tables are
        // filled with no rows.
        Repository repository = App.getRepositoryMap().get(repo);
        if (repository != null) {
            Resource[] resources = repository.getResources();
            for (Resource resource : resources) {
                String id = resource.getSymbolicName();
                Map<Version, Resource> resMap = repoResources.get(id);
                if (resMap == null) {
                    // newest version first
                    resMap = new TreeMap<Version, Resource>(new Comparator<Version>() {
                        @Override
                        public int compare(Version o1, Version o2) {
                            return o2.compareTo(o1);
                        }
                    });
                    repoResources.put(id, resMap);
                }
                // A second resource with the same name and version replaces the first.
                resMap.put(resource.getVersion(), resource);
            }
        }

        for (Map.Entry<String, Map<Version, Resource>> entry : repoResources.entrySet()) {

            String name = entry.getKey();
            // With a null version range PackageAdmin returns null when no bundle has this name,
            // which puts every version in the available list.
            Bundle[] bundles = packageAdmin.getBundles(name, null);
            if (bundles == null) {
                availList.addAll(entry.getValue().values());
            } else if (bundles.length > 0) {
                // Only the first matching bundle's Bundle-Version header is compared.
                Version installedVersion = Version.parseVersion(bundles[0].getHeaders().get(org.osgi.framework.Constants.BUNDLE_VERSION));
                Map<Version, Resource> verRes = entry.getValue();
                for (Map.Entry<Version, Resource> ev : verRes.entrySet()) {
                    if (ev.getKey().equals(installedVersion)) {
                        installList.add(ev.getValue());
                    } else if (ev.getKey().compareTo(installedVersion) > 0) {
                        updateList.add(ev.getValue());
                    }
                }
            }
        }

        availableModuleTable.fillTableContent(availList);
        installedModuleTable.fillTableContent(installList);
        updateModuleTable.fillTableContent(updateList);

    }

    /**
     * Text and icon come from bundle keys built from the type, e.g. "install" reads
     * "install.Action.text"; the one listener branches on the same string, so a type must match
     * one of the branches below.
     */
    private SimpleButtonAction createButtonAction(final String type) {
        SimpleButtonAction ba = new SimpleButtonAction();
        ba.setText(rb.getString(type + ".Action.text"));
        ba.setIcon(rb.getImageIcon(type + ".Action.icon"));

        ba.setEnabled(false);

        ba.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {

                // Read on every click; removeRepo and refreshRepo use the key of the item's
                // Map.Entry as the repository URL.
                ComboItem selectedItem = (ComboItem) reposPanel.getSelectedItem();

                if ("addRepo".equals(type)) {
                    AdminDialog.getInstance(app).show(false, reposPanel, AdminPanelFactory.ADD_REPO);
                } else if ("removeRepo".equals(type)) {
                    if (JOptionPane.showConfirmDialog(null, rb.getString("confirmRemoveRepo.text", selectedItem.toString()), rb.getString("removeRepo.Dialog.title"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        String repoURL = ((Map.Entry<String, String>) selectedItem.getObject()).getKey();
                        // The URL leaves both App maps before the combo is rebuilt from the
                        // remaining URL entries; the tables are cleared and RepositoryAdmin
                        // unregisters the URL last.
                        App.getRepositoryURLMap().remove(repoURL);
                        App.getRepositoryMap().remove(repoURL);
                        reposPanel.refreshItem(App.getRepositoryURLMap().entrySet());
                        availableModuleTable.removeAllRows();
                        installedModuleTable.removeAllRows();
                        updateModuleTable.removeAllRows();
                        repositoryAdmin.removeRepository(repoURL);                        
                    }
                } else if ("refreshRepo".equals(type)) {
                    String repoURL = ((Map.Entry<String, String>) selectedItem.getObject()).getKey();
                    try {
                        // Dropping the cached repository and unregistering it makes
                        // AddRepositoryTask fetch it anew; refresh stays disabled until the task's
                        // finished callback.
                        App.getRepositoryMap().remove(repoURL);
                        repositoryAdmin.removeRepository(repoURL);
                        refreshRepoButton.setEnabled(false);
                        Task task = new AddRepositoryTask(rb, App.getRepositoryMap(), repositoryAdmin, repoURL);
                        task.addTaskListener(new AddRepositoryTaskListener(repoURL));
                        app.getTaskService().execute(task);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                } else if ("install".equals(type)) {
                    installButton.setEnabled(false);
                    // A selection in the available table wins; otherwise the update table's
                    // selection is installed.
                    Resource installResource = (Resource) availableModuleTable.getSelectedObject();
                    if (installResource == null) {
                        installResource = (Resource) updateModuleTable.getSelectedObject();
                    }
                    Task task = new InstallModuleTask(rb, repositoryAdmin, installResource);
                    // The listener keeps the current repository URL so that table is refilled
                    // after the install.
                    task.addTaskListener(new InstallModuleTaskListener(((Map.Entry<String, String>) lastSelectedRepo.getObject()).getKey()));
                    app.getTaskService().execute(task);
                } else if ("uninstall".equals(type)) {
                    Resource resource = (Resource) installedModuleTable.getSelectedObject();
                    if (JOptionPane.showConfirmDialog(null, rb.getString("confirmUninstallModule.text", resource.getPresentationName()), rb.getString("uninstallModule.Dialog.title"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        // The bundle is uninstalled only when exactly one bundle matches both the
                        // symbolic name and the version.
                        Bundle[] bundles = packageAdmin.getBundles(resource.getSymbolicName(), resource.getVersion().toString());
                        if (bundles != null && bundles.length == 1) {
                            try {
                                bundles[0].uninstall();
                                // Refilling moves the resource from the installed table back to
                                // the available one.
                                fillModuleTables(((Map.Entry<String, String>) lastSelectedRepo.getObject()).getKey());
                            } catch (BundleException ex) {
                                logger.log(LogService.LOG_ERROR, null, ex);
                            }

                        }
                    }
                } 
            }

        });

        return ba;
    }

    /**
     * Refills the tables for the last selected repository only when the event's old value reads
     * "updateModule".
     */
    public void processEvent(PropertyChangeEvent evt) {
        Object old = evt.getOldValue();
        if (old != null) {
            if ("updateModule".equals(old.toString()) && lastSelectedRepo != null) {
                fillModuleTables(((Map.Entry<String, String>) lastSelectedRepo.getObject()).getKey());
            } 
        }
    }

    /**
     * Reacts to combo selection, setting which repository actions are enabled and loading or
     * showing the chosen repository's modules.
     */
    class RepoComboListener implements ActionListener {

        public void actionPerformed(ActionEvent e) {
            ComboItem selectedItem = (ComboItem) reposPanel.getSelectedItem();
            // A null item or the same item again is ignored, so repeated events do not reload the
            // tables.
            if (selectedItem == null || selectedItem.equals(lastSelectedRepo)) {
                return;
            }
            lastSelectedRepo = selectedItem;
            // An item that reports itself empty disables remove and refresh and clears every
            // table.
            if (selectedItem.isEmpty()) {
                removeRepoButton.setEnabled(false);
                refreshRepoButton.setEnabled(false);
                availableModuleTable.removeAllRows();
                installedModuleTable.removeAllRows();
                updateModuleTable.removeAllRows();
            } else {
                Object repo = ((Map.Entry<String, String>) selectedItem.getObject()).getKey();

                // the default repository cannot be removed
                if (Constants.DEFAULT_REPOSITORY_URL.equals(repo)) {
                    removeRepoButton.setEnabled(false);
                } else {
                    removeRepoButton.setEnabled(true);
                }
                refreshRepoButton.setEnabled(true);
                Repository r = App.getRepositoryMap().get(repo);
                // A repository not in App's map is loaded in the background once App is ready;
                // otherwise fillModuleTables runs with what the map holds, which gives empty
                // tables for an unloaded URL.
                if (r == null && App.isReady()) {
                    refreshRepoButton.setEnabled(false);
                    Task task = new AddRepositoryTask(rb, App.getRepositoryMap(), repositoryAdmin, (String)repo);
                    task.addTaskListener(new AddRepositoryTaskListener((String)repo));
                    app.getTaskService().execute(task);
                } else {
                    fillModuleTables(repo);
                }
            }
        }
    }

    /**
     * Uses the table on the selected tab rather than the event source, and announces the selected
     * resource, possibly null, as a moduleInfo event.
     */
    class TableListener implements ListSelectionListener {

        public void valueChanged(ListSelectionEvent e) {
            TablePanel tablePanel = (TablePanel) modulesPanel.getSelectedComponent();

            Resource resource = (Resource) tablePanel.getSelectedObject();
            fireViewEvent("moduleInfo", resource);
            String tableType = tablePanel.getTableType();
            if (resource == null) {
                installButton.setEnabled(false);
                uninstallButton.setEnabled(false);
            } else if (tableType.equals("installedModule")) {
                // Modules named in SYSTEM_MODULES can be seen in the installed table but cannot be
                // uninstalled from it.
                if (Constants.SYSTEM_MODULES.contains(resource.getSymbolicName())) {
                    uninstallButton.setEnabled(false);
                } else {
                    uninstallButton.setEnabled(true);
                }
            } else {
                // A selection in the available or update table enables install.
                installButton.setEnabled(true);
            }
        }
    }

    /**
     * On success the tables are refilled for the loaded URL; on failure the throwable is logged;
     * either way refresh is enabled again.
     */
    class AddRepositoryTaskListener extends TaskListener.Adapter<Repository, Void> {

        private final String url;

        public AddRepositoryTaskListener(String url) {
            this.url = url;
        }

        @Override
        public void succeeded(TaskEvent<Repository> event) {
            fillModuleTables(url);
        }

        @Override
        public void finished(TaskEvent<Void> event) {
            refreshRepoButton.setEnabled(true);
        }

        @Override
        public void failed(TaskEvent<Throwable> event) {
            logger.log(LogService.LOG_ERROR, null, event.getValue());
        }
    }

    /**
     * Refills the tables for the repository that was selected when the install started.
     */
    class InstallModuleTaskListener extends TaskListener.Adapter<Resource, Void> {

        private final String url;

        public InstallModuleTaskListener(String url) {
            this.url = url;
        }

        @Override
        public void succeeded(TaskEvent<Resource> event) {
            // Installing the base or admin module sets the shutdown-mode system property to -1
            // before the tables are refilled.
            if (event.getValue().getSymbolicName().equals("org.dranovex.asaf.base") || event.getValue().getSymbolicName().equals("org.dranovex.asaf.admin")) {
                System.setProperty(Constants.SHUTDOWN_MODE, Integer.toString(-1));
                // Boolean.getBoolean reads the asaf.standalone system property, so the restart
                // happens only when it is "true".
                if(Boolean.getBoolean("asaf.standalone")){
                    app.restart(bundleContext);
                }
            }
            fillModuleTables(url);
        }

        @Override
        public void failed(TaskEvent<Throwable> event) {
            // nothing was deployed, so the shutdown mode set for base or admin is put back
            System.setProperty(Constants.SHUTDOWN_MODE, Integer.toString(-1));
        }

        @Override
        public void finished(TaskEvent<Void> event) {
            // Install is enabled again after every task, whatever its outcome and whatever row is
            // selected.
            installButton.setEnabled(true);
        }
    }

    class MouseHandler extends MouseAdapter {

        @Override
        public void mouseClicked(MouseEvent e) {
            // A double click runs the install action as a button press would.
            if (e.getClickCount() == 2) {
                installButton.trigger(intern());
                e.consume();
            }
        }
    }
}
