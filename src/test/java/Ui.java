/*
 * Drives the launcher window as a user would: starts it through ArkLauncher.main, presses its
 * buttons and answers its dialogs, and reads what it handed to the desktop from the log that the
 * test handler in src/test/xdg writes. Painted state is read from the launcher's fields.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Gives tests static helpers that run work on the Swing event thread and poll until a check
 * passes, plus an instance bound to one launcher frame and the launcher object behind it. start
 * snapshots the existing frames, runs main, waits for a new showing frame, and reaches the
 * launcher through the content pane's enclosing-instance reference. field and call read and invoke
 * that object's private members on the Swing thread. The dialog helpers each take the first
 * showing JDialog and search its component tree; answer and choose then wait for it to close.
 */
final class Ui {
  /**
   * reset clears this whole node, then puts back only the language.
   */
  static final Preferences SETTINGS = Preferences.userRoot().node("/<unnamed>/ark");
  /**
   * The environment variable must be set: without it Path.of gets null and the class fails to
   * load.
   */
  static final Path OPENED = Path.of(System.getenv("LAUNCHER_OPENED"));

  final JFrame frame;
  final Object launcher;

  private Ui(JFrame frame, Object launcher) {
    this.frame = frame;
    this.launcher = launcher;
  }

  /** Closes every window, clears the saved settings but for English, and empties the log. */
  static void reset() throws Exception {
    edt(() -> {
      Arrays.stream(Window.getWindows()).forEach(Window::dispose);
      return null;
    });
    SETTINGS.clear();
    SETTINGS.put("language", "en");
    Files.deleteIfExists(OPENED);
  }

  static Ui start() throws Exception {
    // Frames that already existed are excluded, so a leftover window is never taken for the new
    // launcher.
    var before = List.of(Frame.getFrames());
    ArkLauncher.main(new String[0]);
    var frame = (JFrame) waitFor(() -> Arrays.stream(Frame.getFrames())
      .filter(item -> !before.contains(item) && item.isShowing()).findFirst().orElse(null));
    var screen = frame.getContentPane();
    // this$0 is the compiler's reference from an inner class to its enclosing object, so this
    // works only while the content pane is an inner class of the launcher.
    var outer = screen.getClass().getDeclaredField("this$0");
    outer.setAccessible(true);
    return new Ui(frame, outer.get(screen));
  }

  static <T> T edt(Callable<T> task) throws Exception {
    // invokeAndWait throws if called on the Swing thread itself, so the task runs directly there.
    if (SwingUtilities.isEventDispatchThread()) return task.call();
    var future = new FutureTask<>(task);
    SwingUtilities.invokeAndWait(future);
    // An exception from the task comes back wrapped in an ExecutionException.
    return future.get();
  }

  /** Polls on the Swing thread until the probe gives something other than null or false. */
  static <T> T waitFor(Callable<T> probe) throws Exception {
    // The deadline is 20 seconds with 50 ms pauses; the probe runs once more before the deadline
    // is checked, so a late success still counts.
    for (var deadline = System.currentTimeMillis() + 20_000; ; Thread.sleep(50)) {
      var value = edt(probe);
      if (value != null && !Boolean.FALSE.equals(value)) return value;
      if (System.currentTimeMillis() > deadline) throw new AssertionError("Timed out waiting");
    }
  }

  static <T extends Component> List<T> find(Container root, Class<T> type) {
    var result = new ArrayList<T>();
    for (var child : root.getComponents()) {
      if (type.isInstance(child)) result.add(type.cast(child));
      // The search goes depth first, so matches come in layout order and nested containers are
      // searched too.
      if (child instanceof Container container) result.addAll(find(container, type));
    }
    return result;
  }

  /** The window's buttons whose label or name is key. */
  List<JButton> buttons(String key) throws Exception {
    return edt(() -> find(frame, JButton.class).stream().filter(button -> key.equals(button.getText())
      || key.equals(button.getAccessibleContext().getAccessibleName())).toList());
  }

  JButton button(String key) throws Exception {
    return waitFor(() -> buttons(key).stream().findFirst().orElse(null));
  }

  static void press(AbstractButton button) throws Exception {
    // The click is queued rather than waited on, because a modal dialog opened by the action would
    // block invokeAndWait. The empty task that follows returns once the click has been dispatched,
    // because a modal dialog keeps the event queue running.
    SwingUtilities.invokeLater(button::doClick);
    edt(() -> null);
  }

  void click(String key) throws Exception {
    press(button(key));
  }

  static JDialog dialog() throws Exception {
    return waitFor(() -> Arrays.stream(Window.getWindows())
      .filter(window -> window instanceof JDialog && window.isShowing()).map(JDialog.class::cast)
      .findFirst().orElse(null));
  }

  static String dialogText() throws Exception {
    var dialog = dialog();
    return edt(() -> String.join("\n", find(dialog, JLabel.class).stream().map(JLabel::getText)
      .filter(text -> text != null && !text.isEmpty()).toList()));
  }

  static void answer(String key) throws Exception {
    var dialog = dialog();
    press(edt(() -> find(dialog, JButton.class).stream().filter(button -> key.equals(button.getText()))
      .findFirst().orElseThrow()));
    waitFor(() -> !dialog.isShowing());
  }

  /** Reads the open notice and closes it. */
  static String notice() throws Exception {
    var text = dialogText();
    answer("OK");
    return text;
  }

  static void fill(String... values) throws Exception {
    var dialog = dialog();
    edt(() -> {
      var fields = find(dialog, JTextField.class);
      // Values go to the text fields in layout order; more values than fields throws
      // IndexOutOfBoundsException.
      for (var index = 0; index < values.length; index++) fields.get(index).setText(values[index]);
      return null;
    });
  }

  static void choose(Path folder) throws Exception {
    var dialog = dialog();
    edt(() -> {
      var chooser = find(dialog, JFileChooser.class).get(0);
      chooser.setSelectedFile(folder.toFile());
      // Approving closes the chooser's dialog, which the next line waits for.
      chooser.approveSelection();
      return null;
    });
    waitFor(() -> !dialog.isShowing());
  }

  static void pickMenu(String text) throws Exception {
    press(waitFor(() -> Arrays.stream(Window.getWindows()).filter(Window::isShowing)
      .flatMap(window -> find(window, JMenuItem.class).stream())
      .filter(item -> text.equals(item.getText())).findFirst().orElse(null)));
  }

  Object field(String name) throws Exception {
    var field = launcher.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return edt(() -> field.get(launcher));
  }

  Object call(String name, Object... arguments) throws Exception {
    // The first declared method with that name is taken, whatever its parameters, so the arguments
    // must fit it.
    var method = Arrays.stream(launcher.getClass().getDeclaredMethods())
      .filter(item -> item.getName().equals(name)).findFirst().orElseThrow();
    method.setAccessible(true);
    return edt(() -> method.invoke(launcher, arguments));
  }

  /** Waits until the launcher handed a link or folder ending in text to the desktop. */
  void opened(String text) throws Exception {
    waitFor(() -> Files.exists(OPENED) && Files.readAllLines(OPENED).stream().anyMatch(line -> line.endsWith(text)));
    // busy must be a boolean field; waiting for it to clear keeps the next step from starting
    // mid-action.
    waitFor(() -> !(boolean) field("busy"));
    // Deleting the log means the next check sees only later hand-offs.
    Files.delete(OPENED);
  }
}
