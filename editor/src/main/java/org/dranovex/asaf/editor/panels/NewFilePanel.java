/*
 * Form panel for creating an empty file: it adds a name field above the location box it inherits,
 * then moves the suggested name past any existing file and validates it. Every edit of the name or
 * folder, and every tree click, reruns validateInput. That method rebuilds the target path in
 * filepath and sets or clears the dialog's error flag. saveObjects reads that filepath, creates
 * the file, opens it in the editor registered for it or in a plain FileTab, and announces it with
 * an "addFile" view event.
 */
package org.dranovex.asaf.editor.panels;

import java.io.File;
import java.io.IOException;

import org.osgi.framework.BundleContext;
import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.FileTab;
import org.dranovex.asaf.core.Utils;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.dranovex.asaf.core.panel.TextPanel;

public class NewFilePanel extends NewPanel {

    private static final long serialVersionUID = 5481689345717266832L;

    private TextPanel filenamePanel;
    /**
     * Base name and extension given by the caller; setFileName puts its counter between them, and
     * validateInput requires the typed name to end with ext.
     */
    private String fileName;
    private String ext;

    /**
     * Target path built by the last validateInput call and read by saveObjects.
     */
    private String filepath;

    public NewFilePanel(PanelContainer panelContainer, Object owner) {
        this(panelContainer, owner, "", "");
    }

    public NewFilePanel(PanelContainer panelContainer, Object owner, String fileName, String ext) {
        super(panelContainer, owner);
        this.fileName = fileName;
        this.ext = ext;

        // The field starts as fileName + ext, so "Untitled" and ".txt" show "Untitled.txt".
        filenamePanel = new TextPanel(panelContainer, owner, "filename",
                fileName + ext, 100, true);
        filenamePanel.addValidation(this);
        add(filenamePanel);

        add(locationPanel);

        setFileName();

        validateInput();
    }

    public TextPanel getDirPanel() {
        return dirPanel;
    }

    public void setFileName() {
        String name = filenamePanel.getText();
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
            // The counter goes between the caller's base name and extension, not onto the typed
            // text: with "Untitled" and ".txt", an existing Untitled.txt and Untitled1.txt lead to
            // "Untitled2.txt".
            name = fileName + i++ + ext;
            fullPath = (dir.length() > 0 ? dir + File.separator : "")
                    + name;
        }
        filenamePanel.setText(name);
    }

    @Override
    public void validateInput() {
        filepath = filenamePanel.getText();

        if (getFileName().isEmpty()) {
            getPanelContainer().setErrorMessage(rb.getString("nameCanNotBeEmpty.text"));
            getPanelContainer().getParentDialog().setHasValidationError(true);
            return;
        }

        // An empty ext always passes. With ext ".txt", "a.md" is reported by its extension ".md",
        // and "a" with no dot is reported by its whole name.
        if (!filepath.endsWith(ext)) {
            String str = filepath;
            if (filepath.lastIndexOf(".") != -1) {
                str = filepath.substring(filepath.lastIndexOf("."));
                getPanelContainer().setErrorMessage(rb.getString("invalidFileExt.text", str));
            } else {
                getPanelContainer().setErrorMessage(rb.getString("invalidFileName.text", str));
            }
            getPanelContainer().getParentDialog().setHasValidationError(true);
            return;
        }

        // With the file-system option and an empty folder field the bare name stays, so
        // java.io.File resolves it against the working directory.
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
            // Tree mode needs a selected folder; a click in the tree sets selectedNode and reruns
            // this method.
            if (selectedNode == null) {
                getPanelContainer().setErrorMessage(rb.getString("selectFolder.text"));
                getPanelContainer().getParentDialog().setHasValidationError(true);
                return;
            }
            filepath = selectedNode.getAbsolutePath() + File.separator + filepath;
        }

        if (new File(filepath).exists() && (!getFileName().isEmpty())) {
            getPanelContainer().setErrorMessage(rb.getString("existFile.text",
                    filenamePanel.getText()));
            getPanelContainer().getParentDialog().setHasValidationError(true);
            return;
        }

        // Reached only when every check passed, so the message and the dialog's error flag are
        // cleared together.
        getPanelContainer().clearMessage();
        getPanelContainer().getParentDialog().setHasValidationError(false);
    }

    public String getFileName() {
        return filenamePanel.getText();
    }

    /**
     * Call this only after validateInput has cleared the error, because filepath comes from that
     * call. createNewFile returns false without creating anything when the file already exists.
     * A file that cannot be created gets no tab.
     */
    public void saveObjects() {
        File file = new File(filepath);

        try {
            file.createNewFile();
        } catch (IOException e1) {
            e1.printStackTrace();
            return;
        }
        FileTab fileTab = null;
        // The editor class found for the file must offer a (BundleContext, File, File)
        // constructor. The owner must be a BundleContext, and the last argument is the project
        // folder, or null for a file-system location.
        Class fileEditor = Utils.getFileEditor(file);
        if (fileEditor != null) {
            try {
                fileTab = (FileTab) fileEditor.getConstructor(BundleContext.class, File.class, File.class).newInstance((BundleContext) getOwner(), file, fileSystemLocation.isSelected() ? null : projectNode);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Without a registered editor, a generic FileTab opens the file.
            fileTab = new FileTab((BundleContext) getOwner(), file, fileSystemLocation.isSelected() ? null : projectNode, true);
        }

        App app = Utils.getService((BundleContext) getOwner(), App.class);
        // An editor that failed to start leaves the new file without a tab.
        if (fileTab != null) {
            app.getWorkingArea().show(fileTab);
            fileTab.toFront();

            app.setFrameTitle(fileTab.getFilePath(), file);
        }
        // The event fires even when no tab was opened.
        app.fireViewEvent("addFile", file);
    }
}
