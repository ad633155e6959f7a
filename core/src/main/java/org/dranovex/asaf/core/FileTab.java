/*
 * Shows one file in a dockable editor tab with syntax highlighting, tracks unsaved edits, and
 * keeps the application's file and edit state in step with it. The constructor stores the file and
 * the services, installs the close actions and the focus listener, and then builds the layout: an
 * optional search bar, the text pane with its outline tree and gutter, and an error strip. Each
 * document edit sets the modified flag, which adds "*" to the title and refreshes the
 * application's "file" state. Caret and undo changes refresh its "edit" state. Many methods walk
 * the parent dock station's dockables to find sibling tabs by file, position, modified state or
 * missing file on disk.
 */
package org.dranovex.asaf.core;

import bibliothek.extension.gui.dock.theme.eclipse.EclipseTabDockAction;
import bibliothek.gui.DockStation;
import bibliothek.gui.Dockable;
import bibliothek.gui.dock.action.DefaultDockActionSource;
import bibliothek.gui.dock.action.actions.SeparatorAction;
import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.DefaultMultipleCDockable;
import bibliothek.gui.dock.common.action.predefined.CCloseAction;
import bibliothek.gui.dock.common.event.CFocusListener;
import bibliothek.gui.dock.common.intern.CControlAccess;
import bibliothek.gui.dock.common.intern.CDockable;
import bibliothek.gui.dock.common.intern.CommonDockable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.fife.rsta.ac.AbstractSourceTree;
import org.fife.rsta.ac.LanguageSupportFactory;
import org.fife.rsta.ac.java.tree.JavaOutlineTree;
import org.fife.rsta.ac.js.tree.JavaScriptOutlineTree;
import org.fife.rsta.ac.xml.tree.XmlOutlineTree;
import org.fife.ui.rsyntaxtextarea.ErrorStrip;
import org.fife.ui.rsyntaxtextarea.FileLocation;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rsyntaxtextarea.TextEditorPane;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rtextarea.Gutter;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.RUndoManager;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;
import org.osgi.framework.BundleContext;

/**
 * The file tab of workspace.
 * 
 */
public class FileTab extends DefaultMultipleCDockable implements Editable {

	/**
	 * Used to look up the App and Theme services.
	 */
	protected BundleContext bundleContext;

	/**
	 * Null when no App was passed and App was not yet ready at construction; the focus listener
	 * fetches it the first time the tab gains focus.
	 */
	protected App app;

	/**
	 * Localized strings and icons, loaded from the "resources.locale" bundle of this package with
	 * this class's loader.
	 */
	protected ResourceMap rb;

	/**
	 * Built by createTextPane during construction; isReadOnly treats a null pane as read-only.
	 */
	protected TextEditorPane pane;

	/**
	 * Set only for the Java, JavaScript and XML styles, so getNavigator returns null for any other
	 * file type.
	 */
	protected AbstractSourceTree sourceTree;

	/** {@link File} associated with this document. */
	private File file;

	/**
	 * Root used by getFilePath to shorten the path; may be null.
	 */
	private File project;

	/** Whether the content of the document has changed. */
	private boolean modified = false;

	/**
	 * Editable combo that keeps the search history; addItemToCombo adds each distinct term only
	 * once.
	 */
	private JComboBox searchCB = new JComboBox();
	/**
	 * These are read afresh on every search; "mark all" starts selected.
	 */
	private JCheckBox caseCB, wordCB, markAllCB, regexCB;

	/**
	 * Insert, remove and attribute changes all end in setModified(true). reload detaches this
	 * listener while it loads, so reading from disk does not mark the tab dirty.
	 */
	protected DocumentListener documentListener = new DocumentListener() {

		/**
		 * {@inheritDoc}
		 * 
		 * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
		 */
		public void insertUpdate(final DocumentEvent e) {
			changedUpdate(e);
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
		 */
		public void removeUpdate(final DocumentEvent e) {
			changedUpdate(e);
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
		 */
		public void changedUpdate(final DocumentEvent e) {
			// setModified does work only when the flag flips, so repeated keystrokes do nothing
			// after the first one.
			FileTab.this.setModified(true);
		}
	};

	/**
	 * An activated link with a URL is opened through Utils; a link with no URL only gives the
	 * look-and-feel error feedback.
	 */
	private HyperlinkListener hyperlinkListener = new HyperlinkListener() {

		public void hyperlinkUpdate(final HyperlinkEvent e) {
			if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
				URL url = e.getURL();
				if (url == null) {
					UIManager.getLookAndFeel().provideErrorFeedback(null);
				} else {
					Utils.openURL(url.toString());
				}
			}
		}
	};

	/**
	 * When the tab gains focus, it becomes the App's selected tab, the frame title shows its path,
	 * the "file" and "edit" states are refreshed and "selectFile" is fired with its file. The cast
	 * holds because the listener is attached only to this tab.
	 */
	private CFocusListener focusListener = new CFocusListener() {
		@Override
		public void focusGained(CDockable dockable) {
			// Fetches the App lazily for tabs built before App was ready.
			if (app == null)
				app = Utils.getService(bundleContext, App.class);
			if (app != null) {
				final FileTab fileTab = (FileTab) dockable;
				app.setSelectedFileTab(fileTab);
				app.setFrameTitle(fileTab.getFilePath(), fileTab.getFile());
				app.refreshState("file");
				app.refreshState("edit");
				app.fireViewEvent("selectFile", fileTab.getFile());
			}
		}

		@Override
		public void focusLost(CDockable dockable) {
		}
	};

	/**
	 * Convenience constructors delegate with no App, and with the search bar on unless told
	 * otherwise.
	 */
	public FileTab(final BundleContext context, final File file) {
		this(null, context, file, null, true);
	}

	public FileTab(final BundleContext context, final File file, final File project) {
		this(null, context, file, project, true);
	}

	public FileTab(final BundleContext context, final File file, final File project, boolean searchPanel) {
		this(null, context, file, project, searchPanel);
	}

	/**
	 * The file, project and resource map must be assigned before initMainPane, because
	 * createTextPane and initStyle read the file and rb. The checkboxes are created before it as
	 * well, because createSearchPanel places them in the bar.
	 */
	public FileTab(App app, final BundleContext context, final File file, final File project, boolean searchPanel) {
		super(null);
		this.bundleContext = context;
		if (app != null)
			this.app = app;
		else if (App.isReady())
			this.app = Utils.getService(context, App.class);
		// For this package the bundle name is "org.dranovex.asaf.core.resources.locale".
		this.rb = ResourceMap.getBundle(getClass().getPackage().getName() + ".resources.locale", getClass()
				.getClassLoader());
		this.file = file;
		this.project = project;
		setExternalizable(false);
		setCloseable(true);

		// The tab's menu offers the two CloseFileTabsAction variants, followed by a menu
		// separator.
		DefaultDockActionSource source = new DefaultDockActionSource();
		source.add(new CloseFileTabsAction(this, true).intern());
		source.add(new CloseFileTabsAction(this).intern());
		source.add(SeparatorAction.MENU_SEPARATOR);
		intern().setActionOffers(source);

		this.addFocusListener(focusListener);

		caseCB = new JCheckBox(rb.getString("case.Label.text"));
		wordCB = new JCheckBox(rb.getString("word.Label.text"));
		markAllCB = new JCheckBox(rb.getString("markAll.Label.text"), true);
		regexCB = new JCheckBox(rb.getString("regex.Label.text"));

		initMainPane(searchPanel);
	}

	/**
	 * The close button of the tab closes it through closeTab, which asks to save a modified file.
	 */
	@Override
	public void setControlAccess(CControlAccess control) {
		// The close action is installed only once a control is attached, and only if none is set
		// yet, so later calls keep the first CloseTabAction.
		if (control != null && getAction(ACTION_KEY_CLOSE) == null)
			putAction(ACTION_KEY_CLOSE, new CloseTabAction(control.getOwner()));
		super.setControlAccess(control);
	}

	/**
	 * The annotation keeps the button on the tab, where the theme puts the default close action.
	 */
	@EclipseTabDockAction
	private class CloseTabAction extends CCloseAction {
		CloseTabAction(CControl control) {
			super(control);
		}

		@Override
		public void close(CDockable dockable) {
			// Routes the tab's close button through the save prompt and the selection of the next
			// tab.
			closeTab();
		}
	}

	// This document has been modified and has not been saved?
	public boolean isModified() {
		return modified;
	}

	public boolean isSavable() {
		return true;
	}

	public boolean isReadOnly() {
		return pane == null ? true : pane.isReadOnly();
	}

	/**
	 * Counts as single when there is no parent, when the parent holds one dockable, or when it
	 * holds two and the one at index 0 is not a FileTab. For example, a non-file view at 0 with
	 * this tab at 1 gives true. Every child is cast to CommonDockable.
	 */
	public boolean isSingleTab() {
		DockStation parentStation = this.intern().getDockParent();
		if (parentStation == null || parentStation.getDockableCount() == 1) {
			return true;
		} else if (parentStation.getDockableCount() == 2) {
			Dockable d = parentStation.getDockable(0);
			if (!(((CommonDockable) d).getDockable() instanceof FileTab)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks whether an open tab (this one or a sibling) holds the file, not whether the file
	 * exists on disk.
	 */
	public boolean isFileExists(File file) {
		if (getFileTab(file) != null)
			return true;
		return false;
	}

	/**
	 * Cycles through the station's dockables with wrap-around. With 3 tabs, next from index 2
	 * gives index 0, and previous from index 0 gives index 2. A dockable there that is no FileTab
	 * gives null.
	 */
	public FileTab getFileTab(boolean next) {
		DockStation parentStation = this.intern().getDockParent();
		if (parentStation == null) {
			return null;
		}
		int index = this.getFileTabIndex();
		if (next) {
			if (index + 1 < parentStation.getDockableCount()) {
				CDockable d = ((CommonDockable) parentStation.getDockable(index + 1)).getDockable();
				return d instanceof FileTab ? (FileTab) d : null;
			} else {
				CDockable d = ((CommonDockable) parentStation.getDockable(0)).getDockable();
				return d instanceof FileTab ? (FileTab) d : null;
			}
		} else {
			if (index - 1 >= 0) {
				CDockable d = ((CommonDockable) parentStation.getDockable(index - 1)).getDockable();
				return d instanceof FileTab ? (FileTab) d : null;
			} else {
				CDockable d = ((CommonDockable) parentStation.getDockable(parentStation.getDockableCount() - 1))
						.getDockable();
				return d instanceof FileTab ? (FileTab) d : null;
			}
		}
	}

	/**
	 * Prefers the right neighbour, then the left. A neighbour that is not a FileTab is skipped.
	 * For tabs [A, B, C], B gives C and C gives B; a lone tab gives null.
	 */
	private FileTab getNearbyFileTab() {
		DockStation parentStation = this.intern().getDockParent();
		if (parentStation == null) {
			return null;
		}
		int index = this.getFileTabIndex();
		if (index + 1 < parentStation.getDockableCount()
				&& ((CommonDockable) parentStation.getDockable(index + 1)).getDockable() instanceof FileTab) {
			return (FileTab) ((CommonDockable) parentStation.getDockable(index + 1)).getDockable();
		} else if (index - 1 >= 0
				&& ((CommonDockable) parentStation.getDockable(index - 1)).getDockable() instanceof FileTab) {
			return (FileTab) ((CommonDockable) parentStation.getDockable(index - 1)).getDockable();
		}
		return null;
	}

	/**
	 * Finds the position by matching the file, not the object. With no parent, or with no match,
	 * the result is 0. If two tabs share a file, the first one's index is returned.
	 */
	public int getFileTabIndex() {
		int index = 0;
		DockStation parentStation = this.intern().getDockParent();
		if (parentStation == null) {
			return index;
		}
		for (int i = 0; i < parentStation.getDockableCount(); i++) {
			Dockable d = parentStation.getDockable(i);
			if (((CommonDockable) d).getDockable() instanceof FileTab) {
				FileTab fileTab = (FileTab) ((CommonDockable) d).getDockable();
				if (file.equals(fileTab.getFile())) {
					index = i;
					break;
				}
			}
		}
		return index;
	}

	public void changeFile(String projectPath, String matchPath, File oldFile) {
		// For projectPath "/ws/p", matchPath "src" and oldFile "A.java", the new file is
		// "/ws/p/src/A.java". An empty matchPath gives "/ws/p/A.java".
		String subPath = matchPath.isEmpty() ? File.separator : (File.separator + matchPath + File.separator);
		// Only a tab already open on oldFile is repointed. reload may ask about unsaved edits, and
		// only this tab is brought to the front.
		FileTab fileTab = getFileTab(oldFile);
		if (fileTab != null) {
			fileTab.setFile(new File(projectPath + subPath + oldFile.getName()));
			fileTab.reload();
			if (fileTab == this) {
				fileTab.toFront();
			}
		}
	}

	/**
	 * Unlike the other scans, this one skips children that are not CommonDockable instead of
	 * casting them.
	 */
	public Set<FileTab> getAllFileTabs() {
		Set<FileTab> set = new HashSet<FileTab>();
		DockStation parentStation = this.intern().getDockParent();
		if (parentStation == null) {
			return set;
		}
		for (int i = 0; i < parentStation.getDockableCount(); i++) {
			Dockable d = parentStation.getDockable(i);
			if (d instanceof CommonDockable
					&& ((CommonDockable) d).getDockable() instanceof FileTab) {
				set.add((FileTab) ((CommonDockable) d).getDockable());
			}
		}
		return set;
	}

	/**
	 * Checks this tab first, so it is found even with no parent; siblings are searched only within
	 * the same station.
	 */
	public FileTab getFileTab(File file) {
		if (this.file.equals(file))
			return this;

		DockStation parentStation = this.intern().getDockParent();
		if (parentStation == null) {
			return null;
		}
		for (int i = 0; i < parentStation.getDockableCount(); i++) {
			Dockable d = parentStation.getDockable(i);
			if (((CommonDockable) d).getDockable() instanceof FileTab) {
				FileTab fileTab = (FileTab) ((CommonDockable) d).getDockable();
				if (file.equals(fileTab.getFile())) {
					return fileTab;
				}
			}
		}
		return null;
	}

	public boolean hasModifiedTabs() {
		return !getModifiedTabs().isEmpty();
	}

	/**
	 * Collects the tabs whose file no longer exists on disk.
	 */
	public Set<FileTab> getOrphanTabs() {
		Set<FileTab> set = new HashSet<FileTab>();
		DockStation parentStation = this.intern().getDockParent();
		if (parentStation == null) {
			return set;
		}
		for (int i = 0; i < parentStation.getDockableCount(); i++) {
			Dockable d = parentStation.getDockable(i);
			if (((CommonDockable) d).getDockable() instanceof FileTab) {
				FileTab fileTab = (FileTab) ((CommonDockable) d).getDockable();
				if (!fileTab.getFile().exists()) {
					set.add(fileTab);
				}
			}
		}
		return set;
	}

	public Set<FileTab> getModifiedTabs() {
		Set<FileTab> set = new HashSet<FileTab>();
		DockStation parentStation = this.intern().getDockParent();
		if (parentStation == null) {
			return set;
		}
		for (int i = 0; i < parentStation.getDockableCount(); i++) {
			Dockable d = parentStation.getDockable(i);
			if (d instanceof CommonDockable
					&& ((CommonDockable) d).getDockable() instanceof FileTab) {
				FileTab fileTab = (FileTab) ((CommonDockable) d).getDockable();
				if (fileTab.isModified()) {
					set.add(fileTab);
				}
			}
		}
		return set;
	}

	/**
	 * The successor is looked up before closing, while this tab is still in its station. A lone
	 * tab clears the App's selection instead. When the close succeeds with no successor,
	 * "selectFile" is fired with null.
	 */
	public boolean closeTab() {
		FileTab fileTab = null;
		if (isSingleTab()) {
			app.clearSelectedFileTab();
		} else {
			fileTab = getNearbyFileTab();
		}

		boolean success = this.close();
		if (success) {
			if (fileTab != null) {
				fileTab.toFront();
			} else {
				app.fireViewEvent("selectFile", null);
			}
		}

		return success;
	}

	/**
	 * Yes saves and closes, No closes without saving, and Cancel or dismissing the dialog keeps
	 * the tab open and returns false, as a save that fails does.
	 */
	private boolean close() {
		if (this.isModified()) {
			int result = JOptionPane.showConfirmDialog(null,
					rb.getString("saveFileChanges.text", file.getName()),
					rb.getString("confirmSaveResource.Dialog.title"), JOptionPane.YES_NO_CANCEL_OPTION);

			if (result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION)
				return false;

			if (result == JOptionPane.NO_OPTION) {
				// "No" hides the tab without saving, and the modified flag is left as it was.
				this.setVisible(false);
				return true;
			} else if (!save()) {
				return false;
			}
		}
		this.setVisible(false);
		return true;
	}

	/**
	 * Writes the pane to its loaded file location; an IOException is printed and gives false, so
	 * close keeps the tab open.
	 */
	protected boolean save() {
		try {
			pane.save();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * These query and run the text area class's static actions through TextEditorPane.getAction
	 * rather than actions bound to this pane. undo and redo pass a null event, while cut, copy,
	 * paste and delete pass on the caller's event.
	 */
	public boolean canUndo() {
		return TextEditorPane.getAction(TextEditorPane.UNDO_ACTION).isEnabled();
	}

	public boolean canRedo() {
		return TextEditorPane.getAction(TextEditorPane.REDO_ACTION).isEnabled();
	}

	public boolean isCuttable() {
		return TextEditorPane.getAction(TextEditorPane.CUT_ACTION).isEnabled();
	}

	public boolean isCopyable() {
		return TextEditorPane.getAction(TextEditorPane.COPY_ACTION).isEnabled();
	}

	public boolean isPastable() {
		return TextEditorPane.getAction(TextEditorPane.PASTE_ACTION).isEnabled();
	}

	public boolean isDeletable() {
		return TextEditorPane.getAction(TextEditorPane.DELETE_ACTION).isEnabled();
	}

	public void undo() {
		TextEditorPane.getAction(TextEditorPane.UNDO_ACTION).actionPerformed(null);
	}

	public void redo() {
		TextEditorPane.getAction(TextEditorPane.REDO_ACTION).actionPerformed(null);
	}

	public void cut(ActionEvent e) {
		TextEditorPane.getAction(TextEditorPane.CUT_ACTION).actionPerformed(e);
	}

	public void copy(ActionEvent e) {
		TextEditorPane.getAction(TextEditorPane.COPY_ACTION).actionPerformed(e);
	}

	public void paste(ActionEvent e) {
		TextEditorPane.getAction(TextEditorPane.PASTE_ACTION).actionPerformed(e);
	}

	public void delete(ActionEvent e) {
		TextEditorPane.getAction(TextEditorPane.DELETE_ACTION).actionPerformed(e);
	}

	public void changeId() {
	}

	public JComponent getOutline() {
		return null;
	}

	/**
	 * With project "/ws/p" and file "/ws/p/src/A.java", the result is "p/src/A.java". The
	 * substring assumes the file lies under the project path.
	 */
	public String getFilePath() {
		if (this.getProject() != null) {
			return getProject().getName()
					+ file.getAbsolutePath().substring(getProject().getAbsolutePath().length());
		} else
			return file.getAbsolutePath();
	}

	public String getAbsolutePath() {
		return file.getAbsolutePath();
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public File getProject() {
		return project;
	}

	public TextEditorPane getTextEditorPane() {
		return pane;
	}

	public JTree getNavigator() {
		return sourceTree;
	}

	public ResourceMap getResourceMap() {
		return rb;
	}

	// Set modified flag and if changed update main window
	public boolean setModified(boolean modified) {
		// Always returns true. The title and the "file" state change only when the flag flips;
		// false to true on "A.java" gives the title "*A.java".
		boolean retval = true;
		boolean dirty = this.modified;
		this.modified = modified;
		if (dirty != modified) {
			String text = file.getName();
			if (modified)
				text = "*" + text;
			setTitleText(text);
			app.refreshState("file");
		}
		return retval;
	}

	/**
	 * The search bar goes NORTH after a 5-pixel strut, the scroll pane takes the default centre,
	 * and the error strip sits at LINE_END. createTextPane must run before createErrorStrip,
	 * because the strip is built on the pane.
	 */
	protected void initMainPane(boolean searchPanel) {
		setLayout(new BorderLayout());
		if (searchPanel) {
			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
			panel.add(Box.createHorizontalStrut(5));
			panel.add(createSearchPanel());
			add(panel, BorderLayout.NORTH);
		}
		add(createTextPane());
		add(createErrorStrip(), BorderLayout.LINE_END);
	}

	/**
	 * The combo is fixed at 120x25 pixels. Pressing Enter in it clicks "next" when the text is
	 * non-empty, and both buttons call findString.
	 */
	public Component createSearchPanel() {
		JPanel searchPanel = new JPanel();
		searchPanel.setLayout(new BoxLayout(searchPanel, BoxLayout.X_AXIS));
		searchPanel.setOpaque(false);
		searchPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 2, 0));
		JLabel findLbl = new JLabel(rb.getString("find.Label.text") + ": ");
		searchCB.setEditable(true);
		Dimension d = new Dimension(120, 25);
		searchCB.setMinimumSize(new Dimension(d));
		searchCB.setMaximumSize(new Dimension(d));
		searchCB.setPreferredSize(new Dimension(d));
		JButton previousBtn = new JButton(rb.getString("previous.Button.text"));
		final JButton nextBtn = new JButton(rb.getString("next.Button.text"));
		searchPanel.add(findLbl);
		searchPanel.add(searchCB);
		searchPanel.add(Box.createHorizontalStrut(5));
		searchPanel.add(previousBtn);
		searchPanel.add(Box.createHorizontalStrut(5));
		searchPanel.add(nextBtn);
		searchPanel.add(Box.createHorizontalStrut(5));
		searchPanel.add(caseCB);
		searchPanel.add(Box.createHorizontalStrut(5));
		searchPanel.add(wordCB);
		searchPanel.add(Box.createHorizontalStrut(5));
		searchPanel.add(markAllCB);
		searchPanel.add(Box.createHorizontalStrut(5));
		searchPanel.add(regexCB);

		searchCB.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String s = ((JComboBox) e.getSource()).getSelectedItem().toString();
				if (s.length() > 0) {
					nextBtn.doClick(0);
				}
			}
		});
		previousBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				findString(false);
			}
		});
		nextBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				findString(true);
			}
		});
		return searchPanel;
	}

	/**
	 * Each call builds a fresh SearchContext from the current checkboxes and records the term in
	 * the history first.
	 */
	protected void findString(boolean forward) {
		if (searchCB.getSelectedItem() == null)
			return;
		String searchText = searchCB.getSelectedItem().toString();
		addItemToCombo(searchText);
		SearchContext search = new SearchContext();
		search.setSearchFor(searchText);
		search.setMatchCase(caseCB.isSelected());
		search.setMarkAll(markAllCB.isSelected());
		search.setRegularExpression(regexCB.isSelected());
		search.setSearchForward(forward);
		search.setWholeWord(wordCB.isSelected());
		// When nothing is found, the caret moves to the start (to the end when searching back) so
		// the next search begins from there.
		if (!SearchEngine.find(pane, search).wasFound()) {
			pane.setCaretPosition(forward ? 0 : pane.getDocument().getLength());
			JOptionPane.showMessageDialog(null, rb.getString("searchFinished.text"), rb.getString("App.title"),
					JOptionPane.INFORMATION_MESSAGE);
		}
	}

	/**
	 * Blank terms and exact duplicates (compared by toString) are ignored.
	 */
	private void addItemToCombo(String s) {
		if (s == null || s.trim().length() == 0)
			return;
		for (int i = 0; i < searchCB.getItemCount(); i++) {
			if (searchCB.getItemAt(i).toString().equals(s))
				return;
		}
		searchCB.addItem(s);
	}

	/**
	 * The undo manager override refreshes the "edit" state whenever undo or redo availability
	 * changes. initStyle must set the syntax style before the outline tree is chosen from it. The
	 * loaded text is then made non-undoable, and the document listener is attached only after the
	 * load, so opening a file does not mark it modified.
	 */
	protected RTextScrollPane createTextPane() {
		pane = new TextEditorPane() {
			private static final long serialVersionUID = -9187800576573523212L;

			@Override
			protected RUndoManager createUndoManager() {
				return new RUndoManager(this) {
					private static final long serialVersionUID = 6268771600380647198L;

					public void updateActions() {
						super.updateActions();
						if (app != null)
							app.refreshState("edit");
					}
				};
			}
		};
		pane.addCaretListener(new CaretListener() {
			public void caretUpdate(CaretEvent e) {
				if (app != null)
					app.refreshState("edit");
			}
		});
		pane.setTabSize(4);
		pane.setCaretPosition(0);
		pane.addHyperlinkListener(hyperlinkListener);
		pane.requestFocusInWindow();
		pane.setMarkOccurrences(true);
		pane.setCodeFoldingEnabled(true);
		pane.setClearWhitespaceLinesEnabled(false);

		// Registers language support for the pane.
		LanguageSupportFactory.get().register(pane);

		// Needed for parser providing tool tips.
		ToolTipManager.sharedInstance().registerComponent(pane);

		initStyle();

		// The outline tree depends on the style that initStyle just set.
		if (SyntaxConstants.SYNTAX_STYLE_JAVA.equals(pane.getSyntaxEditingStyle())) {
			sourceTree = new JavaOutlineTree();
		} else if (SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT.equals(pane.getSyntaxEditingStyle())) {
			sourceTree = new JavaScriptOutlineTree();
		} else if (SyntaxConstants.SYNTAX_STYLE_XML.equals(pane.getSyntaxEditingStyle())) {
			sourceTree = new XmlOutlineTree();
		}
		if (sourceTree != null)
			sourceTree.listenTo(pane);

		try {
			// A failed load is only printed, and the tab opens with whatever text the pane holds.
			pane.load(FileLocation.create(file), null);
			pane.discardAllEdits();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The second argument turns on line numbers in the gutter.
		RTextScrollPane sp = new RTextScrollPane(pane, true);
		pane.getDocument().addDocumentListener(documentListener);
		Gutter gutter = sp.getGutter();
		gutter.setBookmarkingEnabled(true);
		gutter.setBookmarkIcon(rb.getImageIcon("bookmark.icon"));
		gutter.setFoldIcons(rb.getImageIcon("collapsedCode.icon"), rb.getImageIcon("expandedCode.icon"));
		return sp;
	}

	protected ErrorStrip createErrorStrip() {
		return new ErrorStrip(pane);
	}

	/**
	 * Sets the syntax style, title icon and theme according to the file type.
	 * 
	 */
	public void initStyle() {
		// Example: "build.xml" gives ext "xml". If Utils.isAntFile accepts it, the ant icon and
		// the "(theme=ant)" filter are used. An XML file not on disk gets the "repo_xml" icon. A
		// name with no dot keeps ext "" and falls back to Utils.guessFileStyle. With "a.tar.gz",
		// only "gz" is used.
		String themeFilter = "(theme=eclipse)";
		String editingStyle = null;
		Icon fileIcon = null;

		String ext = "";
		String fileName = file.getName();
		if (fileName.lastIndexOf('.') != -1) {
			ext = fileName.substring(fileName.lastIndexOf('.') + 1);
			editingStyle = FileAssociations.getEditorStyle(ext);
			fileIcon = FileAssociations.getEditorIcon(ext);
		}
		if (editingStyle == null) {
			editingStyle = Utils.guessFileStyle(file);
		}
		if (SyntaxConstants.SYNTAX_STYLE_XML.equals(editingStyle)) {
			if (("xml".equalsIgnoreCase(ext)) && Utils.isAntFile(file)) {
				fileIcon = FileAssociations.getEditorIcon("ant");
				themeFilter = "(theme=ant)";
			} else {
				if (!file.exists())
					fileIcon = FileAssociations.getEditorIcon("repo_xml");
				if (fileIcon == null)
					fileIcon = FileAssociations.getEditorIcon("xml");
			}
		}
		// set editing style and icon
		pane.setSyntaxEditingStyle(editingStyle);
		setTitleText(file.getName());
		// Files with no associated icon get Constants.FILE_ICON.
		setTitleIcon(fileIcon != null ? fileIcon : Constants.FILE_ICON);
		// apply the theme matching the file type
		Theme theme = Utils.getService(bundleContext, Theme.class, themeFilter);
		if (theme != null)
			theme.apply(pane);
	}

	public boolean reload() {
		try {
			// A modified tab asks first; any answer but Yes keeps the edits and returns false. An
			// unmodified tab reloads without asking.
			if (isModified()
					&& JOptionPane.showConfirmDialog(null, rb.getString("reloadFile.text", file.getName()),
							rb.getString("reload.Dialog.title"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
				return false;
			}
			// The listener is detached before the file is reloaded, so loading the disk content
			// does not mark the tab modified. The flag is cleared and the listener attached again
			// only after the load; a load that fails leaves both as they were.
			pane.getDocument().removeDocumentListener(documentListener);
			pane.load(FileLocation.create(file), null);
			pane.discardAllEdits();
			setModified(false);
			pane.getDocument().addDocumentListener(documentListener);
			return true;
		} catch (IOException e1) {
			e1.printStackTrace();
			pane.getDocument().addDocumentListener(documentListener);
			return false;
		}
	}

	public App getApp() {
		return app;
	}

	/**
	 * The absolute path identifies the tab in logs and debugging output.
	 */
	public String toString() {
		return "FileTab[" + file.getAbsolutePath() + "]";
	}

}
