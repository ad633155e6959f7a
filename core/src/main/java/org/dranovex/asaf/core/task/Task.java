package org.dranovex.asaf.core.task;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import javax.swing.SwingWorker;

import org.dranovex.asaf.core.ResourceMap;

/**
 * A background job. doInBackground runs on a worker thread; succeeded or failed, then finished,
 * run on the event dispatch thread, and the listeners hear of each step in that order.
 */
public abstract class Task<T, V> extends SwingWorker<T, V> {

	protected final ResourceMap resourceMap;

	private final List<TaskListener<T, V>> taskListeners = new CopyOnWriteArrayList<TaskListener<T, V>>();

	public Task(ResourceMap resourceMap) {
		this.resourceMap = resourceMap;
		addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if ("state".equals(evt.getPropertyName()) && evt.getNewValue() == StateValue.STARTED) {
					for (TaskListener<T, V> listener : taskListeners)
						listener.doInBackground(new TaskEvent<Void>(Task.this, null));
				}
			}
		});
	}

	public void addTaskListener(TaskListener<T, V> listener) {
		taskListeners.add(listener);
	}

	/**
	 * Tells what the task is doing; the "message" property carries the text.
	 */
	protected void message(String text) {
		firePropertyChange("message", null, text);
	}

	protected void succeeded(T result) {
	}

	protected void failed(Throwable cause) {
		cause.printStackTrace();
	}

	protected void finished() {
	}

	@Override
	protected final void done() {
		try {
			T result = get();
			succeeded(result);
			for (TaskListener<T, V> listener : taskListeners)
				listener.succeeded(new TaskEvent<T>(this, result));
		} catch (ExecutionException e) {
			fail(e.getCause());
		} catch (Exception e) {
			// interrupted or cancelled
			fail(e);
		} finally {
			finished();
			for (TaskListener<T, V> listener : taskListeners)
				listener.finished(new TaskEvent<Void>(this, null));
		}
	}

	private void fail(Throwable cause) {
		failed(cause);
		for (TaskListener<T, V> listener : taskListeners)
			listener.failed(new TaskEvent<Throwable>(this, cause));
	}
}
