/*
 * The calls DesktopProject offers that the launcher itself does not use: updateServers, packs and
 * the Swing entries panel.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

class DesktopProjectTest {
  @Test
  void updateServersMergesConfiguredRowsKeepingTheUsersEdits() throws Exception {
    // A dedicated node is cleared first, so rows left by an earlier run cannot leak into the
    // merge.
    var state = Preferences.userRoot().node("/desktop-project-test");
    state.clear();
    // Rows are tab-separated name, address and key; with nothing saved yet, both configured rows
    // are written in their order, joined by newlines.
    DesktopProject.updateServers(state, List.of("A\ta:1\tk1", "B\tb:1\tk2"), 2);
    assertEquals("A\ta:1\tk1\nB\tb:1\tk2", state.get("servers", ""));
    state.put("servers", "A\ta:1\tk1\nB edited\tb:2\tk2\nMine\tm:1\tk9");
    DesktopProject.updateServers(state, List.of("A\ta:9\tk1", "B\tb:9\tk2", "C\tc:1\tk3"), 2);
    // A was saved exactly as configured and takes the new address a:9, B's edited row is kept as
    // the user left it, the user's own row Mine stays, and the newly configured C is appended at
    // the end.
    assertEquals("A\ta:9\tk1\nB edited\tb:2\tk2\nMine\tm:1\tk9\nC\tc:1\tk3", state.get("servers", ""));
    DesktopProject.updateServers(state, List.of("B\tb:9\tk2", "C\tc:1\tk3"), 2);
    // A no longer appears in the configuration, so its unedited row is dropped, while the edited B
    // and the user's own row survive.
    assertEquals("B edited\tb:2\tk2\nMine\tm:1\tk9\nC\tc:1\tk3", state.get("servers", ""));
    state.put("servers", "Mine\tm:1\tk9");
    DesktopProject.updateServers(state, List.of("B\tb:9\tk2", "C\tc:1\tk3"), 2);
    // With the configuration unchanged, configured rows the user deleted are not brought back.
    assertEquals("Mine\tm:1\tk9", state.get("servers", ""));
  }

  @Test
  void packsSkipUnnamedAndUnsizedOnesAndFallBackToCategory() {
    var properties = new Properties();
    // pack.2's size "big" is not a number, pack.3 does not exist, and pack.4 gives an edition but
    // no category.
    properties.putAll(java.util.Map.of("pack.1.name", "Island", "pack.1.category", "ASA", "pack.1.url", "https://p.example/1",
      "pack.1.size", "10", "pack.2.name", "Broken", "pack.2.size", "big", "pack.4.name", "Classic", "pack.4.edition", "ASE",
      "pack.4.sha256", "ab", "pack.4.size", "5"));
    // Only packs 1 and 4 come back, in index order; pack 4's category comes from its edition, and
    // its absent strings come back as empty text.
    assertEquals(List.of(new DesktopProject.Pack("Island", "ASA", "https://p.example/1", "", "", 10),
      new DesktopProject.Pack("Classic", "ASE", "", "", "ab", 5)), DesktopProject.packs(properties));
    // The shipped project configuration declares no packs.
    assertTrue(new DesktopProject(ArkLauncher.class).packs().isEmpty());
  }

  @Test
  void entriesPanelListsItemsInTheLanguageAndHandsOnTheirLinks() {
    var project = new DesktopProject(ArkLauncher.class);
    var opened = new ArrayList<URI>();
    // true asks for the store panel, and the last argument collects each link a button hands on
    // instead of opening it.
    var store = project.entries(true, LauncherLanguage.EN, URI.create("https://fallback.example/"), opened::add);
    var labels = Ui.find(store, JLabel.class).stream().map(JLabel::getText).toList();
    assertEquals(List.of("Project store", "Survivor VIP · 30 days", "Builder kit"), labels);
    // Buttons with empty text are left out, so only labelled actions are compared.
    var buttons = Ui.find(store, JButton.class).stream().filter(button -> !button.getText().isEmpty()).toList();
    assertEquals(List.of("Open product", "Open product", "Open store"), buttons.stream().map(JButton::getText).toList());
    buttons.forEach(JButton::doClick);
    // Each product button hands on its own link, and the store button hands on the fallback URI
    // that was passed in.
    assertEquals(List.of(URI.create("https://stoneforge.example/store/vip"), URI.create("https://stoneforge.example/store/builder-kit"),
      URI.create("https://fallback.example/")), opened);
    // false gives the news panel, here in Ukrainian.
    var news = project.entries(false, LauncherLanguage.UK, URI.create("https://fallback.example/"), opened::add);
    assertEquals(List.of("Читати", "Читати", "Відкрити форум"), Ui.find(news, JButton.class).stream().map(JButton::getText)
      .filter(text -> !text.isEmpty()).toList());
  }
}
