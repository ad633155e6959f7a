/*
 * Connects a Task's property events to a StatusBar. Each execute call adds one listener to the
 * task and then starts it: a "message" event sets the bar's text, and a "state" event that finds
 * the task done clears it.
 */
package org.dranovex.asaf.core.task;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.dranovex.asaf.core.StatusBar;

/**
 * Runs tasks in the background and shows their messages in the status bar.
 */
public class TaskService {

	private final StatusBar statusBar;

	public TaskService(StatusBar statusBar) {
		this.statusBar = statusBar;
	}

	public void execute(final Task<?, ?> task) {
		task.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if ("message".equals(evt.getPropertyName()))
					statusBar.setMessage((String) evt.getNewValue());
				else if ("state".equals(evt.getPropertyName()) && task.isDone())
					statusBar.setMessage(null);
			}
		});
		// The listener is added before this call, so it hears even the task's first state change.
		task.execute();
	}
}
