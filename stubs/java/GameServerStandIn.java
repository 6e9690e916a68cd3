/*
 * Stand-in for a game server's Steam query port; the game server itself is not rebuilt. It answers
 * the Steam info query on one UDP port of this machine: a plain request gets a challenge, and a
 * request that carries the challenge gets the info reply with the map, players and capacity given
 * on the command line. Start one for each configured query port:
 *   java -cp target/ark-launcher-1.0.jar GameServerStandIn <query port> <map> <players> <capacity>
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

final class GameServerStandIn {
  private static final String REQUEST = "\u00ff\u00ff\u00ff\u00ffTSource Engine Query\0";

  private GameServerStandIn() {
  }

  public static void main(String[] args) throws IOException {
    serve(new DatagramSocket(Integer.parseInt(args[0]), InetAddress.getLoopbackAddress()),
      args[1], Integer.parseInt(args[2]), Integer.parseInt(args[3]));
  }

  static void serve(DatagramSocket socket, String map, int players, int capacity) throws IOException {
    var challenge = new byte[4];
    new SecureRandom().nextBytes(challenge);
    while (true) {
      var packet = new DatagramPacket(new byte[1_400], 1_400);
      socket.receive(packet);
      var text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.ISO_8859_1);
      if (!text.startsWith(REQUEST)) continue;
      var reply = ByteBuffer.allocate(1_400).order(ByteOrder.LITTLE_ENDIAN).putInt(-1);
      if (Arrays.equals(text.substring(REQUEST.length()).getBytes(StandardCharsets.ISO_8859_1), challenge)) {
        reply.put((byte) 'I').put((byte) 17);
        for (var value : new String[] {"Stand-in server", map, "ark", "ARK"}) {
          reply.put(value.getBytes(StandardCharsets.UTF_8)).put((byte) 0);
        }
        // App id, players, capacity, bots, dedicated, Windows, public, no VAC, version.
        reply.putShort((short) 0).put((byte) players).put((byte) capacity).put((byte) 0)
          .put((byte) 'd').put((byte) 'w').put((byte) 0).put((byte) 0).put("1.0\0".getBytes(StandardCharsets.ISO_8859_1));
      } else {
        reply.put((byte) 'A').put(challenge);
      }
      socket.send(new DatagramPacket(reply.array(), reply.position(), packet.getSocketAddress()));
    }
  }
}
