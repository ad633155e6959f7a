/*
 * Runs two TryTasks on one scheduled thread. The first adds "done" to a shared set on its second
 * run, and a TaskResult watches for "done". The second has no result and must run exactly 3 times.
 */
package org.dranovex.asaf.p2p.tasks;

import static org.junit.Assert.assertEquals;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TryTaskTest {

	@Test
	public void stopsOnSuccessAndAfterItsTries() throws Exception {
		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
		// A concurrent set, because the executor thread writes it.
		final Set<String> results = ConcurrentHashMap.newKeySet();
		final AtomicInteger untilSuccess = new AtomicInteger();
		new TryTask(executor, null, new Thread("succeeds on the second run") {
			public void run() {
				// "done" appears on run 2. A count of 2 with 5 tries allowed shows the task
				// stopped on success.
				if (untilSuccess.incrementAndGet() == 2)
					results.add("done");
			}
		}, new TaskResult(results, "done"), 0, 5, 20, TimeUnit.MILLISECONDS).start();

		final AtomicInteger untilTries = new AtomicInteger();
		new TryTask(executor, null, new Thread("never succeeds") {
			public void run() {
				untilTries.incrementAndGet();
			}
		}, null, 0, 3, 20, TimeUnit.MILLISECONDS).start();

		// The 500 ms wait leaves room for every run of both tasks.
		Thread.sleep(500);
		assertEquals(2, untilSuccess.get());
		assertEquals(3, untilTries.get());
		executor.shutdownNow();
	}
}
