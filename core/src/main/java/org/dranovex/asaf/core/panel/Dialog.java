/*
 * Base for modal dialogs that edit one object in a PanelContainer above an OK/Cancel button row. A
 * subclass's init, run from the constructor, must set panelContainer before any show call. Every
 * show overload funnels into the six-argument form, which rebuilds the buttons and content, has
 * the container build the panel for the input, and opens the dialog. OK, Enter and Ctrl/Cmd+Enter
 * run save, which applies the panel; Cancel, Escape and the window close button run close, which
 * may ask about unsaved changes. A validation error disables OK and with it the keyboard save.
 */
package org.dranovex.asaf.core.panel;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.ResourceMap;
import org.dranovex.asaf.core.SystemInfo;

public abstract class Dialog extends JDialog {

	private static final long serialVersionUID = 2649536323076602437L;

	protected App app;

	protected ResourceMap rb;

	protected PanelContainer panelContainer;

	protected Panel parentPanel;

	protected JButton buttonOpt;

	protected JButton buttonOK;

	protected WindowListener close = new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
			close();
		}
	};

	protected ActionListener cancel = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			close();
		}
	};

	protected ActionListener ok = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			save();
		}
	};

	public Dialog(App app) {
		// No owner frame and modal, so setVisible(true) in setDialogVisible blocks until save or
		// close hides the dialog.
		super((Frame) null, true);
		this.app = app;
		// The locale bundle is looked up in the subclass's own package, so each dialog subclass
		// uses its own resources.
		rb = ResourceMap.getBundle(getClass().getPackage().getName() + ".resources.locale",
				getClass().getClassLoader());
		ImageIcon icon = rb.getImageIcon("App.icon");
		if (icon != null)
			setIconImage(icon.getImage());
		init();
	}

	protected abstract void init();

	public Dialog show(Object input) {
		return show(null, true, null, null, input, "");
	}

	public Dialog show(Object input, String title) {
		return show(null, true, null, null, input, title);
	}

	public Dialog show(Panel parentPanel, Object input, String title) {
		return show(parentPanel, true, null, null, input, title);
	}

	public Dialog show(Panel parentPanel, boolean saveRequired, Object input, String title) {
		return show(parentPanel, saveRequired, null, null, input, title);
	}

	public Dialog show(Panel parentPanel, String optKey, Object input, String title) {
		return show(parentPanel, true, null, optKey, input, title);
	}

	public Dialog show(boolean saveRequired, Object input, String title) {
		return show(null, saveRequired, null, null, input, title);
	}

	public Dialog show(boolean saveRequired, String okKey, Object input, String title) {
		return show(null, saveRequired, okKey, null, input, title);
	}

	public Dialog show(String optKey, Object input, String title) {
		return show(null, true, null, optKey, input, title);
	}

	/**
	 * okKey, when given, is used as-is as the OK label's resource key, while optKey gets
	 * ".Button.text" appended; a null optKey adds no option button.
	 */
	public Dialog show(Panel parentPanel, boolean saveRequired, String okKey, String optKey,
			Object input, String title) {
		this.parentPanel = parentPanel;
		panelContainer.setSaveRequired(saveRequired);
		buildDialog(okKey, optKey);
		editObject(input, title);
		return this;
	}

	public void editObject(Object input, String title) {
		panelContainer.setPanel(input, title);
		setTitle(rb.getString(title + ".Dialog.title"));
		setDialogVisible();
	}

	/**
	 * Only a dialog not yet visible is centred and shown; a later editObject on an open dialog
	 * just resizes it to the new panel.
	 */
	protected void setDialogVisible() {
		setSize(panelContainer.getDisplay().getSize());
		pack();
		if (!isVisible()) {
			setLocationRelativeTo(getParent());
			setVisible(true);
		}
	}

	protected void buildDialog(String okKey, String optKey) {
		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));

		buttonOK = new JButton(rb.getString(okKey == null ? "ok.Button.text" : okKey));

		JButton buttonCancel = new JButton(rb.getString("cancel.Button.text"));

		if (optKey != null) {
			buttonOpt = new JButton(rb.getString(optKey + ".Button.text"));
			buttonPanel.add(Box.createHorizontalStrut(4));
			buttonPanel.add(buttonOpt);
		}

		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(buttonOK);
		buttonPanel.add(Box.createHorizontalStrut(4));
		buttonPanel.add(buttonCancel);
		buttonPanel.add(Box.createHorizontalStrut(4));

		Container cp = getContentPane();
		// Clearing the content pane lets show be called again on the same dialog without stacking
		// old rows.
		cp.removeAll();
		cp.setLayout(new BoxLayout(cp, BoxLayout.Y_AXIS));
		cp.add(panelContainer);
		cp.add(Box.createVerticalStrut(5));
		cp.add(buttonPanel);

		buttonOK.addActionListener(ok);
		buttonCancel.addActionListener(cancel);

		// The close listener is added once; a repeated buildDialog would otherwise run close
		// several times per window-close click.
		List<WindowListener> list = Arrays.asList(getWindowListeners());
		if (!list.contains(close)) {
			addWindowListener(close);
		}

		// Both Enter and Ctrl+Enter (Cmd+Enter on macOS) run the same save action as the OK
		// button, and like it do nothing while it is disabled.
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, false), "OK");
		// Get the OK menu shortcut keys for MAC or Windows
		int modifiers = InputEvent.CTRL_DOWN_MASK;
		if (SystemInfo.isMacOS()) {
			modifiers = InputEvent.META_DOWN_MASK;
		}
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, modifiers, false), "OK");
		// Unlike a click on buttonOK, which Swing ignores while it is disabled, this key action
		// runs regardless, so it checks isOK itself.
		getRootPane().getActionMap().put("OK", new AbstractAction() {

			private static final long serialVersionUID = -2256093034173353601L;

			@Override
			public void actionPerformed(ActionEvent evt) {
				if (isOK())
					ok.actionPerformed(evt);
			}

		});

		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, false), "Cancel");
		getRootPane().getActionMap().put("Cancel", new AbstractAction() {
			private static final long serialVersionUID = -2256095034193353601L;

			@Override
			public void actionPerformed(ActionEvent evt) {
				cancel.actionPerformed(evt);
			}

		});

		// Window closing is left to the close listener so that close can keep the dialog open.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		setResizable(true);
		buttonOK.setDefaultCapable(true);
		getRootPane().setDefaultButton(buttonOK);
	}

	public PanelContainer getPanelContainer() {
		return panelContainer;
	}

	public Panel getParentPanel() {
		return parentPanel;
	}

	public App getApp() {
		return app;
	}

	public ResourceMap getResourceMap() {
		return rb;
	}

	public JButton getOptionButton() {
		return buttonOpt;
	}

	/**
	 * Applies the panel unconditionally, then marks the selected file tab modified only if the
	 * panel changed and saving is required.
	 */
	public void save() {
		panelContainer.apply();
		if (panelContainer.isModified() && panelContainer.isSaveRequired()) {
			app.getSelectedFileTab().setModified(true);
		}
		setVisible(false);
		dispose();
	}

	public void close() {
		// The prompt appears only for a changed, save-required panel with OK enabled. YES has
		// showModifiedWarning apply the panel and the tab is marked modified; NO closes without
		// applying; CANCEL or dismissing the prompt keeps the dialog open.
		if (panelContainer.isModified() && panelContainer.isSaveRequired() && isOK()) {
			int response = panelContainer.showModifiedWarning();
			if (response == JOptionPane.CANCEL_OPTION) {
				return;
			} else if (response == JOptionPane.YES_OPTION) {
				app.getSelectedFileTab().setModified(true);
			} else if (response == JOptionPane.CLOSED_OPTION) {
				return;
			}
		}
		setVisible(false);
		dispose();
	}

	/**
	 * Besides OK and the keyboard save, this also gates the unsaved-changes prompt in close.
	 */
	public void setHasValidationError(boolean hasError) {
		buttonOK.setEnabled(!hasError);
	}

	public boolean isOK() {
		return buttonOK.isEnabled();
	}

}
