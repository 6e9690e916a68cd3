/*
 * The launcher's interface languages. Every text in the code is given in Ukrainian and English.
 * showMenu lets the user pick one from a popup, and applyToSwing hands the language to Swing as
 * its locale, so Swing's own texts follow it as far as Swing provides them.
 */
import java.awt.Component;
import java.util.Locale;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.UIManager;

enum LauncherLanguage {
    UK("uk", "Українська"),
    EN("en", "English");

    final String code;
    final String title;

    LauncherLanguage(String code, String title) {
        this.code = code;
        this.title = title;
    }

    /**
     * Lists every language with the current one marked. above opens the popup upwards from the
     * invoker, for a picker on the window's bottom edge; otherwise it opens below it.
     */
    void showMenu(Component invoker, Consumer<LauncherLanguage> picked, boolean above) {
        var menu = new JPopupMenu();
        for (var item : values()) {
            var entry = new JRadioButtonMenuItem(item.title, item == this);
            entry.addActionListener(event -> picked.accept(item));
            menu.add(entry);
        }
        menu.show(invoker, 0, above ? -menu.getPreferredSize().height : invoker.getHeight());
    }

    void applyToSwing() {
        var locale = Locale.forLanguageTag(code);
        JComponent.setDefaultLocale(locale);
        UIManager.getDefaults().setDefaultLocale(locale);
    }
}
