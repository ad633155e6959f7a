/*
 * Form panel for creating a directory, with the same flow as the file form but without an
 * extension check. The constructor suggests a free name. validateInput rebuilds filepath and sets
 * the dialog's error flag on each change. saveObjects makes the directory and announces it with an
 * "addFile" view event.
 */
package org.dranovex.asaf.editor.panels;

import java.io.File;

import org.osgi.framework.BundleContext;
import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.Utils;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.dranovex.asaf.core.panel.TextPanel;

public class NewFolderPanel extends NewPanel {

    private static final long serialVersionUID = 5481689345717266832L;

    protected TextPanel foldernamePanel;
    private String folderName;

    /**
     * Target directory path set by the last validateInput call and read by saveObjects.
     */
    protected String filepath;

    public NewFolderPanel(PanelContainer panelContainer, Object owner) {
        this(panelContainer, owner, "", "");
    }

    public NewFolderPanel(PanelContainer panelContainer, Object owner, String folderName, String ext) {
        super(panelContainer, owner);
        this.folderName = folderName;

        foldernamePanel = new TextPanel(panelContainer, owner, "foldername", folderName, 100, true);
        foldernamePanel.addValidation(this);
        add(foldernamePanel);

        add(locationPanel);

        setFolderName();

        validateInput();
    }

    public void setFolderName() {
        String name = foldernamePanel.getText();
        if (name.isEmpty()) {
            return;
        }

        // The name is checked in the folder the panel starts with: the one selected in the tree,
        // else the file-system location.
        String dir = selectedNode != null ? selectedNode.getAbsolutePath() : dirPanel.getText();
        // Without a folder the bare name is checked, as validateInput then uses it.
        String fullPath = name;
        if (dir.length() > 0) {
            fullPath = dir + File.separator + name;
        }
        // append a counter until the name is not taken yet
        int i = 1;
        while (new File(fullPath).exists()) {
            // The counter is appended to the caller's base name: with "NewFolder" taken,
            // "NewFolder1" is tried next, then "NewFolder2".
            name = folderName + i++;
            fullPath = (dir.length() > 0 ? dir + File.separator : "")
                    + name;
        }
        foldernamePanel.setText(name);
    }

    @Override
    public void validateInput() {
        filepath = foldernamePanel.getText();

        if (getFolderName().isEmpty()) {
            getPanelContainer().setErrorMessage(rb.getString("nameCanNotBeEmpty.text"));
            getPanelContainer().getParentDialog().setHasValidationError(true);
            return;
        }

        // The location rules are the same as for files. An empty folder field leaves a bare name,
        // which java.io.File resolves against the working directory, and tree mode needs a
        // selected folder.
        if (fileSystemLocation.isSelected()) {
            if (dirPanel.getText().length() > 0) {
                filepath = dirPanel.getText() + File.separator + filepath;
                if (!new File(dirPanel.getText()).exists()) {
                    getPanelContainer().setErrorMessage(rb.getString("dirNotExist.text", dirPanel.getText()));
                    getPanelContainer().getParentDialog().setHasValidationError(true);
                    return;
                }
            }
        } else {
            if (selectedNode == null) {
                getPanelContainer().setErrorMessage(rb.getString("selectFolder.text"));
                getPanelContainer().getParentDialog().setHasValidationError(true);
                return;
            }
            filepath = selectedNode.getAbsolutePath() + File.separator + filepath;
        }

        // An existing file of that name also counts as taken, since File.exists is true for files
        // and directories alike.
        if (new File(filepath).exists() && (!getFolderName().isEmpty())) {
            getPanelContainer().setErrorMessage(rb.getString("existFolder.text",
                    foldernamePanel.getText()));
            getPanelContainer().getParentDialog().setHasValidationError(true);
            return;
        }

        getPanelContainer().clearMessage();
        getPanelContainer().getParentDialog().setHasValidationError(false);
    }

    public String getFolderName() {
        return foldernamePanel.getText();
    }

    /**
     * mkdir creates only the last path element. The "addFile" event fires only when the directory
     * was made.
     */
    public void saveObjects() {
        // filepath must come from a validateInput call that found no error.
        File file = new File(filepath);
        if (!file.mkdir()) {
            return;
        }
        // The owner must be a BundleContext to look up the App service.
        App app = Utils.getService((BundleContext) getOwner(), App.class);
        app.fireViewEvent("addFile", file);
    }
}
