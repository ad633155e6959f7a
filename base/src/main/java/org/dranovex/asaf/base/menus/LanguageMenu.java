/*
 * Offers one radio item per configured locale code. Picking a code other than the saved one stores
 * it in the settings and runs the app's "restart" action. initMenu reads the "locales" component
 * property and turns each code into a Locale to get its display name. It also preselects the item
 * whose code matches the saved language, which falls back to the default language.
 */
package org.dranovex.asaf.base.menus;

import aQute.bnd.annotation.component.Component;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButtonMenuItem;

import org.dranovex.asaf.core.App;
import org.dranovex.asaf.core.AppMenu;
import org.dranovex.asaf.core.Constants;
import org.dranovex.asaf.core.Utils;

@Component(properties = { "locales:String=|en", "menu.name:String=language",
        "menu.icon:String=icons/language.png", "menu.priority:Integer=800",
        "menu.path:String=settings#800" }, provide = AppMenu.class)
public class LanguageMenu extends AppMenu {

    private static final long serialVersionUID = 5778585098933196602L;

    private ButtonGroup group = new ButtonGroup();

    private ActionListener listener = new ActionListener() {

        public void actionPerformed(ActionEvent e) {
            JRadioButtonMenuItem mi = (JRadioButtonMenuItem) e.getSource();

            // Choosing the language that is already saved returns early, so no restart is
            // triggered.
            if (mi.getName().equals(
                    App.getSettings().getProperty(Constants.KEY_LANGUAGE, Constants.DEFAULT_LANGUAGE)))
                return;
            
            App.getSettings().put(Constants.KEY_LANGUAGE, mi.getName());
            
            App app = Utils.getService(bundleContext, App.class);
            app.getAction("restart").actionPerformed(e);
        }
    };

    @Override
    public boolean isRemovable() {
        return true;
    }

    @Override
    public void initMenu(App app) {
        String[] locales = (String[]) props.get("locales");

        Locale locale = null;
        JRadioButtonMenuItem menuItem;

        String savedLanguage = App.getSettings().getProperty(Constants.KEY_LANGUAGE, Constants.DEFAULT_LANGUAGE);

        for (String lang : locales) {
            // A code such as "pt_BR" splits at the underscore into language "pt" and country "BR";
            // "en" has no underscore and becomes a language-only Locale. Because the test is pos >
            // 0, a leading underscore falls to the single-argument form with the whole string.
            int pos = lang.indexOf('_');

            if (pos > 0)
                locale = new Locale(lang.substring(0, pos), lang.substring(pos + 1));
            else
                locale = new Locale(lang);

            // The label is the locale's display name in the JVM's default locale, while setName
            // keeps the raw code that is compared with and written to the settings.
            menuItem = new JRadioButtonMenuItem(locale.getDisplayName());
            menuItem.setName(lang);
            if (lang.equals(savedLanguage))
                menuItem.setSelected(true);
            menuItem.addActionListener(listener);

            group.add(menuItem);
            add(menuItem);
        }

    }

}
