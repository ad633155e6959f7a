package org.dranovex.asaf.core;

import bibliothek.extension.gui.dock.theme.EclipseTheme;
import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.CGrid;
import bibliothek.gui.dock.common.CLocation;
import bibliothek.gui.dock.common.CWorkingArea;
import bibliothek.gui.dock.common.MissingCDockableStrategy;
import bibliothek.gui.dock.common.event.CControlListener;
import bibliothek.gui.dock.common.intern.CDockable;
import bibliothek.gui.dock.common.perspective.CPerspective;
import bibliothek.gui.dock.common.theme.ThemeMap;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeSupport;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import org.apache.felix.bundlerepository.Repository;
import org.dranovex.asaf.core.task.TaskService;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

/**
 * The application: the main window with its bars and docked views, the file tabs of the working
 * area, the layouts (perspectives) and the per-user data kept under ~/.asaf. The base module
 * provides the one instance as a service.
 */
public abstract class App {

	private static final Properties settings = new Properties();

	private static final Map<String, Properties> projectMap = new LinkedHashMap<String, Properties>();

	private static final Properties jdks = new Properties();

	private static final Map<String, String> repositoryURLMap = new LinkedHashMap<String, String>();

	private static final Map<String, Repository> repositoryMap = new HashMap<String, Repository>();

	@SuppressWarnings("rawtypes")
	private static final Map repoResources = new HashMap();

	private static File selectedFileNode;

	private static volatile boolean ready;

	static {
		load();
	}

	protected BundleContext bundleContext;

	protected ResourceMap rb;

	/** Carries the "enabled" (refreshState) and "view" (fireViewEvent) events. */
	protected final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

	protected final JFrame mainFrame;

	protected FrameView mainView;

	protected CControl dockController;

	protected CWorkingArea workingArea;

	protected TaskService taskService;

	private FileTab selectedFileTab;

	private String currentPerspective = Constants.DEFAULT_PERSPECTIVE;

	/**
	 * Makes the main frame at once, since services are bound to the application before it is
	 * activated.
	 */
	public App() {
		try {
			UIManager.setLookAndFeel(settings.getProperty(Constants.KEY_THEME,
					UIManager.getSystemLookAndFeelClassName()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		mainFrame = new JFrame();
		mainFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		mainFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
	}

	protected void activate(BundleContext context, Map<String, Object> props) {
		bundleContext = context;
		// a restart in place keeps the system properties of the run before
		System.setProperty(Constants.SHUTDOWN_MODE, "-1");
		rb = ResourceMap.getBundle("org.dranovex.asaf.core.resources.locale", App.class.getClassLoader());
		registerFileAssociations();

		dockController = new CControl(mainFrame);
		dockController.setTheme(ThemeMap.KEY_ECLIPSE_THEME);
		dockController.putProperty(EclipseTheme.THEME_CONNECTOR, new EclipseThemeConnector(dockController));
		dockController.setMissingStrategy(MissingCDockableStrategy.STORE);
		workingArea = dockController.createWorkingArea("workingArea");
		CGrid grid = new CGrid(dockController);
		grid.add(0, 0, 1, 1, workingArea);
		dockController.getContentArea().deploy(grid);
		File file = new File(Constants.ASAF_USER_HOME, Constants.PERSPECTIVES_FILE);
		if (file.isFile()) {
			try {
				dockController.readXML(file);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (dockController.intern().getCurrentSetting() != null)
				currentPerspective = dockController.intern().getCurrentSetting();
		}
		dockController.addControlListener(viewPlacer);

		initMainView();
		initViews();
		initActions();
		mainFrame.setVisible(true);
		ready = true;
	}

	/**
	 * Stores the layout and the per-user data, and closes the window.
	 */
	protected void deactivate() {
		ready = false;
		try {
			dockController.save(currentPerspective);
			dockController.writeXML(new File(Constants.ASAF_USER_HOME, Constants.PERSPECTIVES_FILE));
		} catch (IOException e) {
			e.printStackTrace();
		}
		save();
		mainFrame.dispose();
		dockController.destroy();
	}

	/**
	 * A view whose place no layout knows is shown below the working area, and the current
	 * layout learns it; the places of known views come from the layout.
	 */
	private final CControlListener viewPlacer = new CControlListener() {
		public void added(CControl control, CDockable dockable) {
			if (dockable instanceof AppView && !control.intern().hasLocation(dockable.intern())) {
				dockable.setLocation(CLocation.base().normalSouth(0.3));
				dockable.setVisible(true);
				control.save(currentPerspective);
			}
		}

		public void removed(CControl control, CDockable dockable) {
		}

		public void opened(CControl control, CDockable dockable) {
		}

		public void closed(CControl control, CDockable dockable) {
		}
	};

	private void registerFileAssociations() {
		FileAssociations.addEditorIcon("xml", Constants.FILE_ICON_XML);
		FileAssociations.addEditorIcon("xsd", Constants.FILE_ICON_XSD);
		FileAssociations.addEditorIcon("ant", Constants.FILE_ICON_ANT);
		FileAssociations.addEditorIcon("repo_xml", Constants.FILE_ICON_REPO_XML);
		FileAssociations.addEditorIcon("image", Constants.FILE_ICON_IMAGE);
		FileAssociations.addEditorIcon("java", Constants.FILE_ICON_JAVA);
		FileAssociations.addEditorIcon("js", Constants.FILE_ICON_JAVASCRIPT);
		FileAssociations.addEditorIcon("class", Constants.FILE_ICON_CLASS);
		FileAssociations.addEditorIcon("jar", Constants.FILE_ICON_JAR);
		FileAssociations.addEditorStyle("xml", SyntaxConstants.SYNTAX_STYLE_XML);
		FileAssociations.addEditorStyle("xsd", SyntaxConstants.SYNTAX_STYLE_XML);
		FileAssociations.addEditorStyle("java", SyntaxConstants.SYNTAX_STYLE_JAVA);
		FileAssociations.addEditorStyle("js", SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT);
	}

	/**
	 * Builds the bars and lays out the window: tool bar, docking area, status bar.
	 */
	protected void initMainView() {
		mainView = new FrameView(this);
		taskService = new TaskService(mainView.getStatusBar());
		mainFrame.setTitle(rb.getString("App.title"));
		ImageIcon icon = rb.getImageIcon("App.icon");
		if (icon != null)
			mainFrame.setIconImage(icon.getImage());
		mainFrame.setJMenuBar(mainView.getMenuBar());
		Container cp = mainFrame.getContentPane();
		cp.setLayout(new BorderLayout());
		cp.add(mainView.getToolBar(), BorderLayout.NORTH);
		cp.add(dockController.getContentArea(), BorderLayout.CENTER);
		cp.add(mainView.getStatusBar(), BorderLayout.SOUTH);
		mainFrame.setSize(1100, 750);
		mainFrame.setLocationRelativeTo(null);
	}

	/**
	 * Runs once the views registered so far are docked: a first start keeps their arrangement as
	 * the "Default" layout, and the current layout is applied.
	 */
	protected void initViews() {
		if (!Arrays.asList(dockController.layouts()).contains(Constants.DEFAULT_PERSPECTIVE))
			dockController.save(Constants.DEFAULT_PERSPECTIVE);
		loadPerspective(currentPerspective);
	}

	protected void initActions() {
	}

	public abstract AppAction getAction(String actionName);

	public abstract Set<AppAction> getGroupActions(String groupName);

	/**
	 * Ends the program: the file tabs close first, each asking to save a modified file, and Cancel
	 * keeps the program running; then the framework stops, and with it the JVM.
	 */
	public void exit() {
		for (int i = dockController.getCDockableCount() - 1; i >= 0; i--)
			if (dockController.getCDockable(i) instanceof FileTab
					&& !((FileTab) dockController.getCDockable(i)).closeTab())
				return;
		System.setProperty(Constants.SHUTDOWN_MODE, String.valueOf(Constants.SHUTDOWN_MODE_EXIT));
		try {
			bundleContext.getBundle(0).stop();
		} catch (BundleException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restarts the framework in place. The context of another bundle serves when this module's
	 * own context is gone, as after an update of the module.
	 */
	public void restart(BundleContext context) {
		System.setProperty(Constants.SHUTDOWN_MODE, String.valueOf(Constants.SHUTDOWN_MODE_RESTART));
		try {
			(context != null ? context : bundleContext).getBundle(0).update();
		} catch (BundleException e) {
			e.printStackTrace();
		}
	}

	public JFrame getMainFrame() {
		return mainFrame;
	}

	public FrameView getMainView() {
		return mainView;
	}

	public CControl getDockController() {
		return dockController;
	}

	public CWorkingArea getWorkingArea() {
		return workingArea;
	}

	public TaskService getTaskService() {
		return taskService;
	}

	public FileTab getSelectedFileTab() {
		return selectedFileTab;
	}

	public void setSelectedFileTab(FileTab fileTab) {
		selectedFileTab = fileTab;
	}

	public void clearSelectedFileTab() {
		selectedFileTab = null;
		mainFrame.setTitle(rb.getString("App.title"));
	}

	/**
	 * The open file tab of the file, or null.
	 */
	public FileTab getFileTab(File file) {
		for (int i = 0; i < dockController.getCDockableCount(); i++) {
			CDockable dockable = dockController.getCDockable(i);
			if (dockable instanceof FileTab && ((FileTab) dockable).getFile().equals(file))
				return (FileTab) dockable;
		}
		return null;
	}

	public void setFrameTitle(String shortDesc, File file) {
		mainFrame.setTitle(rb.getString("App.title") + " - " + shortDesc);
	}

	/**
	 * Tells the actions of the group, and every menu, to update their state.
	 */
	public void refreshState(String group) {
		changeSupport.firePropertyChange("enabled", null, group);
	}

	/**
	 * Tells every view of the event; the name travels as the old value.
	 */
	public void fireViewEvent(String name, Object value) {
		changeSupport.firePropertyChange("view", name, value);
	}

	/**
	 * The stored layouts by name.
	 */
	public Map<String, CPerspective> getPerspectiveMap() {
		Map<String, CPerspective> map = new HashMap<String, CPerspective>();
		for (String name : dockController.layouts())
			map.put(name, dockController.getPerspectives().getPerspective(name));
		return map;
	}

	/**
	 * Applies a stored layout; the open file tabs stay.
	 */
	public void loadPerspective(String name) {
		dockController.load(name);
		currentPerspective = name;
	}

	public String getCurrentPerspective() {
		return currentPerspective;
	}

	public static boolean isReady() {
		return ready;
	}

	public static Properties getSettings() {
		return settings;
	}

	/**
	 * The known projects: the path of each project to the properties of its .project file.
	 */
	public static Map<String, Properties> getProjectMap() {
		return projectMap;
	}

	public static Properties getJdks() {
		return jdks;
	}

	/**
	 * The module repositories: URL to name.
	 */
	public static Map<String, String> getRepositoryURLMap() {
		return repositoryURLMap;
	}

	/**
	 * The loaded repositories by URL.
	 */
	public static Map<String, Repository> getRepositoryMap() {
		return repositoryMap;
	}

	/**
	 * The modules of the shown repository: symbolic name to the resources by version.
	 */
	@SuppressWarnings("rawtypes")
	public static Map getRepoResources() {
		return repoResources;
	}

	public static String getLastOpenDir() {
		return settings.getProperty(Constants.KEY_LAST_OPEN_DIR, System.getProperty("user.home"));
	}

	public static void setLastOpenDir(String dir) {
		settings.setProperty(Constants.KEY_LAST_OPEN_DIR, dir);
	}

	/**
	 * The folder received files go to, made when missing.
	 */
	public static String getReceivedFolder() {
		String folder = settings.getProperty(Constants.KEY_RECEIVED_FOLDER, Constants.DEFAULT_RECEIVED_FOLDER);
		new File(folder).mkdirs();
		return folder;
	}

	public static void setReceivedFolder(String folder) {
		settings.setProperty(Constants.KEY_RECEIVED_FOLDER, folder);
	}

	public static File getSelectedFileNode() {
		return selectedFileNode;
	}

	public static void setSelectedFileNode(File file) {
		selectedFileNode = file;
	}

	public static String getProjectType(String projectPath) {
		return getProjectProperty(projectPath, Constants.PROJECT_PROP_PROJECT_TYPE, Constants.DEFAULT_PROJECT_TYPE);
	}

	/**
	 * The source folders of the project, separated by ';'.
	 */
	public static String getProjectSrcFolder(String projectPath) {
		return getProjectProperty(projectPath, Constants.PROJECT_PROP_PROJECT_FOLDER_SRC,
				Constants.DEFAULT_PROJECT_FOLDER_SRC);
	}

	private static String getProjectProperty(String projectPath, String key, String defaultValue) {
		Properties props = projectMap.get(projectPath);
		return props == null ? defaultValue : props.getProperty(key, defaultValue);
	}

	public static Icon getProjectIcon(String projectType) {
		return Constants.PROJECT_ICON;
	}

	/**
	 * Reads the per-user data from ~/.asaf.
	 */
	static void load() {
		settings.clear();
		jdks.clear();
		projectMap.clear();
		repositoryURLMap.clear();
		readProperties(new File(Constants.ASAF_USER_HOME, Constants.ASAF_CONF_FILE), settings);
		readProperties(new File(Constants.ASAF_USER_HOME, Constants.ASAF_JDK_HOME), jdks);

		File list = new File(Constants.ASAF_USER_HOME, Constants.ASAF_PROJECT_LIST);
		if (list.isFile()) {
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(list), "UTF-8"));
				try {
					String path;
					while ((path = reader.readLine()) != null) {
						if (path.trim().isEmpty())
							continue;
						Properties props = new Properties();
						readProperties(new File(path, ".project"), props);
						projectMap.put(path, props);
					}
				} finally {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// entries "url=name", separated by ';'; the URL is what comes before the last '='
		for (String entry : settings.getProperty(Constants.KEY_REPOSITORY, Constants.DEFAULT_REPOSITORY).split(";")) {
			int pos = entry.lastIndexOf('=');
			if (pos > 0)
				repositoryURLMap.put(entry.substring(0, pos).trim(), entry.substring(pos + 1).trim());
		}
	}

	/**
	 * Writes the per-user data back to ~/.asaf.
	 */
	static void save() {
		StringBuilder repositories = new StringBuilder();
		for (Map.Entry<String, String> entry : repositoryURLMap.entrySet()) {
			if (repositories.length() > 0)
				repositories.append(';');
			repositories.append(entry.getKey()).append('=').append(entry.getValue());
		}
		settings.setProperty(Constants.KEY_REPOSITORY, repositories.toString());
		Utils.saveConfigureFile(Constants.ASAF_CONF_FILE);
		Utils.saveConfigureFile(Constants.ASAF_JDK_HOME);
		Utils.saveProjects();
	}

	private static void readProperties(File file, Properties props) {
		if (!file.isFile())
			return;
		try {
			InputStream in = new FileInputStream(file);
			try {
				props.load(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
