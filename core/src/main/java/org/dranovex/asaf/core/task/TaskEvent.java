package org.dranovex.asaf.core.task;

import java.util.EventObject;

/**
 * What a {@link Task} tells its listeners: the task and the value of the step.
 */
@SuppressWarnings("serial")
public class TaskEvent<T> extends EventObject {

	private final T value;

	public TaskEvent(Task<?, ?> source, T value) {
		super(source);
		this.value = value;
	}

	public T getValue() {
		return value;
	}
}
