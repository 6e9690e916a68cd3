/*
 * Forum sign-in and account data against the forum stand-in on this machine, which the
 * forum.endpoint setting points ForumIdentity and ArkAccount at; then the rules ArkAccount.load and
 * ForumIdentity rest on.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ForumTest {
  /**
   * The profile reply the local forum serves; some tests rewrite the file to change it, and reset
   * writes it back. There are enough cryopods for the cryopod list to offer a Next page.
   */
  private static final String PROFILE = """
    {"character": {"name": "Rex Hunter", "level": 87, "tribe": "Stoneforge", "map": "TheIsland",
      "tek_coins": 1250, "cryopods": [{"name": "Rex", "level": 150}, {"name": "Argentavis", "level": 120},
      {"name": "Ankylo", "level": 95}, {"name": "Doedicurus", "level": 88}]},
     "credit": {"EUR": "12.50"},
     "links": {"credit": "https://forum.example/credit", "purchases": "https://forum.example/purchases"}}
    """;
  private static HttpServer forum;
  private static Path profile;
  private static String endpoint;

  @BeforeAll
  static void startForum() throws IOException {
    // The forum answers profile requests from this file, so a test changes the reply by rewriting
    // it.
    profile = Files.createTempFile("profile", ".json");
    // Port 0 lets the system pick a free port; 42 and Rex Hunter are the member id and name the
    // forum signs in.
    forum = ForumStandIn.start(0, "42", "Rex Hunter", profile);
    endpoint = "http://localhost:" + forum.getAddress().getPort() + "/launcher-builder/";
    // ForumIdentity and ArkAccount take their endpoint from this property, so every forum call in
    // these tests reaches the local server.
    System.setProperty("forum.endpoint", endpoint);
  }

  @AfterAll
  static void stopForum() {
    forum.stop(0);
  }

  @BeforeEach
  void reset() throws Exception {
    Ui.reset();
    // Tests overwrite the profile, so each one starts again from the full reply.
    Files.writeString(profile, PROFILE);
  }

  /** The member opens the link in the browser, which confirms the code on the forum. */
  private static void confirm(URI link) throws Exception {
    // A plain GET, as a browser sends it, confirms the code, and the forum must answer 200.
    var response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(link).build(), HttpResponse.BodyHandlers.ofString());
    assertEquals(200, response.statusCode());
  }

  private static void signIn(Ui ui) throws Exception {
    ui.click("Profile");
    // The code is whatever follows the prompt text in the sign-in dialog.
    var code = Ui.dialogText().replace("Confirm this code in your browser: ", "");
    Ui.answer("OK");
    var link = endpoint + "?arkIdentity=confirm&code=" + code;
    // The launcher must already have opened the confirm link for exactly that code before the test
    // confirms it.
    ui.opened(link);
    confirm(URI.create(link));
    // Waiting for account covers both the poll returning the member and the account load that
    // follows it.
    Ui.waitFor(() -> ui.field("account"));
  }

  @Test
  void signInShowsTheMemberOffersProfileAndSignOutAndCanBeCancelled() throws Exception {
    var ui = Ui.start();
    // The first click starts sign-in; while it is still running, a second click offers to cancel
    // it.
    ui.click("Profile");
    Ui.answer("OK");
    ui.click("Profile");
    assertEquals("Cancel sign-in?", Ui.dialogText());
    Ui.answer("Yes");
    // Cancelling clears signingIn and leaves identity unset.
    Ui.waitFor(() -> ui.field("signingIn") == null);
    assertNull(ui.field("identity"));
    signIn(ui);
    var member = (ForumIdentity) ui.field("identity");
    assertEquals("Rex Hunter", member.name());
    ui.click("Profile");
    assertEquals("Rex Hunter", Ui.dialogText());
    Ui.answer("My profile");
    // The profile link carries the member id 42.
    ui.opened("https://stoneforge.example/index.php?/profile/42-member/");
    ui.click("Profile");
    Ui.answer("Sign out");
    // Sign-out clears identity and account at once, while busy stays true until the forum call
    // behind it ends.
    assertNull(ui.field("identity"));
    assertNull(ui.field("account"));
    Ui.waitFor(() -> !(boolean) ui.field("busy"));
    // After that, the old session is refused with the message session_required.
    assertEquals("session_required", assertThrows(IOException.class, () -> ArkAccount.load(member, "")).getMessage());
  }

  @Test
  void accountDataFillsDinosAndStoreReloadsAndSignsOutOnRefusal() throws Exception {
    var ui = Ui.start();
    signIn(ui);
    ui.click("Dinos and pods");
    ui.click("Next");
    ui.click("Previous");
    ui.click("Cryopods");
    // The four cryopods need more than one page, while the survivors fit on one.
    ui.button("Next");
    ui.click("Survivors");
    assertTrue(ui.buttons("Next").isEmpty());
    ui.click("IC5 store");
    var account = (ArkAccount) ui.field("account");
    // tek_coins arrives as a long, and each credit entry becomes the amount followed by the
    // currency code.
    assertEquals(1250L, account.survivor().tekCoins());
    assertEquals(List.of("12.50 EUR"), account.wallet());
    ui.click("My purchases");
    ui.opened("https://forum.example/purchases");
    ui.click("IC5 credit");
    ui.opened("https://forum.example/credit");
    Files.writeString(profile, PROFILE.replace("1250", "1300"));
    ui.click("Refresh balance");
    // Refresh balance reloads from the forum, so the new value appears without a new sign-in.
    Ui.waitFor(() -> ((ArkAccount) ui.field("account")).survivor().tekCoins() == 1300L);
    // An unterminated JSON reply makes the reload fail and report IC5 data unavailable.
    Files.writeString(profile, "{\"character\": []");
    ui.click("Refresh balance");
    Ui.waitFor(() -> "IC5 data unavailable".equals(ui.field("message")));
    ((ForumIdentity) ui.field("identity")).signOut();
    // With the session ended directly on the forum, the next data refresh is refused and the
    // launcher drops the member.
    ui.click("Dinos and pods");
    ui.click("Refresh data");
    Ui.waitFor(() -> ui.field("identity") == null);
  }

  private static ArkAccount load(ForumIdentity member, String reply) throws Exception {
    Files.writeString(profile, reply);
    return ArkAccount.load(member, "");
  }

  @Test
  void profileReplyRules() throws Exception {
    // The same request, confirm and poll steps as in the window, run without it.
    var request = ForumIdentity.request();
    confirm(request.browserUrl());
    var member = request.await();
    // A session the forum does not know is refused the same way as a signed-out one.
    assertEquals("session_required", assertThrows(IOException.class,
      () -> ArkAccount.load(new ForumIdentity("42", "Rex Hunter", "stale"), "")).getMessage());

    var small = "{\"credit\": {\"EUR\": \"1\"}}";
    // An ASCII reply padded to exactly 16,384 characters is accepted; one more character fails the
    // whole load.
    assertEquals(List.of("1 EUR"), load(member, small + " ".repeat(16_384 - small.length())).wallet());
    assertEquals("Invalid ARK profile response", assertThrows(IOException.class,
      () -> load(member, small + " ".repeat(16_385 - small.length()))).getMessage());

    // The lower-case key eur and the exponent form 1e3 are left out, while a negative amount is
    // kept.
    assertEquals(List.of("12.50 EUR", "-3 GBP"),
      load(member, "{\"credit\": {\"EUR\": \"12.50\", \"eur\": \"5\", \"USD\": \"1e3\", \"GBP\": \"-3\"}}").wallet());

    var links = load(member, "{\"links\": {\"credit\": \"https://FORUM.example/c\", \"purchases\": \"https://forum.example:8443/p\"}}");
    // The credit host matches in any letter case and is kept as written; the purchases link with
    // the explicit port 8443 becomes null.
    assertEquals(URI.create("https://FORUM.example/c"), links.credit());
    assertNull(links.purchases());
    // Plain http, a user part and a foreign host each make the link null without failing the load.
    for (var refused : List.of("http://forum.example/c", "https://member@forum.example/c", "https://other.example/c")) {
      assertNull(load(member, "{\"links\": {\"credit\": \"" + refused + "\"}}").credit(), refused);
    }
    // A link that is not a valid URI, here because of a space, fails the whole load instead.
    assertEquals("Invalid ARK profile response", assertThrows(IOException.class,
      () -> load(member, "{\"links\": {\"credit\": \"https://forum.example/a b\"}}")).getMessage());

    var empty = load(member, "{}");
    // An empty object gives no survivor and an empty wallet.
    assertNull(empty.survivor());
    assertEquals(List.of(), empty.wallet());
    // A null tek_coins leaves tekCoins null, while a profile without tribe fails the load.
    assertNull(load(member, PROFILE.replace("1250", "null")).survivor().tekCoins());
    assertThrows(IOException.class, () -> load(member, PROFILE.replace("\"tribe\": \"Stoneforge\",", "")));
  }

  @Test
  void signInRefusedForAnUnknownOrExpiredCode() {
    // The token is unknown to the forum, so its poll answers 410; await hands that response to
    // json, which turns any status other than 200 into this IOException.
    var unknown = new ForumIdentity.Request("AB12-CD34", URI.create(endpoint), "unknown");
    assertEquals("IC5 sign-in HTTP 410", assertThrows(IOException.class, unknown::await).getMessage());
  }
}
