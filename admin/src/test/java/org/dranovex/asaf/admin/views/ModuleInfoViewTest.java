/*
 * Tests that ModuleInfoView writes an HTML summary into its first label for a selected bundle and
 * for an OBR resource, and empties it for null. Each selection arrives as a PropertyChangeEvent
 * named "view", with "moduleInfo" as the old value and the selected object as the new value.
 */
package org.dranovex.asaf.admin.views;

import static org.dranovex.asaf.admin.Fakes.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.beans.PropertyChangeEvent;
import java.util.HashMap;

import javax.swing.JLabel;

import org.dranovex.asaf.admin.Fakes;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class ModuleInfoViewTest {

	@Test
	public void showsTheDetailsOfTheSelectedBundleOrResource() throws Exception {
		ModuleInfoView view = new ModuleInfoView();
		// Activates with a context holding no bundles and with empty properties.
		view.activate(Fakes.context(new Bundle[0]), new HashMap<String, Object>());
		JLabel info = Fakes.find(view.getContentPane(), JLabel.class).get(0);

		view.processEvent(new PropertyChangeEvent(view, "view", "moduleInfo",
				Fakes.bundle(7, "org.example.tool", "1.1.0", Bundle.RESOLVED)));
		String html = info.getText();
		assertTrue(html, html.contains("<td>org.example.tool module</td>"));
		assertTrue(html, html.contains("<b>State</b></td><td>Resolved</td>"));
		assertTrue(html, html.contains("<b>Id</b></td><td>7</td>"));

		view.processEvent(new PropertyChangeEvent(view, "view", "moduleInfo",
				Fakes.repository(resource("org.example.other", "2.0.0")).getResources()[0]));
		html = info.getText();
		assertTrue(html, html.contains("<b>Version</b></td><td>2.0.0</td>"));
		assertTrue(html, html.contains("<td>2048 bytes</td>"));
		assertTrue(html, html.contains("<b>Category</b></td><td>tools</td>"));
		assertTrue(html, html.contains("<td>org.example.other-2.0.0.jar</td>"));

		// A null new value empties the label.
		view.processEvent(new PropertyChangeEvent(view, "view", "moduleInfo", null));
		assertEquals("", info.getText());
	}
}
