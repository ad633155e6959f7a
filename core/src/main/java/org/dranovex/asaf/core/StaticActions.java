package org.dranovex.asaf.core;

/**
 * An action kept outside the service registry, told of the application once it starts.
 */
public interface StaticActions {

	public void setApp(App app);
}
