/*
 * Static registries map a file extension to an editor tab class, an XML type name, an editor style
 * string and an icon. Callers register entries with the add methods and look them up by the same
 * extension string. Lookups are exact and case-sensitive. An unknown extension gives null, and a
 * second add for the same extension replaces the first. Only the icon lookup has a fallback, for
 * image files.
 */
package org.dranovex.asaf.core;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

public class FileAssociations {

	/**
	 * Process-wide HashMaps, shared by every caller and never copied.
	 */
	private static Map<String, Class<? extends FileTab>> editors = new HashMap<String, Class<? extends FileTab>>();

	private static Map<String, String> xmlTypes = new HashMap<String, String>();

	private static Map<String, String> editorStyles = new HashMap<String, String>();

	private static Map<String, Icon> editorIcons = new HashMap<String, Icon>();

	public static void addEditor(String extension, Class<? extends FileTab> editorClass) {
		editors.put(extension, editorClass);
	}

	public static Class<? extends FileTab> getEditor(String extension) {
		return editors.get(extension);
	}

	public static void removeEditor(String extension) {
		editors.remove(extension);
	}

	public static void addXMLType(String extension, String xmlType) {
		xmlTypes.put(extension, xmlType);
	}

	public static String getXMLType(String extension) {
		return xmlTypes.get(extension);
	}

	public static void removeXMLType(String extension) {
		xmlTypes.remove(extension);
	}

	public static void addEditorStyle(String extension, String style) {
		editorStyles.put(extension, style);
	}

	public static String getEditorStyle(String extension) {
		return editorStyles.get(extension);
	}

	public static void addEditorIcon(String extension, Icon icon) {
		editorIcons.put(extension, icon);
	}

	public static Icon getEditorIcon(String extension) {
		// Example: for "png" with no icon of its own, if ImageIO can read png, this returns the
		// icon registered under "image". That icon is null if none was registered. "PNG" never
		// matches, because IMAGE_TYPES holds lower-case names only.
		Icon icon = editorIcons.get(extension);
		// Readable image formats fall back to the generic image icon.
		if (icon == null && Constants.IMAGE_TYPES.contains(extension)) {
			icon = editorIcons.get("image");
		}
		return icon;
	}

}
