/*
 * Fetches a player's game profile from a forum endpoint and turns the JSON reply into an immutable
 * record. load sends one GET with the caller's session, caps the body size, then builds an
 * optional Survivor with its Dino cryopods, a wallet of "amount CODE" strings and two checked
 * forum links. Any parse or shape error in the reply is rethrown as an IOException.
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

record ArkAccount(ArkAccount.Survivor survivor, List<String> wallet, URI credit, URI purchases) {
  // The system property forum.endpoint points this class and ForumIdentity at another forum.
  static final URI ENDPOINT = URI.create(System.getProperty("forum.endpoint", "https://forum.example/launcher-builder/"));
  static final HttpClient HTTP = HttpClient.newBuilder()
    .connectTimeout(Duration.ofSeconds(7))
    .build();

  record Dino(String name, int level) {
  }

  record Survivor(String name, int level, String tribe, String map,
                  List<Dino> cryopods, Long tekCoins) {
  }

  static ArkAccount load(ForumIdentity identity, String project)
    throws IOException, InterruptedException {
    // The project id is sent only if it is exactly 32 lowercase hex characters; anything else is
    // left out of the query.
    var projectParam = project.matches("[a-f0-9]{32}") ? "&project=" + project : "";
    var request = HttpRequest.newBuilder(ENDPOINT.resolve("?arkProfile=read" + projectParam))
      .header("X-Play-Game-Session", identity.session())
      .timeout(Duration.ofSeconds(15))
      .GET()
      .build();
    var response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
    try (var body = response.body()) {
      if (response.statusCode() == 401) throw new IOException("session_required");
      if (response.statusCode() != 200)
        throw new IOException("IC5 profile HTTP " + response.statusCode());
      // Read one byte past the limit to detect oversized responses.
      var bytes = body.readNBytes(16_385);
      // A body of exactly 16,384 bytes is accepted; reading 16,385 means the reply is larger and
      // is rejected.
      if (bytes.length > 16_384) throw new IOException("Invalid ARK profile response");
      var data = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
      Survivor survivor = null;
      // Survivor stays null when "character" is absent or not an object; once it is present, a
      // missing cryopods, name, level, tribe or map field fails the whole load.
      if (data.has("character") && data.get("character").isJsonObject()) {
        var character = data.getAsJsonObject("character");
        var cryopods = new ArrayList<Dino>();
        for (var pod : character.getAsJsonArray("cryopods")) {
          var object = pod.getAsJsonObject();
          cryopods.add(new Dino(object.get("name").getAsString(), object.get("level").getAsInt()));
        }
        // A JSON null tek_coins becomes a null Long, but an absent key throws.
        var tek = character.get("tek_coins").isJsonNull() ? null : character.get("tek_coins").getAsLong();
        survivor = new Survivor(character.get("name").getAsString(), character.get("level").getAsInt(),
          character.get("tribe").getAsString(), character.get("map").getAsString(), List.copyOf(cryopods), tek);
      }
      var wallet = new ArrayList<String>();
      if (data.has("credit") && data.get("credit").isJsonObject()) {
        for (var item : data.getAsJsonObject("credit").entrySet()) {
          var amount = item.getValue().getAsString();
          // A key must be three uppercase letters and the amount a plain decimal: {"EUR": "12.50"}
          // gives "12.50 EUR", while {"eur": "5"} or {"USD": "1e3"} is skipped.
          if (item.getKey().matches("[A-Z]{3}") && amount.matches("-?[0-9]+(?:\\.[0-9]+)?"))
            wallet.add(amount + " " + item.getKey());
        }
      }
      var links = data.has("links") && data.get("links").isJsonObject()
        ? data.getAsJsonObject("links") : new JsonObject();
      return new ArkAccount(survivor, List.copyOf(wallet), forumLink(links, "credit"), forumLink(links, "purchases"));
    } catch (RuntimeException exception) {
      throw new IOException("Invalid ARK profile response", exception);
    }
  }

  private static URI forumLink(JsonObject links, String name) {
    if (!links.has(name)) return null;
    var value = URI.create(links.get(name).getAsString());
    // A link is kept only for https on forum.example, in any letter case, with no user info and no
    // explicit port. A missing key gives null, and a malformed value throws, which load reports as
    // an invalid response.
    return "https".equals(value.getScheme()) && "forum.example".equalsIgnoreCase(value.getHost())
      && value.getUserInfo() == null && value.getPort() == -1 ? value : null;
  }
}
