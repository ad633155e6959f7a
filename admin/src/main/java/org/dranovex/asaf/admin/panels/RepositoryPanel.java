/*
 * Builds the module-management view: a repository combo at the top, filled from
 * App.getRepositoryURLMap(), and a tabbed pane holding three tables of available, installed and
 * updatable modules, each created with an empty list. The owner must be an OSGi BundleContext,
 * which every table receives along with the shared AdminTableGenerator. Switching tabs clears the
 * selection in all three tables.
 */
package org.dranovex.asaf.admin.panels;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.osgi.framework.BundleContext;
import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.panel.ComboPanel;
import org.dranovex.asaf.core.panel.Panel;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.dranovex.asaf.core.panel.TablePanel;

/**
 * Shows a repository chooser plus three module tables (available, installed, updates), one per
 * tab.
 */
public class RepositoryPanel extends Panel {

	private static final long serialVersionUID = -4388204888414872735L;

	protected ComboPanel reposPanel;

	protected JTabbedPane modulesPanel;

	protected TablePanel availableModuleTable;

	protected TablePanel installedModuleTable;

	protected TablePanel updateModuleTable;

	public RepositoryPanel(PanelContainer container, Object owner) {
		super(container, owner);

		this.setLayout(new BorderLayout());

		// A ClassCastException is thrown here if the owner is anything other than a BundleContext.
		BundleContext bc = (BundleContext) owner;

		reposPanel = new ComboPanel(container, owner, null, App.getRepositoryURLMap().entrySet(), true, false, true);
		this.add(reposPanel, BorderLayout.NORTH);

		modulesPanel = new JTabbedPane();
		// The listener is attached before any tab exists, so adding the first tab can fire it
		// while the later tables are still null; its null check covers that case.
		modulesPanel.addChangeListener(new TabListener());
		this.add(modulesPanel);

		List<Object> columnNames = new ArrayList<Object>();

		columnNames.add("name");
		columnNames.add("version");
		columnNames.add("size");
		columnNames.add("category");
		availableModuleTable = new TablePanel(panelContainer, bc, AdminTableGenerator.getInstance(), "availableModule", null, columnNames, Collections.emptyList(), 350, 150, false, true);

		modulesPanel.add(rb.getString("available.Tab.title"), availableModuleTable);

		// Clearing before refilling keeps the list at the same four column names for the next
		// table.
		columnNames.clear();

		columnNames.add("name");
		columnNames.add("version");
		columnNames.add("size");
		columnNames.add("category");
		installedModuleTable = new TablePanel(panelContainer, bc, AdminTableGenerator.getInstance(), "installedModule", null, columnNames, Collections.emptyList(), 350, 150, false, true);

		modulesPanel.add(rb.getString("installed.Tab.title"), installedModuleTable);

		columnNames.clear();

		columnNames.add("name");
		columnNames.add("version");
		columnNames.add("size");
		columnNames.add("category");
		updateModuleTable = new TablePanel(panelContainer, bc, AdminTableGenerator.getInstance(), "updateModule", null, columnNames, Collections.emptyList(), 350, 150, false, true);

		modulesPanel.add(rb.getString("updates.Tab.title"), updateModuleTable);
	}

	public JTabbedPane getModulesPanel() {
		return modulesPanel;
	}

	public TablePanel getAvailableModuleTable() {
		return availableModuleTable;
	}

	public TablePanel getInstalledModuleTable() {
		return installedModuleTable;
	}

	public TablePanel getUpdateModuleTable() {
		return updateModuleTable;
	}

	public ComboPanel getReposPanel() {
		return reposPanel;
	}

	/**
	 * Clears every table's selection so that a row chosen on one tab is not still selected when
	 * another tab is shown. The null check skips the change events fired while the constructor is
	 * still adding tabs.
	 */
	class TabListener implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			if (availableModuleTable != null && installedModuleTable != null && updateModuleTable != null) {
				availableModuleTable.clearSelection();
				installedModuleTable.clearSelection();
				updateModuleTable.clearSelection();
			}
		}
	}
}
