/*
 * A forum member signed in to the launcher with a code. request asks the forum for a sign-in code,
 * the member confirms it on the forum page at browserUrl, and await polls the forum until it hands
 * back the member with a session, which ArkAccount.load sends on. signOut ends that session.
 */
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

record ForumIdentity(String id, String name, String session) {
  record Request(String displayCode, URI browserUrl, String token) {
    /**
     * Polls every two seconds while the forum answers 202 (not confirmed yet). Any other status,
     * such as 410 for an expired code, ends the sign-in with an IOException, and an interrupt ends
     * it with an InterruptedException.
     */
    ForumIdentity await() throws IOException, InterruptedException {
      while (true) {
        var response = send("?arkIdentity=poll&token=" + token, "");
        if (response.statusCode() != 202) {
          var member = json(response);
          return new ForumIdentity(member.get("id").getAsString(), member.get("name").getAsString(),
            member.get("session").getAsString());
        }
        Thread.sleep(2_000);
      }
    }
  }

  static Request request() throws IOException, InterruptedException {
    var code = json(send("?arkIdentity=request", ""));
    return new Request(code.get("code").getAsString(), URI.create(code.get("url").getAsString()),
      code.get("token").getAsString());
  }

  void signOut() throws IOException, InterruptedException {
    var response = send("?arkIdentity=signout", session);
    if (response.statusCode() != 204) throw new IOException("IC5 sign-out HTTP " + response.statusCode());
  }

  private static HttpResponse<String> send(String query, String session)
    throws IOException, InterruptedException {
    var request = HttpRequest.newBuilder(ArkAccount.ENDPOINT.resolve(query))
      .timeout(Duration.ofSeconds(15))
      .POST(HttpRequest.BodyPublishers.noBody());
    if (!session.isEmpty()) request.header("X-Play-Game-Session", session);
    return ArkAccount.HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static JsonObject json(HttpResponse<String> response) throws IOException {
    if (response.statusCode() != 200) throw new IOException("IC5 sign-in HTTP " + response.statusCode());
    try {
      return JsonParser.parseString(response.body()).getAsJsonObject();
    } catch (RuntimeException exception) {
      throw new IOException("Invalid IC5 sign-in response", exception);
    }
  }
}
