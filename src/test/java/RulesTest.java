/*
 * The rules the launcher's jobs rest on: server addresses, mod links and ids, the mod check's two
 * folder layouts, and the Steam info query.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesTest {
  /**
   * Shorthands for the two editions.
   */
  private static final ArkLauncher.Edition ASA = ArkLauncher.Edition.ASA;
  private static final ArkLauncher.Edition ASE = ArkLauncher.Edition.ASE;

  @Test
  void serverAddresses() {
    // A host may start with a digit, and 65535 is the highest port accepted.
    assertTrue(ArkLauncher.address("play.example.net:7777"));
    assertTrue(ArkLauncher.address("10game:65535"));
    // Refused: empty labels from a double or trailing dot, ports 0, 70000 and 123456, a leading
    // hyphen, a missing port, and a space in the host.
    for (var wrong : List.of("a..b:7777", "host.:7777", "host:0", "host:70000", "-host:7777", "host", "host:123456", "ho st:1")) {
      assertFalse(ArkLauncher.address(wrong), wrong);
    }
  }

  @Test
  void modLinksAndIds() {
    // The CurseForge host is accepted without www, and the Steam link is accepted in its
    // workshop/filedetails form.
    assertNotNull(ArkProject.modLink(ASA, "https://curseforge.com/ark-survival-ascended/mods/x"));
    assertNotNull(ArkProject.modLink(ASE, "https://steamcommunity.com/workshop/filedetails/?id=123456"));
    // For ASA, the Evolved section, plain http, an explicit port (even 443), a user part, a Steam
    // link and an unparsable string all give null.
    for (var wrong : List.of("https://www.curseforge.com/ark-survival-evolved/mods/x", "http://www.curseforge.com/ark-survival-ascended/mods/x",
      "https://www.curseforge.com:443/ark-survival-ascended/mods/x", "https://me@www.curseforge.com/ark-survival-ascended/mods/x",
      "https://steamcommunity.com/sharedfiles/filedetails/?id=123456", "not a link\\")) {
      assertNull(ArkProject.modLink(ASA, wrong), wrong);
    }
    // For ASE, a four-digit id, an extra query parameter, another Steam path and a CurseForge link
    // all give null.
    for (var wrong : List.of("https://steamcommunity.com/sharedfiles/filedetails/?id=1234", "https://steamcommunity.com/sharedfiles/filedetails/?id=123456&x=1",
      "https://steamcommunity.com/sharedfiles/other/?id=123456", "https://www.curseforge.com/ark-survival-ascended/mods/x")) {
      assertNull(ArkProject.modLink(ASE, wrong), wrong);
    }
    var project = new ArkProject();
    // Ids come in the order of each edition's shipped mod list.
    assertEquals(List.of("928793", "731604", "1009562"), project.mods(ASA).stream().map(ArkProject.Mod::id).toList());
    assertEquals(List.of("1404697612", "731604991"), project.mods(ASE).stream().map(ArkProject.Mod::id).toList());
  }

  private static List<ArkProject.Mod> mods(ArkLauncher.Edition edition, String... ids) {
    // Builds minimal mods from bare ids; the id also fills the last field, and the other fields
    // are blank or null.
    return java.util.Arrays.stream(ids).map(id -> new ArkProject.Mod(id, edition, "", null, "", id)).toList();
  }

  private static void file(Path path, String text) throws IOException {
    // Parent folders are created first, so a nested path can be written in one call.
    Files.createDirectories(path.getParent());
    Files.writeString(path, text);
  }

  @Test
  void modCheckReadsBothEditionsLayouts(@TempDir Path root) throws IOException {
    var asa = mods(ASA, "928793", "731604", "", "928793");
    // Without ShooterGame the folder is not a game folder, and the result is empty.
    assertEquals(Map.of(), ArkModCheck.inspect(root, ASA, asa));
    Files.createDirectories(root.resolve("ShooterGame"));
    // The blank id is dropped, and the duplicate 928793 is reported once.
    assertEquals(Map.of("928793", ArkModCheck.State.MISSING, "731604", ArkModCheck.State.MISSING), ArkModCheck.inspect(root, ASA, asa));
    var store = root.resolve("ShooterGame/Binaries/Win64/ShooterGame/Mods/83374");
    file(store.resolve("928793_4/deep/pak"), "data");
    file(store.resolve("731604/empty"), "");
    // The folder 928793_4 counts for 928793 through its name's prefix, with its file found two
    // levels down; 731604 holds only an empty file and stays missing.
    assertEquals(Map.of("928793", ArkModCheck.State.PRESENT, "731604", ArkModCheck.State.MISSING), ArkModCheck.inspect(root, ASA, asa));

    var classic = root.resolve("ShooterGame/Content/Mods");
    file(classic.resolve("111111.mod"), "meta");
    file(classic.resolve("111111/pak"), "data");
    file(classic.resolve("222222.mod"), "");
    file(classic.resolve("222222/pak"), "data");
    file(classic.resolve("333333.mod"), "meta");
    // The Classic layout needs both a non-empty .mod file and a folder with data, so 222222 fails
    // on its empty .mod and 333333 on its missing folder.
    assertEquals(Map.of("111111", ArkModCheck.State.PRESENT, "222222", ArkModCheck.State.MISSING, "333333", ArkModCheck.State.MISSING),
      ArkModCheck.inspect(root, ASE, mods(ASE, "111111", "222222", "333333")));
  }

  /** Answers each request on a loopback port with the next of the given replies. */
  private static int replies(byte[]... answers) throws IOException {
    // The socket is bound before the thread starts, so the returned port can be used at once.
    var socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
    var thread = new Thread(() -> {
      try (socket) {
        // Each received packet, whatever it holds, gets the next answer sent back to its sender; a
        // receive or send error ends the thread, and the socket closes after the last answer.
        for (var answer : answers) {
          var packet = new DatagramPacket(new byte[1_400], 1_400);
          socket.receive(packet);
          socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
        }
      } catch (IOException ignored) {
      }
    });
    // The thread is a daemon, so a socket still waiting for a request cannot keep the JVM alive.
    thread.setDaemon(true);
    thread.start();
    return socket.getLocalPort();
  }

  private static byte[] info(String map, int players, int capacity) {
    // In little-endian order the int -1 writes four 0xFF bytes, followed by the type byte 'I' and
    // the byte 17.
    var reply = ByteBuffer.allocate(200).order(ByteOrder.LITTLE_ENDIAN).putInt(-1).put((byte) 'I').put((byte) 17);
    // Four zero-terminated UTF-8 strings follow, with the map second.
    for (var text : List.of("Server", map, "ark", "ARK")) reply.put(text.getBytes(StandardCharsets.UTF_8)).put((byte) 0);
    // A two-byte zero field, then players and capacity as single bytes.
    reply.putShort((short) 0).put((byte) players).put((byte) capacity);
    // Cuts the buffer down to the bytes actually written.
    return java.util.Arrays.copyOf(reply.array(), reply.position());
  }

  /** Starts the game-server stand-in on a loopback port (0 for a free one) and gives the port. */
  static int gameServer(int port, String map, int players, int capacity) throws IOException {
    // Port 0 asks the system for a free port, and binding here rather than in the thread makes the
    // returned port valid at once.
    var socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
    var thread = new Thread(() -> {
      try {
        GameServerStandIn.serve(socket, map, players, capacity);
      } catch (IOException ignored) {
      }
    });
    thread.setDaemon(true);
    thread.start();
    return socket.getLocalPort();
  }

  @Test
  void readsAServerByItsQueryPortOnly() throws Exception {
    // Port 0 means the server has no query port, and 270150 is above 65535.
    assertEquals("No Steam query port", assertThrows(IOException.class, () -> RustQuery.read(new RustServer("localhost", 0))).getMessage());
    assertEquals("Invalid Steam query port", assertThrows(IOException.class, () -> RustQuery.read(new RustServer("localhost", 270150))).getMessage());
    // A local game server on a free port answers with Ragnarok and 3 of 200 players.
    var status = RustQuery.read(new RustServer("localhost", gameServer(0, "Ragnarok", 3, 200)));
    assertEquals(List.of(3, 200, "Ragnarok"), List.of(status.players(), status.capacity(), status.map()));
  }

  @Test
  void steamQueryWithoutChallengeAndOnMalformedReplies() throws Exception {
    // The first reply is already the info, with no challenge round, and the non-ASCII map name
    // must decode as UTF-8.
    var direct = RustQuery.read("localhost", replies(info("Ébène", 0, 70)));
    assertEquals(List.of(0, 70, "Ébène"), List.of(direct.players(), direct.capacity(), direct.map()));
    // Cases: a header that is not four 0xFF bytes, a challenge reply carrying three bytes, the
    // unexpected type X, info cut at 12 bytes (6 header and type bytes plus Server without its
    // terminating zero), and info short of only its last byte, the capacity.
    var wrong = Map.of("Unsupported Steam query reply", new byte[] {-1, -1, -1, 0, 'I'},
      "Invalid Steam challenge", new byte[] {-1, -1, -1, -1, 'A', 1, 2, 3},
      "Expected Steam info", new byte[] {-1, -1, -1, -1, 'X', 0},
      "Incomplete Steam info string", java.util.Arrays.copyOf(info("Map", 1, 2), 12),
      "Incomplete Steam info", java.util.Arrays.copyOf(info("Map", 1, 2), info("Map", 1, 2).length - 1));
    for (var entry : wrong.entrySet()) {
      // Each case gets its own single-answer socket, so one reply cannot leak into the next case.
      assertEquals(entry.getKey(), assertThrows(IOException.class, () -> RustQuery.read("localhost", replies(entry.getValue()))).getMessage());
    }
  }
}
