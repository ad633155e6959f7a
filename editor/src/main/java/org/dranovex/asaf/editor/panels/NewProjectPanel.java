/*
 * Form panel for creating a project directory or importing an existing one; it holds a project
 * name field and a location field with a browse button. The constructor suggests a free name and
 * validates it. Each edit reruns validateInput, which builds filepath as location plus name and
 * chooses between a new project, an import or an error. saveObjects creates the directory with a
 * ".project" file if needed, registers default properties in the application's project map, saves
 * them, and adds the project to the project view when that view exists.
 */
package org.dranovex.asaf.editor.panels;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;

import org.osgi.framework.BundleContext;
import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.Constants;
import org.dranovex.asaf.core.Utils;
import org.dranovex.asaf.core.panel.Panel;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.dranovex.asaf.core.panel.TextPanel;
import org.dranovex.asaf.editor.panels.project.ProjectTreeNode;
import org.dranovex.asaf.editor.views.ProjectView;

public class NewProjectPanel extends Panel {

    private static final long serialVersionUID = 5481689345717266832L;

    protected TextPanel projectnamePanel;
    private TextPanel dirPanel;
    /**
     * Base name from the caller, used when a counter must be appended.
     */
    private String projectName;

    protected String filepath;

    public NewProjectPanel(PanelContainer panelContainer, Object owner) {
        this(panelContainer, owner, "", "");
    }

    public NewProjectPanel(PanelContainer panelContainer, Object owner, String projectName, String ext) {
        super(panelContainer, owner);
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        this.projectName = projectName;

        projectnamePanel = new TextPanel(panelContainer, owner, "projectname", projectName, 100, true);
        projectnamePanel.addValidation(this);
        add(projectnamePanel);

        JPanel fspanel = new JPanel();
        fspanel.setLayout(new BoxLayout(fspanel, BoxLayout.X_AXIS));
        String path = System.getProperty("user.home");

        // The location field is the only way to choose a place; this form has no project tree.
        dirPanel = new TextPanel(panelContainer, owner, "location", false, path, 80, 250, 27, true);
        dirPanel.addValidation(this);
        fspanel.add(dirPanel);

        final JButton browseButton
                = new JButton(rb.getString("browse.Action.text"));
        browseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser fc = new JFileChooser(getDirPanel().getText());
                fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                fc.setDialogTitle(rb.getString("selectLocation.Dialog.title"));
                fc.setApproveButtonText(rb.getString("select.Label.text"));

                // The chooser starts in the current location and, on approval, replaces it with
                // the chosen folder's absolute path.
                int returnVal = fc.showOpenDialog(NewProjectPanel.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    getDirPanel().setText(fc.getSelectedFile().getAbsolutePath());
                }
            }
        });
        fspanel.add(browseButton);
        fspanel.add(Box.createHorizontalStrut(5));

        add(fspanel);

        setProjectName();

        validateInput();
    }

    public TextPanel getDirPanel() {
        return dirPanel;
    }

    public void setProjectName() {
        String name = projectnamePanel.getText();
        if (name.isEmpty()) {
            return;
        }

        // Without a location the bare name is checked, as validateInput then uses it.
        String fullPath = name;
        if (dirPanel.getText().length() > 0) {
            fullPath = dirPanel.getText() + File.separator + name;
        }
        // append a counter until the name is not taken yet
        int i = 1;
        while (new File(fullPath).exists()) {
            // With "Project" and an existing Project folder under the location, "Project1" is
            // tried next, then "Project2".
            name = projectName + i++;
            fullPath = (dirPanel.getText().length() > 0 ? dirPanel.getText() + File.separator : "")
                    + name;
        }
        projectnamePanel.setText(name);
    }

    @Override
    public void validateInput() {
        filepath = projectnamePanel.getText();

        if (getProjectName().isEmpty()) {
            getPanelContainer().setErrorMessage(rb.getString("nameCanNotBeEmpty.text"));
            getPanelContainer().getParentDialog().setHasValidationError(true);
            return;
        }

        if (dirPanel.getText().length() > 0) {
            // An empty location leaves the bare name, which java.io.File resolves against the
            // working directory.
            filepath = dirPanel.getText() + File.separator + filepath;
            if (!new File(dirPanel.getText()).exists()) {
                getPanelContainer().setErrorMessage(rb.getString("dirNotExist.text", dirPanel.getText()));
                getPanelContainer().getParentDialog().setHasValidationError(true);
                return;
            }
        }

        if (new File(filepath).exists() && (!getProjectName().isEmpty())) {
            // An existing path leads to one of three outcomes. A folder that ProjectTreeNode does
            // not treat as a project is an error. A project missing from the project map gets a
            // warning but passes, so saveObjects imports it. A project already in the map is an
            // error.
            if (!new ProjectTreeNode(new File(filepath), null).isProjectNode()) {
                getPanelContainer().setErrorMessage(rb.getString("existDirectory.text",
                        projectnamePanel.getText()));
                getPanelContainer().getParentDialog().setHasValidationError(true);
                return;
            } else if (!App.getProjectMap().keySet().contains(filepath)) {
                // an existing project not yet known is imported
                getPanelContainer().setWarningMessage(rb.getString("importExistingProject.text",
                        projectnamePanel.getText()));
                // The warning alone does not block the dialog, because the error flag is cleared.
                getPanelContainer().getParentDialog().setHasValidationError(false);
                return;
            } else {
                getPanelContainer().setErrorMessage(rb.getString("existProject.text",
                        projectnamePanel.getText()));
                getPanelContainer().getParentDialog().setHasValidationError(true);
                return;
            }
        }

        getPanelContainer().clearMessage();
        getPanelContainer().getParentDialog().setHasValidationError(false);
    }

    public String getProjectName() {
        return projectnamePanel.getText();
    }

    /**
     * The directory and an empty ".project" file are created only when the path is missing, so
     * importing leaves an existing project's files as they are. A project that cannot be created
     * is not registered.
     */
    public void saveObjects() {
        // filepath must come from a validateInput call that found no error.
        if (!new File(filepath).exists()) {
            try {
                new File(filepath).mkdir();
                new File(filepath + File.separator + ".project").createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
                return;
            }
        }
        Properties prop = new Properties();
        // Each saved project, new or imported, starts with only the default project type in its
        // properties.
        prop.setProperty(Constants.PROJECT_PROP_PROJECT_TYPE, Constants.DEFAULT_PROJECT_TYPE);
        App.getProjectMap().put(filepath, prop);

        Utils.saveProjectProps(filepath);

        App app = Utils.getService((BundleContext) getOwner(), App.class);
        // The project view is looked up under the id "project"; when it is absent, only the map
        // and the saved files are updated.
        ProjectView view = (ProjectView) app.getDockController().getSingleDockable("project");

        if (view != null) {
            view.setVisible(true);
            view.toFront();
            view.addProject(filepath);
        }

        // The project list is saved last, after the map holds the new entry.
        Utils.saveProjects();
    }
}
