package org.dranovex.asaf.core.panel;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * A titled text field. The label text comes from the key title + ".Label.text"; a null title shows
 * the field alone. Widths and height of 0 leave the sizes to the layout.
 */
public class TextPanel extends Panel {

	private static final long serialVersionUID = 2134885432211359731L;

	protected JTextField textField;

	public TextPanel(PanelContainer pc, Object owner, String title, String text, boolean isEnabled) {
		this(pc, owner, title, false, text, 0, 0, 0, isEnabled);
	}

	public TextPanel(PanelContainer pc, Object owner, String title, String text, int labelWidth,
			boolean isEnabled) {
		this(pc, owner, title, false, text, labelWidth, 0, 0, isEnabled);
	}

	public TextPanel(PanelContainer pc, Object owner, String title, boolean labelOnTop, String text,
			int textWidth, int height, boolean isEnabled) {
		this(pc, owner, title, labelOnTop, text, 0, textWidth, height, isEnabled);
	}

	/**
	 * @param labelOnTop
	 *            true puts the label above the field instead of before it
	 */
	public TextPanel(PanelContainer pc, Object owner, String title, boolean labelOnTop, String text,
			int labelWidth, int textWidth, int height, boolean isEnabled) {
		super(pc, owner);
		setLayout(new BorderLayout(5, 0));
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		if (title != null) {
			JLabel label = new JLabel(rb.getString(title + ".Label.text"));
			if (labelWidth > 0)
				label.setPreferredSize(new Dimension(labelWidth, label.getPreferredSize().height));
			add(label, labelOnTop ? BorderLayout.NORTH : BorderLayout.WEST);
		}

		textField = new JTextField(text == null ? "" : text);
		if (textWidth > 0 || height > 0) {
			Dimension size = textField.getPreferredSize();
			textField.setPreferredSize(new Dimension(textWidth > 0 ? textWidth : size.width,
					height > 0 ? height : size.height));
		}
		textField.setEnabled(isEnabled);
		add(textField, BorderLayout.CENTER);
	}

	/**
	 * Every edit of the text runs the panel's validateInput.
	 */
	public void addValidation(Panel panel) {
		textField.getDocument().addDocumentListener(panel.documentListener);
	}

	public String getText() {
		return textField.getText();
	}

	public void setText(String text) {
		textField.setText(text);
	}

	/**
	 * JPanel.setEnabled does not reach child components, so the field is switched explicitly.
	 */
	public void setEnabled(boolean isEnabled) {
		super.setEnabled(isEnabled);
		textField.setEnabled(isEnabled);
	}
}
