package org.dranovex.asaf.core;

import bibliothek.gui.DockStation;
import bibliothek.gui.Dockable;
import bibliothek.gui.dock.common.action.CButton;
import bibliothek.gui.dock.common.intern.CommonDockable;

@SuppressWarnings("serial")
public class CloseFileTabsAction extends CButton {

    private boolean closeAll;

    private FileTab dockable;

    /**
     * Creates a new button that closes the other file tabs.
     *
     * @param dockable the file tab this action belongs to, not <code>null</code>
     */
    public CloseFileTabsAction(FileTab dockable) {
        this(dockable, false);
    }

    /**
     * Creates a new button.
     *
     * @param dockable
     *            the file tab this action belongs to, not <code>null</code>
     * @param closeAll
     *            true to close all file tabs, false to close all others
     */
    public CloseFileTabsAction(FileTab dockable, boolean closeAll) {
        // The button starts without an intern action and gets one through init, which must run
        // before use.
        super(null);
        init(new TabPopupMenuAction(this));

        this.dockable = dockable;
        this.closeAll = closeAll;
        if (closeAll) {
            setText(dockable.getResourceMap().getString(
                    "closeAll.Action.text"));

        } else {
            setText(dockable.getResourceMap().getString(
                    "closeOthers.Action.text"));

        }

    }

    @Override
    protected void action() {
        super.action();
        DockStation parent = dockable.intern().getDockParent();

        // Children are copied first so the loop does not depend on the station's indices while
        // tabs are closed.
        Dockable[] children = new Dockable[parent.getDockableCount()];
        for (int i = 0; i < children.length; i++)
            children[i] = parent.getDockable(i);

        for (Dockable child : children) {
            // Every child is cast to CommonDockable. Children that are not FileTabs are left open.
            if (((CommonDockable) child).getDockable() instanceof FileTab) {
                FileTab f = (FileTab) ((CommonDockable) child).getDockable();
                if (f != dockable || closeAll) {
                    // Stops at the first tab whose closeTab returns false. Later tabs stay open
                    // and the selection is not cleared.
                    if (!f.closeTab())
                        return;
                }
            }
        }

        // The selected tab is cleared only in close-all mode, and only after every tab has closed.
        if (closeAll)
            dockable.getApp().clearSelectedFileTab();
    }

}
