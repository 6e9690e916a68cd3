/*
 * Hands links and folders to the desktop through java.awt.Desktop: Steam and web links go to the
 * system's handler for their scheme, folders to its file manager.
 */
import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Path;

final class SystemOpen {
  private SystemOpen() {
  }

  static void browse(URI uri) throws IOException {
    Desktop.getDesktop().browse(uri);
  }

  static void folder(Path folder) throws IOException {
    Desktop.getDesktop().open(folder.toFile());
  }
}
