/*
 * Maps a panel name to a new panel built around the given data, for the PanelContainer that
 * AdminDialog creates with this factory. Callers pass one of the six name constants, and an
 * unknown name yields null. The modules table lists the bundles of the given context, one row per
 * bundle, with its cells built by AdminTableGenerator. getInstance creates the shared factory on
 * its first call and returns that same object afterwards.
 */
package org.dranovex.asaf.admin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.osgi.framework.BundleContext;
import org.dranovex.asaf.admin.panels.AddJDKPanel;
import org.dranovex.asaf.admin.panels.AddRepositoryPanel;
import org.dranovex.asaf.admin.panels.AdminTableGenerator;
import org.dranovex.asaf.admin.panels.InstalledJDKsPanel;
import org.dranovex.asaf.admin.panels.ProxyPanel;
import org.dranovex.asaf.admin.panels.RepositoryPanel;
import org.dranovex.asaf.core.panel.Panel;
import org.dranovex.asaf.core.panel.PanelFactory;
import org.dranovex.asaf.core.panel.TablePanel;

public class AdminPanelFactory extends PanelFactory {

	public static final String MODULES = "modules";

	public static final String REMOTE_MODULES = "remoteModules";

	public static final String PROXY = "proxy";

	public static final String INSTALLED_JDKS = "installedJDKs";

	public static final String ADD_REPO = "addRepo";

	public static final String ADD_JDK = "addJDK";

	private static AdminPanelFactory factory = null;

	public static AdminPanelFactory getInstance() {
		if (factory == null) {
			factory = new AdminPanelFactory();
		}
		return factory;
	}

	/**
	 * For "modules" and "remoteModules" the data is the bundle context; for "addRepo" it is the
	 * combo of repositories to refresh.
	 */
	public Panel createPanel(Object data, String name) {
		// Stays null when the name matches none of the six constants.
		Panel panel = null;
		if (MODULES.equals(name)) {
			List<String> columns = new ArrayList<String>();
			columns.add("id");
			columns.add("name");
			columns.add("version");
			columns.add("state");
			// Here data must be a BundleContext, or the cast throws ClassCastException; the id,
			// name, version and state columns are filled per bundle by AdminTableGenerator.
			panel = new TablePanel(this.panelContainer, data, AdminTableGenerator.getInstance(), "installedModule", null, columns, Arrays.asList(((BundleContext) data).getBundles()), 350, 150, false, true);
		} else if (REMOTE_MODULES.equals(name)) {
			panel = new RepositoryPanel(this.panelContainer, data);
		} else if (PROXY.equals(name)) {
			panel = new ProxyPanel(this.panelContainer, data);
		} else if (INSTALLED_JDKS.equals(name)) {
			panel = new InstalledJDKsPanel(this.panelContainer, data);
		} else if (ADD_REPO.equals(name)) {
			panel = new AddRepositoryPanel(this.panelContainer, data);
		} else if (ADD_JDK.equals(name)) {
			panel = new AddJDKPanel(this.panelContainer, data);
		}
		return panel;
	}

}
