package org.dranovex.asaf.editor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppAction;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The program as the editor's code meets it: one started App, and a bundle context that hands it
 * out as the App service.
 */
public class EditorFixture {

	private static App app;

	private static BundleContext context;

	public static synchronized App app() throws Exception {
		if (app == null) {
			SwingUtilities.invokeAndWait(new Runnable() {
				public void run() {
					App started = new App() {
						{
							activate(null, new HashMap<String, Object>());
						}

						public AppAction getAction(String actionName) {
							return null;
						}

						public Set<AppAction> getGroupActions(String groupName) {
							return null;
						}
					};
					app = started;
				}
			});
		}
		return app;
	}

	public static synchronized BundleContext context() throws Exception {
		if (context == null) {
			final App theApp = app();
			final ServiceReference<?> ref = (ServiceReference<?>) Proxy.newProxyInstance(
					EditorFixture.class.getClassLoader(), new Class<?>[] { ServiceReference.class },
					new InvocationHandler() {
						public Object invoke(Object proxy, Method method, Object[] args) {
							return null;
						}
					});
			context = (BundleContext) Proxy.newProxyInstance(EditorFixture.class.getClassLoader(),
					new Class<?>[] { BundleContext.class }, new InvocationHandler() {
						public Object invoke(Object proxy, Method method, Object[] args) {
							if (method.getName().equals("getServiceReference")
									&& App.class.getName().equals(args[0]))
								return ref;
							if (method.getName().equals("getService") && args[0] == ref)
								return theApp;
							return null;
						}
					});
		}
		return context;
	}

	/**
	 * Runs the call on the event dispatch thread, as a click runs it; a dialog it opens is answered
	 * there too.
	 */
	public static <T> T onEdt(final Callable<T> call) throws Exception {
		final List<T> result = new ArrayList<T>();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				try {
					result.add(call.call());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		});
		return result.get(0);
	}

	/**
	 * Answers the next confirmation dialog with the option, as a user clicking its button.
	 */
	public static void answer(final int option) {
		final Timer timer = new Timer(50, null);
		timer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing()) {
						List<JOptionPane> panes = find(window, JOptionPane.class);
						if (!panes.isEmpty()) {
							timer.stop();
							panes.get(0).setValue(option);
						}
					}
				}
			}
		});
		timer.start();
	}

	/**
	 * The components of the type inside the container, in the order they were added.
	 */
	public static <T> List<T> find(Component component, Class<T> type) {
		List<T> found = new ArrayList<T>();
		if (type.isInstance(component))
			found.add(type.cast(component));
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents())
				found.addAll(find(child, type));
		return found;
	}
}
