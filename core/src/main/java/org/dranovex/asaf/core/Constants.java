/*
 * Holds application-wide static values: the version, default settings, configuration file names
 * and property keys, shutdown mode codes, the modules that cannot be uninstalled, and shared icons
 * loaded from class-path resources. Everything is set up once, when the class is first loaded.
 * Static initializers run in textual order, so SYSTEM_MODULES is filled right after its
 * declaration. IMAGE_TYPES is declared empty in the middle and filled by the last static block.
 * Both blocks finish before any other class can read the fields.
 */
package org.dranovex.asaf.core;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

/**
 * Constants for ASAF.
 */
public class Constants {

	/** ASAF's version string. */
	public static final String VERSION = "1.0.55";

	/** Default view arrangement style. */
	public static final String DEFAULT_PERSPECTIVE = "Default";

	/** Default language. */
	public static final String DEFAULT_LANGUAGE = "en";

	/** Default startup level of OSGi bundles. */
	public static final String DEFAULT_STARTLEVEL = "3";

	/** Default repository entry, as url=name. */
	public static final String DEFAULT_REPOSITORY = "http://asaf.sourceforge.net/repo/repo.xml.zip=ASAF Repository";

	/** Default repository zip file url. */
	public static final String DEFAULT_REPOSITORY_URL = "http://asaf.sourceforge.net/repo/repo.xml.zip";

	/** The user's current folder. */
	public static final String DEFAULT_DIR = System.getProperty("user.dir");

	/**
	 * Fields are fixed-width and zero-padded, with the most significant first and a 24-hour clock,
	 * so formatted timestamps sort as text in the same order as in time.
	 */
	public static final SimpleDateFormat DF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public static final int LOG_STANDARD = 5;

	/**
	 * The SHUTDOWN_MODE_* codes below are distinct ints (0, 3, 5, 6), so a mode stored under this
	 * name can be told apart by plain equality.
	 */
	public static final String SHUTDOWN_MODE = "asaf.shutdown.mode";

	public static final int SHUTDOWN_MODE_EXIT = 0;

	public static final int SHUTDOWN_MODE_UPDATE = 3;

	public static final int SHUTDOWN_MODE_UNINSTALL = 5;

	public static final int SHUTDOWN_MODE_RESTART = 6;

	/** maximum size for recent file record */
	public static final int RECENT_FILE_MAXSIZE = 10;

	/** System modules which can not be uninstalled. */
	public static final Set<String> SYSTEM_MODULES = new HashSet<String>();
	static {
		// Membership is tested by exact name; being a HashSet, it keeps no order and ignores any
		// repeated add.
		SYSTEM_MODULES.add("org.dranovex.asaf.core");
		SYSTEM_MODULES.add("org.dranovex.asaf.base");
		SYSTEM_MODULES.add("org.dranovex.asaf.admin");
		SYSTEM_MODULES.add("org.dranovex.asaf.docking-frames");
		SYSTEM_MODULES.add("org.dranovex.asaf.rsyntaxtextarea");
		SYSTEM_MODULES.add("org.dranovex.asaf.rsta-language-support");

		// Framework and service bundles from Apache Felix are protected along with the
		// application's own modules.
		SYSTEM_MODULES.add("org.apache.felix.bundlerepository");
		SYSTEM_MODULES.add("org.apache.felix.framework");

		SYSTEM_MODULES.add("org.apache.felix.scr");
		SYSTEM_MODULES.add("org.apache.felix.log");
	}

	// Icons for files, projects, folders and operating systems.
	public static final ImageIcon FILE_ICON = new ImageIcon(Constants.class.getResource("/org/dranovex/asaf/core/resources/fileicons/generic.gif"));

	/**
	 * Each icon path starts with '/', so getResource resolves it from the class-path root rather
	 * than relative to this class's package; all icons are loaded during class initialization.
	 */
	public static final ImageIcon FILE_ICON_XML = new ImageIcon(Constants.class.getResource("/org/dranovex/asaf/core/resources/fileicons/xml.gif"));

	public static final ImageIcon FILE_ICON_REPO_XML = new ImageIcon(Constants.class.getResource("/org/dranovex/asaf/core/resources/fileicons/repo_xml.png"));

	public static final ImageIcon FILE_ICON_XSD = new ImageIcon(Constants.class.getResource("/org/dranovex/asaf/core/resources/fileicons/xsd.gif"));

	public static final ImageIcon FILE_ICON_ANT = new ImageIcon(Constants.class.getResource("/org/dranovex/asaf/core/resources/fileicons/ant.gif"));

	public static final ImageIcon FILE_ICON_IMAGE = new ImageIcon(Constants.class.getResource("/org/dranovex/asaf/core/resources/fileicons/image.png"));

	public static final ImageIcon FILE_ICON_JAVA = new ImageIcon(Constants.class.getResource("/org/dranovex/asaf/core/resources/fileicons/java.gif"));

	public static final ImageIcon FILE_ICON_JAVASCRIPT = new ImageIcon(Constants.class.getResource("/org/dranovex/asaf/core/resources/fileicons/javascript.gif"));

	public static final ImageIcon FILE_ICON_CLASS = new ImageIcon(Constants.class.getResource("/org/dranovex/asaf/core/resources/fileicons/class.gif"));

	public static final ImageIcon FILE_ICON_JAR = new ImageIcon(Constants.class.getResource("/org/dranovex/asaf/core/resources/fileicons/jar.gif"));

	public static final ImageIcon PROJECT_ICON = new ImageIcon(Constants.class.getResource("/org/dranovex/asaf/core/resources/fileicons/project.gif"));

	public static final ImageIcon PROJECT_ICON_MODULE = new ImageIcon(Constants.class.getResource("/org/dranovex/asaf/core/resources/fileicons/module_project.gif"));

	public static final ImageIcon NODE_ICON_FOLDER = new ImageIcon(Constants.class.getResource("/org/dranovex/asaf/core/resources/fileicons/folder.gif"));

	public static final ImageIcon NODE_ICON_FOLDER_SRC = new ImageIcon(Constants.class.getResource("/org/dranovex/asaf/core/resources/fileicons/folder_src.gif"));

	public static final ImageIcon NODE_ICON_FOLDER_PKG = new ImageIcon(Constants.class.getResource("/org/dranovex/asaf/core/resources/fileicons/folder_package.gif"));

	public static final ImageIcon NODE_ICON_FOLDER_RES = new ImageIcon(Constants.class.getResource("/org/dranovex/asaf/core/resources/fileicons/folder_resource.gif"));

	public static final ImageIcon NODE_ICON_FOLDER_EMPTY = new ImageIcon(Constants.class.getResource("/org/dranovex/asaf/core/resources/fileicons/folder_empty.gif"));

	/**
	 * Operating system icons come from a separate osicons folder next to fileicons.
	 */
	public static final ImageIcon OS_ICON_LINUX = new ImageIcon(Constants.class.getResource("/org/dranovex/asaf/core/resources/osicons/os_linux.png"));

	public static final ImageIcon OS_ICON_MAC = new ImageIcon(Constants.class.getResource("/org/dranovex/asaf/core/resources/osicons/os_mac.png"));

	public static final ImageIcon OS_ICON_WIN = new ImageIcon(Constants.class.getResource("/org/dranovex/asaf/core/resources/osicons/os_win.png"));

	public static final ImageIcon OS_ICON_WIN8 = new ImageIcon(Constants.class.getResource("/org/dranovex/asaf/core/resources/osicons/os_win8.gif"));

	/**
	 * General-purpose icons live in their own icons folder.
	 */
	public static final ImageIcon MESSAGE_ICON = new ImageIcon(Constants.class.getResource("/org/dranovex/asaf/core/resources/icons/message.png"));

	/**
	 * Starts empty and is filled by the static block at the end of the class. It holds lower-case
	 * names only, which FileAssociations.getEditorIcon relies on for its image fallback.
	 */
	public static final Set<String> IMAGE_TYPES = new HashSet<String>();

	// ASAF Home
	public static final String ASAF_USER_HOME = System.getProperty("user.home") + File.separator + ".asaf";

	/**
	 * Example: with user.home set to /home/u on Unix this is /home/u/.asaf/workspace.
	 */
	public static final String ASAF_WORKSPACE = ASAF_USER_HOME + File.separator + "workspace";

	// configuration files
	public static final String ASAF_CONF_FILE = "conf.properties";

	/**
	 * Bare file names with no folder part, unlike the ASAF_USER_HOME-based paths above.
	 */
	public static final String ASAF_RECENT_FILES = ".filelist";

	public static final String ASAF_PROJECT_LIST = ".projectlist";

	public static final String ASAF_ANT_LIST = ".antlist";

	public static final String ASAF_JDK_HOME = "jdks.properties";

	public static final String PERSPECTIVES_FILE = "perspectives.xml";

	public static final String KEY_LANGUAGE = "Language";

	public static final String KEY_THEME = "Theme";

	public static final String KEY_JDK_HOME = "JDKHome";

	public static final String KEY_STARTLEVEL = "StartLevel";

	/**
	 * DEFAULT_REPOSITORY shows the url=name form; its url holds no '=', so splitting at the first
	 * '=' gives a url equal to DEFAULT_REPOSITORY_URL and the name "ASAF Repository".
	 */
	public static final String KEY_REPOSITORY = "Repository";

	public static final String KEY_LAST_OPEN_DIR = "lastOpenDir";

	public static final String KEY_LAST_OPEN_FILE = "lastOpenFile";

	public static final String KEY_JMX_CONNECTIONS = "jmxConnections";

	public static final String KEY_WEB_SERVICE_PORT = "webservicePort";

	public static final String KEY_RECEIVED_FOLDER = "receivedFolder";

	/**
	 * A sibling of the workspace folder, for example /home/u/.asaf/received.
	 */
	public static final String DEFAULT_RECEIVED_FOLDER = ASAF_USER_HOME + File.separator + "received";

	/**
	 * Kept as a String like the other defaults here, so callers must parse it to get the number
	 * 1129.
	 */
	public static final String DEFAULT_WEB_SERVICE_PORT = "1129";

	// Project
	public static final String PROJECT_PROP_PROJECT_TYPE = "projectType";

	public static final String DEFAULT_PROJECT_TYPE = "general";

	/**
	 * The source folder setting goes with DEFAULT_PROJECT_FOLDER_SRC, a path relative to the
	 * project.
	 */
	public static final String PROJECT_PROP_PROJECT_FOLDER_SRC = "folder.src";

	public static final String DEFAULT_PROJECT_FOLDER_SRC = "src";

	// Collects the lower-case names of all image formats ImageIO can read.
	static {
		// ImageIO can list the same format under several spellings, such as "JPG" and "jpg".
		// Lower-casing each name before adding it to the set merges them into one entry.
		String[] readerFormatNames = ImageIO.getReaderFormatNames();

		for (int i = 0; i < readerFormatNames.length; i++) {
			String s = readerFormatNames[i].toLowerCase();
			IMAGE_TYPES.add(s);
		}
	}

}
