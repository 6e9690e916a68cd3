/*
 * Reads launcher branding, links, servers, packs, news and store items from the bundled
 * desktop-project.xml properties, and builds the Swing panel that lists news or store items. The
 * instance getters read through text, which treats absent keys as empty, and numbered groups use
 * slots 1 to 20, skipping empty ones. updateServers merges configured server rows into the user's
 * saved list in Preferences.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

final class DesktopProject {
    private final Properties values = new Properties();

    record Server(String name, String address, String category, int queryPort, String mods) { }
    record Entry(String name, String detail, URI url, String category) { }
    record Pack(String name, String edition, String url, String fallback, String sha256, long size) { }

    /**
     * The resource is found through the anchor class; if it is absent, every value reads as empty
     * and configured() is false.
     */
    DesktopProject(Class<?> anchor) {
        try (var input = anchor.getResourceAsStream("/desktop-project.xml")) {
            if (input != null) {
                values.loadFromXML(input);
            }
        } catch (IOException invalid) {
            throw new UncheckedIOException("Invalid launcher project configuration", invalid);
        }
    }

    String title() {
        return text("title");
    }

    String subtitle() {
        return text("subtitle");
    }

    String publishedToken() {
        return text("project.token");
    }

    boolean configured() {
        return !title().isBlank();
    }

    URI forum(URI fallback) {
        return link("forum", fallback);
    }

    URI store(URI fallback) {
        return link("store.url", fallback);
    }

    /**
     * The node is product/brand only when project.id is 32 lowercase hex characters; otherwise
     * projects share the product node.
     */
    Preferences preferences(Class<?> owner, String product) {
        var brand = text("project.id");
        return Preferences.userNodeForPackage(owner).node(
                brand.matches("[0-9a-f]{32}") ? product + "/" + brand : product);
    }

    List<Server> servers() {
        var result = new ArrayList<Server>();
        for (var i = 1; i <= 20; i++) {
            var prefix = "server." + i + ".";
            var address = text(prefix + "address");
            if (address.isBlank()) {
                continue;
            }
            // A missing or non-numeric query port is stored as 0 and the server is still listed.
            var query = 0;
            try {
                query = Integer.parseInt(text(prefix + "query"));
            } catch (NumberFormatException ignored) {
            }
            result.add(new Server(text(prefix + "name"), address, text(prefix + "category"),
                    query, text(prefix + "mods")));
        }
        return result;
    }

    // Merges changed project server rows into the user's list, keeping rows the user edited.
    static void updateServers(Preferences state, List<String> configurationRows, int fieldCount) {
        // The configuration applied last is saved under this key, so an unchanged configuration
        // returns at once and leaves the user's list alone.
        var fingerprint = "project-servers";
        var previousBase = state.get(fingerprint, "");
        var nextBase = String.join("\n", configurationRows);
        if (nextBase.equals(previousBase)) {
            return;
        }

        // Each row is keyed by its field at index fieldCount; rows without that field stay out of
        // all three maps and are not written back.
        var previous = serverRows(previousBase, fieldCount);
        var next = serverRows(nextBase, fieldCount);
        var current = serverRows(state.get("servers", ""), fieldCount);
        // A configured row is replaced or removed only while the user's copy still equals it. An
        // edited row is kept, and a row the user deleted stays deleted, since current lacks it.
        // Example: old "A\thost\t0\tk1" left unchanged and reconfigured with port 1 is replaced in
        // its old position.
        previous.forEach((key, oldRow) -> {
            if (!oldRow.equals(current.get(key))) {
                return;
            }
            var newRow = next.get(key);
            if (newRow == null) {
                current.remove(key);
            } else {
                current.put(key, newRow);
            }
        });
        // Keys new to the configuration are appended while the list has fewer than 20 rows; a key
        // the user already has is not overwritten.
        next.forEach((key, row) -> {
            if (!previous.containsKey(key) && current.size() < 20) {
                current.putIfAbsent(key, row);
            }
        });

        state.put("servers", String.join("\n", current.values()));
        // The fingerprint is saved after the merged list, so the same configuration is not merged
        // again.
        state.put(fingerprint, nextBase);
    }

    private static LinkedHashMap<String, String> serverRows(String value, int fieldCount) {
        var result = new LinkedHashMap<String, String>();
        for (var row : value.split("\n")) {
            var fields = row.split("\t", -1);
            // A repeated key keeps the first row's position but the last row's text.
            if (fields.length > fieldCount && !fields[fieldCount].isBlank()) {
                result.put(fields[fieldCount], row);
            }
        }
        return result;
    }

    List<Pack> packs() {
        return packs(values);
    }

    /**
     * Static so that packs can be read from properties other than this project's.
     */
    static List<Pack> packs(Properties packProperties) {
        var result = new ArrayList<Pack>();
        for (var i = 1; i <= 20; i++) {
            var prefix = "pack." + i + ".";
            var name = packProperties.getProperty(prefix + "name", "");
            // A named pack whose size is missing or not a whole number is skipped; edition falls
            // back to category, then to empty.
            if (name.isBlank()) continue;
            try {
                result.add(new Pack(name,
                  packProperties.getProperty(prefix + "edition",
                    packProperties.getProperty(prefix + "category", "")),
                  packProperties.getProperty(prefix + "url", ""),
                  packProperties.getProperty(prefix + "fallback", ""),
                  packProperties.getProperty(prefix + "sha256", ""),
                  Long.parseLong(packProperties.getProperty(prefix + "size", ""))));
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    JComponent entries(boolean storeTab, LauncherLanguage language, URI homeFallback,
            Consumer<URI> open) {
        var panel = new JPanel(new BorderLayout(10, 10));
        panel.setBackground(new Color(0x242421));
        panel.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
        var heading = label(storeTab
                ? localized(language, "Магазин проєкту", "Project store")
                : localized(language, "Новини проєкту", "Project news"),
                19f, Color.WHITE);
        panel.add(heading, BorderLayout.NORTH);

        var list = new JPanel();
        list.setBackground(panel.getBackground());
        list.setLayout(new BoxLayout(list, BoxLayout.Y_AXIS));
        var items = entries(storeTab);
        // An empty list shows a localized placeholder line instead of rows.
        if (items.isEmpty()) {
            list.add(label(storeTab
                    ? localized(language, "Товарів ще немає", "No products yet")
                    : localized(language, "Новин ще немає", "No news yet"),
                    14f, Color.LIGHT_GRAY));
        }
        for (var entry : items) {
            var row = new JPanel(new BorderLayout(9, 4));
            row.setBackground(new Color(0x33332e));
            row.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
            var name = label(entry.name(), 15f, Color.WHITE);
            name.setToolTipText(entry.name());
            row.add(name, BorderLayout.NORTH);
            if (!entry.detail().isBlank()) {
                var detail = new JTextArea(entry.detail());
                detail.setEditable(false);
                detail.setLineWrap(true);
                detail.setWrapStyleWord(true);
                detail.setOpaque(false);
                detail.setForeground(Color.LIGHT_GRAY);
                row.add(detail, BorderLayout.CENTER);
            }
            // Only entries whose link passed the https check get a button, and it passes the link
            // to the open callback instead of opening it here.
            if (entry.url() != null) {
                var openEntry = new JButton(storeTab
                        ? localized(language, "Відкрити товар", "Open product")
                        : localized(language, "Читати", "Read"));
                openEntry.addActionListener(event -> open.accept(entry.url()));
                row.add(openEntry, BorderLayout.EAST);
            }
            list.add(row);
            list.add(Box.createVerticalStrut(6));
        }
        var scroller = new JScrollPane(list);
        scroller.setBorder(BorderFactory.createEmptyBorder());
        scroller.getVerticalScrollBar().setUnitIncrement(14);
        panel.add(scroller, BorderLayout.CENTER);

        var footer = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        footer.setOpaque(false);
        var button = new JButton(storeTab
                ? localized(language, "Відкрити магазин", "Open store")
                : localized(language, "Відкрити форум", "Open forum"));
        // The footer button opens homeFallback on either tab.
        button.addActionListener(event -> open.accept(homeFallback));
        footer.add(button);
        panel.add(footer, BorderLayout.SOUTH);
        return panel;
    }

    List<Entry> entries(boolean storeTab) {
        // Store items show their price as detail and news items their description; an invalid url
        // becomes null, so that entry gets no button.
        var key = storeTab ? "store" : "news";
        var result = new ArrayList<Entry>();
        for (var i = 1; i <= 20; i++) {
            var prefix = key + "." + i + ".";
            var name = text(prefix + "name");
            if (name.isBlank()) continue;
          result.add(new Entry(name, text(prefix + (storeTab ? "price" : "description")),
            link(prefix + "url", null), text(prefix + "category")));
        }
        return result;
    }

    private URI link(String key, URI fallback) {
        try {
            var value = URI.create(text(key));
            // Only https links with a host and no user info pass, and an explicit port is allowed;
            // anything else, including an empty value, returns the fallback.
            return "https".equals(value.getScheme()) && value.getHost() != null
                    && value.getUserInfo() == null ? value : fallback;
        } catch (IllegalArgumentException invalid) {
            return fallback;
        }
    }

    private String text(String key) {
        return values.getProperty(key, "");
    }

    private static String localized(LauncherLanguage language,
            String ukrainian, String english) {
        return DesktopGameLanguage.text(language, ukrainian, english);
    }

    private static JLabel label(String text, float size, Color color) {
        var value = new JLabel();
        // HTML rendering is turned off so configured text beginning with <html> is shown as typed.
        value.putClientProperty("html.disable", true);
        value.setText(text);
        value.setForeground(color);
        value.setFont(value.getFont().deriveFont(size));
        return value;
    }
}
