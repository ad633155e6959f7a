package org.dranovex.asaf.core;

import java.util.HashSet;
import java.util.Set;

/**
 * The actions that are not services; the application hands itself to each when it starts.
 */
public class StaticActionMap {

	private static final Set<StaticActions> actions = new HashSet<StaticActions>();

	public static Set<StaticActions> getActions() {
		return actions;
	}
}
