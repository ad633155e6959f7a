/*
 * Holds a collection and an expected value and reports success when the value is in the collection
 * or, with testContain false, when it is absent.
 */
package org.dranovex.asaf.p2p.tasks;

import java.util.Collection;

public class TaskResult {
	private final Collection<?> results;

	private final Object expect;
	public boolean testContain = true;

	public TaskResult(Collection<?> results, Object expect) {
		this(results, expect, true);
	}

	public TaskResult(Collection<?> results, Object expect, boolean testContain) {
		this.results = results;
		this.expect = expect;
		this.testContain = testContain;
	}

	public boolean isSuccess() {
		return testContain ? results.contains(expect) : !results.contains(expect);
	}
}
