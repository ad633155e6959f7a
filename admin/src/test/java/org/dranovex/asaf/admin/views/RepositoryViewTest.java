/*
 * Tests of the module repository view and of the install task. The first test loads the static
 * repository maps of App with four resources and selects each repository in the combo panel. It
 * then checks how the view sorts modules into the available, installed and update tables by
 * comparing their versions with the bundles that a fake PackageAdmin reports. The second test runs
 * an install task against a fake resolver whose resolve returns false, and checks that the task
 * fails after only add and resolve were called.
 */
package org.dranovex.asaf.admin.views;

import static org.dranovex.asaf.admin.Fakes.resource;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.felix.bundlerepository.RepositoryAdmin;
import org.apache.felix.bundlerepository.Resolver;
import org.apache.felix.bundlerepository.Resource;
import org.dranovex.asaf.admin.Fakes;
import org.dranovex.asaf.admin.panels.RepositoryPanel;
import org.dranovex.asaf.admin.tasks.InstallModuleTask;
import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.Constants;
import org.dranovex.asaf.core.panel.ComboItem;
import org.dranovex.asaf.core.panel.ComboPanel;
import org.dranovex.asaf.core.panel.TablePanel;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.service.packageadmin.PackageAdmin;

public class RepositoryViewTest {

	@Test
	public void modulesSplitIntoAvailableInstalledAndUpdatesByVersion() throws Exception {
		// The one installed copy of org.example.tool, at 1.1.0 and active; every version in the
		// repository is judged against it.
		final Bundle tool = Fakes.bundle(5, "org.example.tool", "1.1.0", Bundle.ACTIVE);
		// Only getBundles for org.example.tool returns a bundle; every other call returns null, so
		// org.example.other counts as not installed.
		Object packageAdmin = Fakes.proxy(PackageAdmin.class, (p, m, a) -> m.getName().equals("getBundles")
				&& "org.example.tool".equals(a[0]) ? new Bundle[] { tool } : null);
		// The URL map is static, so entries left by earlier code are cleared before the view reads
		// it.
		App.getRepositoryURLMap().clear();
		RepositoryView view = new RepositoryView();
		view.activate(Fakes.context(new Bundle[0], packageAdmin, Fakes.proxy(RepositoryAdmin.class, null)),
				new HashMap<String, Object>());
		view.initView(Fakes.app());

		String url = "file:/repo/repository.xml";
		// Three tool versions around the installed 1.1.0 (older 1.0.0, equal 1.1.0, newer 1.2.0)
		// and one module that is not installed at all.
		App.getRepositoryMap().put(url, Fakes.repository(resource("org.example.tool", "1.0.0"),
				resource("org.example.tool", "1.1.0"), resource("org.example.tool", "1.2.0"),
				resource("org.example.other", "2.0.0")));
		// The map is a LinkedHashMap, so the default repository comes first and the test one
		// second, the order the iterator below walks.
		App.getRepositoryURLMap().put(Constants.DEFAULT_REPOSITORY_URL, "ASAF Repository");
		App.getRepositoryURLMap().put(url, "Test");
		RepositoryPanel panel = (RepositoryPanel) view.getPanelContainer().getViewPanel();
		ComboPanel repos = panel.getReposPanel();
		repos.refreshItem(App.getRepositoryURLMap().entrySet());
		Iterator<?> entries = App.getRepositoryURLMap().entrySet().iterator();

		// the default repository cannot be removed; it is not loaded here, so its tables stay empty
		repos.setSelectedItem(new ComboItem(entries.next()));
		assertFalse(Fakes.button(view, "Remove Repository").isEnabled());
		assertEquals(0, panel.getAvailableModuleTable().getTable().getRowCount());

		// The second entry is the test repository, which can be removed and whose modules are
		// loaded.
		repos.setSelectedItem(new ComboItem(entries.next()));
		assertTrue(Fakes.button(view, "Remove Repository").isEnabled());
		// an older version than the installed one is offered nowhere
		assertEquals(Arrays.asList("org.example.other module 2.0.0"), rows(panel.getAvailableModuleTable()));
		// 1.1.0 equals the installed version, so it is the installed row; 1.2.0 is newer, so it is
		// the update row.
		assertEquals(Arrays.asList("org.example.tool module 1.1.0"), rows(panel.getInstalledModuleTable()));
		assertEquals(Arrays.asList("org.example.tool module 1.2.0"), rows(panel.getUpdateModuleTable()));
		assertEquals("2048", panel.getAvailableModuleTable().getTable().getValueAt(0, 3).toString());
		assertEquals("tools", panel.getAvailableModuleTable().getTable().getValueAt(0, 4));
	}

	@Test
	public void installingAModuleThatCannotBeResolvedFailsAndDeploysNothing() throws Exception {
		// Records the name of each Resolver method called, in call order.
		final List<String> calls = new ArrayList<String>();
		// resolve answers false and every other method answers null.
		final Object resolver = Fakes.proxy(Resolver.class, (p, m, a) -> {
			calls.add(m.getName());
			return m.getName().equals("resolve") ? Boolean.FALSE : null;
		});
		// Every RepositoryAdmin call answers with the same resolver, so whichever method the task
		// uses to get one receives the fake.
		RepositoryAdmin admin = (RepositoryAdmin) Fakes.proxy(RepositoryAdmin.class, (p, m, a) -> resolver);
		Resource resource = Fakes.repository(resource("org.example.tool", "1.0.0")).getResources()[0];
		InstallModuleTask task = new InstallModuleTask(null, admin, resource);
		// run executes the work on the test thread, so get returns at once and rethrows the task's
		// failure wrapped in ExecutionException.
		task.run();
		try {
			task.get();
			fail("the install succeeded");
		} catch (ExecutionException expected) {
		}
		// Only add and resolve were called: the task stops at the failed resolve and never reaches
		// a deploy call.
		assertEquals(Arrays.asList("add", "resolve"), calls);
	}

	/**
	 * Joins columns 1 and 2 of every row with a space, giving the strings the assertions compare.
	 */
	private static List<String> rows(TablePanel table) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < table.getTable().getRowCount(); i++)
			rows.add(table.getTable().getValueAt(i, 1) + " " + table.getTable().getValueAt(i, 2));
		return rows;
	}
}
