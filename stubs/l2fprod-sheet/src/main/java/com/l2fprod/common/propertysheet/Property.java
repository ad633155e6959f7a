/*
 * Stand-in for com.l2fprod.common.propertysheet.Property of the l2fprod property sheet, which no
 * registry serves. Only the members the program and the stand-in sheet call.
 */
package com.l2fprod.common.propertysheet;

import java.beans.PropertyChangeListener;

/**
 * One row of a property sheet: a named value that may hold nested rows.
 */
public interface Property {

	String getDisplayName();

	Class<?> getType();

	Object getValue();

	/**
	 * Sets the value and tells the property's listeners.
	 */
	void setValue(Object value);

	boolean isEditable();

	Property[] getSubProperties();

	void readFromObject(Object object);

	void writeToObject(Object object);

	void addPropertyChangeListener(PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);
}
