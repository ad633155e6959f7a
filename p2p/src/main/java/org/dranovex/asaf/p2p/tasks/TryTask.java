/*
 * Runs a task over and over on a scheduled executor, with a fixed delay between runs, until it has
 * run the given number of tries or an optional TaskResult reports success; it then cancels its own
 * schedule. start must be called to schedule it, and run cancels the ScheduledFuture that start
 * stored.
 */
package org.dranovex.asaf.p2p.tasks;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.osgi.service.log.LogService;

public class TryTask implements Runnable {
	private final ScheduledExecutorService executor;
	private final LogService logger;
	private final Thread task;
	private final String taskName;
	private final TaskResult result;
	private final long initialDelay;
	private final int tries;
	private final long delay;
	private final TimeUnit unit;
	private int tryCount = 0;
	private ScheduledFuture<?> execution;

	public TryTask(ScheduledExecutorService executor, LogService logger, Thread task) {
		this(executor, logger, task, null, 0, 5, 3, TimeUnit.SECONDS);
	}

	public TryTask(ScheduledExecutorService executor, LogService logger, Thread task, TaskResult result) {
		this(executor, logger, task, result, 0, 5, 3, TimeUnit.SECONDS);
	}

	public TryTask(ScheduledExecutorService executor, LogService logger, Thread task, long initialDelay) {
		this(executor, logger, task, null, initialDelay, 5, 3, TimeUnit.SECONDS);
	}

	public TryTask(ScheduledExecutorService executor, LogService logger, Thread task, TaskResult result, long initialDelay, int tries, long delay, TimeUnit unit) {
		this.executor = executor;
		this.logger = logger;
		this.task = task;
		this.taskName = task.getName();
		this.result = result;
		this.initialDelay = initialDelay;
		this.tries = tries;
		this.delay = delay;
		this.unit = unit;
	}

	@Override
	public void run() {
		// With the shorter constructors and no initial delay, five tries three seconds apart run
		// at about 0, 3, 6, 9 and 12 seconds, and the sixth scheduled run cancels. The result is
		// checked before each try, so success stops the retrying early.
		if ((result != null && result.isSuccess()) || tryCount == tries) {
			execution.cancel(false);
		} else {
			tryCount ++;
			// The Thread's run method is called directly on the executor thread, so no new thread
			// starts; if it throws, the executor drops all later runs.
			task.run();
		}
	}

	public void start() {
		execution = executor.scheduleWithFixedDelay(this, this.initialDelay,
				this.delay, this.unit);
	}
}
