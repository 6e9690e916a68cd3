/*
 * Queries a game server's Steam query port over UDP for its map, player count, capacity and
 * round-trip time. read sends the info request and repeats it with the challenge when the server
 * asks for one. query checks each reply's header, and parse reads the fields it needs.
 */
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

final class RustQuery {
  /**
   * Four 0xFF header bytes, then the info request type and its zero-terminated payload.
   */
  private static final byte[] REQUEST =
    "\u00ff\u00ff\u00ff\u00ffTSource Engine Query\0".getBytes(StandardCharsets.ISO_8859_1);
  private static final int TIMEOUT_MS = 2_000;

  record Status(int players, int capacity, long ping, String map) {
    Status(int players, int capacity, long ping) { this(players, capacity, ping, ""); }
  }

  private RustQuery() {}

  static Status read(RustServer server) throws IOException {
    if (server.queryPort() == 0) throw new IOException("No Steam query port");
    return read(server.host(), server.queryPort());
  }

  static Status read(String host, int queryPort) throws IOException {
    // A port outside 1 to 65535 fails this server's query alone, as an IOException.
    if (queryPort < 1 || queryPort > 65_535) throw new IOException("Invalid Steam query port");
    var target = new InetSocketAddress(host, queryPort);
    if (target.isUnresolved()) throw new IOException("Unknown server");
    try (var socket = new DatagramSocket()) {
      // Connecting limits received datagrams to the target, and each receive gives up after two
      // seconds with a timeout exception.
      socket.connect(target);
      socket.setSoTimeout(TIMEOUT_MS);
      var start = System.nanoTime();
      var reply = query(socket, REQUEST);
      // The server may answer with a challenge that has to be appended to the request.
      if (reply.get(4) == 'A') {
        // A challenge reply must be exactly 9 bytes: header, 'A' and a 4-byte token. The timer
        // restarts so the ping measures only the request that gets answered.
        if (reply.limit() != 9) throw new IOException("Invalid Steam challenge");
        var challenge = ByteBuffer.allocate(REQUEST.length + 4).put(REQUEST)
          .put(reply.array(), 5, 4).array();
        start = System.nanoTime();
        reply = query(socket, challenge);
      }
      return parse(reply, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start));
    }
  }

  private static ByteBuffer query(DatagramSocket socket, byte[] payload) throws IOException {
    socket.send(new DatagramPacket(payload, payload.length));
    var packet = new DatagramPacket(new byte[4_096], 4_096);
    socket.receive(packet);
    var reply = ByteBuffer.wrap(packet.getData(), 0, packet.getLength())
      .order(ByteOrder.LITTLE_ENDIAN);
    // The header reads as -1 only if all four bytes are 0xFF, and it leaves the position at index
    // 4, the type byte that parse and read use.
    if (reply.remaining() < 5 || reply.getInt() != -1) {
      throw new IOException("Unsupported Steam query reply");
    }
    return reply;
  }

  private static Status parse(ByteBuffer reply, long pingMillis) throws IOException {
    if (reply.remaining() < 2 || reply.get() != 'I') {
      throw new IOException("Expected Steam info");
    }
    reply.get(); // protocol
    readString(reply);
    var map = readString(reply);
    readString(reply);
    readString(reply);
    // Four bytes cover the 2-byte app id plus the player and capacity counts, each read unsigned
    // as 0 to 255.
    if (reply.remaining() < 4) throw new IOException("Incomplete Steam info");
    reply.getShort(); // app ID
    return new Status(Byte.toUnsignedInt(reply.get()), Byte.toUnsignedInt(reply.get()), pingMillis, map);
  }

  private static String readString(ByteBuffer reply) throws IOException {
    var start = reply.position();
    while (reply.hasRemaining()) {
      if (reply.get() == 0) {
        // The length leaves out the zero terminator; the position is also an array index because
        // the buffer wraps the array from offset 0.
        return new String(reply.array(), start, reply.position() - start - 1,
          StandardCharsets.UTF_8);
      }
    }
    throw new IOException("Incomplete Steam info string");
  }
}
