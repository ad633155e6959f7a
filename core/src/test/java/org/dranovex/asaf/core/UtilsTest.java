/*
 * Exercises Utils and App helpers: inserting items by priority into menu bars, menus, popups and
 * tool bars; parsing "name#priority" menu paths; saving and reloading settings, JDKs, project
 * properties and repository names; copying and deleting folders; and choosing file icons from
 * FileAssociations.
 */
package org.dranovex.asaf.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

import org.dranovex.asaf.core.task.Task;
import org.junit.Test;

public class UtilsTest {

	private final ResourceMap rb = ResourceMap.getBundle("org.dranovex.asaf.sample.resources.locale",
			getClass().getClassLoader());

	/**
	 * Builds an activated action named "a" plus its menu priority, which the menu tests then find
	 * by its text.
	 */
	private static AppAction action(int menuPriority, int toolBarPriority) {
		AppAction action = new AppAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public Task<?, ?> processAction(ActionEvent event) {
				return null;
			}
		};
		Map<String, Object> props = new HashMap<String, Object>();
		props.put("action.name", "a" + menuPriority);
		props.put("action.menu.priority", menuPriority);
		props.put("action.toolbar.priority", toolBarPriority);
		action.activate(null, props);
		return action;
	}

	@Test
	public void itemsGoAfterEveryItemOfLowerOrEqualPriority() {
		JMenuBar bar = new JMenuBar();
		bar.add(new AppMenu(null, "file", "File", null, 100));
		bar.add(new AppMenu(null, "window", "Window", null, 900));
		// With menus at 100 and 900: 50 goes first (0), 100 and 800 go after the menu at 100 (1),
		// and 999 goes last (2).
		assertEquals(0, Utils.getItemInsertPosition(bar, 50));
		assertEquals(1, Utils.getItemInsertPosition(bar, 100));
		assertEquals(1, Utils.getItemInsertPosition(bar, 800));
		assertEquals(2, Utils.getItemInsertPosition(bar, 999));

		AppMenu menu = new AppMenu(null, "edit", "Edit", null, 200);
		// The items are inserted out of order, but insert places them by priority, so they come
		// out 100, 200, 300.
		menu.insert(action(300, -1));
		menu.insert(action(100, -1));
		menu.insert(new AppMenu(null, "sub", "Sub", null, 200));
		JPopupMenu popup = menu.getPopupMenu();
		assertEquals("a100.Action.text", menu.getItem(0).getText());
		assertEquals("Sub", menu.getItem(1).getText());
		assertEquals("a300.Action.text", menu.getItem(2).getText());
		// For 250 the position is 2, between Sub and a300; once the separator is there, 250 and
		// 299 both land after it, at 3.
		popup.add(new MenuSeparator(250), Utils.getItemInsertPosition(popup, 250));
		assertEquals(3, Utils.getItemInsertPosition(popup, 250));
		assertEquals(3, Utils.getItemInsertPosition(popup, 299));

		JToolBar toolBar = new JToolBar();
		// A plain button with no priority stays at index 0; the prioritized items then sort to 10,
		// 15, 20 whatever their add order.
		toolBar.add(new javax.swing.JButton("plain"));
		new ToolBarButton(action(1, 20)).addToToolBar(toolBar);
		new ToolBarButton(action(2, 10)).addToToolBar(toolBar);
		new ToolBarSeparator(15).addToToolBar(toolBar);
		assertEquals(10, ((ToolBarButton) toolBar.getComponent(1)).getButtonAction().getActionToolBarPriority());
		assertEquals(15, ((ToolBarSeparator) toolBar.getComponent(2)).getPriority());
		assertEquals(20, ((ToolBarButton) toolBar.getComponent(3)).getButtonAction().getActionToolBarPriority());
	}

	@Test
	public void menuPathGivesTheLastMenuWithItsParents() {
		// Each "/" part is a "name#priority" pair, and the result is the last menu, linked to the
		// ones before it as parents.
		AppMenu menu = Utils.parseMenuPath("file#100/new#200", rb);
		assertEquals("new", menu.getMenuName());
		assertEquals(200, menu.getMenuPriority());
		assertEquals("new.Menu.text", menu.getText());
		assertEquals("file", menu.getParentMenu().getMenuName());
		assertEquals(100, menu.getParentMenu().getMenuPriority());
		assertNull(menu.getParentMenu().getParentMenu());

		// A name without "#" gets priority 999; null and empty paths give no menu.
		assertEquals(999, Utils.parseMenuPath("settings", rb).getMenuPriority());
		assertNull(Utils.parseMenuPath(null, rb));
		assertNull(Utils.parseMenuPath("", rb));
	}

	@Test
	public void settingsJdksAndProjectsAreWrittenAndReadBack() throws Exception {
		File project = Files.createTempDirectory("project").toFile();
		App.getSettings().setProperty("Language", "en");
		App.getJdks().setProperty("jdk8", "/opt/jdk8");
		Properties props = new Properties();
		props.setProperty(Constants.PROJECT_PROP_PROJECT_FOLDER_SRC, "src/main;res");
		App.getProjectMap().put(project.getAbsolutePath(), props);
		App.getRepositoryURLMap().put("file:/repo/repository.xml", "Local");
		App.save();
		Utils.saveProjectProps(project.getAbsolutePath());

		// Clearing the maps before load means the checks below can only pass on what was written
		// to disk.
		App.getSettings().clear();
		App.getJdks().clear();
		App.getProjectMap().clear();
		App.load();

		assertEquals("en", App.getSettings().getProperty("Language"));
		assertEquals("/opt/jdk8", App.getJdks().getProperty("jdk8"));
		assertEquals("src/main;res", App.getProjectSrcFolder(project.getAbsolutePath()));
		// The project type was never set, so the default comes back; an unknown project path gets
		// the default source folder.
		assertEquals(Constants.DEFAULT_PROJECT_TYPE, App.getProjectType(project.getAbsolutePath()));
		assertEquals(Constants.DEFAULT_PROJECT_FOLDER_SRC, App.getProjectSrcFolder("/not/a/project"));
		assertEquals("Local", App.getRepositoryURLMap().get("file:/repo/repository.xml"));
		// The default repository URL has a name even though the test never put it.
		assertEquals("ASAF Repository", App.getRepositoryURLMap().get(Constants.DEFAULT_REPOSITORY_URL));
	}

	@Test
	public void copyKeepsOrReplacesTargetsAndDeleteRemovesFolders() throws Exception {
		File dir = Files.createTempDirectory("copy").toFile();
		File source = new File(dir, "src");
		new File(source, "sub").mkdirs();
		Files.write(new File(source, "sub/a.txt").toPath(), "new".getBytes());
		File target = new File(dir, "dst");
		new File(target, "sub").mkdirs();
		Files.write(new File(target, "sub/a.txt").toPath(), "old".getBytes());

		// With false the existing target file keeps "old"; with true it is replaced by "new".
		Utils.copyFile(source, target, false);
		assertEquals("old", new String(Files.readAllBytes(new File(target, "sub/a.txt").toPath())));
		Utils.copyFile(source, target, true);
		assertEquals("new", new String(Files.readAllBytes(new File(target, "sub/a.txt").toPath())));

		// The target holds only sub/a.txt at this point, and the count is 1.
		assertEquals(1, Utils.getFilesInDirectory(target).size());
		Utils.deleteDirectory(target);
		assertEquals(false, target.exists());
	}

	@Test
	public void fileIconsComeFromTheAssociations() {
		// An extension with no association gives the generic file icon.
		assertSame(Constants.FILE_ICON, Utils.getFileIcon(new File("readme.unknownext")));
		FileAssociations.addEditorIcon("image", Constants.FILE_ICON_IMAGE);
		// an image type without an icon of its own shows the image icon
		assertSame(Constants.FILE_ICON_IMAGE, FileAssociations.getEditorIcon("png"));
		// The upper-case "PNG" still finds the image icon.
		assertSame(Constants.FILE_ICON_IMAGE, Utils.getFileIcon(new File("logo.PNG")));
		// A type with no icon of its own and no image type gives null here.
		assertNull(FileAssociations.getEditorIcon("txt"));
	}
}
