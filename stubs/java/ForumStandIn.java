/*
 * Stand-in for the forum's launcher sign-in service and profile endpoint; the forum itself is not
 * rebuilt. It hands out sign-in codes, marks a code confirmed when its browser link is opened (as
 * the member's click on the forum would), answers the launcher's poll with the member and a fresh
 * session, ends a session on sign-out, and answers ?arkProfile=read for a live session with the
 * JSON of the profile file, read at each request (401 for any other session). Start it, then the
 * launcher pointed at it:
 *   java -cp target/ark-launcher-1.0.jar ForumStandIn <port> <member id> <member name> <profile.json>
 *   java -Dforum.endpoint=http://localhost:<port>/launcher-builder/ -jar target/ark-launcher-1.0.jar
 */
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Set;

final class ForumStandIn {
  private static final SecureRandom RANDOM = new SecureRandom();
  /** How long a sign-in code waits for its confirmation. */
  private static final long CODE_MILLIS = 600_000;

  private static final class Pending {
    final String token = random(16);
    final long expires = System.currentTimeMillis() + CODE_MILLIS;
    boolean confirmed;
  }

  private final String memberId;
  private final String memberName;
  private final Path profile;
  private final Map<String, Pending> codes = new HashMap<>();
  private final Set<String> sessions = new HashSet<>();

  private ForumStandIn(String memberId, String memberName, Path profile) {
    this.memberId = memberId;
    this.memberName = memberName;
    this.profile = profile;
  }

  public static void main(String[] args) throws IOException {
    var server = start(Integer.parseInt(args[0]), args[1], args[2], Path.of(args[3]));
    System.out.println("Forum stand-in: http://localhost:" + server.getAddress().getPort() + "/launcher-builder/");
  }

  /** Port 0 takes a free port; the server's address tells which. */
  static HttpServer start(int port, String memberId, String memberName, Path profile) throws IOException {
    var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    var forum = new ForumStandIn(memberId, memberName, profile);
    server.createContext("/", exchange -> {
      try (exchange) {
        forum.answer(exchange);
      }
    });
    server.start();
    return server;
  }

  private void answer(HttpExchange exchange) throws IOException {
    var query = new HashMap<String, String>();
    var raw = exchange.getRequestURI().getRawQuery();
    for (var pair : (raw == null ? "" : raw).split("&")) {
      var parts = pair.split("=", 2);
      query.put(parts[0], parts.length == 2 ? parts[1] : "");
    }
    var session = exchange.getRequestHeaders().getFirst("X-Play-Game-Session");
    var reply = new JsonObject();
    switch (query.getOrDefault("arkIdentity", "") + query.getOrDefault("arkProfile", "")) {
      case "request" -> {
        var code = random(2).toUpperCase() + "-" + random(2).toUpperCase();
        var pending = new Pending();
        codes.put(code, pending);
        reply.addProperty("code", code);
        reply.addProperty("token", pending.token);
        reply.addProperty("url", "http://" + exchange.getRequestHeaders().getFirst("Host")
          + exchange.getRequestURI().getPath() + "?arkIdentity=confirm&code=" + code);
      }
      case "confirm" -> {
        var pending = codes.get(query.get("code"));
        if (pending == null || pending.expires < System.currentTimeMillis()) {
          send(exchange, 404, "text/plain", "Unknown or expired code");
          return;
        }
        pending.confirmed = true;
        send(exchange, 200, "text/plain", "Signed in to the launcher as " + memberName + ". You can close this page.");
        return;
      }
      case "poll" -> {
        var entry = codes.entrySet().stream()
          .filter(item -> item.getValue().token.equals(query.get("token"))).findFirst().orElse(null);
        if (entry == null || entry.getValue().expires < System.currentTimeMillis()) {
          if (entry != null) codes.remove(entry.getKey());
          send(exchange, 410, "text/plain", "Sign-in code expired");
          return;
        }
        if (!entry.getValue().confirmed) {
          send(exchange, 202, "text/plain", "Waiting for confirmation");
          return;
        }
        codes.remove(entry.getKey());
        var fresh = random(16);
        sessions.add(fresh);
        reply.addProperty("id", memberId);
        reply.addProperty("name", memberName);
        reply.addProperty("session", fresh);
      }
      case "signout" -> {
        sessions.remove(session);
        exchange.sendResponseHeaders(204, -1);
        return;
      }
      case "read" -> {
        if (!sessions.contains(session)) {
          send(exchange, 401, "text/plain", "Session required");
          return;
        }
        send(exchange, 200, "application/json", Files.readString(profile));
        return;
      }
      default -> {
        send(exchange, 404, "text/plain", "Not found");
        return;
      }
    }
    send(exchange, 200, "application/json", reply.toString());
  }

  private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
    var bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
  }

  private static String random(int bytes) {
    var value = new byte[bytes];
    RANDOM.nextBytes(value);
    return HexFormat.of().formatHex(value);
  }
}
