/*
 * Checks on disk whether each listed mod looks installed under a game root, giving PRESENT,
 * MISSING or UNKNOWN per mod id. inspect picks the mod folder for the edition and calls state once
 * per distinct id. state applies that edition's layout, and containsFiles confirms that a folder
 * holds a non-empty file.
 */
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ArkModCheck {
  enum State { PRESENT, MISSING, UNKNOWN }

  private ArkModCheck() {
  }

  static Map<String, State> inspect(
      Path root, ArkLauncher.Edition edition, List<ArkProject.Mod> mods
  ) {
    // No root or no ShooterGame folder gives an empty map, not a map marking every mod missing.
    if (root == null || !Files.isDirectory(root.resolve("ShooterGame"))) return Map.of();
    var store = edition == ArkLauncher.Edition.ASA
      ? root.resolve("ShooterGame/Binaries/Win64/ShooterGame/Mods/83374")
      : root.resolve("ShooterGame/Content/Mods");
    var states = new LinkedHashMap<String, State>();
    for (var mod : mods) {
      if (mod.id().isBlank()) continue;
      // Blank ids are skipped and a repeated id is checked once; Map.copyOf does not keep this
      // insertion order.
      states.computeIfAbsent(mod.id(), id -> state(store, edition, id));
    }
    return Map.copyOf(states);
  }

  private static State state(Path store, ArkLauncher.Edition edition, String id) {
    if (!Files.exists(store, LinkOption.NOFOLLOW_LINKS)) return State.MISSING;
    // A missing store counts as nothing installed, but a store that exists and can't be listed
    // gives UNKNOWN.
    if (!Files.isDirectory(store) || !Files.isReadable(store)) return State.UNKNOWN;
    try {
      if (edition == ArkLauncher.Edition.ASE) {
        var metadata = store.resolve(id + ".mod");
        return Files.isRegularFile(metadata, LinkOption.NOFOLLOW_LINKS)
          && Files.size(metadata) > 0 && containsFiles(store.resolve(id)) ? State.PRESENT : State.MISSING;
      }
      try (var entries = Files.newDirectoryStream(store)) {
        for (var entry : entries) {
          var name = entry.getFileName().toString();
          // The id is used as a regex, so a folder named 928793 or 928793_4 matches id 928793.
          if (name.matches(id + "(?:_[0-9]+)?") && containsFiles(entry)) return State.PRESENT;
        }
      }
      return State.MISSING;
    } catch (IOException | UncheckedIOException exception) {
      return State.UNKNOWN;
    }
  }

  private static boolean containsFiles(Path directory) throws IOException {
    if (!Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) return false;
    try (var files = Files.find(directory, 5,
      (path, attributes) -> attributes.isRegularFile() && attributes.size() > 0)) {
      return files.findFirst().isPresent();
    }
  }
}
