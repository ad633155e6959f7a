/*
 * Tests ModulesView's table of installed bundles and how its Start, Stop, Uninstall and Update
 * buttons follow the selected row. Four fake bundles cover the core module, an active module, a
 * fragment and a resolved module. A PackageAdmin proxy reports only the fragment as one. The view
 * adds a bundle listener to the fake context, which the test calls by hand to simulate a module
 * stopping.
 */
package org.dranovex.asaf.admin.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import javax.swing.SwingUtilities;

import org.dranovex.asaf.admin.Fakes;
import org.dranovex.asaf.core.panel.TablePanel;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleEvent;
import org.osgi.service.packageadmin.PackageAdmin;

public class ModulesViewTest {

	@Test
	public void systemModulesKeepStopAndUninstallOffAndFragmentsCannotStart() throws Exception {
		Bundle core = Fakes.bundle(1, "org.dranovex.asaf.core", "1.0.55", Bundle.ACTIVE);
		int[] toolState = { Bundle.ACTIVE };
		Bundle tool = Fakes.bundle(2, "org.example.tool", "1.0.0", toolState);
		final Bundle fragment = Fakes.bundle(3, "org.example.fragment", "1.0.0", Bundle.RESOLVED);
		Bundle stopped = Fakes.bundle(4, "org.example.stopped", "1.0.0", Bundle.RESOLVED);
		// getBundleType answers BUNDLE_TYPE_FRAGMENT for the fragment and 0 for the others; every
		// other method returns null.
		Object packageAdmin = Fakes.proxy(PackageAdmin.class, (p, m, a) -> m.getName().equals("getBundleType")
				? (a[0] == fragment ? PackageAdmin.BUNDLE_TYPE_FRAGMENT : 0) : null);

		ModulesView view = new ModulesView();
		// PackageAdmin is registered under its interface name, so the view can look it up through
		// the context.
		view.activate(Fakes.context(new Bundle[] { core, tool, fragment, stopped }, packageAdmin),
				new HashMap<String, Object>());
		view.initView(Fakes.app());
		TablePanel table = (TablePanel) view.getPanelContainer().getViewPanel();

		// every installed bundle, with its state
		assertEquals(4, table.getTable().getRowCount());
		// Column 0 holds the bundle itself, so id, name, version and state sit in columns 1 to 4.
		assertEquals("org.example.tool module", table.getTable().getValueAt(1, 2));
		assertEquals("Active", table.getTable().getValueAt(1, 4));
		assertEquals("Resolved", table.getTable().getValueAt(2, 4));

		select(table, 0);
		// Row 0 is the core module: only Update is on.
		assertButtons(view, false, false, false, true);
		select(table, 1);
		// The active tool: Stop and Uninstall are on, Start is off.
		assertButtons(view, false, true, true, true);
		select(table, 2);
		// The fragment is resolved, yet Start stays off.
		assertButtons(view, false, false, true, true);
		select(table, 3);
		// An ordinary resolved module can be started.
		assertButtons(view, true, false, true, true);
		assertTrue(Fakes.button(view, "Install New Module").isEnabled());

		// once a stopped module's event has refreshed the table, it can be started again
		select(table, 1);
		// The fake reads state[0] on every call, so the bundle already reports its new state when
		// the event arrives.
		toolState[0] = Bundle.RESOLVED;
		// Fires the event straight into a listener the fake context recorded.
		Fakes.bundleListeners.get(0).bundleChanged(new BundleEvent(BundleEvent.STOPPED, tool));
		// the refill runs on the event dispatch thread
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
			}
		});
		assertEquals("Resolved", table.getTable().getValueAt(1, 4));
		// After the refill the selection stays on the same bundle.
		assertEquals(tool, table.getSelectedObject());
		assertButtons(view, true, false, true, true);
	}

	private static void select(TablePanel table, int row) {
		table.getTable().setRowSelectionInterval(row, row);
	}

	private static void assertButtons(ModulesView view, boolean start, boolean stop, boolean uninstall, boolean update) {
		assertEquals(start, Fakes.button(view, "Start").isEnabled());
		assertEquals(stop, Fakes.button(view, "Stop").isEnabled());
		assertEquals(uninstall, Fakes.button(view, "Uninstall").isEnabled());
		assertEquals(update, Fakes.button(view, "Update").isEnabled());
		// No row may enable Start and Stop together.
		assertFalse(start && stop);
	}
}
