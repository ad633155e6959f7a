package org.dranovex.asaf.core;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * The line at the bottom of the main window: the message of the running task on the left, and on
 * the right the icon that blinks while a new message waits. Clicking the blinking icon opens it.
 */
@SuppressWarnings("serial")
public class StatusBar extends JPanel {

	private final JLabel messageLabel = new JLabel(" ");

	private final JLabel blinkLabel = new JLabel();

	private final Timer blinkTimer;

	public StatusBar(final App app) {
		super(new BorderLayout());
		setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
		add(messageLabel, BorderLayout.CENTER);
		add(blinkLabel, BorderLayout.EAST);
		// the label keeps its size while the icon is off, so a click between blinks still hits it
		blinkLabel.setPreferredSize(new Dimension(16, 16));

		blinkTimer = new Timer(500, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				blinkLabel.setIcon(blinkLabel.getIcon() == null ? Constants.MESSAGE_ICON : null);
			}
		});
		blinkLabel.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (isBlinking()) {
					stopBlinkMessage();
					app.fireViewEvent("openMessage", null);
				}
			}
		});
	}

	public void setMessage(final String message) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				messageLabel.setText(message == null || message.isEmpty() ? " " : message);
			}
		});
	}

	public void blinkMessage() {
		blinkLabel.setIcon(Constants.MESSAGE_ICON);
		blinkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		blinkTimer.start();
	}

	public void stopBlinkMessage() {
		blinkTimer.stop();
		blinkLabel.setIcon(null);
		blinkLabel.setCursor(Cursor.getDefaultCursor());
	}

	public boolean isBlinking() {
		return blinkTimer.isRunning();
	}
}
