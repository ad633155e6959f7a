/*
 * Test doubles for OSGi without a running framework: bundles and a bundle context built as dynamic
 * proxies whose handlers answer a few methods by name, an OBR repository parsed from XML, a
 * minimal App, and helpers that find Swing components or dock buttons. Every proxy hashes and
 * compares by identity, so it can serve as a map key or be matched with ==. The context records
 * each bundle listener in a static list shared across tests, through which a test fires bundle
 * events by hand.
 */
package org.dranovex.asaf.admin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.felix.bundlerepository.Repository;
import org.apache.felix.bundlerepository.impl.DataModelHelperImpl;
import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppAction;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleListener;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.Version;

import bibliothek.gui.dock.action.DockAction;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.gui.dock.common.DefaultSingleCDockable;

/**
 * Bundles, a bundle context and repositories for the tests, without a framework.
 */
public class Fakes {

	/** The bundle listeners added to the contexts. */
	public static final List<BundleListener> bundleListeners = new ArrayList<BundleListener>();

	public static Bundle bundle(long id, String symbolicName, String version, int state) {
		// Wraps the fixed state in a one-element array; the array overload reads it on each call.
		return bundle(id, symbolicName, version, new int[] { state });
	}

	/**
	 * A bundle whose state is the first element of the array.
	 */
	public static Bundle bundle(final long id, final String symbolicName, final String version, final int[] state) {
		final Hashtable<String, String> headers = new Hashtable<String, String>();
		// Bundle-Name is the symbolic name plus " module", so "org.example.tool" shows as
		// "org.example.tool module".
		headers.put("Bundle-Name", symbolicName + " module");
		headers.put("Bundle-Version", version);
		return (Bundle) proxy(Bundle.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				String name = method.getName();
				if (name.equals("getSymbolicName"))
					return symbolicName;
				if (name.equals("getHeaders"))
					return headers;
				if (name.equals("getVersion"))
					return new Version(version);
				// Read from the array on every call, so a test that changes state[0] sees the same
				// bundle change state without building a new proxy.
				if (name.equals("getState"))
					return state[0];
				if (name.equals("getBundleId"))
					return id;
				if (name.equals("getLocation"))
					return "file:/bundles/" + symbolicName + ".jar";
				// Every other Bundle method returns null; a method with a primitive return type
				// would then throw NullPointerException when the proxy unboxes it.
				return null;
			}
		});
	}

	/**
	 * A context that holds the bundles and the services, each registered under its interface.
	 */
	public static BundleContext context(final Bundle[] bundles, Object... services) {
		final Map<String, Object> serviceMap = new HashMap<String, Object>();
		// Keyed by the name of the first interface of the service's class, which
		// getServiceReference receives as args[0]; a proxy from proxy() implements exactly the one
		// interface given.
		for (Object service : services)
			serviceMap.put(service.getClass().getInterfaces()[0].getName(), service);
		// Maps each reference handed out to its service so getService can resolve it; the
		// references are proxies, so they hash by identity.
		final Map<Object, Object> references = new HashMap<Object, Object>();
		return (BundleContext) proxy(BundleContext.class, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				String name = method.getName();
				if (name.equals("getBundles"))
					return bundles;
				if (name.equals("addBundleListener"))
					bundleListeners.add((BundleListener) args[0]);
				if (name.equals("getServiceReference") && serviceMap.containsKey(args[0])) {
					// A reference with no handler; only its identity matters, as a key in
					// references.
					Object reference = proxy(ServiceReference.class, null);
					references.put(reference, serviceMap.get(args[0]));
					return reference;
				}
				if (name.equals("getService"))
					return references.get(args[0]);
				return null;
			}
		});
	}

	/**
	 * An object of the interface; the handler answers, or every method returns null.
	 */
	public static Object proxy(Class<?> type, final InvocationHandler handler) {
		return Proxy.newProxyInstance(Fakes.class.getClassLoader(), new Class<?>[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
				// hashCode and equals are answered before the handler, so proxies work as HashMap
				// keys even with a null handler, or with one that would return null and fail
				// unboxing.
				if (method.getName().equals("hashCode"))
					return System.identityHashCode(proxy);
				if (method.getName().equals("equals"))
					return proxy == args[0];
				// With no handler, every other method, toString included, returns null.
				return handler == null ? null : handler.invoke(proxy, method, args);
			}
		});
	}

	public static Repository repository(String... resources) throws Exception {
		// The resources are concatenated inside one repository element and parsed by Felix's
		// DataModelHelperImpl; resource("org.example.other", "2.0.0") gives one resource of size
		// 2048 in category tools.
		StringBuilder xml = new StringBuilder("<repository name='test'>");
		for (String resource : resources)
			xml.append(resource);
		return new DataModelHelperImpl().readRepository(xml.append("</repository>").toString());
	}

	/**
	 * A repository entry: symbolic name, version, size and category.
	 */
	public static String resource(String symbolicName, String version) {
		// The uri is symbolicName-version.jar, for example org.example.other-2.0.0.jar; size and
		// category are the same for every resource.
		return "<resource id='" + symbolicName + "/" + version + "' symbolicname='" + symbolicName
				+ "' presentationname='" + symbolicName + " module' uri='" + symbolicName + "-" + version
				+ ".jar' version='" + version + "'><size>2048</size><category id='tools'/></resource>";
	}

	public static App app() {
		// An App whose two action lookups both return null.
		return new App() {
			public AppAction getAction(String actionName) {
				return null;
			}

			public java.util.Set<AppAction> getGroupActions(String groupName) {
				return null;
			}
		};
	}

	/**
	 * The button of the view whose text is given.
	 */
	public static SimpleButtonAction button(DefaultSingleCDockable view, String text) {
		// Returns the first SimpleButtonAction among the view's local action offers whose text
		// equals the given text exactly, or null if there is none.
		for (DockAction action : view.intern().getLocalActionOffers()) {
			if (action instanceof SimpleButtonAction && text.equals(((SimpleButtonAction) action).getText()))
				return (SimpleButtonAction) action;
		}
		return null;
	}

	/**
	 * The components of the type below the component, in depth-first order.
	 */
	public static <T> List<T> find(java.awt.Container container, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Each match is added before its own children, and the search descends into every
		// container, matches included.
		for (java.awt.Component c : container.getComponents()) {
			if (type.isInstance(c))
				found.add(type.cast(c));
			if (c instanceof java.awt.Container)
				found.addAll(find((java.awt.Container) c, type));
		}
		return found;
	}

}
