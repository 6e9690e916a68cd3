/*
 * The launcher's jobs as a user does them in its window, under Xvfb with a window manager, with the
 * shipped desktop-project.xml and a desktop handler that logs what the launcher opens.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LauncherWindowTest {
  /**
   * A fresh folder for each test, used for the game and mod layouts.
   */
  @TempDir
  Path temp;

  @BeforeEach
  void reset() throws Exception {
    Ui.reset();
  }

  /**
   * Builds the MouseEvent on the event thread and dispatches it straight to the content pane, so x
   * and y are pane coordinates and no real pointer moves; the screen position is derived from the
   * pane's location on screen.
   */
  private static void mouse(Ui ui, int id, int x, int y, int clicks) throws Exception {
    Ui.edt(() -> {
      var screen = ui.frame.getContentPane();
      var origin = screen.getLocationOnScreen();
      screen.dispatchEvent(new MouseEvent(screen, id, System.currentTimeMillis(), 0, x, y,
        origin.x + x, origin.y + y, clicks, false, MouseEvent.BUTTON1));
      // Ui.edt hands back the lambda's value, and this one has none to give.
      return null;
    });
  }

  @Test
  void startsOnOverviewAndTitleBarMaximizesMovesMinimizesAndCloses() throws Exception {
    var ui = Ui.start();
    // The frame is undecorated, so moving, maximizing and closing go through the launcher's own
    // title bar.
    assertTrue(ui.frame.isUndecorated());
    // Waiting for the overview's edition card makes sure the window is built before its position
    // is read.
    ui.button("ARK: Ascended UE5");
    // The window manager places the window after it shows; the drag starts once it stays put.
    Point start;
    var now = Ui.edt(ui.frame::getLocation);
    do {
      start = now;
      Thread.sleep(300);
      now = Ui.edt(ui.frame::getLocation);
    } while (!now.equals(start));
    // A press at (400, 80) lands in the title bar, and dragging 40 right and 30 down must move the
    // window by the same offset.
    mouse(ui, MouseEvent.MOUSE_PRESSED, 400, 80, 1);
    mouse(ui, MouseEvent.MOUSE_DRAGGED, 440, 110, 1);
    var moved = new Point(start.x + 40, start.y + 30);
    Ui.waitFor(() -> ui.frame.getLocation().equals(moved));
    // The design grid is centred in the 1280×720 window, so its 26-unit title bar starts at y 72.
    mouse(ui, MouseEvent.MOUSE_CLICKED, 400, 80, 2);
    // A double click on the title bar maximizes the window.
    Ui.waitFor(() -> (ui.frame.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0);
    ui.click("Maximize");
    // While the window is maximized, Maximize restores the normal state and the 1280-pixel width.
    Ui.waitFor(() -> ui.frame.getExtendedState() == Frame.NORMAL && ui.frame.getWidth() == 1280);
    ui.click("Maximize");
    Ui.waitFor(() -> (ui.frame.getExtendedState() & Frame.MAXIMIZED_BOTH) != 0);
    ui.click("Minimize");
    // Minimize iconifies the frame, and Close disposes it, so it is no longer displayable.
    Ui.waitFor(() -> ui.frame.getState() == Frame.ICONIFIED);
    ui.click("Close");
    Ui.waitFor(() -> !ui.frame.isDisplayable());
  }

  @Test
  void checkPrintsOneSummaryLineAndOpensNoWindow() throws Exception {
    // Frames are counted first, so the end of the test can check that --check created none.
    var frames = Frame.getFrames().length;
    var output = new ByteArrayOutputStream();
    var console = System.out;
    // The summary contains the middle dot, so it is printed and read back in the same UTF-8.
    System.setOut(new PrintStream(output, true, "UTF-8"));
    try {
      ArkLauncher.main(new String[] {"--check"});
    } finally {
      System.setOut(console);
    }
    // The two editions' Steam run links, the six rail pages, the two languages and the two servers
    // all come from the shipped configuration.
    assertEquals("STONEFORGE · ARK · steam://run/2399830 / steam://run/346110 · 6 pages · 2 languages · 2 servers",
      output.toString("UTF-8").strip());
    // The pause gives a late window time to appear before the frames are counted again.
    Thread.sleep(500);
    assertEquals(frames, Frame.getFrames().length);
  }

  @Test
  void railReachesEveryPageWithItsFilters() throws Exception {
    var ui = Ui.start();
    // Maps each rail page to a button that only that page shows, such as its all-items filter or,
    // for Overview, the Classic card.
    var pages = Map.of("Clusters", "All maps", "Mods", "All mods", "Dinos and pods", "All slots",
      "IC5 store", "All products", "News", "All posts", "Overview", "ARK: Evolved Classic");
    for (var page : List.of("Clusters", "Mods", "Dinos and pods", "IC5 store", "News", "Overview")) {
      ui.click(page);
      ui.button(pages.get(page));
    }
    // The Building filter narrows the mods to one, and switching to Clusters resets the filter
    // index to 0.
    ui.click("Mods");
    ui.click("Building");
    assertEquals(List.of("Builder Plus"), names(ui, "Open ↗"));
    ui.click("Clusters");
    assertEquals(0, ui.field("filter"));
  }

  /**
   * Cards share their button label, so each button's accessible name tells which item it belongs
   * to.
   */
  private static List<String> names(Ui ui, String label) throws Exception {
    return ui.buttons(label).stream().map(button -> button.getAccessibleContext().getAccessibleName()).toList();
  }

  @Test
  void editionFromOverviewDialogAndSettingsIsKeptAcrossStarts() throws Exception {
    var ui = Ui.start();
    ui.click("ARK: Evolved Classic");
    // The Classic card selects the ASE server, whose address the copy button shows as its tooltip.
    assertEquals("localhost:7787", ui.button("Copy address").getToolTipText());
    ui.click("Choose edition");
    Ui.answer("ARK: Survival Ascended");
    assertEquals("localhost:7777", ui.button("Copy address").getToolTipText());
    ui.click("Settings");
    // Settings offers the same edition choice, and the edition button then reads Evolved Classic.
    Ui.answer("Edition");
    Ui.answer("ARK: Survival Evolved");
    ui.button("Evolved Classic  ▾");
    ui.click("Close");
    // A new start shows the edition saved by the previous window.
    var again = Ui.start();
    again.button("Evolved Classic  ▾");
    assertEquals("localhost:7787", again.button("Copy address").getToolTipText());
  }

  @Test
  void languagePickerTurnsTheWindowEnglishAndIsKept() throws Exception {
    // With no saved language, the window opens in Ukrainian.
    Ui.SETTINGS.remove("language");
    var ui = Ui.start();
    ui.button("Профіль");
    ui.click("Мова інтерфейсу");
    Ui.pickMenu("English");
    ui.button("Profile");
    // The picker button shows the upper-cased code, and Swing's default locale follows the choice.
    assertEquals("EN", ui.button("Interface language").getText());
    assertEquals("en", JComponent.getDefaultLocale().getLanguage());
    ui.click("Close");
    // The English choice is saved, so the next start opens in English.
    Ui.start().button("Profile");
  }

  /**
   * Opens the add dialog, fills in name, address and query port, and confirms.
   */
  private static void add(Ui ui, String name, String address, String query) throws Exception {
    ui.click("＋ Add address");
    Ui.fill(name, address, query);
    Ui.answer("OK");
  }

  @Test
  void clustersListFilterAddAndSelectServers() throws Exception {
    var saved = new StringBuilder();
    // Seventeen saved Evolved rows, each with name, address, edition and query port 0, separated
    // by tabs.
    for (var index = 1; index <= 17; index++) saved.append("Saved ").append(index).append("\tsaved").append(index).append(".example:7777\tASE\t0\n");
    Ui.SETTINGS.put("servers", saved.toString().strip());
    var ui = Ui.start();
    ui.click("Clusters");
    ui.click("Ascended (UE5)");
    // The saved rows are all ASE, so the Ascended filter lists only the selected server and no
    // Select buttons.
    assertEquals(List.of("STONEFORGE · The Island"), names(ui, "✓ Selected"));
    assertTrue(ui.buttons("Select").isEmpty());
    // A bad address, a tab in the name and a query port above 65535 are each refused with the same
    // notice.
    for (var wrong : List.of(new String[] {"Name", "bad address", ""}, new String[] {"Tab\tname", "ok.example:7777", ""},
      new String[] {"Name", "ok.example:7777", "70000"})) {
      add(ui, wrong[0], wrong[1], wrong[2]);
      assertEquals("Check the name, address and query port.", Ui.notice());
    }
    // Addresses are compared without regard to letter case, so LOCALHOST:7777 counts as the saved
    // localhost:7777.
    add(ui, "Twin", "LOCALHOST:7777", "");
    assertEquals("This address is already saved.", Ui.notice());
    add(ui, "New Island", "New.Example:7777", "27030");
    // The address is stored in lower case, becomes the selected ASA server, and ends the saved
    // list with its edition and query port.
    assertEquals("new.example:7777", ui.button("Copy address").getToolTipText());
    assertEquals("new.example:7777", Ui.SETTINGS.get("server-ASA", ""));
    assertTrue(Ui.SETTINGS.get("servers", "").endsWith("\nNew Island\tnew.example:7777\tASA\t27030"));
    ui.click("＋ Add address");
    // The earlier attempts still opened the dialog, so the list stayed below the limit until New
    // Island was added; after that the next add is refused.
    assertEquals("Up to 20 servers.", Ui.notice());
    // All maps also shows the seventeen Evolved rows, which need more than one page.
    ui.click("All maps");
    ui.click("Next");
    ui.click("Previous");
    ui.click("STONEFORGE · The Island");
    // Clicking the Island card selects it again for ASA, and the next start keeps that choice.
    assertEquals("localhost:7777", Ui.SETTINGS.get("server-ASA", ""));
    ui.click("Close");
    assertEquals("localhost:7777", Ui.start().button("Copy address").getToolTipText());
  }

  /**
   * The local game server keeps port 27015 bound for the rest of the run, and a second bind to it
   * would fail, so it is started only once.
   */
  private static boolean standIn;

  @Test
  void serverStatusShowsPlayersPingAndMapOrNoAnswer() throws Exception {
    if (!standIn) {
      // The selected server's query reaches this port, which is why the status read below shows 12
      // of 70 players on TheIsland.
      RulesTest.gameServer(27015, "TheIsland", 12, 70);
      standIn = true;
    }
    var ui = Ui.start();
    var selected = ui.field("selected");
    var status = (String) Ui.waitFor(() -> {
      // Calls queryText for the selected server until its status includes a ping.
      var text = (String) ui.call("queryText", selected);
      return text.contains(" ms") ? text : null;
    });
    // Players over capacity, then the ping in ms, then the map, joined by middle dots.
    assertTrue(status.matches("12 / 70 · [0-9]+ ms · TheIsland"), status);
    ui.click("ARK: Evolved Classic");
    var classic = ui.field("selected");
    // Nothing answers the Classic server's query, so its status becomes the no-response text.
    Ui.waitFor(() -> "Query did not respond".equals(ui.call("queryText", classic)));
  }

  @Test
  void copyAddressPutsTheSelectedServerOnTheClipboard() throws Exception {
    var ui = Ui.start();
    ui.click("Copy address");
    assertEquals("localhost:7777", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    assertEquals("Address copied", ui.field("message"));
  }

  @Test
  void playWarnsAboutMissingRequiredModsThenShowsAddressAndOpensSteam() throws Exception {
    // A ShooterGame folder with no mod files, so the check finds none of the three mods.
    Files.createDirectories(temp.resolve("ShooterGame"));
    Ui.SETTINGS.put("folder-ASA", temp.toString());
    var ui = Ui.start();
    ui.click("Mods");
    ui.click("Check mods");
    Ui.waitFor(() -> "Mod files found: 0 / 3".equals(ui.field("message")));
    ui.click("▶ PLAY ARK");
    // One of the three is required, so Play warns about it first.
    assertTrue(Ui.dialogText().startsWith("Required mods not found: 1\n"));
    // Answering No ends the launch before anything is opened, so the log of opened links does not
    // exist.
    Ui.answer("No");
    assertTrue(Files.notExists(Ui.OPENED));
    ui.click("▶ PLAY ARK");
    Ui.answer("Yes");
    // Answering Yes leads to a dialog ending in the server address, then to the ASA Steam run
    // link, with the address on the clipboard.
    assertTrue(Ui.dialogText().endsWith("\nlocalhost:7777"));
    Ui.answer("OK");
    ui.opened("steam://run/2399830");
    assertEquals("localhost:7777", Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor));
    ui.click("Overview");
    ui.click("ARK: Evolved Classic");
    ui.click("▶ PLAY ARK");
    // For Classic, a single OK leads straight to its Steam run link.
    Ui.answer("OK");
    ui.opened("steam://run/346110");
  }

  @Test
  void verifyFilesOpensSteamValidation() throws Exception {
    var ui = Ui.start();
    ui.click("Verify files");
    // The button and the settings entry both open Steam's validate link for the selected edition's
    // app.
    ui.opened("steam://validate/2399830");
    ui.click("Settings");
    Ui.answer("Verify Steam files");
    ui.opened("steam://validate/2399830");
  }

  @Test
  void gameFolderIsChosenKeptOpenedAndChanged() throws Exception {
    // first contains ShooterGame and second does not, yet Change folder still accepts second.
    var first = Files.createDirectories(temp.resolve("first/ShooterGame")).getParent();
    var second = Files.createDirectories(temp.resolve("second"));
    Ui.SETTINGS.put("folder-ASA", first.toString());
    var ui = Ui.start();
    ui.click("Mods");
    ui.click("Check mods");
    // The finished check leaves results behind, which changing the folder must clear.
    Ui.waitFor(() -> !((Map<?, ?>) ui.field("modStatus")).isEmpty());
    ui.click("Game folder");
    Ui.answer("Open");
    ui.opened(first.toString());
    ui.click("Game folder");
    Ui.answer("Change folder");
    Ui.choose(second);
    ui.opened(second.toString());
    assertEquals(second.toString(), Ui.SETTINGS.get("folder-ASA", ""));
    assertTrue(((Map<?, ?>) ui.field("modStatus")).isEmpty());
    ui.click("Game folder");
    // Cancel keeps the folder chosen before.
    Ui.answer("Cancel");
    assertEquals(second.toString(), Ui.SETTINGS.get("folder-ASA", ""));
  }

  @Test
  void modsAreListedPerEditionCheckedInTheGameFolderAndOpened() throws Exception {
    var plain = Files.createDirectories(temp.resolve("plain"));
    var game = temp.resolve("game");
    // ASA layout: 928793 has a suffixed folder holding a file, 731604 an empty folder, and 1009562
    // nothing at all.
    var store = Files.createDirectories(game.resolve("ShooterGame/Binaries/Win64/ShooterGame/Mods/83374"));
    Files.writeString(Files.createDirectories(store.resolve("928793_2")).resolve("pak"), "data");
    Files.createDirectories(store.resolve("731604"));
    var ui = Ui.start();
    ui.click("Mods");
    assertEquals(List.of("Cluster Core", "Builder Plus", "Light Frames"), names(ui, "Open ↗"));
    ui.click("Required");
    assertEquals(List.of("Cluster Core"), names(ui, "Open ↗"));
    ui.click("FPS optimization");
    assertEquals(List.of("Light Frames"), names(ui, "Open ↗"));
    ui.click("Check mods");
    Ui.choose(plain);
    assertEquals("This folder does not contain ShooterGame.", Ui.notice());
    ui.click("Check mods");
    Ui.choose(game);
    Ui.waitFor(() -> "Mod files found: 1 / 3".equals(ui.field("message")));
    // Only 928793, whose suffixed folder holds content, counts as present, which matches the 1 / 3
    // found.
    assertEquals(Map.of("928793", ArkModCheck.State.PRESENT, "731604", ArkModCheck.State.MISSING,
      "1009562", ArkModCheck.State.MISSING), ((Map<?, ?>) ui.field("modStatus")).get(ArkLauncher.Edition.ASA));
    ui.click("Light Frames");
    // Each mod card opens its own CurseForge page, and the CurseForge button opens the ASA
    // section.
    ui.opened("https://www.curseforge.com/ark-survival-ascended/mods/light-frames");
    ui.click("CurseForge ↗");
    ui.opened("https://www.curseforge.com/ark-survival-ascended");
    ui.click("Overview");
    ui.click("ARK: Evolved Classic");
    ui.click("Mods");
    // Switching to Classic lists that edition's own mods.
    assertEquals(List.of("Classic Core", "Classic Builder"), names(ui, "Open ↗"));
  }

  @Test
  void storeListsProductsByCategoryAndOpensThem() throws Exception {
    var ui = Ui.start();
    ui.click("IC5 store");
    // Without a filter, the store opens each product's own link.
    ui.click("Builder kit");
    ui.opened("https://stoneforge.example/store/builder-kit");
    ui.click("VIP");
    ui.click("Survivor VIP · 30 days");
    ui.opened("https://stoneforge.example/store/vip");
    // The VIP category hides Builder kit, and Services lists no products at all.
    assertTrue(ui.buttons("Builder kit").isEmpty());
    ui.click("Services");
    assertTrue(ui.buttons("Read more ↗").isEmpty() && ui.buttons("Open ↗").isEmpty());
    ui.click("Open store ↗");
    // The store button opens the store root.
    ui.opened("https://stoneforge.example/store/");
  }

  @Test
  void newsListsPostsByCategoryAndOpensThem() throws Exception {
    var ui = Ui.start();
    ui.click("News");
    // Both posts appear without a filter; Cluster events narrows the list to one post and Patch
    // notes to none.
    assertEquals(List.of("Cluster Core 2.1 is out", "Weekend breeding event"), names(ui, "Read more ↗"));
    ui.click("Cluster events");
    assertEquals(List.of("Weekend breeding event"), names(ui, "Read more ↗"));
    ui.click("Weekend breeding event");
    ui.opened("https://stoneforge.example/news/breeding-event");
    ui.click("Patch notes");
    assertTrue(ui.buttons("Read more ↗").isEmpty());
    ui.click("Read on forum ↗");
    // The forum button opens the site root.
    ui.opened("https://stoneforge.example/");
  }
}
