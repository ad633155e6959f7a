/*
 * Starts a Felix framework from the assembled program in target/asaf in the same order Felix Main
 * uses: properties, config, init, auto-processing, start. It then polls until three things hold:
 * the App service's main frame shows, every declarative services component is active, and the
 * start level written to the user's settings file is in effect. Components are read through
 * reflection against the component runtime service, and the App frame is read the same way.
 */
package org.dranovex.asaf.dist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;

import org.apache.felix.framework.FrameworkFactory;
import org.apache.felix.main.AutoProcessor;
import org.apache.felix.main.Main;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.startlevel.FrameworkStartLevel;

/**
 * Starts the framework the way Felix Main does, from the assembled program in target/asaf.
 */
public class FrameworkStartTest {

	/**
	 * The configuration state the test counts as active; any other state is reported by
	 * inactiveComponents.
	 */
	private static final int ACTIVE_COMPONENT = 8;

	/**
	 * Invokes the first public method whose name matches, without checking parameter types, so it
	 * relies on the name not being overloaded. It throws NoSuchMethodException when no public
	 * method has that name.
	 */
	private static Object call(Object target, String name, Object argument) throws Exception {
		for (Method method : target.getClass().getMethods())
			if (method.getName().equals(name))
				return method.invoke(target, argument);
		throw new NoSuchMethodException(name);
	}

	/** Components that are not active yet, as "name state". */
	private static List<String> inactiveComponents(BundleContext context) throws Exception {
		// all references: the test's class path has its own copies of the bundles' classes
		ServiceReference<?>[] refs = context
				.getAllServiceReferences("org.osgi.service.component.runtime.ServiceComponentRuntime", null);
		List<String> inactive = new ArrayList<String>();
		// Without a runtime, the single entry keeps the poll waiting and later explains the failed
		// assertion.
		if (refs == null) {
			inactive.add("no component runtime");
			return inactive;
		}
		// Only the first registered runtime is asked.
		Object runtime = context.getService(refs[0]);
		// An empty bundle array asks the runtime for the components of all bundles.
		for (Object description : (Collection<?>) call(runtime, "getComponentDescriptionDTOs", new Bundle[0])) {
			Object name = description.getClass().getField("name").get(description);
			Collection<?> configurations = (Collection<?>) call(runtime, "getComponentConfigurationDTOs", description);
			// A component with no configuration at all is reported as "name none".
			if (configurations.isEmpty())
				inactive.add(name + " none");
			for (Object configuration : configurations) {
				int state = configuration.getClass().getField("state").getInt(configuration);
				if (state != ACTIVE_COMPONENT)
					inactive.add(name + " " + state);
			}
		}
		return inactive;
	}

	@Test
	public void everyComponentOfEveryBundleBecomesActiveTheMainFrameShowsAndTheStoredStartLevelApplies() throws Exception {
		File dist = new File("target/asaf");
		// These properties point Felix at the assembled conf files, and they have to be set before
		// loadSystemProperties reads them.
		System.setProperty("felix.system.properties", new File(dist, "conf/system.properties").toURI().toString());
		System.setProperty("felix.config.properties", new File(dist, "conf/config.properties").toURI().toString());
		Main.loadSystemProperties();
		// the console view would take over the test's standard streams
		System.setProperty("asaf.standalone", "false");
		Map<String, String> config = Main.loadConfigProperties();
		config.put("felix.auto.deploy.dir", new File(dist, "bundle").getAbsolutePath());
		// Empties the framework storage on first init, so bundles cached by an earlier run do not
		// take part.
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		// Replaces the user's settings file with one that asks for start level 5, which the last
		// assertion expects.
		File settings = new File(System.getProperty("user.home"), ".asaf/conf.properties");
		settings.getParentFile().mkdirs();
		FileWriter writer = new FileWriter(settings);
		writer.write("StartLevel=5\n");
		writer.close();

		Framework framework = new FrameworkFactory().newFramework(config);
		framework.init();
		// Installs and starts the bundles named in config and in the deploy folder; this runs
		// between init and start, as in Felix Main.
		AutoProcessor.process(config, framework.getBundleContext());
		framework.start();
		BundleContext context = framework.getBundleContext();
		try {
			JFrame frame = null;
			List<String> inactive = null;
			FrameworkStartLevel startLevel = framework.adapt(FrameworkStartLevel.class);
			// At most 120 rounds of 500 ms, about a minute, ending early once all conditions hold.
			// frame is tested first, so inactive is never read while still null.
			for (int i = 0; i < 120 && (frame == null || !frame.isShowing() || !inactive.isEmpty()
					|| startLevel.getStartLevel() != 5); i++) {
				Thread.sleep(500);
				// Looked up again each round, because the App service may register later than the
				// framework start.
				ServiceReference<?>[] refs = context.getAllServiceReferences("org.dranovex.asaf.core.App", null);
				if (refs != null) {
					Object app = context.getService(refs[0]);
					frame = (JFrame) app.getClass().getMethod("getMainFrame").invoke(app);
				}
				inactive = inactiveComponents(context);
			}
			// Each bundle's symbolic name is the failure message, so a failure names the bundle
			// that is not active.
			for (Bundle bundle : context.getBundles())
				assertEquals(bundle.getSymbolicName(), Bundle.ACTIVE, bundle.getState());
			assertTrue(inactive.toString(), inactive.isEmpty());
			assertTrue(frame.isShowing());
			assertEquals(5, startLevel.getStartLevel());
		} finally {
			// Stops the framework even when an assertion fails, waiting up to 30 seconds for it to
			// end.
			framework.stop();
			framework.waitForStop(30000);
		}
	}
}
