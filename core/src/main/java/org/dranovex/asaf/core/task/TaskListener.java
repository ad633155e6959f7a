package org.dranovex.asaf.core.task;

/**
 * Listens to the steps of a {@link Task}. All calls come on the event dispatch thread.
 */
public interface TaskListener<T, V> {

	/** The background work has started. */
	public void doInBackground(TaskEvent<Void> event);

	/** The work ended with the result in the event. */
	public void succeeded(TaskEvent<T> event);

	/** The work threw the exception in the event. */
	public void failed(TaskEvent<Throwable> event);

	/** The task is over, whether it succeeded or failed. */
	public void finished(TaskEvent<Void> event);

	/**
	 * Does nothing on each step; subclasses override the steps they need.
	 */
	public static class Adapter<T, V> implements TaskListener<T, V> {

		public void doInBackground(TaskEvent<Void> event) {
		}

		public void succeeded(TaskEvent<T> event) {
		}

		public void failed(TaskEvent<Throwable> event) {
		}

		public void finished(TaskEvent<Void> event) {
		}
	}
}
