/*
 * Reflective fake of an OSGi BundleContext for the tests. Its registry maps service class names to
 * objects. getServiceReference returns a ServiceReference proxy whose handler is a second
 * FakeContext holding the name, and getService reads that name back from the registry. The log
 * service is itself a proxy on a FakeContext with an empty registry, so all its calls return null.
 */
package org.dranovex.asaf.base;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.dranovex.asaf.core.App;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * A bundle context whose registry holds the application (under App) and a silent log service.
 */
class FakeContext implements InvocationHandler {

	/**
	 * Only the context's own handler fills this; reference handlers use their name alone.
	 */
	private final Map<String, Object> registry = new HashMap<String, Object>();

	/** The service name a reference stands for; null for the context and the log service. */
	private final String name;

	private FakeContext(String name) {
		this.name = name;
	}

	static BundleContext with(App app) {
		FakeContext context = new FakeContext(null);
		// A log proxy whose handler returns null for every call, so logging does nothing.
		context.registry.put(LogService.class.getName(), proxy(LogService.class, new FakeContext(null)));
		if (app != null)
			context.registry.put(App.class.getName(), app);
		return proxy(BundleContext.class, context);
	}

	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return type.cast(Proxy.newProxyInstance(FakeContext.class.getClassLoader(), new Class<?>[] { type }, handler));
	}

	public Object invoke(Object proxy, Method method, Object[] args) {
		// A name not in the registry gives null, as when no such service is registered.
		if (method.getName().equals("getServiceReference") && registry.containsKey(args[0]))
			return proxy(ServiceReference.class, new FakeContext((String) args[0]));
		if (method.getName().equals("getService"))
			return registry.get(((FakeContext) Proxy.getInvocationHandler(args[0])).name);
		// hashCode and equals follow identity; returning null here would throw when the result is
		// unboxed to int or boolean, for example when a proxy is used as a map key.
		if (method.getName().equals("hashCode"))
			return System.identityHashCode(proxy);
		if (method.getName().equals("equals"))
			return proxy == args[0];
		// Every other call, getBundle included, returns null.
		return null;
	}
}
