package org.dranovex.asaf.admin.tasks;

import org.apache.felix.bundlerepository.RepositoryAdmin;
import org.apache.felix.bundlerepository.Resolver;
import org.apache.felix.bundlerepository.Resource;
import org.osgi.framework.BundleException;
import org.dranovex.asaf.core.Constants;
import org.dranovex.asaf.core.ResourceMap;
import org.dranovex.asaf.core.task.Task;

public class InstallModuleTask extends Task<Resource, Void> {

    private final RepositoryAdmin repositoryAdmin;
    private final Resource resource;

    public InstallModuleTask(ResourceMap resourceMap, RepositoryAdmin repositoryAdmin, Resource resource) {
        super(resourceMap);
        this.repositoryAdmin = repositoryAdmin;
        this.resource = resource;
    }

    @Override
    protected Resource doInBackground() throws Exception {
        message("Downloading Module...");

        // For the base or admin bundle, the update shutdown mode makes the ModulesView bundle
        // listener ignore events.
        if (resource.getSymbolicName().equals("org.dranovex.asaf.base")
                || resource.getSymbolicName().equals("org.dranovex.asaf.admin")) {
            System.setProperty(Constants.SHUTDOWN_MODE, Integer.toString(Constants.SHUTDOWN_MODE_UPDATE));
        }

        // Start the resolving process by calling the Resolver object attached
        // to the RepositoryAdmin.
        Resolver resolver = repositoryAdmin.resolver();
        resolver.add(resource);
        // A module whose requirements cannot be met fails the task: deploy would install it all
        // the same, since it does not resolve again after a failed resolve.
        if (!resolver.resolve()) {
            throw new BundleException("Cannot resolve " + resource.getSymbolicName(), BundleException.RESOLVE_ERROR);
        }
        // Steps must run in this order: add the resource, resolve, then deploy. A flag value of 0
        // asks for no start of the deployed bundles.
        resolver.deploy(0);

        return resource;
    }
}
