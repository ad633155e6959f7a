package org.dranovex.asaf.core;

import javax.swing.Action;

/**
 * Reads a display text in which '&' marks the mnemonic, so "&File" shows "File" with F underlined.
 */
public class MnemonicText {

	public static void configure(Action action, String text) {
		int index = text.indexOf('&');
		if (index >= 0 && index + 1 < text.length()) {
			text = text.substring(0, index) + text.substring(index + 1);
			action.putValue(Action.MNEMONIC_KEY, (int) Character.toUpperCase(text.charAt(index)));
			action.putValue(Action.DISPLAYED_MNEMONIC_INDEX_KEY, index);
		}
		action.putValue(Action.NAME, text);
	}
}
