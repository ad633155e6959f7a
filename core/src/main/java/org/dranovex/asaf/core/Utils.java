package org.dranovex.asaf.core;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.packageadmin.PackageAdmin;
import org.w3c.dom.Document;

/**
 * Helpers shared by all modules.
 */
public class Utils {

	/**
	 * Returns the service registered under the class, or null when there is none.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getService(BundleContext context, Class<T> clazz) {
		if (context == null)
			return null;
		try {
			ServiceReference<?> ref = context.getServiceReference(clazz.getName());
			return ref == null ? null : (T) context.getService(ref);
		} catch (IllegalStateException e) {
			// the bundle context is no longer valid
			return null;
		}
	}

	/**
	 * Returns a service registered under the class whose properties match the LDAP filter, or
	 * null.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T getService(BundleContext context, Class<T> clazz, String filter) {
		if (context == null)
			return null;
		try {
			ServiceReference<?>[] refs = context.getServiceReferences(clazz.getName(), filter);
			return refs == null ? null : (T) context.getService(refs[0]);
		} catch (InvalidSyntaxException e) {
			return null;
		} catch (IllegalStateException e) {
			return null;
		}
	}

	/**
	 * Returns the index at which an item of the given priority goes among the items of a menu,
	 * menu bar or tool bar: after every item of lower or equal priority. Items without a priority
	 * stay in front.
	 */
	public static int getItemInsertPosition(Container container, int priority) {
		Component[] items = container.getComponents();
		for (int i = 0; i < items.length; i++) {
			if (getItemPriority(items[i]) > priority)
				return i;
		}
		return items.length;
	}

	private static int getItemPriority(Component item) {
		if (item instanceof AppMenu)
			return ((AppMenu) item).getMenuPriority();
		if (item instanceof MenuSeparator)
			return ((MenuSeparator) item).getPriority();
		if (item instanceof ToolBarSeparator)
			return ((ToolBarSeparator) item).getPriority();
		if (item instanceof ToolBarButton)
			return ((ToolBarButton) item).getButtonAction().getActionToolBarPriority();
		if (item instanceof AbstractButton && ((AbstractButton) item).getAction() instanceof AppAction)
			return ((AppAction) ((AbstractButton) item).getAction()).getActionMenuPriority();
		return -1;
	}

	/**
	 * Builds the menus of a path such as "file#100/new#200": each segment is a menu name with an
	 * optional priority after '#', and each menu is the parent of the next. The texts come from
	 * the keys name + ".Menu.text". Returns the last menu, or null for an empty path.
	 */
	public static AppMenu parseMenuPath(String path, ResourceMap rb) {
		if (path == null || path.trim().isEmpty())
			return null;
		AppMenu menu = null;
		for (String segment : path.split("/")) {
			String name = segment.trim();
			int priority = 999;
			int pos = name.indexOf('#');
			if (pos >= 0) {
				priority = Integer.parseInt(name.substring(pos + 1).trim());
				name = name.substring(0, pos).trim();
			}
			menu = new AppMenu(menu, name, rb.getString(name + ".Menu.text"), rb.getImageIcon(name + ".Menu.icon"),
					priority);
		}
		return menu;
	}

	/**
	 * Writes the per-user file of that name under ~/.asaf: jdks.properties from App.getJdks(),
	 * any other name from App.getSettings().
	 */
	public static void saveConfigureFile(String fileName) {
		Properties props = Constants.ASAF_JDK_HOME.equals(fileName) ? App.getJdks() : App.getSettings();
		File file = new File(Constants.ASAF_USER_HOME, fileName);
		file.getParentFile().mkdirs();
		store(props, file);
	}

	/**
	 * Writes the paths of the known projects to ~/.asaf/.projectlist, one a line.
	 */
	public static void saveProjects() {
		File file = new File(Constants.ASAF_USER_HOME, Constants.ASAF_PROJECT_LIST);
		file.getParentFile().mkdirs();
		try {
			PrintWriter writer = new PrintWriter(file, "UTF-8");
			try {
				for (String path : App.getProjectMap().keySet())
					writer.println(path);
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the properties the project map holds for the project into its .project file.
	 */
	public static void saveProjectProps(String projectPath) {
		Properties props = App.getProjectMap().get(projectPath);
		if (props != null)
			store(props, new File(projectPath, ".project"));
	}

	private static void store(Properties props, File file) {
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				props.store(out, null);
			} finally {
				out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String getExtension(File file) {
		String name = file.getName();
		int pos = name.lastIndexOf('.');
		return pos < 0 ? "" : name.substring(pos + 1);
	}

	/**
	 * The editor class registered for the file's extension, or null.
	 */
	public static Class<? extends FileTab> getFileEditor(File file) {
		return FileAssociations.getEditor(getExtension(file));
	}

	/**
	 * The syntax style for a file whose extension has none: XML when its text starts like XML,
	 * plain text otherwise.
	 */
	public static String guessFileStyle(File file) {
		try {
			InputStream in = new FileInputStream(file);
			try {
				byte[] head = new byte[256];
				int n = in.read(head);
				if (n > 0 && new String(head, 0, n, "UTF-8").trim().startsWith("<"))
					return SyntaxConstants.SYNTAX_STYLE_XML;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// an unreadable file is shown as plain text
		}
		return SyntaxConstants.SYNTAX_STYLE_NONE;
	}

	/**
	 * True for an XML file whose root element is an Ant "project".
	 */
	public static boolean isAntFile(File file) {
		try {
			InputStream in = new FileInputStream(file);
			try {
				XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in);
				while (reader.hasNext()) {
					if (reader.next() == XMLStreamConstants.START_ELEMENT)
						return "project".equals(reader.getLocalName());
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// not readable as XML
		}
		return false;
	}

	/**
	 * The icon registered for the file's extension, or the generic file icon.
	 */
	public static Icon getFileIcon(File file) {
		Icon icon = FileAssociations.getEditorIcon(getExtension(file).toLowerCase());
		return icon == null ? Constants.FILE_ICON : icon;
	}

	/**
	 * The icon of a folder below a source folder: a package, or an empty package.
	 */
	public static Icon getSrcFolderIcon(File folder) {
		String[] children = folder.list();
		return children == null || children.length == 0 ? Constants.NODE_ICON_FOLDER_EMPTY
				: Constants.NODE_ICON_FOLDER_PKG;
	}

	/**
	 * Copies a file, or a folder with its contents. An existing target file is replaced only when
	 * overwrite is true.
	 */
	public static void copyFile(File source, File target, boolean overwrite) throws IOException {
		if (source.isDirectory()) {
			target.mkdirs();
			File[] children = source.listFiles();
			if (children != null) {
				for (File child : children)
					copyFile(child, new File(target, child.getName()), overwrite);
			}
		} else if (overwrite) {
			Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} else if (!target.exists()) {
			Files.copy(source.toPath(), target.toPath());
		}
	}

	/**
	 * Deletes a file, or a folder with everything in it.
	 */
	public static boolean deleteDirectory(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				deleteDirectory(child);
		}
		return file.delete();
	}

	/**
	 * The files in a folder and all its subfolders; for a file, the file itself.
	 */
	public static List<File> getFilesInDirectory(File file) {
		List<File> files = new ArrayList<File>();
		File[] children = file.listFiles();
		if (children == null) {
			if (file.isFile())
				files.add(file);
		} else {
			for (File child : children)
				files.addAll(getFilesInDirectory(child));
		}
		return files;
	}

	public static void openURL(String url) {
		try {
			Desktop.getDesktop().browse(new URI(url));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Opens the file in an editor tab of the application, or brings its open tab to the front.
	 */
	public static void openFile(BundleContext context, File file) {
		App app = getService(context, App.class);
		if (app == null)
			return;
		FileTab fileTab = app.getFileTab(file);
		if (fileTab == null) {
			Class<? extends FileTab> editor = getFileEditor(file);
			try {
				fileTab = editor == null ? new FileTab(context, file)
						: editor.getConstructor(BundleContext.class, File.class, File.class)
								.newInstance(context, file, null);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			app.getWorkingArea().show(fileTab);
		}
		fileTab.toFront();
		app.setFrameTitle(file.getAbsolutePath(), file);
	}

	/**
	 * Installs the bundle jars and starts those that are not fragments.
	 */
	public static void installBundles(BundleContext context, PackageAdmin packageAdmin, File[] files)
			throws BundleException {
		List<Bundle> installed = new ArrayList<Bundle>();
		for (File file : files)
			installed.add(context.installBundle(file.toURI().toString()));
		for (Bundle bundle : installed) {
			if (packageAdmin.getBundleType(bundle) != PackageAdmin.BUNDLE_TYPE_FRAGMENT)
				bundle.start();
		}
	}

	/**
	 * The tools.jar of the chosen JDK (asaf.java.home) when current is true, else of the running
	 * Java; null when there is none.
	 */
	public static File getToolsJar(boolean current) {
		String home = current ? System.getProperty("asaf.java.home", System.getProperty("java.home"))
				: System.getProperty("java.home");
		File jar = new File(home, "lib" + File.separator + "tools.jar");
		if (!jar.isFile())
			jar = new File(new File(home).getParentFile(), "lib" + File.separator + "tools.jar");
		return jar.isFile() ? jar : null;
	}

	/**
	 * Puts the folder in front of java.library.path.
	 */
	public static void setLibraryPath(String path) {
		String old = System.getProperty("java.library.path");
		System.setProperty("java.library.path", old == null ? path : path + File.pathSeparator + old);
	}

	/**
	 * Adds the jar to the system class loader, where that loader takes URLs.
	 */
	public static void addToClassLoader(URL url) throws Exception {
		ClassLoader loader = ClassLoader.getSystemClassLoader();
		if (loader instanceof URLClassLoader) {
			Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
			addURL.setAccessible(true);
			addURL.invoke(loader, url);
		}
	}

	/**
	 * A SOAP 1.1 message whose body holds the document.
	 */
	public static SOAPMessage createSOAPMessage(Document body) {
		try {
			SOAPMessage message = MessageFactory.newInstance().createMessage();
			message.getSOAPBody().addDocument(body);
			message.saveChanges();
			return message;
		} catch (SOAPException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Sends the message to the endpoint and returns the answer, or null when there is none or the
	 * call fails.
	 */
	public static SOAPMessage invokeWebService(String endpoint, SOAPMessage message) {
		try {
			SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
			try {
				return connection.call(message, endpoint);
			} finally {
				connection.close();
			}
		} catch (SOAPException e) {
			e.printStackTrace();
			return null;
		}
	}
}
