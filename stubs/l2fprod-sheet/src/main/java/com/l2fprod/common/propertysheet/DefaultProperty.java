/*
 * Stand-in for com.l2fprod.common.propertysheet.DefaultProperty of the l2fprod property sheet, which
 * no registry serves. Only the members the program and the stand-in sheet call.
 */
package com.l2fprod.common.propertysheet;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

/**
 * A property holding its value itself. A row without a type has no editor.
 */
public class DefaultProperty implements Property {

	private String name;

	private String displayName;

	private String category;

	private Class<?> type;

	private Object value;

	private List<Property> subProperties = new ArrayList<Property>();

	private PropertyChangeSupport listeners = new PropertyChangeSupport(this);

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * The stand-in shows no descriptions.
	 */
	public void setShortDescription(String shortDescription) {
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public Class<?> getType() {
		return type;
	}

	public void setType(Class<?> type) {
		this.type = type;
	}

	public Object getValue() {
		return value;
	}

	/**
	 * Sets the value without telling the listeners, as when the value is read from an object.
	 */
	public void initializeValue(Object value) {
		this.value = value;
	}

	public void setValue(Object value) {
		Object old = this.value;
		this.value = value;
		listeners.firePropertyChange("value", old, value);
	}

	public boolean isEditable() {
		return true;
	}

	public void addSubProperty(Property subProperty) {
		subProperties.add(subProperty);
	}

	public Property[] getSubProperties() {
		return subProperties.toArray(new Property[subProperties.size()]);
	}

	/**
	 * A plain property holds no value of the object; its nested rows read theirs from it.
	 */
	public void readFromObject(Object object) {
		for (Property subProperty : subProperties)
			subProperty.readFromObject(object);
	}

	public void writeToObject(Object object) {
		for (Property subProperty : subProperties)
			subProperty.writeToObject(object);
	}

	public void addPropertyChangeListener(PropertyChangeListener listener) {
		listeners.addPropertyChangeListener(listener);
	}

	public void removePropertyChangeListener(PropertyChangeListener listener) {
		listeners.removePropertyChangeListener(listener);
	}
}
