/*
 * Runs the mod with an API key against local web services that answer API and webhook requests. It
 * then checks startup key validation and server registration, the API-backed commands, the login
 * decisions and webhook delivery. A single host is started once with three webhook channels
 * (events, alerts, reports) and operator level 3. Each test changes settings through configure and
 * restores them before it ends, since later tests share that host. Webhook bodies are cleared
 * before each test and then awaited with hook, which polls the recorded bodies.
 */
package com.belrirex.neoforge;

import com.belrirex.stub.webservice.WebServices;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static com.belrirex.neoforge.NeoForgeHost.has;
import static com.belrirex.neoforge.NeoForgeHost.hasNot;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** The mod with an accepted key against the web-service stand-in: startup, the API commands, login checks, webhooks. */
class NeoForgeWebServicesTest {
    /**
     * Each constant is an address the local service answers with a known verdict; GB ends in a
     * dot, so callers append a digit to give each player its own address in the same country.
     */
    static final String VPN = "5.180.10.7", PROXY = "45.95.20.7", TOR = "185.100.87.7", DATACENTER = "104.28.40.7",
            ABUSER = "89.248.165.7", GB = "81.2.69.", DE = "84.17.32.9", BR = "177.54.1.9";
    @TempDir
    static Path dir;
    static NeoForgeHost host;
    static int startLog;

    @BeforeAll
    static void start() throws Exception {
        WebServices.start();
        // Operators get level 3, so command output masks addresses for them (ip-masking.*).
        Files.writeString(dir.resolve("server.properties"), "op-permission-level=3\n");
        // Log position captured before startup, so waitLog searches only the lines printed from
        // then on.
        startLog = NeoForgeHost.logMark();
        // The reports channel is set to mention role 4242, which the report test later finds in
        // both the content and the allowed mentions.
        host = NeoForgeHost.start(dir, "api-key", "belrirex-test-key", "discord-webhook.enabled", true,
                "discord-webhook.url", WebServices.webhookUrl("events"), "discord-webhook.events.accepted", true,
                "discord-webhook.rate-limit.max-per-second", 5, "discord-webhook.rate-limit.burst-limit", 10,
                "alerts.discord-webhook.enabled", true, "alerts.discord-webhook.url", WebServices.webhookUrl("alerts"),
                "reports.discord-webhook.enabled", true, "reports.discord-webhook.url", WebServices.webhookUrl("reports"),
                "reports.discord-webhook.mention-role-id", "4242");
    }

    @AfterAll
    static void stop() {
        host.server.stop();
    }

    @BeforeEach
    void clearWebhooks() {
        // Bodies from earlier tests are dropped so hook only matches what this test caused.
        WebServices.clearWebhooks();
    }

    /** Waits for a webhook body sent to the channel that holds every part. */
    static String hook(String channel, String... parts) throws InterruptedException {
        // Polls up to 200 times with a 50 ms sleep after each miss, about ten seconds in all; the
        // sleep sits in the update clause, so the first scan runs at once.
        for (int i = 0; i < 200; i++, Thread.sleep(50)) {
            for (String body : WebServices.webhookBodies(channel)) {
                if (Arrays.stream(parts).allMatch(body::contains)) {
                    return body;
                }
            }
        }
        // fail is generic and throws, so returning it gives the method its String type; the
        // message lists the bodies of every channel to show what did arrive.
        return fail("no webhook to " + channel + " with " + List.of(parts) + ": " + WebServices.webhookBodies());
    }

    static String denied(String name, String ip) throws InterruptedException {
        // until is given this player's disconnect marker, so the returned output is expected to
        // hold the denial the player saw.
        return host.until("[" + name + " disconnected]", () -> host.server.join(name, ip, false));
    }

    /** The accepted webhook reached the receiver and the player is still online. */
    static void accepted(String name, String ip) throws InterruptedException {
        // Joining alone proves nothing; the accepted event together with the player still listed
        // online does.
        host.server.join(name, ip, false);
        hook("events", "Connection Accepted", "**" + name + "**");
        assertTrue(host.server.getPlayerList().getPlayerByName(name) != null, name + " is online");
    }

    @Test
    void startupValidatesKeyAndRegistersServer() throws Exception {
        // Each message is sought from startLog on, so the order of startup steps between them is
        // not checked.
        NeoForgeHost.waitLog(startLog, "API key validated successfully.");
        NeoForgeHost.waitLog(startLog, "Server registered with BelriRex API (ID: ");
        NeoForgeHost.waitLog(startLog, "bStats metrics initialized successfully");
        has(Files.readString(dir.resolve("config/bStats/config.txt")), "enabled=true");
    }

    @Test
    void checkKickStatsVersionAndHealth() throws Exception {
        // Counter read just before the check, so exactly the one lookup this command triggers is
        // counted, whatever earlier tests did.
        int lookups = BelriRexMod.getInstance().getIpLookupCounter().get();
        has(host.until("Mobile:", () -> host.cmd("belrirex check " + VPN)), "IP Address: " + VPN, "Risk Level: MEDIUM",
                "Country: Netherlands", "City: Amsterdam", "Company: Tunnelway VPN B.V.", "VPN: Yes", "Proxy: No", "Datacenter: Yes");
        assertEquals(lookups + 1, BelriRexMod.getInstance().getIpLookupCounter().get());

        // Joins as an operator at level 3, so this player later sees masked addresses and the
        // staff broadcast of the kick.
        host.server.join("Mod", GB + 1, true);
        accepted("Ken", DE);
        has(host.until("Mobile:", () -> host.cmd("belrirex check Ken")), "Checking IP for player Ken", "IP Address: " + DE, "Country: Germany");
        // With masking on, the operator's copy of the answer ends in an asterisk in place of the
        // last octet; it is turned off again afterwards.
        host.configure("ip-masking.enabled", true);
        has(host.until("Mobile:", () -> host.server.as("Mod", "belrirex check Ken")), "[Mod] IP Address: 84.17.32.*");
        host.configure("ip-masking.enabled", false);
        // The kick text embeds an IP analysis, and the same kick is broadcast to online staff and
        // sent to the alerts channel with Server as the source.
        String kick = host.until("Server kicked Ken", () -> host.cmd("belrirex kick Ken spamming"));
        has(kick, "[Ken disconnected] Kicked by Administrator |  | Reason: spamming |  | IP Analysis: | Risk Level: LOW | Country: Germany",
                "Kicked Ken", "[Mod] [BelriRex] Server kicked Ken - spamming");
        has(hook("alerts", "\"title\":\"Kicked\""), "\"value\":\"Ken\"", "\"value\":\"Server\"", "spamming");

        has(host.until("Total Cached Hits:", () -> host.cmd("belrirex stats")), "Plan: Pro", "Rate Limit: 600 req/min",
                "=== Today's Usage ===", "=== All-Time Usage ===");
        has(host.until("API Version: ", () -> host.cmd("belrirex version")), "API Version: 2.4.1");
        has(host.until("API Key:", () -> host.cmd("belrirex health")), "API Status: Reachable", "Response Time: ", "API Version: 2.4.1", "API Key: Valid");
        // Stopping the service drives the unreachable branch of health; the finally block starts
        // it again so the remaining tests still have it.
        WebServices.stop();
        try {
            has(host.until("Error:", () -> host.cmd("belrirex health")), "API Status: Unreachable");
        } finally {
            WebServices.start();
        }
    }

    @Test
    void loginDecisionsReachThePlayer() throws Exception {
        // Each address yields its own denial reason and risk level in the text the player
        // receives.
        has(denied("Tory", TOR), "Connection Denied | Reason: Tor exit node detected | Risk Level: CRITICAL");
        has(denied("Vic", VPN), "Reason: VPN detected | Risk Level: MEDIUM");
        has(denied("Pax", PROXY), "Reason: Proxy detected");
        has(denied("Dana", DATACENTER), "Reason: Datacenter IP | Risk Level: LOW");
        has(denied("Bo", "192.0.2.9"), "Reason: Bogon IP address | Risk Level: UNKNOWN");
        // The events webhook for the VPN denial lists both detections the lookup reported, VPN and
        // Datacenter, in one field.
        has(hook("events", "**Vic**"), "Connection Denied", "\"value\":\"VPN, Datacenter\"", "Tunnelway VPN B.V.");
        accepted("Gwen", GB + 2);

        // The country code is given in lower case and still blocks, so matching ignores case; the
        // denial names the country.
        host.configure("geo-blocking.enabled", true, "geo-blocking.countries", List.of("br"));
        has(denied("Bruna", BR), "Reason: Country blocked (Brazil)");
        // Whitelist mode flips the rule: only GB may join, so Germany is now refused with a
        // different reason.
        host.configure("geo-blocking.mode", "whitelist", "geo-blocking.countries", List.of("GB"));
        has(denied("Dieter", DE), "Reason: Country not whitelisted (Germany)");
        accepted("Gus", GB + 3);

        // Geo-blocking off and risk blocking on: the abuser address is refused as HIGH, while the
        // Brazilian address is now let in.
        host.configure("geo-blocking.enabled", false, "enable-risk-level-blocking", true);
        has(denied("Abe", ABUSER), "Reason: High risk IP (HIGH)");
        accepted("Bea", BR);
        // Lowering the threshold to LOW refuses a plain GB address too, while block-bogon is
        // switched off for the join that follows.
        host.configure("blocked-risk-level", "LOW", "block-bogon", false);
        has(denied("Lowe", GB + 4), "Reason: Risk detected (LOW)");
        accepted("Una", "203.0.113.5");
        // Restores the defaults so the shared host behaves as at startup for the other tests.
        host.configure("enable-risk-level-blocking", false, "block-bogon", true);
    }

    @Test
    void apiFailureWhitelistAndPlayerTracking() throws Exception {
        // The two injected answers go to this login's tracking and IP lookup once no earlier request is under way.
        for (int n = -1; n != WebServices.apiRequestCount(); Thread.sleep(300)) {
            // n starts at -1, which no count equals, so the loop runs at least once; it stops when
            // two reads 300 ms apart agree.
            n = WebServices.apiRequestCount();
        }
        WebServices.failNextApi(400, "{\"error\": \"Invalid request\"}");
        WebServices.failNextApi(400, "{\"error\": \"Invalid request\"}");
        host.server.join("Erin", GB + 7, false);
        // With both answers failing, the login is still reported, as an API Error event naming the
        // null lookup result.
        hook("events", "API Error", "**Erin**", "API returned null result");

        host.cmd("belrirex whitelist add player Wendy");
        // The player is whitelisted first, so joining from the VPN address refused elsewhere gives
        // a whitelisted-join event instead of a denial.
        host.server.join("Wendy", VPN, false);
        hook("events", "Whitelisted Player Joined", "**Wendy**");
        // Searches the whole output so far for a disconnect of this player.
        hasNot(String.join("\n", host.server.getOutput()), "[Wendy disconnected]");

        // Tracking answers differ by name: one carries flags, listed in the denial, the other is
        // inactive and refused only while block-inactive-players is on.
        has(denied("griefer", GB + 5), "Your account has been flagged. | Flags: griefing, cheating");
        host.configure("player-tracking.block-inactive-players", true);
        has(denied("dormant", GB + 6), "Your account has been deactivated.");
        host.configure("player-tracking.block-inactive-players", false);
    }

    @Test
    void webhooksRetryRateLimitAndHonourEmbedSettings() throws Exception {
        // The next webhook posts answer 429, so the first delivery is retried; the elapsed time
        // and the retry log line below confirm the wait.
        WebServices.failNextWebhook(429, 2);
        int log = NeoForgeHost.logMark();
        long start = System.currentTimeMillis();
        denied("Rita", PROXY);
        hook("events", "**Rita**");
        // At least 2000 ms between the join and the arriving body shows the resend waited for
        // Retry-After.
        assertTrue(System.currentTimeMillis() - start >= 2000, "sent again only after Retry-After");
        NeoForgeHost.waitLog(log, "[Webhook] Retry attempt 1 after status 429");

        // 0x123456 is 1193046 in decimal, which is how the color appears in the JSON, and the
        // configured title gains a ":x: " prefix.
        host.configure("discord-webhook.embeds.denied.title", "Gate closed", "discord-webhook.embeds.denied.color", 0x123456,
                "discord-webhook.embeds.denied.footer", "Gatekeeper", "discord-webhook.data-fields.show-ip", false,
                "discord-webhook.data-fields.show-company", false);
        denied("Tess", PROXY);
        String body = hook("events", "**Tess**");
        has(body, "\"title\":\":x: Gate closed\"", "\"color\":1193046", "\"text\":\"Gatekeeper\"", "Risk Level");
        // With show-ip and show-company off, those fields are left out entirely rather than
        // blanked.
        hasNot(body, "IP Address");
        hasNot(body, "Company");
        // Puts back the values the shared host started with, including an empty footer.
        host.configure("discord-webhook.embeds.denied.title", "Connection Denied", "discord-webhook.embeds.denied.color", 0xE74C3C,
                "discord-webhook.embeds.denied.footer", "", "discord-webhook.data-fields.show-ip", true,
                "discord-webhook.data-fields.show-company", true);

        host.server.join("Rhea", GB + 8, false);
        host.server.as("Rhea", "report Ken cheating");
        // The report embed mentions role 4242 in content and allows exactly that role in
        // allowed_mentions; the report also reaches the events channel.
        has(hook("reports", "Player Report"), "\"content\":\"<@&4242>\"", "\"allowed_mentions\":{\"roles\":[\"4242\"]}",
                "\"value\":\"Ken\"", "\"value\":\"Rhea\"", "cheating");
        hook("events", "**Rhea** reported **Ken**");
    }
}
