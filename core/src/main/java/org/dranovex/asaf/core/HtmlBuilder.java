/*
 * Builds one HTML table string that describes an OSGi bundle or an OBR repository resource, with
 * one row per known field. getHtml picks the fields by the object's type and passes each to row.
 * row drops any field whose value is null and escapes the rest before appending. Every result is
 * wrapped in html and table tags.
 */
package org.dranovex.asaf.core;

import java.util.Dictionary;

import org.apache.felix.bundlerepository.Resource;
import org.osgi.framework.Bundle;

/**
 * HTML that describes an installed bundle or a module of a repository.
 */
public class HtmlBuilder {

	/**
	 * The order must match the bit position of each state constant; ACTIVE is 32, which has five
	 * trailing zeros, so it maps to index 5, "Active".
	 */
	private static final String[] STATES = { "Uninstalled", "Installed", "Resolved", "Starting", "Stopping",
			"Active" };

	/**
	 * The description of a {@link Bundle} or an OBR {@link Resource}; any other object gives its
	 * text.
	 */
	public static String getHtml(Object object) {
		StringBuilder html = new StringBuilder("<html><table>");
		if (object instanceof Bundle) {
			Bundle bundle = (Bundle) object;
			Dictionary<String, String> headers = bundle.getHeaders();
			row(html, "Name", headers.get(org.osgi.framework.Constants.BUNDLE_NAME));
			row(html, "Symbolic Name", bundle.getSymbolicName());
			row(html, "Version", headers.get(org.osgi.framework.Constants.BUNDLE_VERSION));
			row(html, "State", state(bundle.getState()));
			row(html, "Id", String.valueOf(bundle.getBundleId()));
			row(html, "Location", bundle.getLocation());
			row(html, "Vendor", headers.get(org.osgi.framework.Constants.BUNDLE_VENDOR));
			row(html, "Description", headers.get(org.osgi.framework.Constants.BUNDLE_DESCRIPTION));
		} else if (object instanceof Resource) {
			Resource resource = (Resource) object;
			row(html, "Name", resource.getPresentationName());
			row(html, "Symbolic Name", resource.getSymbolicName());
			row(html, "Version", String.valueOf(resource.getVersion()));
			// A null size leaves out the row; a size of 2048 prints as "2048 bytes".
			row(html, "Size", resource.getSize() == null ? null : resource.getSize() + " bytes");
			String[] categories = resource.getCategories();
			// Null or empty categories leave out the row; two categories are joined as "a, b".
			row(html, "Category", categories == null || categories.length == 0 ? null : String.join(", ", categories));
			row(html, "URI", resource.getURI());
			Object description = resource.getProperties().get(Resource.DESCRIPTION);
			row(html, "Description", description == null ? null : description.toString());
		} else {
			// Any other object gets one row with an empty name and its text, "null" for a null
			// object.
			row(html, "", String.valueOf(object));
		}
		return html.append("</table></html>").toString();
	}

	private static String state(int state) {
		// the state constants are the bits 1, 2, 4, 8, 16 and 32
		return STATES[Integer.numberOfTrailingZeros(state)];
	}

	private static void row(StringBuilder html, String name, String value) {
		// A null value drops the whole row, so a missing header leaves no empty line.
		if (value == null)
			return;
		html.append("<tr><td><b>").append(name).append("</b></td><td>").append(escape(value))
				.append("</td></tr>");
	}

	private static String escape(String text) {
		// '&' is replaced first; otherwise the '&' in "&lt;" would be escaped again into
		// "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
