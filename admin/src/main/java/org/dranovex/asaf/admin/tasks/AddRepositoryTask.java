package org.dranovex.asaf.admin.tasks;

import java.util.Map;

import org.apache.felix.bundlerepository.Repository;
import org.apache.felix.bundlerepository.RepositoryAdmin;
import org.dranovex.asaf.core.ResourceMap;
import org.dranovex.asaf.core.task.Task;

/**
 * Add a new bundle repository source to the list of repositories in
 * the RepositoryAdmin.
 */
public class AddRepositoryTask extends Task<Repository, Void> {
    
    /**
     * Keyed by the URL passed to the constructor; filled in succeeded() once the add completes.
     */
    private final Map<String, Repository> repositoryMap;
    private final RepositoryAdmin repositoryAdmin;
    private final String url;
    
    public AddRepositoryTask(ResourceMap resourceMap,
            Map<String, Repository> repositoryMap,
            RepositoryAdmin repositoryAdmin,
            String url) {
        super(resourceMap);
        this.repositoryMap = repositoryMap;
        this.repositoryAdmin = repositoryAdmin;
        this.url = url;
    }

    @Override
    protected Repository doInBackground() throws Exception {
        // Update the repositories in the Repository Admin -> give user some
        // feedback about our progress.
        message("Updating Repositories...");
        Repository repository = null;
        try {
            // A failed add leaves repository null instead of failing the task, and succeeded()
            // then skips it, so the map only gains repositories that were added. The error goes to
            // the console.
            repository = repositoryAdmin.addRepository(url);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return repository;
    }

    @Override
    protected void succeeded(Repository repository) {
        if (repository != null) {
            repositoryMap.put(url, repository);
        }
    }
    
}
