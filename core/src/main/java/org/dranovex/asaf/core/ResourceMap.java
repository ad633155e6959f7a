package org.dranovex.asaf.core;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.KeyStroke;

/**
 * The texts and images of one bundle, read from its "resources/locale" properties in the language
 * of the Language setting. Keys the bundle lacks are looked up in core's resources; a key found
 * nowhere is returned as its own text.
 */
public class ResourceMap {

	private static final String CORE_BUNDLE = "org.dranovex.asaf.core.resources.locale";

	private final ResourceBundle bundle;

	private final ClassLoader classLoader;

	/** The folder of the properties file, such as "org/dranovex/asaf/base/resources/". */
	private final String resourceFolder;

	/** Core's resources, or null for core itself. */
	private final ResourceMap parent;

	private ResourceMap(String baseName, ClassLoader classLoader, ResourceMap parent) {
		this.classLoader = classLoader;
		this.parent = parent;
		this.resourceFolder = baseName.substring(0, baseName.lastIndexOf('.') + 1).replace('.', '/');
		ResourceBundle b = null;
		try {
			Locale locale = new Locale(App.getSettings().getProperty(Constants.KEY_LANGUAGE,
					Constants.DEFAULT_LANGUAGE));
			b = ResourceBundle.getBundle(baseName, locale, classLoader);
		} catch (MissingResourceException e) {
			// a bundle without texts of its own uses core's
		}
		this.bundle = b;
	}

	public static ResourceMap getBundle(String baseName, ClassLoader classLoader) {
		ResourceMap core = new ResourceMap(CORE_BUNDLE, ResourceMap.class.getClassLoader(), null);
		if (CORE_BUNDLE.equals(baseName))
			return core;
		return new ResourceMap(baseName, classLoader, core);
	}

	/**
	 * Returns the raw value of the key, or null when neither this bundle nor core has it.
	 */
	public String getResource(String key) {
		if (bundle != null && bundle.containsKey(key))
			return bundle.getString(key);
		return parent == null ? null : parent.getResource(key);
	}

	/**
	 * Returns the text of the key with {0}, {1}... replaced by the arguments, or the key itself
	 * when it is missing.
	 */
	public String getString(String key, Object... args) {
		String value = getResource(key);
		if (value == null)
			return key;
		return args.length == 0 ? value : MessageFormat.format(value, args);
	}

	/**
	 * Loads the image the key names, or, when there is no such key, the image at that path under
	 * the resources folder. Returns null when there is no image.
	 */
	public ImageIcon getImageIcon(String key) {
		String path = getResource(key);
		if (path == null)
			path = key;
		URL url = findImage(path);
		return url == null ? null : new ImageIcon(url);
	}

	private URL findImage(String path) {
		URL url = classLoader.getResource(resourceFolder + path);
		if (url == null && parent != null)
			url = parent.findImage(path);
		return url;
	}

	/**
	 * Reads a key stroke such as "control S"; null when the key is missing.
	 */
	public KeyStroke getKeyStroke(String key) {
		String value = getResource(key);
		return value == null ? null : KeyStroke.getKeyStroke(value);
	}
}
