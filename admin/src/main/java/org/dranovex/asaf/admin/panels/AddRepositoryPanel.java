package org.dranovex.asaf.admin.panels;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.AbstractMap;

import javax.swing.BoxLayout;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.panel.ComboItem;
import org.dranovex.asaf.core.panel.ComboPanel;
import org.dranovex.asaf.core.panel.Panel;
import org.dranovex.asaf.core.panel.PanelContainer;
import org.dranovex.asaf.core.panel.TextPanel;

/**
 * Adds a module repository: a URL and a name. The target is the combo of repositories that
 * RepositoryView shows; it is refreshed and the new entry selected when the panel is saved.
 */
public class AddRepositoryPanel extends Panel {

	private static final long serialVersionUID = 2470178920411862515L;

	private TextPanel urlPanel;

	private TextPanel namePanel;

	public AddRepositoryPanel(PanelContainer panelContainer, Object target) {
		super(panelContainer, target);

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		urlPanel = new TextPanel(panelContainer, target, "url", false, "", 50, 350, 27, true);
		urlPanel.addValidation(this);
		add(urlPanel);

		namePanel = new TextPanel(panelContainer, target, "name", false, "", 50, 350, 27, true);
		namePanel.addValidation(this);
		add(namePanel);

		validateInput();
	}

	/**
	 * The URL must be well formed and the name not empty. Neither may hold ';', nor the name '=',
	 * since the Repository setting keeps its entries as url=name, separated by ';'.
	 */
	public void validateInput() {
		String url = urlPanel.getText().trim();
		String name = namePanel.getText().trim();
		String error = null;
		try {
			new URL(url);
		} catch (MalformedURLException e) {
			error = rb.getString("invalidURL.text", url);
		}
		if (error == null && name.isEmpty()) {
			error = rb.getString("nameCanNotBeEmpty.text");
		} else if (error == null && (url.contains(";") || name.contains(";") || name.contains("="))) {
			error = rb.getString("invalidRepoChar.text");
		}
		if (error != null) {
			getPanelContainer().setErrorMessage(error);
			getPanelContainer().getParentDialog().setHasValidationError(true);
			return;
		}
		getPanelContainer().clearMessage();
		getPanelContainer().getParentDialog().setHasValidationError(false);
	}

	@Override
	public void saveObjects() {
		String url = urlPanel.getText().trim();
		String name = namePanel.getText().trim();
		App.getRepositoryURLMap().put(url, name);

		// Selecting the entry makes RepositoryView load the repository.
		ComboPanel reposPanel = (ComboPanel) owner;
		reposPanel.refreshItem(App.getRepositoryURLMap().entrySet());
		reposPanel.setSelectedItem(new ComboItem(new AbstractMap.SimpleEntry<String, String>(url, name)));
	}
}
