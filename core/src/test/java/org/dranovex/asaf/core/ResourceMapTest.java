/*
 * Checks lookups in the sample bundle: keys from the bundle itself, keys and images that only core
 * holds, missing keys, and placeholder filling.
 */
package org.dranovex.asaf.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResourceMapTest {

	/**
	 * Loading through the test's class loader finds the sample resources on the test classpath.
	 */
	private final ResourceMap rb = ResourceMap.getBundle("org.dranovex.asaf.sample.resources.locale",
			getClass().getClassLoader());

	@Test
	public void bundleKeysWinAndMissingOnesFallBackToCore() {
		assertEquals("Own text", rb.getString("own.text"));
		assertEquals("Sample", rb.getString("App.title"));
		assertEquals("Cancel", rb.getString("cancel.Button.text"));
		// images: the bundle's own path, then a path that only core holds
		assertNotNull(rb.getImageIcon("sample.icon"));
		assertNotNull(rb.getImageIcon("error.icon"));
		assertNotNull(rb.getImageIcon("icons/message.png"));
	}

	@Test
	public void missingKeyGivesTheKeyItself() {
		assertEquals("nothing.Menu.text", rb.getString("nothing.Menu.text"));
		// Unlike getString, the raw lookup gives null for a missing key, as do the icon and key
		// stroke lookups.
		assertNull(rb.getResource("nothing.Menu.text"));
		assertNull(rb.getImageIcon("nothing.icon"));
		assertNull(rb.getKeyStroke("nothing.Action.accelerator"));
	}

	@Test
	public void argumentsFillThePlaceholders() {
		// The arguments can mix types; here a String and an int fill two placeholders.
		assertEquals("Hello Ann, you have 3 messages", rb.getString("greeting.text", "Ann", 3));
		// An array of arguments works like separate arguments.
		assertEquals("The folder \"/x\" does not exist.", rb.getString("dirNotExist.text", new String[] { "/x" }));
	}
}
