/*
 * Runs one Task that succeeds and one that fails, and checks the order of what each reports.
 * Listener callbacks, the task's own failed override and its "message" property changes all go
 * into one list. A latch lets the test wait for the finished callback before reading that list.
 */
package org.dranovex.asaf.core.task;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class TaskTest {

	/**
	 * The list is synchronized because the callbacks and property changes may arrive on other
	 * threads than the test's. When the latch times out after 10 seconds, the steps recorded so
	 * far are returned and the assertion fails on them.
	 */
	private List<String> run(final boolean fail) throws Exception {
		final List<String> steps = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch done = new CountDownLatch(1);
		Task<String, Void> task = new Task<String, Void>(null) {
			@Override
			protected String doInBackground() throws Exception {
				// Sends a "message" property change, which the listener added below records as
				// "working".
				message("working");
				if (fail)
					throw new IllegalStateException("broken");
				return "result";
			}

			// The expected order puts this override ahead of the listener's failed callback.
			@Override
			protected void failed(Throwable cause) {
				steps.add("task failed");
			}
		};
		task.addTaskListener(new TaskListener.Adapter<String, Void>() {
			@Override
			public void doInBackground(TaskEvent<Void> event) {
				steps.add("started");
			}

			@Override
			public void succeeded(TaskEvent<String> event) {
				steps.add("succeeded " + event.getValue());
			}

			@Override
			public void failed(TaskEvent<Throwable> event) {
				steps.add("failed " + event.getValue().getMessage());
			}

			@Override
			public void finished(TaskEvent<Void> event) {
				steps.add("finished");
				// Released only here, so run returns once the last step is in the list.
				done.countDown();
			}
		});
		task.addPropertyChangeListener(evt -> {
			if ("message".equals(evt.getPropertyName()))
				steps.add((String) evt.getNewValue());
		});
		task.execute();
		done.await(10, TimeUnit.SECONDS);
		return steps;
	}

	@Test
	public void listenerHearsTheStepsInOrder() throws Exception {
		assertEquals("[started, working, succeeded result, finished]", run(false).toString());
	}

	@Test
	public void failureReachesTheTaskAndItsListener() throws Exception {
		// The exception's message "broken" reaches the listener as the event value.
		assertEquals("[started, working, task failed, failed broken, finished]", run(true).toString());
	}
}
