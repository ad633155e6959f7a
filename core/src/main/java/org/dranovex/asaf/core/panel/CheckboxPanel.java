/*
 * Shows one labelled check box whose label text comes from the resource key title + ".Label.text",
 * and reports each selection change to the owning PanelContainer through panelChanged, which marks
 * it modified. The three short constructors delegate to the full one, defaulting editable to true
 * and, for the title-only form, the initial selection to true.
 */
package org.dranovex.asaf.core.panel;

import java.awt.BorderLayout;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

public class CheckboxPanel extends Panel {

	private static final long serialVersionUID = -3308632948998653506L;

	protected String title;

	protected JCheckBox jcb;

	protected boolean defaultValue;

	public CheckboxPanel(final PanelContainer pc, Object owner, final String title) {
		this(pc, owner, title, true, true);
	}

	public CheckboxPanel(final PanelContainer pc, Object owner, final String title,
						 boolean defaultValue) {
		this(pc, owner, title, true, defaultValue);
	}

	public CheckboxPanel(final PanelContainer pc, Object owner, boolean defaultValue) {
		this(pc, owner, null, true, defaultValue);
	}

	public CheckboxPanel(final PanelContainer pc, Object owner, final String title,
						 boolean isEditable, boolean defaultValue) {
		super(pc, owner);

		setLayout(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		this.title = title;
		this.defaultValue = defaultValue;

		// The leading space separates the label text from the check box placed to its west.
		JLabel titleLabel = new JLabel(" " + rb.getString(title + ".Label.text"));

		jcb = new JCheckBox();
		jcb.setBorder(BorderFactory.createEmptyBorder());
		jcb.setSelected(defaultValue);
		jcb.setEnabled(isEditable);

		// An item listener fires for setSelected calls as well as clicks, so both flag the
		// container as modified; the initial setSelected above runs before it is attached.
		jcb.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				pc.panelChanged();
			}
		});

		add(jcb, BorderLayout.WEST);
		add(Box.createHorizontalGlue(), BorderLayout.EAST);
		add(titleLabel, BorderLayout.CENTER);
	}

	public JCheckBox getCheckBox() {
		return jcb;
	}

	public boolean isSelected() {
		return jcb.isSelected();
	}

	public void setSelected(boolean isSelected) {
		jcb.setSelected(isSelected);
	}

	public void addActionListener(ActionListener listener) {
		jcb.addActionListener(listener);
	}

	/**
	 * Overridden so that disabling the panel also disables the check box, which JPanel.setEnabled
	 * alone does not do.
	 */
	public void setEnabled(boolean isEnabled) {
		super.setEnabled(isEnabled);
		jcb.setEnabled(isEnabled);
	}
}
