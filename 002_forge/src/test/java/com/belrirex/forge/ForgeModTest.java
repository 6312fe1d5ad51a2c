/*
 * Integration tests that start a DedicatedServer in a temporary directory with a generated
 * belrirex.toml. Each test drives the server through player joins and console commands, then
 * checks kick texts, command output and the webhook bodies that WebServices captures. WebServices
 * starts once per class, its captured webhooks are cleared before each test, and any running
 * server is stopped afterwards. start() stops a running server before rewriting the config, so a
 * test can restart with new settings. config() alone rewrites the file for tests that then run
 * "belrirex reload".
 */
package com.belrirex.forge;

import com.belrirex.stub.webservice.WebServices;
import net.minecraft.server.dedicated.DedicatedServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;

import static org.junit.jupiter.api.Assertions.*;

/** The Forge mod as the Forge stand-in server loads it, against the web-service stand-in. */
class ForgeModTest {
    /**
     * WebServices answers each address with the trait its name gives; tests rely on those answers,
     * such as TOR giving CRITICAL risk and GB giving United Kingdom.
     */
    private static final String VPN = "5.180.10.2", PROXY = "45.95.20.2", TOR = "185.100.87.2", BOGON = "192.0.2.2",
            DATACENTER = "104.28.40.2", ABUSER = "89.248.165.2", GB = "81.2.69.2", DE = "84.17.32.2", IPV6 = "2001:4860::140";
    /**
     * HOOKS turns on the master switch and the accepted event, which accepted() needs because it
     * detects an accepted join only through its webhook.
     */
    private static final String HOOKS = "discord-webhook.enabled = true\ndiscord-webhook.events.accepted = true";

    @TempDir
    Path dir;
    DedicatedServer server;
    /**
     * Not static: JUnit makes a new instance per test by default, so the refused key set in one
     * test does not carry over to others.
     */
    String key = "belrirex-test-key";

    @BeforeAll
    static void webServices() {
        WebServices.start();
    }

    @BeforeEach
    void clearWebhooks() {
        // Clearing the captures makes the webhook counts asserted inside each test start from
        // zero.
        WebServices.clearWebhooks();
    }

    @AfterEach
    void stop() {
        // Null when a test never started a server.
        if (server != null) {
            server.stop();
        }
    }

    /** Writes the config: the key, the webhook receiver's URL and these lines. */
    private void config(String... toml) throws Exception {
        Files.createDirectories(dir.resolve("config"));
        // The whole file is overwritten on each call, so lines from an earlier call are dropped
        // unless repeated. This is why reload tests pass HOOKS again. Each toml argument may
        // itself hold several lines separated by \n.
        Files.writeString(dir.resolve("config/belrirex.toml"), "api-key = \"" + key + "\"\ndiscord-webhook.url = \""
                + WebServices.webhookUrl() + "\"\n" + String.join("\n", toml) + "\n");
    }

    /** Starts (or restarts) the server with that config. */
    private DedicatedServer start(String... toml) throws Exception {
        if (server != null) {
            server.stop();
        }
        config(toml);
        // Stored in the field so the AfterEach method stops it even if the test fails.
        return server = DedicatedServer.start(dir);
    }

    private String denied(String name, String ip) {
        server.join(name, ip, false);
        // The returned disconnect line carries the refusal text, which tests search for reasons
        // and risk levels.
        return server.waitFor(name + " lost connection");
    }

    /** Needs the accepted webhook on: waits for the player's and checks the player is still online. */
    private String accepted(String name, String ip) throws Exception {
        server.join(name, ip, false);
        // Polls up to 300 times at 50 ms, about 15 seconds, with the sleep running after each
        // pass. Matching the exact JSON "value":"name" ties the body to this player.
        for (int i = 0; i < 300; i++, Thread.sleep(50)) {
            for (String body : WebServices.webhookBodies()) {
                if (body.contains("Connection Accepted") && body.contains("\"value\":\"" + name + "\"")) {
                    assertNotNull(server.m_6846_().m_11255_(name));
                    return body;
                }
            }
        }
        // fail throws, and its generic return type lets the call stand as the return value.
        return fail("No accepted webhook for " + name + ": " + WebServices.webhookBodies());
    }

    private static boolean has(List<String> output, String text) {
        return output.stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void startsWithoutKeyWithCommandsRegistered() throws Exception {
        // Starts without config(), so no key is written; the mod creates its template config with
        // the placeholder key and leaves the API null.
        server = DedicatedServer.start(dir);
        assertNull(BelriRexMod.getInstance().getAPI());
        assertTrue(Files.readString(dir.resolve("config/belrirex.toml")).contains("YOUR_API_KEY_HERE"));
        assertTrue(has(server.command("belrirex"), "=== BelriRex Commands ==="));
    }

    @Test
    void startsWithKey() throws Exception {
        start();
        BelriRexMod mod = BelriRexMod.getInstance();
        assertNotNull(mod.getAPI());
        assertNotNull(mod.getWhitelistManager());
        assertNotNull(mod.getWebhookManager());
        assertNotNull(mod.getWarnManager());
        assertTrue(Files.exists(dir.resolve("config/belrirex-warnings.toml")));
        assertTrue(Files.exists(dir.resolve("config/bStats/config.txt")));
        assertTrue(denied("Vic", VPN).contains("Reason: VPN detected"));
        server.stop();
        // After stop, the API's executor refuses new lookups.
        assertThrows(RejectedExecutionException.class, () -> mod.getAPI().checkIP(GB));
    }

    @Test
    void reloadRereadsTheConfig() throws Exception {
        start(HOOKS);
        denied("Vic", VPN);
        // Rewritten while the server runs, so only reload can make the same VPN address pass on
        // the next join.
        config(HOOKS, "block-vpn = false");
        assertTrue(has(server.command("belrirex reload"), "BelriRex configuration reloaded!"));
        accepted("Vic", VPN);
    }

    @Test
    void whitelistAddListRemove() throws Exception {
        start();
        String uuid = UUID.randomUUID().toString();
        server.command("belrirex whitelist add player Steve");
        server.command("belrirex whitelist add uuid " + uuid);
        server.command("belrirex whitelist add ip " + VPN);
        // The player name is listed lowercased, as "steve".
        assertTrue(server.command("belrirex list").containsAll(List.of("  - steve", "  - " + uuid, "  - " + VPN)));
        assertEquals(List.of("Invalid UUID format."), server.command("belrirex whitelist add uuid not-a-uuid"));
        server.command("belrirex whitelist remove player Steve");
        server.command("belrirex whitelist remove uuid " + uuid);
        server.command("belrirex whitelist remove ip " + VPN);
        // After the removals, each of the three list sections prints "  None".
        assertEquals(3, server.command("belrirex list").stream().filter("  None"::equals).count());
    }

    @Test
    void checkAnAddressAndAnOnlinePlayer() throws Exception {
        start();
        server.command("belrirex check " + TOR);
        assertEquals("Risk Level: CRITICAL", server.waitFor("Risk Level"));
        server.waitFor("Tor: Yes");
        server.join("Gus", GB, false);
        server.command("belrirex check Gus");
        assertEquals("IP Address: " + GB, server.waitFor("IP Address"));
        server.waitFor("Country: United Kingdom");
        server.join("Sam", IPV6, false);
        server.command("belrirex check Sam");
        // The IPv6 address is shown in expanded form, not as the compressed text that joined.
        assertEquals("IP Address: 2001:4860:0:0:0:0:0:140", server.waitFor("IP Address"));
    }

    @Test
    void kickDisconnectsWithTheIpAnalysis() throws Exception {
        start();
        server.join("Kim", DATACENTER, false);
        server.command("belrirex kick Kim");
        String kick = server.waitFor("Kim lost connection");
        // Datacenter addresses are not refused by default, as
        // flaggedAddressesAreRefusedPerTheirToggles shows, yet the kick text still includes the
        // analysis.
        assertTrue(kick.contains("Kicked by Administrator") && kick.contains("Risk Level: LOW") && kick.contains("Datacenter IP"), kick);
        server.join("Sam", IPV6, false);
        server.command("belrirex kick Sam");
        assertTrue(server.waitFor("Sam lost connection").contains("IP Analysis"));
        assertTrue(has(server.command("belrirex kick Nobody"), "Player not found or not online."));
    }

    @Test
    void warnKicksOnSecondAndBansOnThirdWhichHoldsAfterRestart() throws Exception {
        start();
        server.join("Wes", GB, false);
        assertTrue(has(server.command("belrirex warn Wes spam"), "[to Wes] You have been warned by Server"));
        // The second warning kicks, and the third bans with a numbered list of reasons.
        assertTrue(has(server.command("belrirex warn Wes spam again"), "Wes lost connection: [FINAL WARNING - KICKED]"));
        server.join("Wes", GB, false);
        String ban = server.command("belrirex warn Wes grief").stream().filter(l -> l.startsWith("Wes lost connection")).findFirst().orElseThrow();
        assertTrue(ban.contains("[PERMANENTLY BANNED]") && ban.contains("3. grief"), ban);

        // A restart with the same files shows that the ban and its three reasons persist.
        start();
        server.join("Wes", GB, false);
        String refused = server.waitFor("Wes lost connection");
        assertTrue(refused.contains("You are banned") && refused.contains("1. spam\n2. spam again\n3. grief"), refused);
    }

    @Test
    void warningsListsStoredWarningsAfterRestart() throws Exception {
        start();
        server.join("Ann", GB, false);
        server.command("belrirex warn Ann first reason");
        start();
        server.join("Ann", GB, false);
        List<String> out = server.command("belrirex warnings Ann");
        assertTrue(out.containsAll(List.of("Total Warnings: 1", "Banned: No", "  Reason: first reason", "  Warned by: Server")), out.toString());
        assertTrue(has(server.command("belrirex warnings Nobody"), "Player not found or not online."));
    }

    @Test
    void banThenUnbanByUuidOnceOffline() throws Exception {
        start();
        // The UUID is kept so Bob can be unbanned once offline, where unbanning by name fails.
        UUID uuid = server.join("Bob", GB, false).m_20148_();
        assertTrue(has(server.command("belrirex ban Bob cheating"), "Bob lost connection: [BANNED]"));
        assertTrue(denied("Bob", GB).contains("1. cheating"));
        assertTrue(has(server.command("belrirex unban Bob"), "Player not found or not online. For an offline player, give their UUID."));
        assertTrue(has(server.command("belrirex unban " + uuid), uuid + " has been unbanned."));
        // A second unban reports "not banned" rather than failing.
        assertTrue(has(server.command("belrirex unban " + uuid), uuid + " is not banned."));
        server.join("Bob", GB, false);
        assertNotNull(server.m_6846_().m_11255_("Bob"));
    }

    @Test
    void clearWarningsByNameOrUuid() throws Exception {
        start();
        UUID uuid = server.join("Cal", GB, false).m_20148_();
        server.command("belrirex warn Cal a");
        assertTrue(has(server.command("belrirex clearwarnings Cal"), "Cleared warnings for Cal."));
        assertTrue(has(server.command("belrirex warnings Cal"), "Total Warnings: 0"));
        server.command("belrirex ban Cal x");
        // Clearing warnings by UUID also lifts the ban, as the rejoin that follows shows.
        assertTrue(has(server.command("belrirex clearwarnings " + uuid), "Cleared warnings for " + uuid));
        server.join("Cal", GB, false);
        assertNotNull(server.m_6846_().m_11255_("Cal"));
        assertTrue(has(server.command("belrirex clearwarnings nobody"), "Player not found"));
    }

    @Test
    void statsAndVersionFromTheApi() throws Exception {
        start();
        server.command("belrirex stats");
        server.waitFor("Plan: Pro");
        server.waitFor("Rate Limit: 600 req/min");
        server.waitFor("=== All-Time Usage ===");
        server.command("belrirex version");
        server.waitFor("API Version: 2.4.1");
    }

    @Test
    void aliasesHelpAndPermission() throws Exception {
        start();
        assertTrue(has(server.command("belrirex"), "/belrirex clearwarnings <player|uuid>"));
        assertTrue(has(server.command("pc list"), "=== BelriRex Whitelist ==="));
        assertTrue(has(server.command("protect list"), "=== BelriRex Whitelist ==="));
        // The bare alias without a subcommand is incomplete.
        assertTrue(has(server.command("pc"), "Unknown or incomplete command"));
        server.join("Op", "127.0.0.1", true);
        server.join("Pat", "127.0.0.2", false);
        // Only the op player can run the command; for Pat the command appears unknown under every
        // alias.
        assertTrue(has(server.as("Op", "pc list"), "[to Op] === BelriRex Whitelist ==="));
        assertTrue(has(server.as("Pat", "belrirex list"), "[to Pat] Unknown or incomplete command"));
        assertTrue(has(server.as("Pat", "protect list"), "[to Pat] Unknown or incomplete command"));
    }

    @Test
    void localAddressesSkipTheCheck() throws Exception {
        start(HOOKS);
        // Loopback, private and link-local addresses join without a lookup, so the only webhook is
        // Gus's, and five players are online: four local ones plus Gus.
        for (String ip : List.of("127.0.0.1", "192.168.1.20", "10.1.2.3", "169.254.3.4")) {
            server.join("L" + ip.replace(".", ""), ip, false);
        }
        accepted("Gus", GB);
        assertEquals(1, WebServices.webhookBodies().size());
        assertEquals(5, server.m_6846_().getPlayers().size());
    }

    @Test
    void whitelistedPlayerSkipsTheCheckWithWebhook() throws Exception {
        // Only the master switch is set, so the whitelisted event is on by default.
        start("discord-webhook.enabled = true");
        server.command("belrirex whitelist add player Wendy");
        server.join("Wendy", VPN, false);
        String body = WebServices.awaitWebhooks(1, 15000).get(0);
        assertTrue(body.contains("Whitelisted Player Joined") && body.contains("Wendy") && body.contains(VPN), body);
        assertNotNull(server.m_6846_().m_11255_("Wendy"));
    }

    @Test
    void flaggedAddressesAreRefusedPerTheirToggles() throws Exception {
        start(HOOKS);
        assertTrue(denied("Pia", PROXY).contains("Reason: Proxy detected\nRisk Level: MEDIUM"));
        assertTrue(denied("Tom", TOR).contains("Reason: Tor exit node detected\nRisk Level: CRITICAL"));
        assertTrue(denied("Ben", BOGON).contains("Reason: Bogon IP address"));
        accepted("Dan", DATACENTER);

        // Each blocking toggle flips, and Datacenter, allowed by default, becomes a refusal
        // reason. Player names are built from the address digits.
        start(HOOKS, "block-proxy = false\nblock-tor = false\nblock-bogon = false\nblock-datacenter = true");
        for (String ip : List.of(PROXY, TOR, BOGON)) {
            accepted("P" + ip.replace(".", ""), ip);
        }
        assertTrue(denied("Dan", DATACENTER).contains("Reason: Datacenter IP"));
    }

    @Test
    void geoBlockingInBlacklistAndWhitelistMode() throws Exception {
        // The default mode blocks the listed countries, and whitelist mode blocks every country
        // not listed.
        start(HOOKS, "geo-blocking.enabled = true\ngeo-blocking.countries = [\"GB\"]");
        assertTrue(denied("Gil", GB).contains("Reason: Country blocked (United Kingdom)"));
        accepted("Dora", DE);

        start(HOOKS, "geo-blocking.enabled = true\ngeo-blocking.mode = \"whitelist\"\ngeo-blocking.countries = [\"GB\"]");
        assertTrue(denied("Dora", DE).contains("Reason: Country not whitelisted (Germany)"));
        accepted("Gil", GB);
    }

    @Test
    void riskLevelBlocking() throws Exception {
        // The proxy and bogon toggles are off so those addresses reach the risk check. With HIGH,
        // the abuser (HIGH) is refused and the proxy (MEDIUM) passes; with MEDIUM, the proxy is
        // refused.
        start(HOOKS, "block-proxy = false\nblock-bogon = false\nenable-risk-level-blocking = true\nblocked-risk-level = \"HIGH\"");
        assertTrue(denied("Abe", ABUSER).contains("Reason: High risk IP (HIGH)"));
        assertTrue(accepted("Pia", PROXY).contains("\"MEDIUM\""));
        start(HOOKS, "block-proxy = false\nblock-bogon = false\nenable-risk-level-blocking = true\nblocked-risk-level = \"MEDIUM\"");
        assertTrue(denied("Pia", PROXY).contains("Reason: Medium+ risk IP (MEDIUM)"));
        accepted("Gus", GB);
        accepted("Ben", BOGON); // UNKNOWN risk is below every threshold
    }

    @Test
    void refusedKeyErrorWebhookPlayerStaysStatsFail() throws Exception {
        // WebServices refuses this key. The join still goes through with an error webhook, and
        // stats and version report failure.
        key = "refused-key";
        start("discord-webhook.enabled = true");
        server.join("Eve", GB, false);
        String body = WebServices.awaitWebhooks(1, 15000).get(0);
        assertTrue(body.contains("IP Check Error") && body.contains("Eve"), body);
        assertNotNull(server.m_6846_().m_11255_("Eve"));
        server.command("belrirex stats");
        server.waitFor("Failed to fetch API statistics.");
        server.command("belrirex version");
        server.waitFor("API Version: Unavailable");
    }

    @Test
    void webhooksFollowTheirToggles() throws Exception {
        start(HOOKS, "discord-webhook.events.denied = false");
        denied("Vic", VPN);
        String body = accepted("Gus", GB);
        assertEquals(1, WebServices.webhookBodies().size());
        // Keys appear in the order embed() adds them, and 3066993 is 0x2ECC71, the accepted
        // colour.
        assertTrue(body.startsWith("{\"embeds\":[{\"title\":\"Connection Accepted\",\"color\":3066993"), body);
        assertTrue(body.contains("\"Risk\",\"value\":\"LOW\"") && body.contains("\"United Kingdom (GB)\"")
                && body.contains("\"Flags\",\"value\":\"None\"") && body.contains("\"" + GB + "\""), body);

        // With the master switch off, Wendy's whitelisted join sends nothing. Walt's join after
        // re-enabling makes the second body, following Gus's.
        config("discord-webhook.enabled = false");
        server.command("belrirex reload");
        server.command("belrirex whitelist add player Wendy");
        server.join("Wendy", VPN, false);
        config("discord-webhook.enabled = true");
        server.command("belrirex reload");
        server.command("belrirex whitelist add player Walt");
        server.join("Walt", VPN, false);
        List<String> bodies = WebServices.awaitWebhooks(2, 15000);
        assertTrue(bodies.get(1).contains("Walt"), bodies.toString());
        assertEquals(2, WebServices.webhookBodies().size());

        // Each event's own toggle (accepted is off by default): of these four joins only Vic's denial is sent.
        config("discord-webhook.enabled = true\ndiscord-webhook.events.whitelisted = false\ndiscord-webhook.events.error = false");
        server.command("belrirex reload");
        server.command("belrirex whitelist add player Wes");
        server.join("Wes", VPN, false);
        // The next API call fails with 400, so Eve's check errors while Abe's is accepted. The
        // error and accepted events are off, so neither sends a webhook. The loop waits until both
        // lookups have hit the API before Vic joins.
        int requests = WebServices.apiRequestCount();
        WebServices.failNextApi(400, "{\"error\": \"Bad request\"}");
        server.join("Eve", GB, false);
        server.join("Abe", DE, false);
        for (int i = 0; i < 300 && WebServices.apiRequestCount() < requests + 2; i++) {
            Thread.sleep(50);
        }
        denied("Vic", VPN);
        assertTrue(WebServices.awaitWebhooks(3, 15000).get(2).contains("Connection Denied"));
        assertEquals(3, WebServices.webhookBodies().size());
    }
}
