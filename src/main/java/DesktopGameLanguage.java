/*
 * Reads and saves the interface language in the launcher's Preferences node, picks the text of a
 * Ukrainian / English pair for it, and gives its short code for the picker.
 */
import java.util.Locale;
import java.util.prefs.Preferences;

final class DesktopGameLanguage {
    private DesktopGameLanguage() {
    }

    /**
     * An absent or unknown saved code gives the language of the fallback code.
     */
    static LauncherLanguage read(Preferences settings, String fallback) {
        var saved = find(settings.get("language", fallback));
        return saved != null ? saved : find(fallback);
    }

    static void save(Preferences settings, LauncherLanguage language) {
        settings.put("language", language.code);
    }

    static String text(LauncherLanguage language, String ukrainian, String english) {
        return language == LauncherLanguage.UK ? ukrainian : english;
    }

    static String code(LauncherLanguage language) {
        return language.code.toUpperCase(Locale.ROOT);
    }

    private static LauncherLanguage find(String code) {
        for (var language : LauncherLanguage.values()) {
            if (language.code.equals(code)) {
                return language;
            }
        }
        return null;
    }
}
