/*
 * Runs an undecorated Swing launcher window for two editions of a Steam game. It lists servers and
 * polls their Steam query ports, checks mod files in a chosen game folder, signs in to a forum
 * account and opens Steam or browser links. After construction, the fields of the single
 * ArkLauncher instance are changed on the Swing thread, from event handlers, timer ticks and
 * SwingWorker.done callbacks. Each change ends in render(), which throws away every button and
 * rebuilds it through Screen.control, while Screen.paintComponent draws the pages from the same
 * fields. Everything is laid out on a fixed 1064×576 design grid that Screen scales and centres in
 * the window.
 */
import java.awt.AlphaComposite;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.TextAttribute;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.prefs.Preferences;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;

/**
 * Holds all launcher state. main builds one instance on the Swing thread, and it stays in use
 * until its frame is disposed.
 */
public final class ArkLauncher {
  /**
   * Base forum address. STORE and BUILDER resolve against it, and forum() and store() pass FORUM
   * and STORE to the project lookups.
   */
  private static final URI FORUM = URI.create("https://stoneforge.example/");
  private static final URI STORE = FORUM.resolve("store/");
  private static final URI BUILDER = FORUM.resolve("launcher-builder/?game=ark&studio=1");
  private static final java.awt.Color BLACK = new java.awt.Color(0x18, 0x18, 0x12);
  private static final java.awt.Color PANEL = new java.awt.Color(0x20, 0x20, 0x19);
  private static final java.awt.Color CARD = new java.awt.Color(0x2a, 0x29, 0x20);
  private static final java.awt.Color LINE = new java.awt.Color(0x49, 0x44, 0x32);
  private static final java.awt.Color GOLD = new java.awt.Color(0xde, 0xad, 0x55);
  private static final java.awt.Color AMBER = new java.awt.Color(0xf7, 0xa7, 0x16);
  private static final java.awt.Color CREAM = new java.awt.Color(0xec, 0xe7, 0xd4);
  private static final java.awt.Color MUTED = new java.awt.Color(0xc0, 0xb9, 0xa0);
  private static final java.awt.Color GREEN = new java.awt.Color(0x78, 0xbe, 0x97);
  /**
   * Size of the design canvas in layout units. Every control rectangle and paint coordinate below
   * uses this grid, and Screen.doLayout scales it against a 1280×720 reference size.
   */
  private static final int W = 1064;
  private static final int H = 576;
  /**
   * Accepts host:port where the host starts with a letter or digit and has at most 253 characters
   * of letters, digits, dots and hyphens, and the port has one to five digits. address() applies
   * the checks the pattern cannot express.
   */
  private static final Pattern ADDRESS =
      Pattern.compile("([A-Za-z0-9][A-Za-z0-9.-]{0,252}):([0-9]{1,5})");

  /**
   * The two supported editions. editionDialog relies on this declaration order, because it maps
   * the chosen option index straight to values()[index].
   */
  enum Edition {
    ASA("Ascended UE5", 2399830, "https://www.curseforge.com/ark-survival-ascended", "CurseForge"),
    ASE(
        "Evolved Classic",
        346110,
        "https://steamcommunity.com/app/346110/workshop/",
        "Steam Workshop");

    final String label;
    final int app;
    final URI mods;
    final String provider;

    Edition(String label, int app, String mods, String provider) {
      this.label = label;
      this.app = app;
      this.mods = URI.create(mods);
      this.provider = provider;
    }

    URI launch() {
      return URI.create("steam://run/" + app);
    }

    URI validate() {
      return URI.create("steam://validate/" + app);
    }
  }

  /**
   * Navigation order. The ordinals position the rail buttons, pick their icons and place the
   * active-page marker.
   */
  private enum Page {
    OVERVIEW,
    CLUSTERS,
    MODS,
    DINOS,
    STORE,
    NEWS
  }

  /**
   * One cluster row. Sample rows come only from the built-in examples and act as templates for
   * addServer. query is the Steam query port, or 0 when there is none. requiredMods holds the mod
   * ids the server demands and is empty when none are known.
   */
  private record Server(
      String name,
      String address,
      Edition edition,
      int query,
      String mode,
      boolean sample,
      List<String> requiredMods) {}

  /**
   * Wraps the latest query answer. A null status means the server did not answer or the query
   * failed.
   */
  private record MapStatus(RustQuery.Status query) {}

  /**
   * Pairs a button with its rectangle in design units, so that doLayout can reposition it after
   * every resize.
   */
  private record Action(JButton button, Rectangle bounds) {}

  private final DesktopProject project = new DesktopProject(ArkLauncher.class);
  private final ArkProject arkProject = new ArkProject();
  private final Preferences settings = project.preferences(ArkLauncher.class, "ark");
  private final JFrame frame = new JFrame("STONEFORGE · ARK");
  private final Screen screen;
  private final Map<String, BufferedImage> images;
  /**
   * Computed once at construction and reused every time the overview is painted.
   */
  private final BufferedImage heroShade = heroShade();
  private final List<Server> servers = new ArrayList<>();
  /**
   * Placeholder servers that clusterRows shows only when there are no servers and the project is
   * not configured. They are not in servers, so query() never polls them.
   */
  private final List<Server> examples =
      List.of(
          new Server("STONEFORGE · The Island #1", "", Edition.ASA, 0, "PvE", true, List.of()),
          new Server("STONEFORGE · Scorched Earth #2", "", Edition.ASA, 0, "PvP", true, List.of()),
          new Server(
              "STONEFORGE · Ragnarok Classic #3", "", Edition.ASE, 0, "PvE", true, List.of()));
  private LauncherLanguage language = DesktopGameLanguage.read(settings, "uk");
  private final LauncherPromotions promotions = new LauncherPromotions("ark", this::t);
  private Edition edition = Edition.ASA;
  private Page page = Page.OVERVIEW;
  private Server selected;
  /**
   * Index of the first row shown on paged lists. Every caller pages in steps of three, and the
   * value is reset to 0 whenever the page, edition or filter changes.
   */
  private int offset;
  /**
   * Index of the active filter button on the current page. Its meaning depends on the page:
   * edition on clusters, category on mods, store and news, and view on dinos.
   */
  private int filter;
  /**
   * Set while a work() task runs. work() drops any new task until done() clears the flag, so link
   * opening, mod checks, folder opening and sign-out never overlap.
   */
  private boolean busy;
  /**
   * Guards query(), so a timer tick or a button press during a running query is ignored.
   */
  private boolean querying;
  private String message = "";
  /**
   * Latest query result per server, keyed by record equality. Entries are added or replaced but
   * never removed.
   */
  private final Map<Server, MapStatus> statuses = new HashMap<>();
  /**
   * Results of mod file checks per edition, keyed by mod id. folder() drops an edition's entry
   * when that edition's game folder changes.
   */
  private final Map<Edition, Map<String, ArkModCheck.State>> modStatus = new EnumMap<>(Edition.class);
  private ArkAccount account;
  private ForumIdentity identity;
  /**
   * Non-null only while a sign-in is pending. profile() uses it to offer cancellation, and the
   * window listener cancels it on close.
   */
  private SwingWorker<ForumIdentity, Void> signingIn;
  private SwingWorker<ArkAccount, Void> loadingAccount;
  /**
   * Re-queries every 60 seconds on the Swing thread. It is started in show() and stopped when the
   * window closes.
   */
  private final Timer queryTimer = new Timer(60000, event -> query());

  /**
   * Loads the nine required JPEG resources first and throws IOException if one is missing or
   * cannot be decoded. With the single argument --check it prints a one-line summary of the launch
   * links and counts, then returns without opening a window. Otherwise it builds the launcher on
   * the Swing thread.
   */
  public static void main(String[] args) throws IOException {
    var loaded = new HashMap<String, BufferedImage>();
    for (var name :
        List.of("badge", "island", "cryopod", "shop", "vip", "kit", "news", "news-small", "news-update")) {
      try (InputStream stream = ArkLauncher.class.getResourceAsStream("/ark/" + name + ".jpg")) {
        if (stream == null) {
          throw new IOException("Missing ARK image: " + name);
        }
        var image = ImageIO.read(stream);
        if (image == null) {
          throw new IOException("Invalid ARK image: " + name);
        }
        loaded.put(name, image);
      }
    }
    if (args.length == 1 && args[0].equals("--check")) {
      var project = new DesktopProject(ArkLauncher.class);
      System.out.printf(
          "STONEFORGE · ARK · %s / %s · %d pages · %d languages · %d servers%n",
          Edition.ASA.launch(),
          Edition.ASE.launch(),
          Page.values().length,
          LauncherLanguage.values().length,
          project.servers().size());
      return;
    }
    SwingUtilities.invokeLater(() -> new ArkLauncher(loaded).show());
  }

  /**
   * Copies the images and restores the saved edition, falling back to ASA on an unknown name. It
   * then merges project servers and user-saved servers before setting up the frame.
   */
  private ArkLauncher(Map<String, BufferedImage> images) {
    this.images = Map.copyOf(images);
    screen = new Screen();
    try {
      edition = Edition.valueOf(settings.get("edition", "ASA"));
    } catch (IllegalArgumentException ignored) {
      edition = Edition.ASA;
    }
    // Project servers whose address fails address() are skipped. A category that is not an Edition
    // name makes valueOf throw, and that server is dropped. Mods come from a comma list with blank
    // items removed, so ",a,,b" yields [a, b].
    for (var item : project.servers()) {
      if (!address(item.address())) {
        continue;
      }
      try {
        servers.add(
            new Server(
                item.name(),
                item.address(),
                Edition.valueOf(item.category()),
                item.queryPort(),
                "",
                false,
                java.util.Arrays.stream(item.mods().split(","))
                    .filter(value -> !value.isBlank())
                    .toList()));
      } catch (IllegalArgumentException ignored) {
      }
    }
    // User servers are stored as lines of name, address, edition and query port separated by tabs,
    // in the format addServer writes. The -1 limit keeps empty trailing fields, so a valid line
    // has exactly four parts. Lines with an invalid address, or an address already present in any
    // letter case, are skipped. An invalid query port becomes 0 through port() instead of raising
    // an error.
    for (var line : settings.get("servers", "").split("\n")) {
      var parts = line.split("\t", -1);
      if (parts.length != 4
          || !address(parts[1])
          || servers.stream().anyMatch(item -> item.address().equalsIgnoreCase(parts[1]))) {
        continue;
      }
      try {
        servers.add(
            new Server(
                parts[0], parts[1], Edition.valueOf(parts[2]), port(parts[3]), "", false, List.of()));
      } catch (IllegalArgumentException ignored) {
      }
    }
    // Must run after both server lists are filled, because it searches them.
    selected = findSelected(edition);
    // The frame has no native title bar. Screen draws one and handles dragging and double-click
    // maximize itself.
    frame.setUndecorated(true);
    frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    frame.setSize(1280, 720);
    frame.setMinimumSize(new Dimension(1000, 600));
    frame.setContentPane(screen);
    frame.setLocationRelativeTo(null);
    // On dispose, the periodic query stops and any pending sign-in or account load is cancelled.
    // The done() methods also check isDisplayable before touching the UI.
    frame.addWindowListener(
        new WindowAdapter() {
          @Override
          public void windowClosed(WindowEvent event) {
            queryTimer.stop();
            if (signingIn != null) {
              signingIn.cancel(true);
            }
            if (loadingAccount != null) {
              loadingAccount.cancel(true);
            }
          }
        });
  }

  /**
   * Applies the language before the first render so the initial controls use it. Then it starts
   * the timer and queries at once instead of waiting 60 seconds.
   */
  private void show() {
    language.applyToSwing();
    render();
    frame.setVisible(true);
    queryTimer.start();
    query();
  }

  /**
   * Prefers the server whose address was saved for this edition under server-<EDITION>. Failing
   * that it takes the first server of that edition, and it returns null when the edition has none.
   */
  private Server findSelected(Edition wanted) {
    var address = settings.get("server-" + wanted.name(), "");
    return servers.stream()
        .filter(server -> server.edition() == wanted && server.address().equalsIgnoreCase(address))
        .findFirst()
        .orElseGet(
            () -> servers.stream().filter(server -> server.edition() == wanted).findFirst().orElse(null));
  }

  /**
   * Picks the Ukrainian or English text for the current language through DesktopGameLanguage.
   * Every visible string goes through here, so render() must run again after a language change.
   */
  String t(String uk, String en) {
    return DesktopGameLanguage.text(language, uk, en);
  }

  private String pageName(Page page) {
    return switch (page) {
      case OVERVIEW -> t("Огляд", "Overview");
      case CLUSTERS -> t("Кластери", "Clusters");
      case MODS -> t("Моди", "Mods");
      case DINOS -> t("Діно й капсули", "Dinos and pods");
      case STORE -> t("Магазин IC5", "IC5 store");
      case NEWS -> t("Новини", "News");
    };
  }

  /**
   * Switching pages resets the filter and paging. Opening the clusters page also queries every
   * server that has a query port.
   */
  private void go(Page page) {
    this.page = page;
    filter = 0;
    offset = 0;
    render();
    if (page == Page.CLUSTERS) {
      query();
    }
  }

  /**
   * Does nothing when the edition is already current. Otherwise it saves the choice, reselects the
   * server for that edition (possibly null), clears paging, filter and message, rebuilds the
   * controls and queries.
   */
  private void changeEdition(Edition wanted) {
    if (edition == wanted) {
      return;
    }
    edition = wanted;
    settings.put("edition", wanted.name());
    selected = findSelected(wanted);
    offset = 0;
    filter = 0;
    message = "";
    render();
    query();
  }

  /**
   * Selecting a sample row opens the add-server dialog prefilled from it instead. For a real
   * server of the other edition, changeEdition first picks that edition's saved server. The
   * assignment that follows overrides this with the clicked server and saves it as the edition's
   * choice.
   */
  private void select(Server server) {
    if (server.sample()) {
      addServer(server);
      return;
    }
    if (server.edition() != edition) {
      changeEdition(server.edition());
    }
    selected = server;
    settings.put("server-" + edition.name(), server.address());
    render();
    query();
  }

  /**
   * Falls back to the examples only when there are no servers and the project is not configured.
   * Filter 0 keeps all rows, 1 keeps ASA and 2 keeps ASE.
   */
  private List<Server> clusterRows() {
    var list = servers.isEmpty() && !project.configured() ? examples : servers;
    return list.stream()
        .filter(server -> filter == 0 || server.edition() == (filter == 1 ? Edition.ASA : Edition.ASE))
        .toList();
  }

  /**
   * Maps filter 1 to required mods, 2 and 3 to the BUILDING and FPS categories, and any other
   * value to no filtering. For filter 1, required() decides membership, not the category alone.
   */
  private List<ArkProject.Mod> mods() {
    var name = switch (filter) {
      case 1 -> "REQUIRED";
      case 2 -> "BUILDING";
      case 3 -> "FPS";
      default -> "";
    };
    return applicableMods().stream()
        .filter(
            item ->
                name.isBlank()
                    || (name.equals("REQUIRED") ? required(item) : item.category().equals(name)))
        .toList();
  }

  private List<ArkProject.Mod> applicableMods() {
    return arkProject.mods(edition);
  }

  /**
   * When the selected server lists required mod ids, only those ids count, whatever their
   * category. Otherwise a mod counts when its category is REQUIRED. For example, a server listing
   * "123" makes mod 123 required even if its category is FPS.
   */
  private boolean required(ArkProject.Mod mod) {
    return selected != null && !selected.requiredMods().isEmpty()
        ? selected.requiredMods().contains(mod.id())
        : mod.category().equals("REQUIRED");
  }

  /**
   * Returns UNKNOWN when the edition was never checked or when the mod id was not part of the last
   * check.
   */
  private ArkModCheck.State modState(ArkProject.Mod mod) {
    return modStatus.getOrDefault(mod.edition(), Map.of()).getOrDefault(mod.id(), ArkModCheck.State.UNKNOWN);
  }

  /**
   * Returns null for a blank or unparsable saved path, which makes callers ask the user to choose
   * a folder.
   */
  private Path gameFolder(Edition wanted) {
    var text = settings.get("folder-" + wanted.name(), "");
    try {
      return text.isBlank() ? null : Path.of(text);
    } catch (InvalidPathException ignored) {
      return null;
    }
  }

  /**
   * Returns at once while another work() task runs. It stops with a notice when no mod has an id,
   * because nothing could be looked up. The edition and mod list are captured up front, so the
   * check stays tied to them even if the user switches edition in the meantime.
   */
  private void checkMods() {
    if (busy) {
      return;
    }
    var wanted = edition;
    var mods = applicableMods();
    if (mods.stream().noneMatch(mod -> !mod.id().isBlank())) {
      notice(
          t(
              "У конструкторі ще не задано ID модів цієї редакції.",
              "No mod IDs have been added for this edition in the builder."));
      return;
    }
    var folder = gameFolder(wanted);
    // A folder counts only if it contains a ShooterGame directory. The chooser starts at the saved
    // folder when one exists, and a valid choice is saved for this edition.
    if (folder == null || !Files.isDirectory(folder.resolve("ShooterGame"))) {
      var chooser = new JFileChooser(folder == null ? null : folder.toFile());
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      chooser.setDialogTitle(
          t("Папка ARK з підпапкою ShooterGame", "ARK folder containing ShooterGame"));
      if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION) {
        return;
      }
      folder = chooser.getSelectedFile().toPath();
      if (!Files.isDirectory(folder.resolve("ShooterGame"))) {
        notice(t("У цій папці немає ShooterGame.", "This folder does not contain ShooterGame."));
        return;
      }
      settings.put("folder-" + wanted.name(), folder.toString());
    }
    var root = folder;
    // The result is wrapped in CheckedMods so that work()'s done() can recognise it and store the
    // states under the captured edition.
    work(() -> new CheckedMods(wanted, ArkModCheck.inspect(root, wanted, mods)));
  }

  private record CheckedMods(Edition edition, Map<String, ArkModCheck.State> states) {}

  /**
   * The array is indexed by filter and must line up with the filter labels built in
   * catalogControls. For example, store filter 2 selects DINOS and news filter 3 selects PATCH.
   * Index 0 maps to the empty string, which keeps every entry.
   */
  private List<DesktopProject.Entry> entries(boolean store) {
    var wanted =
        (store
                ? new String[] {"", "VIP", "DINOS", "KITS", "SERVICES"}
                : new String[] {"", "MODS", "EVENT", "PATCH"})[filter];
    return project.entries(store).stream()
        .filter(item -> wanted.isEmpty() || wanted.equals(item.category()))
        .toList();
  }

  private URI forum() {
    return project.forum(FORUM);
  }

  private URI store() {
    return project.store(STORE);
  }

  /**
   * Rebuilds every button from scratch. clear() drops the old buttons, then the title-bar
   * controls, navigation rail, side panel and page controls are created in design units.
   * revalidate makes doLayout place them at the current scale, and repaint redraws the painted
   * background.
   */
  private void render() {
    screen.clear();
    screen.control("−", t("Згорнути", "Minimize"), () -> frame.setState(Frame.ICONIFIED), 961, 2, 36, 22, false, 0);
    screen.control("□", t("Розгорнути", "Maximize"), this::maximize, 996, 2, 35, 22, false, 0);
    screen.control("×", t("Закрити", "Close"), frame::dispose, 1031, 2, 29, 22, false, 0);
    // One icon per Page, indexed by ordinal, so this array must keep the same length and order as
    // the enum.
    var icons = new String[] {"▦", "♧", "⚙", "◇", "▣", "▤"};
    for (var item : Page.values()) {
      var label =
          switch (item) {
            case MODS -> pageName(item) + "\n" + (edition == Edition.ASA ? "CurseForge" : "Workshop");
            case DINOS -> t("Діно й\nкріокапсули", "Dinos and\ncryopods");
            case STORE -> t("Магазин\nIC5", "IC5\nstore");
            default -> pageName(item);
          };
      // Navigation tiles sit 57 units apart starting at y 113. Screen.paintComponent draws the
      // active-page marker with the same formula, so both must change together.
      var button =
          screen.control(
              icons[item.ordinal()],
              label,
              () -> go(item),
              8,
              113 + item.ordinal() * 57,
              61,
              52,
              item == page,
              2);
      button.getAccessibleContext().setAccessibleName(pageName(item));
      button.setToolTipText(pageName(item));
    }
    screen.control("⚙", t("Налаштування", "Settings"), this::settings, 10, 496, 59, 34, false, 2);
    // The language picker gets no action through control(). Its own listener opens the language
    // menu, and a selection saves the language and rebuilds the UI so every t() text is refreshed.
    var picker = screen.control(DesktopGameLanguage.code(language), t("Мова інтерфейсу", "Interface language"), null, 15, 540, 47, 23, false, 1);
    picker.addActionListener(
        event ->
            language.showMenu(
                picker,
                chosen -> {
                  language = chosen;
                  language.applyToSwing();
                  DesktopGameLanguage.save(settings, language);
                  render();
                },
                true));
    screen.control(t("Профіль", "Profile"), t("Профіль IC5", "IC5 profile"), this::profile, 690, 111, 85, 26, false, 1);
    // With a selected server, the side panel offers copying its address and, only when it has a
    // query port, refreshing its ping. Without one, a button leads to the clusters page.
    if (selected != null) {
      screen.control(
          t("Копіювати IP", "Copy address"), selected.address(), this::copy, 690, 259, 105, 25, false, 1);
      if (selected.query() > 0) {
        screen.control(
            t("Оновити пінг", "Refresh ping"), "", this::query, 802, 259, 109, 25, false, 1);
      }
    } else {
      screen.control(
          t("Обрати сервер", "Choose server"), "", () -> go(Page.CLUSTERS), 690, 259, 132, 25, false, 1);
    }
    screen.control(
        edition.label + "  ▾",
        t("Вибрати редакцію", "Choose edition"),
        this::editionDialog,
        690,
        381,
        187,
        26,
        false,
        1);
    screen.control(
        t("Сервер ▾", "Server ▾"), "", () -> go(Page.CLUSTERS), 886, 381, 144, 26, false, 1);
    screen.control("▶ " + t("УВІЙТИ В ARK", "PLAY ARK"), edition.label, this::play, 690, 453, 340, 54, true, 1);
    screen.control(t("Папка гри", "Game folder"), "", this::folder, 690, 519, 98, 25, false, 1);
    screen.control(t("Перевірити файли", "Verify files"), "", () -> open(edition.validate()), 795, 519, 122, 25, false, 1);
    screen.control(pageName(Page.STORE), "", () -> go(Page.STORE), 925, 519, 105, 25, false, 1);
    switch (page) {
      case OVERVIEW -> {
        screen.control("ARK: Ascended UE5", "", () -> changeEdition(Edition.ASA), 104, 484, 137, 28, edition == Edition.ASA, 1);
        screen.control("ARK: Evolved Classic", "", () -> changeEdition(Edition.ASE), 248, 484, 150, 28, edition == Edition.ASE, 1);
        screen.control(edition.provider, "", () -> go(Page.MODS), 104, 525, 114, 24, false, 1);
      }
      case CLUSTERS -> clusterControls();
      case MODS -> modControls();
      case DINOS -> {
        filters(
            new String[] {
              t("Усі слоти", "All slots"),
              t("Кріокапсули", "Cryopods"),
              t("Виживші", "Survivors"),
              "IC5"
            });
        // The same button either starts sign-in or reloads account data, depending on whether a
        // forum identity exists.
        screen.control(
            identity == null
                ? t("Профіль IC5", "IC5 profile")
                : t("Оновити дані", "Refresh data"),
            "",
            identity == null ? this::profile : this::refreshAccount,
            509,
            61,
            128,
            26,
            false,
            1);
        // Without survivor data, only a shortcut to clusters is shown. Paging applies only to
        // filters 0 and 1, which list survivor and cryopod rows; filters 2 and 3 show a single
        // row.
        if (account == null || account.survivor() == null) {
          screen.control(t("Кластери", "Clusters"), "", () -> go(Page.CLUSTERS), 514, 201, 108, 28, false, 1);
        } else if (filter < 2) {
          paginate(dinoCount(), 3);
        }
      }
      case STORE, NEWS -> catalogControls(page == Page.STORE);
    }
    screen.revalidate();
    screen.repaint();
  }

  /**
   * Shows at most three server rows from offset. Each select button lines up with the rows
   * paintClusters draws 105 units apart from y 173. The refresh button appears only if some saved
   * server has a query port.
   */
  private void clusterControls() {
    screen.control(
        t("＋ Додати IP", "＋ Add address"), "", () -> addServer(null), 529, 58, 113, 30, false, 1);
    // promotions.attach receives the sponsored button, whose own action does nothing.
    promotions.attach(screen.control(t("Реклама", "Sponsored"), "", () -> {}, 490, 124, 152, 28, false, 1));
    if (servers.stream().anyMatch(server -> server.query() > 0)) {
      screen.control(
          t("Оновити карти", "Refresh maps"), "", this::query, 103, 538, 125, 23, false, 1);
    }
    filters(new String[] {t("Усі мапи", "All maps"), "Ascended (UE5)", "Evolved Classic"});
    var list = clusterRows();
    for (var index = 0; index < 3 && index + offset < list.size(); index++) {
      var item = list.get(index + offset);
      screen.control(
          item.sample()
              ? t("Додати IP", "Add address")
              : item.equals(selected)
                  ? t("✓ Обрано", "✓ Selected")
                  : t("Обрати", "Select"),
          item.name(),
          () -> select(item),
          531,
          212 + 105 * index,
          89,
          29,
          item.equals(selected),
          1);
    }
    paginate(list.size(), 3);
  }

  /**
   * Each listed mod gets a button that opens its page. When the unfiltered list is empty, catalog
   * and builder links stand in, placed over the two hint rows paintMods draws.
   */
  private void modControls() {
    screen.control(
        t("Перевірити моди", "Check mods"), "", this::checkMods, 385, 56, 125, 29, false, 1);
    screen.control(edition.provider + " ↗", "", () -> open(edition.mods), 516, 56, 122, 29, false, 1);
    filters(
        new String[] {
          t("Усі моди", "All mods"),
          t("Обов’язкові", "Required"),
          t("Будівництво", "Building"),
          t("Оптимізація FPS", "FPS optimization")
        });
    var list = mods();
    for (var index = 0; index < 3 && offset + index < list.size(); index++) {
      var mod = list.get(offset + index);
      screen.control(
          t("Відкрити ↗", "Open ↗"), mod.name(), () -> open(mod.url()), 522, 211 + index * 105, 102, 29, false, 1);
    }
    if (list.isEmpty() && filter == 0) {
      screen.control(
          t("Каталог модів ↗", "Browse mods ↗"), "", () -> open(edition.mods), 504, 211, 120, 29, false, 1);
      screen.control(
          t("Конструктор ↗", "Builder ↗"), "", () -> open(BUILDER), 504, 316, 120, 29, false, 1);
    }
    paginate(list.size(), 3);
  }

  /**
   * Builds the store or news controls, with button positions that mirror the card layout in
   * paintCatalog. The first store card is large, with its button at x 521, and later store cards
   * sit side by side 271 units apart. News uses a tall first card and then rows 95 units apart.
   */
  private void catalogControls(boolean store) {
    screen.control(
        store
            ? t("Відкрити магазин ↗", "Open store ↗")
            : t("Читати на форумі ↗", "Read on forum ↗"),
        "",
        () -> open(store ? store() : forum()),
        479,
        55,
        159,
        30,
        false,
        1);
    filters(
        store
            ? new String[] {
              t("Усі товари", "All products"),
              "VIP",
              t("Кріокапсули", "Cryopods"),
              t("Ресурси й набори", "Resource kits"),
              t("Послуги", "Services")
            }
            : new String[] {
              t("Усі публікації", "All posts"),
              t("Оновлення модів", "Mod updates"),
              t("Івенти кластера", "Cluster events"),
              t("Патчноути", "Patch notes")
            });
    var list = entries(store);
    // Without a configured project, three placeholder cards are shown instead.
    var placeholders = list.isEmpty() && !project.configured() && filter == 0;
    var shown = placeholders ? 3 : list.size();
    for (var index = 0; index < 3 && index + offset < shown; index++) {
      var position = placeholders ? index : offset + index;
      // Placeholder cards link to the store or forum page, while real entries use their own url. A
      // null entry url falls back to the same page when clicked.
      var uri = placeholders ? (store ? store() : forum()) : list.get(position).url();
      // Holds the entry name, which becomes the button's tooltip and accessible name.
      var name = placeholders ? "" : list.get(position).name();
      if (store && index != 0) {
        screen.control(
            placeholders ? t("У магазин ↗", "Open store ↗") : t("Відкрити ↗", "Open ↗"),
            name,
            () -> open(uri == null ? store() : uri),
            246 + (index - 1) * 271,
            487,
            101,
            27,
            true,
            1);
      } else {
        screen.control(
            placeholders && store
                ? t("У магазин ↗", "Open store ↗")
                : t("Детальніше ↗", "Read more ↗"),
            name,
            () -> open(uri == null ? (store ? store() : forum()) : uri),
            521,
            store ? 292 : index == 0 ? 289 : 393 + (index - 1) * 95,
            103,
            26,
            store,
            1);
      }
    }
    paginate(list.size(), 3);
    // The purchase, credit and balance buttons depend on the loaded account and sign-in state, and
    // appear only on the store page.
    if (store && account != null && account.purchases() != null) {
      screen.control(t("Мої покупки", "My purchases"), "", () -> open(account.purchases()), 103, 538, 112, 22, false, 1);
    }
    if (store && account != null && account.credit() != null) {
      screen.control(t("Кредит IC5", "IC5 credit"), "", () -> open(account.credit()), 222, 538, 106, 22, false, 1);
    }
    if (store && identity != null) {
      screen.control(t("Оновити баланс", "Refresh balance"), "", this::refreshAccount, 335, 538, 127, 22, false, 1);
    }
  }

  /**
   * Counts rows on the dinos page: the cryopods, plus one survivor row when filter is 0. For
   * example, four cryopods give five rows with filter 0 and four with filter 1.
   */
  private int dinoCount() {
    return account == null || account.survivor() == null
        ? 0
        : account.survivor().cryopods().size() + (filter == 0 ? 1 : 0);
  }

  /**
   * Lays out filter buttons left to right from x 100 with 6-unit gaps. Width is 6 units per
   * character plus 19, clamped to 56 to 129. For example, VIP gets 56 and All products (12
   * characters) gets 91.
   */
  private void filters(String[] labels) {
    var x = 100;
    for (var index = 0; index < labels.length; index++) {
      var value = index;
      var width = Math.min(129, Math.max(56, labels[index].length() * 6 + 19));
      screen.control(
          labels[index],
          "",
          () -> {
            filter = value;
            offset = 0;
            render();
          },
          x,
          125,
          width,
          26,
          filter == index,
          1);
      x += width + 6;
    }
  }

  /**
   * Shows Previous when not on the first page, and Next while rows remain past the current page.
   * For example, with total 7 and step 3: offset 0 shows Next only, offset 3 shows both, and
   * offset 6 shows Previous only.
   */
  private void paginate(int total, int step) {
    if (offset > 0) {
      screen.control(
          "‹", t("Назад", "Previous"), () -> {
            offset -= step;
            render();
          }, 547, 538, 34, 23, false, 1);
    }
    if (offset + step < total) {
      screen.control(
          "›", t("Далі", "Next"), () -> {
            offset += step;
            render();
          }, 587, 538, 34, 23, false, 1);
    }
  }

  /**
   * Rejects two dots in a row, a trailing dot, and any port outside 1 to 65535. For example,
   * play.example.net:7777 passes; a..b:7777 and host.:7777 fail on the host; host:0 and host:70000
   * fail on the port.
   */
  static boolean address(String value) {
    Matcher matcher = ADDRESS.matcher(value);
    return matcher.matches()
        && !matcher.group(1).contains("..")
        && !matcher.group(1).endsWith(".")
        && port(matcher.group(2)) > 0;
  }

  /**
   * Returns 0 for text that is not a number or lies outside 1 to 65535, so 0 doubles as "no port"
   * throughout this class.
   */
  private static int port(String text) {
    try {
      var value = Integer.parseInt(text);
      return value > 0 && value <= 65535 ? value : 0;
    } catch (NumberFormatException ignored) {
      return 0;
    }
  }

  /**
   * Limits the list to 20 servers, counting both project and saved ones. The address is stripped
   * and lowercased before validation. The name may have at most 60 characters and no control
   * characters, which also keeps tabs and newlines out of the stored line format. The query port
   * is optional, but if given it must be one to five digits within 1 to 65535.
   */
  private void addServer(Server template) {
    if (servers.size() >= 20) {
      notice(t("До 20 серверів.", "Up to 20 servers."));
      return;
    }
    var name = new JTextField(template == null ? "" : template.name(), 22);
    var address = new JTextField(22);
    var query = new JTextField(12);
    var editions = new JComboBox<>(Edition.values());
    editions.setSelectedItem(template == null ? edition : template.edition());
    var panel = new JPanel(new GridLayout(0, 2, 8, 5));
    panel.add(new JLabel(t("Назва", "Name")));
    panel.add(name);
    panel.add(new JLabel("host:port"));
    panel.add(address);
    panel.add(new JLabel(t("Query-порт (необов’язковий)", "Query port (optional)")));
    panel.add(query);
    panel.add(new JLabel(t("Редакція", "Edition")));
    panel.add(editions);
    if (JOptionPane.showConfirmDialog(
            frame, panel, t("Додати сервер", "Add server"), JOptionPane.OK_CANCEL_OPTION)
        != JOptionPane.OK_OPTION) {
      return;
    }
    var host = address.getText().strip().toLowerCase(Locale.ROOT);
    var title = name.getText().strip();
    var queryPort = query.getText().strip();
    if (!address(host)
        || title.length() > 60
        || title.chars().anyMatch(Character::isISOControl)
        || (!queryPort.isEmpty() && (!queryPort.matches("[0-9]{1,5}") || port(queryPort) == 0))) {
      notice(t("Перевір назву, адресу та Query-порт.", "Check the name, address and query port."));
      return;
    }
    // Duplicates are matched case-insensitively against every known server, project servers
    // included.
    if (servers.stream().anyMatch(server -> server.address().equalsIgnoreCase(host))) {
      notice(t("Ця адреса вже є у списку.", "This address is already saved."));
      return;
    }
    // A blank name falls back to the address, and an empty query port becomes 0. The new line is
    // appended to the saved list in the format the constructor reads back. Then the server is
    // selected, which also saves it as this edition's choice and queries it.
    var result =
        new Server(
            title.isBlank() ? host : title, host, (Edition) editions.getSelectedItem(), port(queryPort), "", false, List.of());
    var data = String.join("\t", result.name(), host, result.edition().name(), Integer.toString(result.query()));
    var list = settings.get("servers", "");
    settings.put("servers", list.isEmpty() ? data : list + "\n" + data);
    servers.add(result);
    select(result);
  }

  /**
   * Option order matches Edition order, so the chosen index maps straight to values(). A closed
   * dialog returns -1 and changes nothing.
   */
  private void editionDialog() {
    var options = new Object[] {"ARK: Survival Ascended", "ARK: Survival Evolved"};
    var result =
        JOptionPane.showOptionDialog(
            frame, t("Обери редакцію ARK", "Choose an ARK edition"), "ARK", -1, -1, null, options, options[edition.ordinal()]);
    if (result >= 0) {
      changeEdition(Edition.values()[result]);
    }
  }

  /**
   * Indexes 0, 1 and 2 map to edition choice, game folder and Steam file validation. A closed
   * dialog returns -1, which matches none of them.
   */
  private void settings() {
    var options =
        new Object[] {
          t("Редакція", "Edition"), t("Папка гри", "Game folder"), t("Перевірити файли Steam", "Verify Steam files")
        };
    var result =
        JOptionPane.showOptionDialog(
            frame, t("Налаштування ARK", "ARK settings"), "ARK", -1, -1, null, options, options[0]);
    if (result == 0) {
      editionDialog();
    }
    if (result == 1) {
      folder();
    }
    if (result == 2) {
      open(edition.validate());
    }
  }

  /**
   * On the clusters page, every saved server with a query port is polled; on other pages only the
   * selected server, and only if it has a query port. querying is set before the worker starts and
   * cleared in done(). The repaint in between lets queryText show the checking text.
   */
  private void query() {
    if (querying) {
      return;
    }
    var targets =
        page == Page.CLUSTERS
            ? servers.stream().filter(item -> item.query() > 0).toList()
            : selected == null || selected.query() <= 0 ? List.<Server>of() : List.of(selected);
    if (targets.isEmpty()) {
      return;
    }
    querying = true;
    screen.repaint();
    new SwingWorker<Map<Server, MapStatus>, Void>() {
      @Override
      protected Map<Server, MapStatus> doInBackground() throws Exception {
        // At most four queries run at once. invokeAll waits for all of them, and leaving the try
        // block shuts the pool down.
        try (var queries = new QueryPool()) {
          var tasks =
              targets.stream()
                  .<Callable<Map.Entry<Server, MapStatus>>>map(
                      item ->
                          () -> {
                            try {
                              // The host is the address text before its last colon, and the port
                              // is the separate query port, not the game port. For example,
                              // play.example.net:7777 with query port 27015 queries
                              // play.example.net on 27015. An IOException becomes a null status
                              // for that server only.
                              return Map.entry(item, new MapStatus(
                                  RustQuery.read(
                                      item.address().substring(0, item.address().lastIndexOf(':')), item.query())));
                            } catch (IOException ignored) {
                              return Map.entry(item, new MapStatus(null));
                            }
                          })
                  .toList();
          var result = new HashMap<Server, MapStatus>();
          for (var task : queries.pool.invokeAll(tasks)) {
            var entry = task.get();
            result.put(entry.getKey(), entry.getValue());
          }
          return result;
        }
      }

      // Runs on the Swing thread and applies nothing once the window is disposed. If the whole
      // batch failed, every target is marked as not answering, so no row stays on the checking
      // text.
      @Override
      protected void done() {
        querying = false;
        if (!frame.isDisplayable()) {
          return;
        }
        try {
          statuses.putAll(get());
        } catch (Exception ignored) {
          for (var target : targets) {
            statuses.put(target, new MapStatus(null));
          }
        }
        screen.repaint();
      }
    }
        .execute();
  }

  // Closes the query threads when the try block ends.
  private static final class QueryPool implements AutoCloseable {
    /**
     * Four threads bound how many servers are queried at once.
     */
    final ExecutorService pool = Executors.newFixedThreadPool(4);

    @Override
    public void close() {
      pool.shutdownNow();
    }
  }

  /**
   * Turns a server's query state into its status line. Possible lines: no query port; checking or
   * not yet checked when there is no result; no response for a null status; otherwise players /
   * capacity · ping ms · map, for example 12 / 70 · 45 ms · TheIsland. The side panel colours the
   * line green when it contains " ms".
   */
  private String queryText(Server server) {
    if (server == null || server.query() < 1) {
      return t("Query-порт не налаштовано", "Query port not configured");
    }
    var status = statuses.get(server);
    if (status == null) {
      return querying
          ? t("Перевіряємо Steam Query…", "Checking Steam Query…")
          : t("Ще не перевірено", "Not checked yet");
    }
    if (status.query() == null) {
      return t("Query не відповів", "Query did not respond");
    }
    var answer = status.query();
    return answer.players()
        + " / "
        + answer.capacity()
        + " · "
        + answer.ping()
        + " ms"
        + (answer.map().isBlank() ? "" : " · " + answer.map());
  }

  /**
   * Returns false when the system clipboard is unavailable (IllegalStateException), so callers can
   * show the address instead.
   */
  private boolean clipboard(String value) {
    try {
      java.awt.Toolkit.getDefaultToolkit()
          .getSystemClipboard()
          .setContents(new java.awt.datatransfer.StringSelection(value), null);
      return true;
    } catch (IllegalStateException ignored) {
      return false;
    }
  }

  /**
   * If copying fails, the message line shows the raw address so the user can still read it.
   */
  private void copy() {
    if (selected == null) {
      return;
    }
    message =
        clipboard(selected.address())
            ? t("Адресу скопійовано", "Address copied")
            : selected.address();
    screen.repaint();
  }

  /**
   * With a selected server, counts the required mods the last check marked MISSING and asks before
   * continuing; UNKNOWN mods do not count. It then copies and shows the address, because the
   * launch link carries no server address. Without a selected server the game launches directly.
   */
  private void play() {
    if (selected != null) {
      var missing =
          applicableMods().stream()
              .filter(this::required)
              .filter(mod -> modState(mod) == ArkModCheck.State.MISSING)
              .count();
      if (missing > 0
          && JOptionPane.showConfirmDialog(
                  frame,
                  t("Не знайдено обов’язкових модів: ", "Required mods not found: ") + missing + "\n" + t("Продовжити запуск?", "Continue launching?"),
                  edition.label,
                  JOptionPane.YES_NO_OPTION)
              != JOptionPane.YES_OPTION) {
        return;
      }
      var prompt =
          clipboard(selected.address())
              ? t("Адресу скопійовано. Відкрий список серверів у грі, щоб підключитися.", "Address copied. Open the in-game server list to join.")
              : t("Адреса сервера", "Server address");
      if (JOptionPane.showConfirmDialog(
              frame, prompt + "\n" + selected.address(), edition.label, JOptionPane.OK_CANCEL_OPTION)
          != JOptionPane.OK_OPTION) {
        return;
      }
    }
    open(edition.launch());
  }

  /**
   * If a saved folder still exists, the user can open it, change it or cancel; opening runs
   * through work(). Otherwise, or after choosing change, a directory chooser runs. The new folder
   * is saved for the current edition and that edition's mod results are dropped, so results from
   * the old folder are not shown. This path does not require a ShooterGame subfolder; checkMods
   * asks again if one is missing.
   */
  private void folder() {
    var key = "folder-" + edition.name();
    var saved = settings.get(key, "");
    if (!saved.isBlank()) {
      try {
        var existing = Path.of(saved);
        if (Files.isDirectory(existing)) {
          var options =
              new Object[] {
                t("Відкрити", "Open"), t("Змінити папку", "Change folder"), t("Скасувати", "Cancel")
              };
          var result =
              JOptionPane.showOptionDialog(
                  frame, existing.toString(), edition.label, -1, -1, null, options, options[0]);
          if (result == 0) {
            work(
                () -> {
                  SystemOpen.folder(existing);
                  return null;
                });
            return;
          }
          if (result != 1) {
            return;
          }
        }
      } catch (InvalidPathException ignored) {
      }
    }
    var chooser = new JFileChooser();
    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
      var chosen = chooser.getSelectedFile().toPath();
      if (Files.isDirectory(chosen)) {
        settings.put(key, chosen.toString());
        modStatus.remove(edition);
        work(() -> {
          SystemOpen.folder(chosen);
          return null;
        });
      }
    }
  }

  /**
   * Handles three states. A pending sign-in offers cancellation; a signed-in user gets profile,
   * sign-out or close; otherwise a browser-code sign-in starts.
   */
  private void profile() {
    if (signingIn != null) {
      if (JOptionPane.showConfirmDialog(
              frame,
              t("Скасувати вхід?", "Cancel sign-in?"),
              "IC5",
              JOptionPane.YES_NO_OPTION)
          == JOptionPane.YES_OPTION) {
        signingIn.cancel(true);
      }
      return;
    }
    if (identity != null) {
      var options =
          new Object[] {
            t("Мій профіль", "My profile"), t("Вийти", "Sign out"), t("Закрити", "Close")
          };
      var result =
          JOptionPane.showOptionDialog(
              frame, identity.name(), "IC5", -1, -1, null, options, options[0]);
      if (result == 0) {
        open(FORUM.resolve("index.php?/profile/" + identity.id() + "-member/"));
      }
      // Sign-out clears local state and rerenders at once, then calls signOut in the background.
      // It is skipped while another work() task is busy.
      if (result == 1 && !busy) {
        var previous = identity;
        clearProfile();
        render();
        work(
            () -> {
              previous.signOut();
              return null;
            });
      }
      return;
    }
    // The request is created first and its code shown. Only after OK does the worker open the
    // browser link and wait for confirmation. Any exception while creating the request is reported
    // as sign-in being unavailable.
    try {
      var request = ForumIdentity.request();
      if (JOptionPane.showConfirmDialog(
              frame,
              t("Підтвердь цей код у браузері:", "Confirm this code in your browser:")
                  + " "
                  + request.displayCode(),
              "IC5",
              JOptionPane.OK_CANCEL_OPTION)
          != JOptionPane.OK_OPTION) {
        return;
      }
      signingIn =
          new SwingWorker<ForumIdentity, Void>() {
            @Override
            protected ForumIdentity doInBackground() throws Exception {
              SystemOpen.browse(request.browserUrl());
              return request.await();
            }

            // A cancelled or failed sign-in leaves identity unchanged. A successful one triggers
            // the account load.
            @Override
            protected void done() {
              signingIn = null;
              if (!frame.isDisplayable() || isCancelled()) {
                return;
              }
              try {
                identity = get();
              } catch (Exception exception) {
                notice(t("Вхід IC5 не підтверджено.", "IC5 sign-in not confirmed."));
              }
              render();
              if (identity != null) {
                refreshAccount();
              }
            }
          };
      signingIn.execute();
    } catch (Exception exception) {
      notice(t("Вхід IC5 недоступний.", "IC5 sign-in is unavailable."));
    }
  }

  /**
   * Clearing identity before cancelling means a late account result fails the owner check in
   * refreshAccount and is discarded.
   */
  private void clearProfile() {
    identity = null;
    account = null;
    if (loadingAccount != null) {
      loadingAccount.cancel(true);
    }
  }

  /**
   * Runs only when signed in, and only one account load at a time. The identity is captured so
   * that a result arriving after sign-out or a new sign-in is discarded. A failure whose cause
   * message is session_required signs the user out locally; any other failure sets the message
   * line.
   */
  private void refreshAccount() {
    if (identity == null || loadingAccount != null) {
      return;
    }
    var owner = identity;
    loadingAccount =
        new SwingWorker<ArkAccount, Void>() {
          @Override
          protected ArkAccount doInBackground() throws Exception {
            return ArkAccount.load(owner, project.publishedToken());
          }

          @Override
          protected void done() {
            loadingAccount = null;
            if (!frame.isDisplayable() || owner != identity || isCancelled()) {
              return;
            }
            try {
              account = get();
            } catch (Exception exception) {
              if (exception.getCause() != null
                  && "session_required".equals(exception.getCause().getMessage())) {
                clearProfile();
              } else {
                message = t("Дані IC5 недоступні", "IC5 data unavailable");
              }
            }
            offset = 0;
            render();
          }
        };
    loadingAccount.execute();
  }

  /**
   * Toggles only the maximized bits of the extended state and leaves other bits, such as
   * iconified, as they are.
   */
  private void maximize() {
    var state = frame.getExtendedState();
    frame.setExtendedState((state & Frame.MAXIMIZED_BOTH) == 0 ? state | Frame.MAXIMIZED_BOTH : state & ~Frame.MAXIMIZED_BOTH);
  }

  /**
   * Opening goes through work(), so a link click while another task runs is ignored.
   */
  private void open(URI uri) {
    work(() -> {
      SystemOpen.browse(uri);
      return null;
    });
  }

  /**
   * Runs one background task at a time on a SwingWorker. In done(), a CheckedMods result is stored
   * and, for the current edition, summarised in the message line; for example, 5 of 7 present
   * gives "Mod files found: 5 / 7". Any exception from the task shows a generic notice.
   */
  private void work(Callable<?> task) {
    if (busy) {
      return;
    }
    busy = true;
    new SwingWorker<Object, Void>() {
      @Override
      protected Object doInBackground() throws Exception {
        return task.call();
      }

      @Override
      protected void done() {
        busy = false;
        if (!frame.isDisplayable()) {
          return;
        }
        try {
          var value = get();
          if (value instanceof CheckedMods checked) {
            modStatus.put(checked.edition(), checked.states());
            if (checked.edition() == edition) {
              message =
                  t("Файли модів знайдено: ", "Mod files found: ")
                      + checked.states().values().stream()
                          .filter(state -> state == ArkModCheck.State.PRESENT)
                          .count()
                      + " / "
                      + checked.states().size();
            }
            render();
          }
        } catch (Exception exception) {
          notice(t("Не вдалося виконати дію.", "Could not complete the action."));
        }
      }
    }
        .execute();
  }

  private void notice(String value) {
    JOptionPane.showMessageDialog(frame, value, "ARK · Stoneforge", JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Content pane that paints the launcher and hosts its buttons. Positions are given in 1064×576
   * design units: doLayout computes the scale and centring offsets, buttons scale their own
   * painting, and the mouse handler converts back to design units.
   */
  private final class Screen extends JPanel {
    private final List<Action> actions = new ArrayList<>();
    private double scale = 1;
    private int left;
    private int top;

    Screen() {
      setLayout(null);
      setBackground(new java.awt.Color(0x22, 0x21, 0x1b));
      // The top 26 units act as the title bar of the undecorated frame.
      var mouse =
          new MouseAdapter() {
            private Point press;
            private Point frameStart;

            @Override
            public void mousePressed(MouseEvent event) {
              // Converts the window y to design units. For example, at scale 1.5 with top 108, y
              // 140 maps to 21.3, which is inside the title bar.
              var y = (event.getY() - top) / scale;
              if (y >= 0 && y < 26) {
                press = event.getLocationOnScreen();
                frameStart = frame.getLocation();
              }
            }

            @Override
            public void mouseReleased(MouseEvent event) {
              press = null;
            }

            @Override
            public void mouseDragged(MouseEvent event) {
              // Moves the frame by the mouse's screen delta from the press point. Dragging is
              // ignored while the frame is maximized.
              if (press != null && (frame.getExtendedState() & Frame.MAXIMIZED_BOTH) == 0) {
                var point = event.getLocationOnScreen();
                frame.setLocation(
                    frameStart.x + point.x - press.x, frameStart.y + point.y - press.y);
              }
            }

            @Override
            public void mouseClicked(MouseEvent event) {
              var y = (event.getY() - top) / scale;
              if (event.getClickCount() == 2 && y >= 0 && y < 26) {
                maximize();
              }
            }
          };
      addMouseListener(mouse);
      addMouseMotionListener(mouse);
    }

    void clear() {
      actions.clear();
      removeAll();
    }

    /**
     * Creates a hand-painted button, registers its design-unit bounds for doLayout and adds it.
     * type 0 is a title-bar glyph boxed only when active, hovered or focused; type 1 is always
     * boxed; type 2 is a navigation tile. name supplies the tooltip and accessible name, falling
     * back to label when blank.
     */
    JButton control(
        String label,
        String name,
        Runnable action,
        int x,
        int y,
        int width,
        int height,
        boolean active,
        int type) {
      var result =
          new JButton(label) {
            @Override
            public void paintComponent(java.awt.Graphics graphics) {
              var paint = (Graphics2D) graphics.create();
              try {
                paint.scale(scale, scale);
                quality(paint);
                // Divides the button's real size by scale to get its design size, so the same
                // layout numbers work at any scale.
                var w = (int) Math.round(getWidth() / scale);
                var h = (int) Math.round(getHeight() / scale);
                var hot = getModel().isRollover();
                if (type == 1 || active || hot || isFocusOwner()) {
                  var fill =
                      active
                          ? type == 2 ? new java.awt.Color(0x42, 0x34, 0x1b) : AMBER
                          : hot ? new java.awt.Color(0x43, 0x40, 0x2f) : CARD;
                  box(
                      paint,
                      0,
                      0,
                      w - 1,
                      h - 1,
                      type == 2 ? 7 : 6,
                      fill,
                      isFocusOwner()
                          ? AMBER
                          : active ? GOLD : LINE);
                }
                var color =
                    active
                        ? type == 2 ? AMBER : new java.awt.Color(0x23, 0x19, 0x0d)
                        : CREAM;
                // Tall navigation tiles draw the label as a large icon and the name as one or two
                // caption lines, split at the first newline. The second line drops to size 8 when
                // it is longer than 10 characters.
                if (type == 2 && h > 40) {
                  var text = name.split("\n", 2);
                  center(paint, getText(), w / 2, text.length == 2 ? 21 : h / 2 - 3, 19, active ? AMBER : MUTED, true, w - 5);
                  center(paint, text[0], w / 2, text.length == 2 ? 36 : h - 9, 10, active ? GOLD : MUTED, false, w - 3);
                  if (text.length == 2) {
                    center(paint, text[1], w / 2, 47, text[1].length() > 10 ? 8 : 9, active ? GOLD : MUTED, false, w - 3);
                  }
                } else {
                  // Large active buttons such as the play button use size 17, title-bar glyphs 15
                  // and all others 11. The baseline is lowered by a third of the size to centre
                  // the text vertically.
                  var size = active && h >= 49 ? 17 : type == 0 ? 15 : 11;
                  center(paint, getText(), w / 2, h / 2 + size / 3, size, color, active || type == 0, w - 6);
                }
              } finally {
                paint.dispose();
              }
            }
          };
      result.setContentAreaFilled(false);
      result.setBorderPainted(false);
      result.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
      result.setToolTipText(name.isBlank() ? label : name);
      result.getAccessibleContext().setAccessibleName(name.isBlank() ? label : name);
      if (action != null) {
        result.addActionListener(event -> action.run());
      }
      actions.add(new Action(result, new Rectangle(x, y, width, height)));
      add(result);
      return result;
    }

    @Override
    public void doLayout() {
      // Fits the 1280×720 reference into the window while keeping its aspect ratio, then centres
      // the 1064×576 canvas. For example, at 1920×1080 the scale is 1.5, left is (1920−1596)/2 =
      // 162 and top is (1080−864)/2 = 108. A zero size before the first layout falls back to scale
      // 1.
      scale = Math.min(getWidth() / 1280.0, getHeight() / 720.0);
      if (scale <= 0) {
        scale = 1;
      }
      left = (getWidth() - px(W)) / 2;
      top = (getHeight() - px(H)) / 2;
      for (var action : actions) {
        var bounds = action.bounds();
        action
            .button()
            .setBounds(left + px(bounds.x), top + px(bounds.y), px(bounds.width), px(bounds.height));
      }
    }

    private int px(int value) {
      return (int) Math.round(value * scale);
    }

    /**
     * Paints the window gradient first. Then, in translated and scaled design space, it paints the
     * frame, title bar, rail with the active-page marker, page body and side panel. Buttons are
     * painted on top as child components.
     */
    @Override
    protected void paintComponent(java.awt.Graphics graphics) {
      var paint = (Graphics2D) graphics.create();
      try {
        quality(paint);
        paint.setPaint(new GradientPaint(0, 0, new java.awt.Color(0x27, 0x25, 0x1f), 0, getHeight(), new java.awt.Color(0x20, 0x20, 0x1b)));
        paint.fillRect(0, 0, getWidth(), getHeight());
        paint.translate(left, top);
        paint.scale(scale, scale);
        box(paint, 0, 0, W - 1, H - 1, 8, BLACK, LINE);
        box(paint, 0, 0, W - 1, 27, 7, new java.awt.Color(0x1e, 0x1e, 0x18), LINE);
        draw(paint, images.get("badge"), 7, 4, 21, 18);
        text(paint, "STONEFORGE · ARK: SURVIVAL ASCENDED / EVOLVED", 34, 18, 11, MUTED, false, 640);
        box(paint, 1, 28, 77, 546, 0, new java.awt.Color(0x1d, 0x1d, 0x17), LINE);
        draw(paint, images.get("badge"), 11, 37, 56, 56);
        paint.setColor(LINE);
        paint.drawLine(11, 103, 67, 103);
        var y = 113 + page.ordinal() * 57;
        paint.setColor(AMBER);
        paint.fillRect(0, y, 2, 51);
        if (page == Page.OVERVIEW) {
          hero(paint);
        } else {
          pageBody(paint);
        }
        side(paint);
      } finally {
        paint.dispose();
      }
    }

    /**
     * Overview art: the island image under the shade overlay, then the title lettering and the
     * tagline.
     */
    private void hero(Graphics2D paint) {
      draw(paint, images.get("island"), 79, 28, 577, 546);
      draw(paint, heroShade, 79, 28, 577, 546);
      heading(paint, "ARK · SURVIVAL", 103, 391, 38, new java.awt.Color(0xf3, 0xc3, 0x68), 355);
      heading(paint, "ASCENDED / EVOLVED", 103, 433, 35, new java.awt.Color(0xf3, 0xc3, 0x68), 405);
      box(paint, 103, 444, 295, 26, 5, new java.awt.Color(0x42, 0x32, 0x1f), LINE);
      text(paint, t("ЛАУНЧЕР СПІЛЬНОТИ · STONEFORGE.EXAMPLE", "COMMUNITY LAUNCHER · STONEFORGE.EXAMPLE"), 112, 461, 11, GOLD, true, 276);
      text(paint, t("Запуск через Steam", "Steam launch"), 227, 542, 11, MUTED, false, 190);
    }

    /**
     * The side panel shows the profile, the selected server with its status line, a message strip
     * and the edition footer. The strip shows the current message if there is one, otherwise the
     * first news entry's name or a default line.
     */
    private void side(Graphics2D paint) {
      box(paint, 657, 27, 406, 548, 0, new java.awt.Color(0x19, 0x19, 0x13), LINE);
      panel(paint, 672, 43, 375, 109);
      box(paint, 689, 59, 43, 42, 19, CARD, GOLD);
      center(paint, "♙", 711, 87, 20, GOLD, false, 32);
      var survivor = account == null ? null : account.survivor();
      text(
          paint,
          survivor != null
              ? survivor.name() + " · " + t("Рівень ", "Level ") + survivor.level()
              : identity == null
                  ? t("Гість · профіль Stoneforge", "Guest · Stoneforge profile")
                  : identity.name(),
          742,
          76,
          14,
          CREAM,
          true,
          276);
      text(paint, survivor != null && !survivor.tribe().isBlank() ? t("Плем’я: ", "Tribe: ") + survivor.tribe() : identity == null ? t("Увійти через IC5", "Sign in through IC5") : t("Профіль IC5 підключено", "IC5 profile connected"), 742, 94, 11, MUTED, false, 276);
      panel(paint, 672, 169, 375, 180);
      text(
          paint,
          selected == null ? t("КЛАСТЕР ARK", "ARK CLUSTER") : selected.name(),
          689,
          200,
          15,
          CREAM,
          true,
          341);
      text(paint, selected == null ? t("Сервер ще не вибрано", "No server selected") : selected.address(), 690, 221, 12, MUTED, false, 337);
      var status = selected == null ? t("Статистика сервера недоступна", "Server statistics unavailable") : queryText(selected);
      text(paint, status, 690, 244, 11, status.contains(" ms") ? GREEN : MUTED, false, 334);
      box(paint, 690, 304, 340, 27, 5, new java.awt.Color(0x3a, 0x2e, 0x1c), new java.awt.Color(0x69, 0x50, 0x27));
      text(
          paint,
          "⚡ " + (!message.isBlank() ? message : project.entries(false).stream().findFirst().map(DesktopProject.Entry::name).orElse(t("Новини та події на форумі IC5", "News and events on the IC5 forum"))),
          699,
          322,
          11,
          GOLD,
          false,
          319);
      panel(paint, 672, 364, 375, 196);
      box(paint, 690, 415, 340, 26, 5, new java.awt.Color(0x25, 0x33, 0x27), new java.awt.Color(0x3d, 0x59, 0x43));
      text(paint, t("Steam · ", "Steam · ") + edition.label + " · " + edition.provider, 700, 432, 11, GREEN, false, 320);
    }

    /**
     * The background image shows faintly on the clusters and mods pages, at alpha 0.21 and 0.09.
     * On the store page with an account loaded, the subtitle is replaced by the coin count and
     * wallet items, joined by " · " with blanks skipped.
     */
    private void pageBody(Graphics2D paint) {
      box(paint, 79, 28, 576, 546, 0, new java.awt.Color(0x19, 0x1a, 0x14), LINE);
      if (page == Page.CLUSTERS || page == Page.MODS) {
        var texture = (Graphics2D) paint.create();
        texture.setComposite(AlphaComposite.SrcOver.derive(page == Page.CLUSTERS ? 0.21f : 0.09f));
        draw(texture, images.get("island"), 80, 29, 574, 545);
        texture.dispose();
      }
      var title =
          switch (page) {
            case CLUSTERS -> t("Кластери та сервери ARK", "ARK clusters and servers");
            case MODS -> t("Моди · Збірка кластера", "Mods · Cluster pack");
            case DINOS -> t("Діно й кріокапсули", "Dinos and cryopods");
            case STORE -> t("Магазин спільноти IC5 · ARK", "IC5 community store · ARK");
            case NEWS -> t("Новини та події · STONEFORGE.example", "News and events · STONEFORGE.example");
            default -> "";
          };
      var subtitle =
          switch (page) {
            case CLUSTERS ->
                servers.isEmpty() && !project.configured()
                    ? t("Приклади кластерів. Додай адресу свого сервера.", "Cluster examples. Add your own server address.")
                    : t("Обери сервер для своєї редакції ARK.", "Choose a server for your edition of ARK.");
            case MODS -> edition.label + " · " + edition.provider;
            case DINOS -> t("Виживші, кріокапсули й перенесення між серверами", "Survivors, cryopods and cluster transfers");
            case STORE -> t("Товари проєкту та магазин Stoneforge", "Project products and Stoneforge store");
            case NEWS -> t("Оголошення кластера й оновлення", "Cluster announcements and updates");
            default -> "";
          };
      heading(paint, title, 102, 70, 22, page == Page.NEWS ? GOLD : CREAM, page == Page.NEWS || page == Page.STORE ? 368 : 399);
      if (page == Page.STORE && account != null) {
        var survivor = account.survivor();
        var wallet =
            survivor != null && survivor.tekCoins() != null ? survivor.tekCoins() + " Tek Coins" : "";
        var currencies = String.join(" · ", account.wallet());
        if (!wallet.isBlank() || !currencies.isBlank()) {
          subtitle =
              String.join(
                  " · ",
                  java.util.stream.Stream.of(wallet, currencies)
                      .filter(item -> !item.isBlank())
                      .toList());
        }
      }
      text(paint, subtitle, 103, 94, 12, MUTED, false, 391);
      paint.setColor(LINE);
      paint.drawLine(101, 111, 636, 111);
      switch (page) {
        case CLUSTERS -> paintClusters(paint);
        case MODS -> paintMods(paint);
        case DINOS -> paintDinos(paint);
        case STORE, NEWS -> paintCatalog(paint, page == Page.STORE);
        default -> {}
      }
    }

    /**
     * Rows are 105 units apart from y 173, matching the select buttons from clusterControls.
     * Sample rows show their mode and no status, and only the first sample row is highlighted.
     */
    private void paintClusters(Graphics2D paint) {
      var list = clusterRows();
      if (list.isEmpty()) {
        row(
            paint,
            173,
            t("Серверів немає", "No servers"),
            t("Додай адресу host:port або налаштуй проєкт на форумі.", "Add a host:port address or configure the project on the forum."),
            "",
            false,
            null);
      }
      for (var index = 0; index < 3 && offset + index < list.size(); index++) {
        var item = list.get(offset + index);
        var description = item.sample() ? t("Приклад · ", "Example · ") + item.mode() : item.address();
        row(
            paint,
            173 + 105 * index,
            item.name() + " · " + item.edition().label,
            description,
            item.sample() ? "" : queryText(item),
            item.equals(selected)
                || (item.sample() && offset + index == 0),
            null);
      }
    }

    /**
     * A mod without an id cannot be checked, so its row says an id is needed instead of showing a
     * file state; a mod with found files gets a highlighted row. An empty unfiltered list shows
     * catalog and builder hints, and an empty filtered list shows a short notice.
     */
    private void paintMods(Graphics2D paint) {
      var list = mods();
      for (var index = 0; index < 3 && offset + index < list.size(); index++) {
        var mod = list.get(offset + index);
        var state =
            mod.id().isBlank()
                ? t("Потрібен Project ID", "Project ID required")
                : switch (modState(mod)) {
                  case PRESENT -> t("Файли знайдено", "Files found");
                  case MISSING -> t("Файлів немає", "Files missing");
                  case UNKNOWN -> t("Ще не перевірено", "Not checked yet");
                };
        var body = mod.description().isBlank() ? edition.provider : mod.description();
        row(
            paint,
            173 + index * 105,
            mod.name(),
            body,
            (required(mod) ? t("Обов’язковий · ", "Required · ") : "") + state,
            modState(mod) == ArkModCheck.State.PRESENT,
            null);
      }
      if (list.isEmpty() && filter == 0) {
        row(
            paint,
            173,
            edition.provider,
            t("Відкрий каталог для цієї редакції ARK.", "Open the mod catalog for this edition of ARK."),
            "",
            true,
            null);
        row(
            paint,
            278,
            t("Збірка кластера", "Cluster pack"),
            t("Моди сервера можна задати в конструкторі.", "Configure server mods in the builder."),
            "",
            false,
            null);
      } else if (list.isEmpty()) {
        empty(paint, t("У цій категорії ще немає модів.", "No mods in this category yet."));
      }
    }

    /**
     * Without survivor data, one prompt row is drawn. Filter 3 shows a store hint, filter 2 only
     * the survivor, and filters 0 and 1 page through dinoCount rows. With filter 0 the first
     * position is the survivor, so position p shows cryopod p−1; for example, offset 3 shows
     * cryopods 2, 3 and 4.
     */
    private void paintDinos(Graphics2D paint) {
      var survivor = account == null ? null : account.survivor();
      if (survivor == null) {
        row(
            paint,
            173,
            t("Дані вижившого й кріокапсул", "Survivor and cryopod data"),
            t("Потрібні вхід IC5 і дані з кластера.", "Sign in to IC5 and connect cluster data."),
            "",
            true,
            images.get("cryopod"));
        return;
      }
      if (filter == 3) {
        row(paint, 173, "IC5", t("Баланс і покупки доступні в магазині.", "Balance and purchases are available in the store."), "", false, null);
        return;
      }
      if (filter == 2) {
        paintSurvivor(paint, survivor, 173);
        return;
      }
      for (var index = 0; index < 3 && offset + index < dinoCount(); index++) {
        var position = offset + index;
        if (filter == 0 && position == 0) {
          paintSurvivor(paint, survivor, 173 + index * 105);
        } else {
          var dino = survivor.cryopods().get(position - (filter == 0 ? 1 : 0));
          row(
              paint,
              173 + index * 105,
              dino.name(),
              t("Рівень ", "Level ") + dino.level(),
              t("Кріокапсула · дані сервера", "Cryopod · server data"),
              false,
              images.get("cryopod"));
        }
      }
      if (dinoCount() == 0) {
        empty(paint, t("Кріокапсул у профілі немає.", "No cryopods in this profile."));
      }
    }

    private void paintSurvivor(Graphics2D paint, ArkAccount.Survivor survivor, int y) {
      row(
          paint,
          y,
          survivor.name(),
          t("Рівень ", "Level ") + survivor.level()
              + (survivor.tribe().isBlank() ? "" : t(" · Плем’я: ", " · Tribe: ") + survivor.tribe()),
          survivor.map(),
          true,
          null);
    }

    /**
     * Placeholder cards take their titles from the fixed arrays; otherwise entries are read from
     * offset. The store shows one large card, then two side-by-side cards 271 units apart. News
     * shows a featured card shifted 31 units down, then rows 95 apart.
     */
    private void paintCatalog(Graphics2D paint, boolean store) {
      var list = entries(store);
      var placeholders = list.isEmpty() && !project.configured() && filter == 0;
      var placeholderStore =
          new String[] {
            t("Набір «Володар Обеліска»", "Obelisk Master bundle"),
            t("VIP-статус вижившого", "Survivor VIP"),
            t("Набір будівельника", "Builder kit")
          };
      var placeholderNews =
          new String[] {
            t("Події кластера ARK", "ARK cluster events"),
            t("Оновлення модів", "Mod updates"),
            t("Новини спільноти Stoneforge", "Stoneforge community news")
          };
      for (var index = 0; index < 3 && (placeholders || offset + index < list.size()); index++) {
        var item = placeholders ? null : list.get(offset + index);
        var title = placeholders ? store ? placeholderStore[index] : placeholderNews[index] : item.name();
        var body = placeholders ? t("Приклад оформлення", "Layout preview") : item.detail();
        if (store) {
          if (index == 0) {
            box(paint, 104, 192, 524, 144, 10, new java.awt.Color(0x35, 0x2b, 0x1d), GOLD);
            draw(paint, images.get("shop"), 388, 206, 142, 112);
            wrap(paint, title, 119, 234, 17, CREAM, 251, 2);
            wrap(paint, body, 119, 277, 12, MUTED, 245, 3);
          } else {
            var x = 104 + (index - 1) * 271;
            box(paint, x, 351, 253, 173, 9, CARD, LINE);
            draw(paint, images.get(index == 1 ? "vip" : "kit"), x + 179, 362, 61, 55);
            wrap(paint, title, x + 14, 391, 15, CREAM, 161, 2);
            wrap(paint, body, x + 14, 439, 12, MUTED, 214, 2);
          }
        } else {
          var y = index == 0 ? 147 : 350 + (index - 1) * 95;
          // The first news card is shifted down by 31 units.
          var shift = index == 0 ? 31 : 0;
          box(paint, 101, y + shift, 535, index == 0 ? 168 : 87, 9, index == 0 ? new java.awt.Color(0x35, 0x2b, 0x1d) : CARD, index == 0 ? GOLD : LINE);
          draw(
              paint,
              images.get(index == 0 ? "news" : index == 1 ? "news-update" : "news-small"),
              113,
              y + shift + 10,
              index == 0 ? 190 : 113,
              index == 0 ? 145 : 67);
          var x = index == 0 ? 318 : 239;
          wrap(paint, title, x, y + shift + 29, index == 0 ? 16 : 14, index == 0 ? GOLD : CREAM, 298, 2);
          wrap(paint, body, x, y + shift + (index == 0 ? 74 : 53), 11, MUTED, 297, index == 0 ? 3 : 1);
        }
      }
      if (list.isEmpty() && !placeholders) {
        empty(paint, store ? t("Товарів у цій категорії ще немає.", "There are no products in this category.") : t("Публікацій у цій категорії ще немає.", "There are no posts in this category."));
      }
    }

    private void empty(Graphics2D paint, String title) {
      row(paint, 173, title, "", "", false, null);
    }

    /**
     * Draws one 536×90 card. An icon moves the text start from x 117 to 183, which narrows every
     * line. The body wraps to two lines when there is no extra text and to one line otherwise.
     */
    private void row(
        Graphics2D paint,
        int y,
        String title,
        String body,
        String extra,
        boolean active,
        BufferedImage icon) {
      box(paint, 101, y, 536, 90, 9, active ? new java.awt.Color(0x36, 0x2d, 0x1c) : CARD, active ? GOLD : LINE);
      var x = 117;
      if (icon != null) {
        draw(paint, icon, 115, y + 15, 54, 55);
        x = 183;
      }
      text(paint, title, x, y + 31, 15, CREAM, true, 509 - x);
      wrap(paint, body, x, y + 53, 12, MUTED, 510 - x, extra.isBlank() ? 2 : 1);
      text(paint, extra, x, y + 74, 11, active ? GOLD : MUTED, false, 510 - x);
    }
  }

  // Dark overlay that fades in towards the lower left of the hero image.
  private static BufferedImage heroShade() {
    var image = new BufferedImage(577, 546, BufferedImage.TYPE_INT_ARGB);
    // Only rows from 308 down are filled. Vertical opacity ramps over 44 rows, horizontal opacity
    // falls off between x 339 and 449, and pixels right of 449 stay fully transparent. For
    // example, at y 330 and x 394 both factors are 0.5, giving alpha round(255·0.5·0.5) = 64.
    for (var y = 308; y < image.getHeight(); y++) {
      var vertical = smooth((y - 308) / 44.0);
      for (var x = 0; x < 449; x++) {
        var horizontal = smooth((x - 339) / 110.0);
        var alpha = (int) Math.round(255 * vertical * (1 - horizontal));
        image.setRGB(x, y, alpha << 24 | 0x18_18_10);
      }
    }
    return image;
  }

  /**
   * Smoothstep: clamps the input to 0..1 and eases both ends. For example, 0.25 gives 0.15625 and
   * 0.5 gives 0.5.
   */
  private static double smooth(double value) {
    var x = Math.max(0, Math.min(1, value));
    return x * x * (3 - 2 * x);
  }

  private static void quality(Graphics2D paint) {
    paint.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    paint.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    paint.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
  }

  private static void box(
      Graphics2D paint, int x, int y, int width, int height, int radius, java.awt.Color fill, java.awt.Color border) {
    // Arc width and height both equal radius, so radius is the corner's arc diameter in Java2D
    // terms.
    var shape = new RoundRectangle2D.Double(x, y, width, height, radius, radius);
    paint.setColor(fill);
    paint.fill(shape);
    paint.setColor(border);
    paint.draw(shape);
  }

  /**
   * Adds four short arcs just inside the corners as accent strokes.
   */
  private static void panel(Graphics2D paint, int x, int y, int width, int height) {
    box(paint, x, y, width, height, 13, PANEL, new java.awt.Color(0x6d, 0x53, 0x2d));
    paint.setColor(new java.awt.Color(0xaf, 0x7c, 0x38));
    paint.drawArc(x + 1, y + 1, 14, 13, 90, 85);
    paint.drawArc(x + width - 15, y + 1, 14, 13, 5, 85);
    paint.drawArc(x + 1, y + height - 14, 14, 13, 185, 85);
    paint.drawArc(x + width - 15, y + height - 14, 14, 13, 275, 85);
  }

  private static void draw(Graphics2D paint, BufferedImage image, int x, int y, int width, int height) {
    paint.drawImage(image, x, y, width, height, null);
  }

  private static Font font(int size, boolean bold) {
    return new Font("SansSerif", bold ? Font.BOLD : Font.PLAIN, size);
  }

  /**
   * Cuts text to a pixel width and adds a trailing ellipsis, removing whole code points so
   * surrogate pairs are never split. Text that fits is returned unchanged. The result is empty
   * when width is not positive, or when not even one character plus the ellipsis fits.
   */
  private static String fit(FontMetrics metrics, String value, int width) {
    if (width <= 0) {
      return "";
    }
    if (metrics.stringWidth(value) <= width) {
      return value;
    }
    var end = value.length();
    while (end > 0
        && metrics.stringWidth(value.substring(0, end) + "…") > width) {
      end = value.offsetByCodePoints(end, -1);
    }
    return end == 0 ? "" : value.substring(0, end).stripTrailing() + "…";
  }

  private static void heading(
      Graphics2D paint,
      String value,
      int x,
      int y,
      int size,
      java.awt.Color color,
      int width) {
    // Condensed bold font for titles; the width check uses this font's metrics.
    paint.setFont(font(size, true).deriveFont(Map.of(TextAttribute.WIDTH, TextAttribute.WIDTH_CONDENSED)));
    paint.setColor(color);
    paint.drawString(fit(paint.getFontMetrics(), value, width), x, y);
  }

  private static void text(
      Graphics2D paint,
      String value,
      int x,
      int y,
      int size,
      java.awt.Color color,
      boolean bold,
      int width) {
    paint.setFont(font(size, bold));
    paint.setColor(color);
    paint.drawString(fit(paint.getFontMetrics(), value, width), x, y);
  }

  private static void center(
      Graphics2D paint,
      String value,
      int middle,
      int y,
      int size,
      java.awt.Color color,
      boolean bold,
      int width) {
    paint.setFont(font(size, bold));
    var metrics = paint.getFontMetrics();
    var fitted = fit(metrics, value, width);
    paint.setColor(color);
    // Centres the fitted text on middle using its measured width.
    paint.drawString(fitted, middle - metrics.stringWidth(fitted) / 2, y);
  }

  /**
   * Collapses whitespace, then fills up to maximum lines spaced size+3 apart. Each line breaks at
   * the last space within the fitted width, and the last allowed line is drawn with an ellipsis.
   * For example, if "Add a host:…" fits, the line ends at "Add a" and the next starts at
   * "host:port".
   */
  private static void wrap(
      Graphics2D paint,
      String value,
      int x,
      int y,
      int size,
      java.awt.Color color,
      int width,
      int maximum) {
    var rest = value.replaceAll("\\s+", " ").strip();
    paint.setFont(font(size, false));
    var metrics = paint.getFontMetrics();
    for (var line = 0; line < maximum && !rest.isEmpty(); line++) {
      if (line + 1 == maximum || metrics.stringWidth(rest) <= width) {
        text(paint, rest, x, y + line * (size + 3), size, color, false, width);
        return;
      }
      var cut = fit(metrics, rest, width);
      var space = cut.lastIndexOf(' ');
      // Also covers a space at index 0 or an empty cut. Breaking at index 1 or later always
      // shortens rest, so the loop keeps advancing.
      if (space < 1) {
        space = Math.max(1, cut.length() - 1);
      }
      text(paint, rest.substring(0, space), x, y + line * (size + 3), size, color, false, width);
      rest = rest.substring(space).stripLeading();
    }
  }
}
