/*
 * Starts one OSGi bundle as a background task; doInBackground posts a progress message naming the
 * bundle, then calls start.
 */
package org.dranovex.asaf.admin.tasks;

import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.dranovex.asaf.core.ResourceMap;
import org.dranovex.asaf.core.task.Task;

/**
 * Starts a bundle.
 */
public class StartModuleTask extends Task<Void, Void> {

    private final Bundle bundle;

    public StartModuleTask(ResourceMap resourceMap, Bundle bundle) {
        super(resourceMap);
        this.bundle = bundle;
    }

    @Override
    protected Void doInBackground() throws Exception {
        // A bundle without a Bundle-Name header shows "null" here.
        message("Starting Module " + bundle.getHeaders().get(Constants.BUNDLE_NAME) + "...");
        // Any BundleException from start is not caught here, so it leaves doInBackground and
        // reaches the Task base class.
        bundle.start();
        return null;
    }
    
}
