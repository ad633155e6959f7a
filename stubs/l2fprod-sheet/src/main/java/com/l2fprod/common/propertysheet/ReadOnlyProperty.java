/*
 * Stand-in for com.l2fprod.common.propertysheet.ReadOnlyProperty of the l2fprod property sheet,
 * which no registry serves. Only the members the program calls.
 */
package com.l2fprod.common.propertysheet;

/**
 * A row that shows a name and cannot be edited, such as the heading of nested rows.
 */
public class ReadOnlyProperty extends DefaultProperty {

	public ReadOnlyProperty(String name, String displayName, String category) {
		setName(name);
		setDisplayName(displayName);
		setCategory(category);
	}

	@Override
	public boolean isEditable() {
		return false;
	}
}
