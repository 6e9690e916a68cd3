/*
 * Reads mod entries from the bundled desktop-project.xml properties and keeps only those whose
 * link passes a per-edition check. mods scans slots ark.mod.1 to ark.mod.20, modLink checks each
 * link, and modId takes the mod id either from the link or from the configured value.
 */
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

final class ArkProject {
  record Mod(String name, ArkLauncher.Edition edition, String category, URI url,
             String description, String id) {}

  private final Properties properties = new Properties();

  ArkProject() {
    try (var input = ArkProject.class.getResourceAsStream("/desktop-project.xml")) {
      // A missing resource leaves the properties empty, so mods returns an empty list; only
      // malformed XML fails construction.
      if (input != null) properties.loadFromXML(input);
    } catch (IOException exception) {
      throw new UncheckedIOException("Invalid ARK project", exception);
    }
  }

  List<Mod> mods(ArkLauncher.Edition edition) {
    var result = new ArrayList<Mod>();
    for (var index = 1; index <= 20; index++) {
      var prefix = "ark.mod." + index + ".";
      var name = properties.getProperty(prefix + "name", "");
      // Only mods declared for this edition are imported.
      if (name.isBlank() || !edition.name().equals(properties.getProperty(prefix + "edition"))) continue;
      var url = modLink(edition, properties.getProperty(prefix + "url", ""));
      // An entry whose link is invalid or points to the other edition's site is dropped without
      // notice.
      if (url != null) result.add(new Mod(name, edition,
        properties.getProperty(prefix + "category", ""), url,
        properties.getProperty(prefix + "description", ""),
        modId(edition, url, properties.getProperty(prefix + "id", ""))));
    }
    return List.copyOf(result);
  }

  private static String modId(ArkLauncher.Edition edition, URI url, String imported) {
    // For ASE the id is the query after "id=", which modLink has already matched, so "id=123456"
    // gives "123456". For ASA the configured id is used only if it has 5 to 20 digits; otherwise
    // it is empty.
    return edition == ArkLauncher.Edition.ASE
      ? url.getRawQuery().substring(3) : imported.matches("[0-9]{5,20}") ? imported : "";
  }

  static URI modLink(ArkLauncher.Edition edition, String value) {
    try {
      var url = URI.create(value);
      // Links with user info, an explicit port or any scheme but https are refused, and an
      // unparsable string also ends as null through the catch.
      if (!"https".equals(url.getScheme()) || url.getUserInfo() != null || url.getPort() != -1) return null;
      var host = url.getHost();
      if (host == null) return null;
      if (edition == ArkLauncher.Edition.ASA
        && (host.equalsIgnoreCase("curseforge.com") || host.equalsIgnoreCase("www.curseforge.com"))
        && url.getPath().startsWith("/ark-survival-ascended/mods/")) return url;
      if (edition == ArkLauncher.Edition.ASE && host.equalsIgnoreCase("steamcommunity.com")
        && List.of("/sharedfiles/filedetails", "/sharedfiles/filedetails/", "/workshop/filedetails",
        "/workshop/filedetails/").contains(url.getPath()) && url.getRawQuery() != null
        && url.getRawQuery().matches("id=[0-9]{5,20}")) return url;
      return null;
    } catch (IllegalArgumentException exception) {
      return null;
    }
  }
}
