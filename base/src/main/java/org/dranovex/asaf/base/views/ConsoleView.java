/*
 * Shows the framework's log entries in a read-only, color-styled text pane, and in standalone mode
 * also redirects System.out and System.err into that pane. initView builds the two toolbar actions
 * and the pane, then registers LogWriter with the LogReaderService. Each entry is formatted by
 * display, colored by getLogStyle and queued onto the event dispatch thread by append. The two
 * inner output streams collect bytes and pass them through append on each flush. deactivate puts
 * back the streams captured when the class was loaded and unregisters the listener.
 */
package org.dranovex.asaf.base.views;

import aQute.bnd.annotation.component.Component;

import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.DockAction;
import bibliothek.gui.dock.action.LocationHint;
import bibliothek.gui.dock.action.actions.SimpleButtonAction;
import bibliothek.gui.dock.action.actions.SimpleSelectableAction;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogEntry;
import org.osgi.service.log.LogListener;
import org.osgi.service.log.LogReaderService;
import org.osgi.service.log.LogService;
import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppView;
import org.dranovex.asaf.core.Constants;
import org.dranovex.asaf.core.Utils;

@Component(provide = AppView.class)
public class ConsoleView extends AppView {

	/**
	 * Captured once at class initialization, before any redirection, so deactivate can restore the
	 * streams that were in place originally.
	 */
	private static PrintStream out = System.out;
	private static PrintStream err = System.err;
	
	private JTextPane consoleArea;
	private LogReaderService logReader;
	/**
	 * Kept in a field so the same listener instance that was registered can later be removed in
	 * deactivate.
	 */
	private LogWriter logWriter = new LogWriter();
	private SimpleSelectableAction showDebug;

	public ConsoleView() {
		super("console");
	}
	
	@Override
	public void initView(App app) {
		// With no app nothing is built and consoleArea stays null, so the view is marked as not
		// initialized.
		if (app == null) {
			setInited(false);
			return;
		}

		// The actions are offered at the left of the dockable's title area.
		DefaultDockActionSource actionSource = new DefaultDockActionSource(
            new LocationHint(LocationHint.DOCKABLE, LocationHint.LEFT)
        );
		
		actionSource.add(createClearButtonAction());
		actionSource.add(createShowDebugButtonAction());
		
		actionSource.addSeparator();

        intern().setActionOffers( actionSource );
		
		consoleArea = new JTextPane();
		consoleArea.setEditable(false);
		consoleArea.setCursor(new Cursor(Cursor.TEXT_CURSOR));
		JPanel contentPanel = new JPanel(new BorderLayout());
		// Added with no constraint, the pane goes into the BorderLayout center and fills the
		// panel.
		contentPanel.add(consoleArea);
		JScrollPane scrollPane = new JScrollPane(contentPanel);
		// Each scroll-arrow step moves 40 pixels.
		scrollPane.getVerticalScrollBar().setUnitIncrement(40);
		add(scrollPane);
		
		// The listener is registered before output is redirected, so log entries can reach the
		// pane before any standard output does.
		logReader = Utils.getService(bundleContext, LogReaderService.class);
		logReader.addLogListener(logWriter);
		
		// add console output stream
		if (Boolean.getBoolean("asaf.standalone"))
			setSystemOutputStream();
		
		setInited(true);
	}

	public void setSystemOutputStream() {
		// add console output stream
		try {
			// Autoflush makes println, and any write of a byte array or of a newline, call flush,
			// which is when text reaches the pane. A print("abc") without a newline stays buffered
			// until a later flush.
			PrintStream ps = new PrintStream(new ConsoleOutputStream(consoleArea), true, "UTF-8");
			PrintStream es = new PrintStream(new ErrorConsoleOutputStream(consoleArea), true, "UTF-8");
			// Replaces the streams for the whole JVM, not only for this bundle.
			System.setOut(ps);
			System.setErr(es);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	protected void deactivate(Map<String, Object> props, int code) {
		// Undoes the redirection from setSystemOutputStream, and stops listening to the log.
		System.setOut(out);
		System.setErr(err);
		if (logReader != null)
			logReader.removeLogListener(logWriter);
	}

	private SimpleSelectableAction createShowDebugButtonAction() {
		// A check action that starts selected, so debug entries show from the start. LogWriter
		// reads its state for each entry, so toggling it affects only later entries.
		showDebug = new SimpleSelectableAction.Check();
		showDebug.setText(rb.getString("showDebug.Action.text"));
		showDebug.setIcon(rb.getImageIcon("showDebug.Action.icon"));
		showDebug.setEnabled( true );
		showDebug.setSelected(true);

		return showDebug;
	}

	private DockAction createClearButtonAction() {
		final SimpleButtonAction action = new SimpleButtonAction();
		action.setText(rb.getString("clearConsole.Action.text"));
		action.setIcon(rb.getImageIcon("clearConsole.Action.icon"));
		action.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				StyledDocument doc = consoleArea.getStyledDocument();
				try {
					// Removes all text, so later appends start again at offset 0.
					doc.remove(0, doc.getLength());
				} catch (BadLocationException ex) {
					logger.log(LogService.LOG_ERROR, null, ex);
				}
			}
		});
		return action;
	}

	
	class LogWriter implements LogListener {
		public void logged(LogEntry entry) {
			// Debug entries are dropped while the toggle is off. All other levels always pass.
			if (entry.getLevel() == LogService.LOG_DEBUG && !showDebug.isSelected()) return;
			append(display(entry), getLogStyle(entry.getLevel()));
		}

	}

	/**
	 * Appends the text on the event dispatch thread, since log entries and output come from any
	 * thread and the pane may be changed and painted only there.
	 */
	private void append(final String text, final SimpleAttributeSet style) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					StyledDocument doc = consoleArea.getStyledDocument();
					doc.insertString(doc.getLength(), text, style);
					// Moving the caret to the end makes the pane scroll to the newest text.
					consoleArea.setCaretPosition(doc.getLength());
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
			}
		});
	}

	private String display(LogEntry entry) {
		StringBuffer logsString = new StringBuffer();

		// The header looks like "[ERROR] <date> Module: name, Service: ...", then a newline, then
		// the message.
		logsString.append("[").append(logLevelAsString(entry.getLevel())).append("] ");
		logsString.append(Constants.DF.format(new Date(entry.getTime()))).append(" ");
		logsString.append("Module: ").append(entry.getBundle().getSymbolicName());
		if (entry.getServiceReference() != null) {
			logsString.append(", Service: ");
			ServiceReference ref = entry.getServiceReference();
			String objectClass = ref.toString();
			// Keeps the text between the last '.' and the final character of the reference's
			// string form. For example, "{a.b.Foo}" yields "Foo". With no '.', it starts from
			// index 0.
			objectClass = objectClass.substring(objectClass.lastIndexOf('.') + 1, objectClass.length() - 1);
			// An entry about a service that has gone since has no service object any more.
			Object service = bundleContext.getService(ref);
			objectClass += "[" + (service == null ? "" : service.getClass().getName()) + "]";
			logsString.append(objectClass);
		}
		logsString.append('\n');
		// No newline is added after the message, so a stack trace starts directly after the
		// message text. The trailing two newlines leave a blank line between entries.
		if (entry.getMessage() != null)
			logsString.append(entry.getMessage());
		if (entry.getException() != null) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			entry.getException().printStackTrace(pw);
			logsString.append(sw.toString());
		}
		logsString.append("\n\n");
		return logsString.toString();
	}

	/**
	 * Unknown level numbers are labeled INFO.
	 */
	private String logLevelAsString(int logLevel) {
		switch (logLevel) {
		case LogService.LOG_DEBUG:
			return "DEBUG";
		case LogService.LOG_ERROR:
			return "ERROR";
		case LogService.LOG_INFO:
			return "INFO";
		case LogService.LOG_WARNING:
			return "WARNING";
		default:
			return "INFO";
		}
	}

	private SimpleAttributeSet getLogStyle(int level) {
		// Debug and unrecognized levels leave the set empty, so that text uses the pane's default
		// color.
		SimpleAttributeSet style = new SimpleAttributeSet();
		switch (level) {
		case LogService.LOG_DEBUG:
			break;
		case LogService.LOG_ERROR:
			StyleConstants.setForeground(style, Color.RED);
			break;
		case LogService.LOG_WARNING:
			StyleConstants.setForeground(style, Color.MAGENTA);
			break;
		case LogService.LOG_INFO:
			StyleConstants.setForeground(style, Color.GRAY);
			break;
		// level used for standard output
		case Constants.LOG_STANDARD:
			// Standard output is shown in dark blue, which keeps it apart from the gray INFO
			// entries.
			StyleConstants.setForeground(style, Color.BLUE.darker());
			break;
		
		}
		return style;
	}

	class ConsoleOutputStream extends OutputStream
	{
		private JTextPane consoleArea;
	    ByteArrayOutputStream buffer;

	    public ConsoleOutputStream(JTextPane consoleArea) throws IOException 
	    {
	    	// Bytes collect here until flush and are not decoded per byte.
	    	buffer = new ByteArrayOutputStream();
	       this.consoleArea = consoleArea;
	    }


	    public void write(int data) throws IOException 
	    {
	       // OutputStream's default array writes call this once per byte, so whole arrays land in
	       // the buffer too.
	       buffer.write(data);
	    }


	    /**
	     * Flushes this output stream and forces any buffered output bytes to be
	     * written out to the stream.
	     */
	    public void flush() throws IOException {
	        try {
				// The whole buffer is decoded at flush, so a multi-byte UTF-8 character split
				// across write calls still comes out whole.
				ConsoleView.this.append(buffer.toString("utf-8"), ConsoleView.this.getLogStyle(Constants.LOG_STANDARD));
		        // Reset after handing the text off, so each flush appends only the bytes written
		        // since the last one. A flush with an empty buffer appends an empty string.
		        buffer.reset();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

	    }

	}

	class ErrorConsoleOutputStream extends OutputStream
	{
		private JTextPane consoleArea;
	    ByteArrayOutputStream buffer;

	    public ErrorConsoleOutputStream(JTextPane consoleArea) throws IOException 
	    {
	    	buffer = new ByteArrayOutputStream();
	       this.consoleArea = consoleArea;
	    }


	    public void write(int data) throws IOException 
	    {
	       buffer.write(data);

	    }


	    /**
	     * Flushes this output stream and forces any buffered output bytes to be
	     * written out to the stream.
	     */
	    public void flush() throws IOException {
	        try {
				// Same path as the standard stream, but styled with the error level, so stderr
				// text shows in red.
				ConsoleView.this.append(buffer.toString("utf-8"), ConsoleView.this.getLogStyle(LogService.LOG_ERROR));
		        buffer.reset();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

	    }

	}

}
