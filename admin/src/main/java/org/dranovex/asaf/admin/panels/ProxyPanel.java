/*
 * Builds a form for the proxy type, host and port, and optional credentials, prefilled from the
 * application settings. The host and port fields read the keys of the type stored at startup, and
 * this panel adds no listener to the type combo, so changing the type does not reload them. A
 * requireAuth checkbox enables and refills, or disables and clears, the username and password
 * fields. saveObjects() writes the values back under type-specific settings keys, sets the
 * matching JVM system properties, and installs or removes a default Authenticator.
 */
package org.dranovex.asaf.admin.panels;

import java.awt.event.ActionEvent;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.panel.CheckboxPanel;
import org.dranovex.asaf.core.panel.ComboItem;
import org.dranovex.asaf.core.panel.ComboPanel;
import org.dranovex.asaf.core.panel.Panel;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.dranovex.asaf.core.panel.TextPanel;

/**
 * Edits the proxy type, host, port and credentials. saveObjects() writes them to the settings
 * and the JVM-wide networking properties.
 */

public class ProxyPanel extends Panel {

	private static final long serialVersionUID = 659897180528448383L;

	protected ComboPanel typePanel;

	protected TextPanel hostPanel;

	protected TextPanel portPanel;

	protected CheckboxPanel requireAuthPanel;

	protected TextPanel usernamePanel;

	protected TextPanel passwordPanel;

	public ProxyPanel(PanelContainer container, Object owner) {
		super(container, owner);
		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		List<String> proxyTypes = new ArrayList<String>();
		proxyTypes.add("HTTP");
		proxyTypes.add("Socks");
		typePanel = new ComboPanel(container, owner, "type", proxyTypes, false, false, true);
		this.add(typePanel);

		// Defaults to HTTP. The lowercased type prefixes the keys, so Socks reads socksProxyHost
		// and socksProxyPort.
		String proxyType = App.getSettings().getProperty("proxyType", "HTTP");
		typePanel.setSelectedItem(new ComboItem(proxyType));

		hostPanel = new TextPanel(container, owner, "host", App.getSettings().getProperty(proxyType.toLowerCase() + "ProxyHost"), true);
		portPanel = new TextPanel(container, owner, "port", false, App.getSettings().getProperty(proxyType.toLowerCase() + "ProxyPort"), 50, 27, true);
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(hostPanel);
		panel.add(portPanel);
		this.add(panel);

		requireAuthPanel = new CheckboxPanel(container, owner, "requireAuth", Boolean.parseBoolean(App.getSettings().getProperty("proxyRequireAuth")));
		this.add(requireAuthPanel);
		// The listener refers to usernamePanel and passwordPanel, which are created below; it runs
		// only on a click, after the constructor has finished.
		requireAuthPanel.addActionListener(new AbstractAction("requireAuth") {
			private static final long serialVersionUID = -1472948043704610174L;

			public void actionPerformed(ActionEvent e) {
				// Checking reloads the saved credentials rather than keeping what was typed;
				// unchecking empties both fields.
				if (requireAuthPanel.isSelected()) {
					usernamePanel.setEnabled(true);
					passwordPanel.setEnabled(true);
					usernamePanel.setText(App.getSettings().getProperty("proxyUsername"));
					passwordPanel.setText(App.getSettings().getProperty("proxyPassword"));
				} else {
					usernamePanel.setEnabled(false);
					passwordPanel.setEnabled(false);
					usernamePanel.setText("");
					passwordPanel.setText("");
				}
			}
		});

		// Both fields start enabled only when the saved proxyRequireAuth parses as true.
		usernamePanel = new TextPanel(container, owner, "user", App.getSettings().getProperty("proxyUsername"), requireAuthPanel.isSelected());
		passwordPanel = new TextPanel(container, owner, "password", App.getSettings().getProperty("proxyPassword"), requireAuthPanel.isSelected());
		this.add(usernamePanel);
		this.add(passwordPanel);
	}

	public void saveObjects() {
		// The selected item's text decides the branches below: only exactly HTTP or Socks reaches
		// the host, port and credential properties, though proxyType is stored either way.
		String proxyType = typePanel.getSelectedItem().toString();
		App.getSettings().put("proxyType", proxyType);

		final String host = hostPanel.getText();
		final String port = portPanel.getText();
		final String username = usernamePanel.getText();
		final String password = passwordPanel.getText();

		if (proxyType.equals("HTTP")) {
			// The same host and port serve both the http and https properties.
			App.getSettings().put("httpProxyHost", host);
			App.getSettings().put("httpProxyPort", port);

			System.setProperty("http.proxyHost", host);
			System.setProperty("http.proxyPort", port);
			System.setProperty("https.proxyHost", host);
			System.setProperty("https.proxyPort", port);
		} else if (proxyType.equals("Socks")) {
			App.getSettings().put("socksProxyHost", host);
			App.getSettings().put("socksProxyPort", port);

			System.setProperty("socksProxyHost", host);
			System.setProperty("socksProxyPort", port);
		}

		// Saved as the string true or false, which the constructor reads back with
		// Boolean.parseBoolean.
		App.getSettings().put("proxyRequireAuth", Boolean.toString(requireAuthPanel.isSelected()));
		if (requireAuthPanel.isSelected()) {
			App.getSettings().put("proxyUsername", username);
			App.getSettings().put("proxyPassword", password);

			// For HTTP the credentials are joined as username:password in one property; for Socks
			// they go into two separate properties.
			if (proxyType.equals("HTTP"))
				System.setProperty("http.proxyAuth", username + ":" + password);
			else if (proxyType.equals("Socks")) {
				System.setProperty("java.net.socks.username", username);
				System.setProperty("java.net.socks.password", password);
			}
			// The authenticator captures these final values, so it keeps answering with them until
			// it is replaced. A null password is turned into an empty char array. It answers the
			// proxy only: an HTTP proxy asks as a proxy, a SOCKS proxy with the protocol "SOCKS5";
			// any other server asking gets nothing.
			Authenticator.setDefault(new Authenticator() {
				public PasswordAuthentication getPasswordAuthentication() {
					if (getRequestorType() != RequestorType.PROXY && !"SOCKS5".equals(getRequestingProtocol()))
						return null;
					return new PasswordAuthentication(username, password == null ? new char[] {} : password.toCharArray());
				}
			});
		} else {
			// Unchecking erases the saved credentials and removes the default authenticator, but
			// leaves the credential system properties set by an earlier save unchanged.
			App.getSettings().put("proxyUsername", "");
			App.getSettings().put("proxyPassword", "");

			Authenticator.setDefault(null);
		}
	}
}
