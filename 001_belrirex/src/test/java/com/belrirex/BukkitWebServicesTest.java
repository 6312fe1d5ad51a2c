/*
 * Drives the Bukkit plugin through StandInServer in a fresh temporary folder per test, with
 * WebServices answering its web requests and collecting the webhook posts it sends. Each test
 * writes config.yml through start, then sends console commands or joins players and checks the
 * printed output, kick messages or collected webhook bodies. Webhook bodies are cleared before
 * each test and a running server is stopped after it, so a test that restarts mid-way only has to
 * stop the current server before calling start again. Results the plugin prints later, rather than
 * in the console call's return value, are read through async, which waits for an expected line.
 */
package com.belrirex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import com.belrirex.stub.webservice.WebServices;
import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Bukkit plugin's jobs that talk to the web-service stand-in, with the plugin started as the stand-in server
 * starts it.
 */
class BukkitWebServicesTest {

    /**
     * Upper bound for every wait on later output, so a test fails after 15 seconds without the
     * expected line instead of hanging.
     */
    static final Duration WAIT = Duration.ofSeconds(15);
    /**
     * A config.yml line in YAML form, passed to start as the key the web services accept;
     * testCommandWithAcceptedAndRefusedKey contrasts it with a key that is refused.
     */
    static final String KEY = "apiKey: \"belrirex-test-key\"";

    /**
     * JUnit gives each test method its own directory, used as the server folder, so config and
     * saved statistics from one test do not reach another.
     */
    @TempDir
    Path folder;
    /**
     * Set by start and read by stopServer; it stays null in a test that never starts a server,
     * which stopServer checks for.
     */
    StandInServer server;

    /** The startup banner does not wait for the latest-info fetch, so the JVM's first TLS handshake is done here. */
    @BeforeAll
    static void startWebServices() throws Exception {
        // Started once for the whole class; apiFailureFollowsAllowOnApiFailure stops it and starts
        // it again in its finally block, so later tests find it running.
        WebServices.start();
        try (InputStream in = URI.create("https://belrirex.com/latest.json").toURL().openStream()) {
            in.readAllBytes();
        }
    }

    @BeforeEach
    void clearWebhooks() {
        // The collected webhook bodies outlive a single test, so exact counts such as the four in
        // webhookTestAndNotificationsFollowTheirToggles only hold once earlier posts are gone.
        WebServices.clearWebhooks();
    }

    @AfterEach
    void stopServer() {
        // Skips a test that already stopped its server itself or never started one, so stop is not
        // called twice.
        if (server != null && server.isRunning()) {
            server.stop();
        }
    }

    /**
     * Joins the lines with newlines and ends with one, giving a YAML file; no arguments writes a
     * file holding only a newline. The file is written before the server starts so the plugin
     * reads it on load. Reassigns server, so the caller must stop any previous one first.
     */
    StandInServer start(String... config) throws Exception {
        Path dataFolder = Files.createDirectories(folder.resolve("plugins/BelriRex"));
        Files.writeString(dataFolder.resolve("config.yml"), String.join("\n", config) + "\n");
        server = new StandInServer(folder, null).start();
        return server;
    }

    /**
     * The mark is taken before the command is sent, so both the wait and the returned text cover
     * only output printed after it; the text may also hold lines printed after the expected one.
     */
    String async(String line, String expected) {
        int mark = server.mark();
        server.console(line);
        server.waitFor(mark, expected, WAIT);
        return server.outputSince(mark);
    }

    /**
     * Builds the discord section: three fixed lines, then each extra line indented two spaces
     * under it. For example webhook("notifyOnAllowed: true") ends in "\n  notifyOnAllowed: true";
     * with no lines nothing is added, leaving the plugin's defaults.
     */
    static String webhook(String... lines) {
        return String.join("\n", List.of("discord:", "  enabled: true", "  webhookUrl: \"" + WebServices.webhookUrl() + "\""))
                + (lines.length > 0 ? "\n  " + String.join("\n  ", lines) : "");
    }

    @Test
    void startupFetchesLatestVersionAndTestsTheApi() throws Exception {
        start(KEY, "debug: true");
        // Both startup jobs are awaited before status is read, because status reports what they
        // found.
        server.waitFor("API connection test successful", WAIT);
        server.waitFor("A new version is available: 2.1.0", WAIT);
        String status = server.console("belrirex status");
        assertTrue(status.contains("2.1.0"));
        assertTrue(status.contains("API Status: Healthy"));
    }

    @Test
    void testCommandWithAcceptedAndRefusedKey() throws Exception {
        start(KEY);
        async("belrirex test", "API connection test successful!");
        server.stop();
        // The same folder is reused and config.yml overwritten, so only the key differs between
        // the two runs.
        start("apiKey: \"not-a-key\"");
        async("belrirex test", "API connection test failed");
    }

    @Test
    void checkFollowsThreatPrecedenceAndToggles() throws Exception {
        start(KEY);
        // The first address carries no flag and is allowed; each of the next four carries one flag
        // and yields its own reason.
        assertTrue(async("belrirex check 81.2.69.9", "Action:").contains("Action: ALLOW"));
        assertTrue(async("belrirex check 5.180.10.7", "Reason:").contains("Reason: VPN detected"));
        assertTrue(async("belrirex check 45.95.20.4", "Reason:").contains("Reason: Proxy detected"));
        assertTrue(async("belrirex check 185.100.87.3", "Reason:").contains("Reason: Tor exit node detected"));
        assertTrue(async("belrirex check 89.248.165.2", "Reason:").contains("Reason: Malicious/Abusive IP detected"));
        // Tor + VPN + proxy: Tor wins; with Tor blocking off VPN wins, then proxy; all off lets it through.
        assertTrue(async("belrirex check 146.70.12.5", "Reason:").contains("Reason: Tor exit node detected"));
        server.stop();
        // Protection toggles are read at startup, so each combination needs a fresh start.
        start(KEY, "protection:", "  blockTor: false");
        assertTrue(async("belrirex check 146.70.12.5", "Reason:").contains("Reason: VPN detected"));
        server.stop();
        start(KEY, "protection:", "  blockTor: false", "  blockVpns: false");
        assertTrue(async("belrirex check 146.70.12.5", "Reason:").contains("Reason: Proxy detected"));
        server.stop();
        start(KEY, "protection:", "  blockTor: false", "  blockVpns: false", "  blockProxies: false");
        assertTrue(async("belrirex check 146.70.12.5", "Action:").contains("Action: ALLOW"));
        // An address with an octet above 255 also ends in ALLOW.
        assertTrue(async("belrirex check 999.1.2.3", "Action:").contains("Action: ALLOW"));
    }

    @Test
    void loginsAreCheckedCountedAndWhitelistBypasses() throws Exception {
        start(KEY);
        StandInServer.Login vpn = server.join("Mallory", "5.180.10.7", false);
        assertFalse(vpn.joined());
        assertTrue(vpn.kickMessage().contains("Reason: VPN detected"));
        assertTrue(server.join("Alice", "81.2.69.9", false).joined());
        assertTrue(server.join("Carol", "81.2.69.11", false).joined());
        async("belrirex add Alice", "Added Alice to the whitelist");
        assertTrue(server.join("Alice", "5.180.10.7", false).joined());
        // Four joins reach the counters: Mallory blocked, Alice and Carol allowed, then Alice
        // again through the whitelist, which is counted as a bypass rather than as allowed.
        String stats = server.console("belrirex stats");
        assertTrue(stats.contains("Total Connections: 4") && stats.contains("Blocked Connections: 1")
                && stats.contains("Allowed Connections: 2") && stats.contains("Whitelist Bypasses: 1")
                && stats.contains("VPN Blocks: 1"));
        // Top countries, highest count first.
        int uk = stats.indexOf("United Kingdom: 2");
        // indexOf gives -1 for a missing entry; the first condition rejects that for the United
        // Kingdom, and a missing Netherlands entry fails the comparison with uk.
        assertTrue(uk >= 0 && stats.indexOf("Netherlands: 1") > uk, stats);
    }

    @Test
    void apiFailureFollowsAllowOnApiFailure() throws Exception {
        try {
            start(KEY, "protection:", "  allowOnApiFailure: true");
            // Stopping the web services after the plugin has started makes the next join's lookup
            // fail, which is the case allowOnApiFailure decides.
            WebServices.stop();
            StandInServer.Login allowed = server.join("Alice", "81.2.69.9", false);
            assertTrue(allowed.joined(), allowed.kickMessage() + server.output());
            server.stop();
            start(KEY, "protection:", "  allowOnApiFailure: false");
            StandInServer.Login login = server.join("Bob", "81.2.69.10", false);
            assertFalse(login.joined());
            assertTrue(login.kickMessage().contains("Protection service temporarily unavailable"));
            // Alice's failure was saved at the restart, Bob's adds to it.
            assertTrue(server.console("belrirex stats").contains("API Failures: 2"));
        } finally {
            // Runs even when an assertion fails, so later tests still find the web services up.
            WebServices.start();
        }
    }

    @Test
    void flaggedButAllowedJoinIsToldToNotifiedStaff() throws Exception {
        // VPN blocking is off, so Mallory gets in but is still flagged, which is what triggers the
        // staff notice.
        start(KEY, "debug: true", "protection:", "  blockVpns: false", "  logConnections: true");
        // Admin joins with true and Guest with false; only Admin is expected to get the notice,
        // and Guest must not.
        server.join("Admin", "81.2.69.9", true);
        server.join("Guest", "81.2.69.10", false);
        int mark = server.mark();
        assertTrue(server.join("Mallory", "5.180.10.7", false).joined());
        server.waitFor(mark, "[to Admin] [BelriRex] Player Mallory connected with VPN", WAIT);
        server.waitFor(mark, "Notified admins about suspicious connection: Mallory", WAIT);
        assertFalse(server.outputSince(mark).contains("[to Guest] [BelriRex] Player Mallory"));
    }

    @Test
    void webhookTestAndNotificationsFollowTheirToggles() throws Exception {
        // Every notification is on and masking is off, so full addresses show up in the bodies.
        start(KEY, webhook("notifyOnAllowed: true", "notifyOnWhitelistBypass: true", "maskIpAddresses: false"));
        assertTrue(server.console("belrirex webhook status").contains("Webhook: Configured"));
        async("belrirex webhook test", "Discord webhook test message sent successfully!");
        // Waits for the first post, which must be the test message.
        assertTrue(WebServices.awaitWebhooks(1, 5000).get(0).contains("Webhook Test"));
        server.join("Mallory", "5.180.10.7", false);
        server.join("Alice", "81.2.69.9", false);
        async("belrirex add Alice", "Added Alice");
        server.join("Alice", "81.2.69.9", false);
        // Four posts in all: the test message, Mallory's block, Alice's allowed join and Alice's
        // whitelist bypass.
        String all = String.join("\n", WebServices.awaitWebhooks(4, 5000));
        assertTrue(all.contains("5.180.10.7") && all.contains("81.2.69.9"), all);
        assertTrue(all.contains("\uD83C\uDDF3\uD83C\uDDF1 Netherlands") && all.contains("\uD83C\uDDEC\uD83C\uDDE7 United Kingdom"), all);
        // Checked again after waiting, so no post beyond the four has arrived.
        assertEquals(4, WebServices.webhookBodies().size());

        // Defaults: blocked on, allowed and bypass off, addresses masked.
        server.stop();
        WebServices.clearWebhooks();
        start(KEY, webhook());
        server.join("Mallory", "5.180.10.7", false);
        server.join("Alice", "81.2.69.9", false); // whitelisted above
        server.join("Carol", "81.2.69.10", false);
        server.stop(); // the plugin's executor finishes its posts first
        List<String> bodies = WebServices.webhookBodies();
        // Under the defaults only Mallory's block is posted, with the last octet of the address
        // replaced by asterisks.
        assertEquals(1, bodies.size());
        assertTrue(bodies.get(0).contains("5.180.10.***") && !bodies.get(0).contains("5.180.10.7"), bodies.get(0));
    }
}
