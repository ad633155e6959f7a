/*
 * Tests that ProxyPanel stores its fields in App's settings, sets the JVM proxy system properties,
 * and installs a default Authenticator that answers only the proxy. Each test builds panels on a
 * PanelContainer with no App, sets the type, host, port and authentication box, then calls
 * saveObjects directly. After each test the proxy properties, the default Authenticator and the
 * settings are cleared, since all three are JVM-wide or shared and would leak into later tests.
 */
package org.dranovex.asaf.admin.panels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.Authenticator;
import java.net.Authenticator.RequestorType;
import java.net.URL;
import java.util.Properties;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.ResourceMap;
import org.dranovex.asaf.core.panel.ComboItem;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.junit.After;
import org.junit.Test;

public class ProxyPanelTest {

	/**
	 * Loads the admin locale resources with the test's class loader, so the panel's labels resolve
	 * without an App.
	 */
	private final PanelContainer pc = new PanelContainer((App) null,
			ResourceMap.getBundle("org.dranovex.asaf.admin.resources.locale", getClass().getClassLoader()));

	/**
	 * The same Properties object that App hands out, so the test reads what the panel wrote and
	 * clearProperties can empty it.
	 */
	private final Properties settings = App.getSettings();

	@After
	public void clearProperties() {
		for (String key : new String[] { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort",
				"http.proxyAuth", "socksProxyHost", "socksProxyPort", "java.net.socks.username",
				"java.net.socks.password" })
			System.clearProperty(key);
		Authenticator.setDefault(null);
		settings.clear();
	}

	private ProxyPanel panel(String type, String host, String port, boolean auth) {
		ProxyPanel panel = new ProxyPanel(pc, null);
		panel.typePanel.setSelectedItem(new ComboItem(type));
		panel.hostPanel.setText(host);
		panel.portPanel.setText(port);
		// Clicks only when the box differs from the wanted value, since a click toggles and a new
		// panel may start checked from stored settings.
		if (panel.requireAuthPanel.isSelected() != auth)
			panel.requireAuthPanel.getCheckBox().doClick();
		return panel;
	}

	@Test
	public void httpProxyIsStoredAndSetForHttpAndHttpsAndAuthOffClearsTheCredentials() {
		ProxyPanel panel = panel("HTTP", "127.0.0.1", "3128", true);
		panel.usernamePanel.setText("user");
		panel.passwordPanel.setText("secret");
		panel.saveObjects();

		assertEquals("HTTP", settings.getProperty("proxyType"));
		assertEquals("127.0.0.1", settings.getProperty("httpProxyHost"));
		assertEquals("3128", settings.getProperty("httpProxyPort"));
		assertEquals("true", settings.getProperty("proxyRequireAuth"));
		assertEquals("user", settings.getProperty("proxyUsername"));
		assertEquals("127.0.0.1", System.getProperty("http.proxyHost"));
		// An HTTP type sets the https properties from the same host and port as http.
		assertEquals("3128", System.getProperty("https.proxyPort"));
		assertEquals("user:secret", System.getProperty("http.proxyAuth"));
		// No SOCKS property is set for an HTTP proxy.
		assertNull(System.getProperty("socksProxyHost"));

		// a new panel shows what was stored; switching authentication off blanks the stored user
		panel = new ProxyPanel(pc, null);
		assertEquals("127.0.0.1", panel.hostPanel.getText());
		// The password reappears in a new panel, so it was kept in the settings and not only in
		// the old panel.
		assertEquals("secret", panel.passwordPanel.getText());
		panel.requireAuthPanel.getCheckBox().doClick();
		panel.saveObjects();
		assertEquals("false", settings.getProperty("proxyRequireAuth"));
		// Turning authentication off stores empty strings rather than removing the keys.
		assertEquals("", settings.getProperty("proxyUsername"));
		assertEquals("", settings.getProperty("proxyPassword"));
	}

	@Test
	public void theCredentialsAnswerTheProxyButNoOtherServer() throws Exception {
		ProxyPanel panel = panel("HTTP", "127.0.0.1", "3128", true);
		panel.usernamePanel.setText("user");
		panel.passwordPanel.setText("secret");
		panel.saveObjects();

		// what the JDK asks when the proxy, a SOCKS proxy or the server of the URL sends a challenge
		URL url = new URL("http://127.0.0.1:8119/repository.xml");
		assertEquals("user", Authenticator.requestPasswordAuthentication("127.0.0.1", null, 3128, "http",
				"proxy", "basic", url, RequestorType.PROXY).getUserName());
		// The SOCKS form of the request, with no URL or requestor type, is answered for the same
		// host and port.
		assertEquals("user", Authenticator.requestPasswordAuthentication("127.0.0.1", null, 3128, "SOCKS5",
				"SOCKS authentication", null).getUserName());
		// A server challenge on the URL's own port 8119 gets null, so the proxy credentials never
		// reach the server, even on the same host.
		assertNull(Authenticator.requestPasswordAuthentication("127.0.0.1", null, 8119, "http", "remote",
				"basic", url, RequestorType.SERVER));
	}
}
