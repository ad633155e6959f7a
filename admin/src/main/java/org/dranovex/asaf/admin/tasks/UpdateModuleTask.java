/*
 * Replaces an installed bundle with the first resource that the application's repository resources
 * list for its symbolic name, as a background task. doInBackground opens a stream to that
 * resource's URI and hands it to Bundle.update. For the base and admin bundles it also sets the
 * shutdown-mode property around the update and then asks App to restart. ModulesView's task
 * listener relies on the same base/admin split, because it refreshes its table only for the other
 * bundles.
 */
package org.dranovex.asaf.admin.tasks;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.apache.felix.bundlerepository.Resource;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.Constants;
import org.dranovex.asaf.core.ResourceMap;
import org.dranovex.asaf.core.task.Task;

/**
 * Downloads a new update of a bundle.
 */
public class UpdateModuleTask extends Task<Void, Void> {

    private final BundleContext bundleContext;
    private final App app;
    private final Bundle bundle;

    public UpdateModuleTask(ResourceMap resourceMap, BundleContext bundleContext, App app, Bundle bundle) {
        super(resourceMap);
        this.bundleContext = bundleContext;
        this.app = app;
        this.bundle = bundle;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected Void doInBackground() throws Exception {
        message("Updating Module " + bundle.getHeaders().get(org.osgi.framework.Constants.BUNDLE_NAME) + "...");
        InputStream in = null;
        // App.getRepoResources() maps a symbolic name to an inner map of resources, and only the
        // first value of that inner map is used. With several resources, the choice follows that
        // map's iteration order.
        Map<String, Resource> repoResources = (Map<String, Resource>) App.getRepoResources().get(bundle.getSymbolicName());
        if (repoResources != null && repoResources.values().size() > 0) {
            Resource resource = repoResources.values().iterator().next();
            try {
                in = new URL(resource.getURI()).openStream();
            } catch (Exception ex) {
                // A URL that cannot be opened is only printed and leaves in null, as does a
                // missing or empty resource map, so the update below still runs with a null
                // stream. OSGi's Bundle.update treats a null stream as a request to read the
                // update from the bundle's own location.
                ex.printStackTrace();
            }
        }

        String sname = bundle.getSymbolicName();
        // Mode 3 silences the ModulesView listener during the update. It is put back to -1, the
        // listener's default, before the restart, and also when the update fails. Only base passes
        // the bundle context to restart.
        if (sname.equals("org.dranovex.asaf.base") || sname.equals("org.dranovex.asaf.admin")) {
            System.setProperty(Constants.SHUTDOWN_MODE, Integer.toString(Constants.SHUTDOWN_MODE_UPDATE));
            try {
                // If update throws, the finally block still resets the property, and the exception
                // leaves the method before either restart call.
                bundle.update(in);
            } finally {
                System.setProperty(Constants.SHUTDOWN_MODE, Integer.toString(-1));
            }
            if (sname.equals("org.dranovex.asaf.base")) {
                app.restart(bundleContext);
            } else {
                app.restart(null);
            }
        } else {
            // Any other bundle is updated in place, with no property change and no restart.
            bundle.update(in);
        }
        return null;
    }
}
