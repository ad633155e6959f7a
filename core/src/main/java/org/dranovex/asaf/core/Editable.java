package org.dranovex.asaf.core;

import java.awt.event.ActionEvent;

/**
 * Each is* check tells whether the matching cut, copy, paste or delete call applies to the current
 * state.
 */
public interface Editable {

	/**
	 * Checks if the selection can be cut.
	 */
	public boolean isCuttable();

	/**
	 * Checks if the selection can be copied.
	 */
	public boolean isCopyable();

	/**
	 * Checks if the clipboard can be pasted.
	 */
	public boolean isPastable();

	/**
	 * Checks if the selection can be deleted.
	 */
	public boolean isDeletable();

	/** 
	 * Cuts selection to clipboard.
	 */
	public void cut(ActionEvent e);

	/**
	 * Copies selection to clipboard.
	 */
	public void copy(ActionEvent e);

	/**
	 * Pastes the clipboard content.
	 */
	public void paste(ActionEvent e);

	/**
	 * Delete the current selection.
	 */
	public void delete(ActionEvent e);
}
