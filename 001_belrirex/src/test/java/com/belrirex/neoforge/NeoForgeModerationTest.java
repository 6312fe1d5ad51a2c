/*
 * Exercises the moderation commands on one shared host whose server.properties sets the operator
 * level to 3, so commands typed by operator players run below the console's level 4. Commands run
 * through host.cmd as the console or through host.server.as as a named player, while joins and
 * chat go through host.server; each call returns captured output that has and hasNot search. The
 * host, its storage and its configuration persist across tests, so each test uses fresh player
 * names and addresses. Tests that issue warnings first reset the warning settings through
 * warnSettings.
 */
package com.belrirex.neoforge;

import com.electronwill.nightconfig.core.Config;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.belrirex.neoforge.NeoForgeHost.has;
import static com.belrirex.neoforge.NeoForgeHost.hasNot;

/** The moderation commands, run by the console (level 4) and by operators (level 3 here, so IPs are masked for them). */
class NeoForgeModerationTest {
    @TempDir
    static Path dir;
    static NeoForgeHost host;

    @BeforeAll
    static void start() throws Exception {
        // Written before the host starts, so the file is already in the directory the host is
        // started on.
        Files.writeString(dir.resolve("server.properties"), "op-permission-level=3\n");
        host = NeoForgeHost.start(dir);
    }

    @AfterAll
    static void stop() {
        host.server.stop();
    }

    /**
     * Joins as a non-operator; tests that need a staff member call host.server.join with true
     * directly.
     */
    private static String join(String name, String ip) {
        return host.server.join(name, ip, false);
    }

    /** Warnings count toward the actions without expiry, escalation, kick or auto-action unless a test turns them on. */
    private static void warnSettings(Object... extra) throws Exception {
        host.configure("warnings.escalation.enabled", false, "warnings.expiry.duration", "0",
                "warnings.auto-action.enabled", false, "warnings.kick-on-warn.enabled", false);
        // The defaults are applied first, so any key given in extra overrides them; with no extras
        // the second configure call is skipped.
        if (extra.length > 0) {
            host.configure(extra);
        }
    }

    @Test
    void warnKicksAtKickThresholdThenAutoBans() throws Exception {
        // Kick-on-warn at 2 and auto-ban at 3: warning 1 only notifies, warning 2 kicks, and
        // warning 3 bans.
        warnSettings("warnings.auto-action.enabled", true, "warnings.auto-action.action", "BAN", "warnings.auto-action.threshold", 3,
                "warnings.kick-on-warn.enabled", true, "warnings.kick-on-warn.threshold", 2);
        join("Wendy", "198.51.100.1");
        has(host.cmd("belrirex warn Wendy spamming"), "Warned Wendy for: spamming", "Warning count: 1/3", "[Wendy] Warning: 1/3");
        has(host.cmd("belrirex warn Wendy spamming again"), "[Wendy disconnected] [FINAL WARNING - KICKED]", "You have 1 more chance(s)!");
        // The kick on warning 2 disconnected the player, so the player rejoins before the third
        // warning is issued.
        join("Wendy", "198.51.100.1");
        has(host.cmd("belrirex warn Wendy griefing"), "[Wendy disconnected] [PERMANENTLY BANNED]", "1. spamming", "3. griefing",
                "Wendy has been BANNED (warning 3 - automatic ban)");
        // The rejoin comes from a different address, so the refusal comes from the account's ban,
        // and the message lists all three reasons in order.
        has(join("Wendy", "198.51.100.2"), "[Wendy disconnected] [BANNED]", "Reasons: | 1. spamming | 2. spamming again | 3. griefing");
    }

    @Test
    void escalationTiersWarnTempMuteThenTempBan() throws Exception {
        // Each tier maps a warning count to an action; the WARN tier has no duration, so tier
        // leaves that key out.
        warnSettings("warnings.escalation.enabled", true, "warnings.escalation.tiers",
                List.of(tier(1, "WARN", null), tier(2, "TEMPMUTE", "10m"), tier(3, "TEMPBAN", "1h")));
        join("Esme", "198.51.100.3");
        has(host.cmd("belrirex warn Esme one"), "[Esme] [WARNING 1]");
        has(host.cmd("belrirex warn Esme two"), "Esme has been temp-muted for 10 minutes (escalation: 2 warnings)");
        // Chat during the 10-minute mute from tier 2 is refused, and the escalation count appears
        // as the reason.
        has(host.server.chat("Esme", "let me talk"), "You are muted. Reason: Escalation: 2 warnings", "Your mute expires:");
        has(host.cmd("belrirex warn Esme three"), "[Esme disconnected] [TEMPORARILY BANNED]", "Banned for 1 hour after 3 warnings.");
        has(join("Esme", "198.51.100.4"), "[Esme disconnected] [BANNED]", "Expires:");
    }

    /**
     * Builds one escalation tier as an in-memory night-config Config; duration is set only when
     * given, so a null leaves the key absent instead of storing null.
     */
    private static Config tier(int count, String action, String duration) {
        Config tier = Config.inMemory();
        tier.set("count", count);
        tier.set("action", action);
        if (duration != null) {
            tier.set("duration", duration);
        }
        return tier;
    }

    @Test
    void expiredWarningsStopCounting() throws Exception {
        // Warnings expire after one second here, so the 1.2-second sleep below lets the first
        // warning lapse before the second is issued.
        warnSettings("warnings.expiry.duration", "1s");
        join("Ethan", "198.51.100.5");
        host.cmd("belrirex warn Ethan old");
        Thread.sleep(1200);
        // Only the new warning is still active, so the count is 1 rather than 2.
        has(host.cmd("belrirex warn Ethan new"), "Warning count: 1/");
        // The expired warning stays stored and listed, but it is marked as expired and left out of
        // the active count.
        has(host.cmd("belrirex warnings Ethan"), "Total Warnings: 2 (Active: 1)", "[EXPIRED]");
    }

    @Test
    void warningsRemoveWarningAndClearWarnings() throws Exception {
        warnSettings();
        join("Wanda", "198.51.100.6");
        host.cmd("belrirex warn Wanda first");
        host.cmd("belrirex warn Wanda second");
        has(host.cmd("belrirex warnings Wanda"), "Total Warnings: 2", "Banned: No", "#1 - ", "Reason: first", "Warned by: Server");
        // Warning numbers start at 1, so 1 removes the first warning, and 5 is out of range for
        // the single warning left.
        has(host.cmd("belrirex removewarning Wanda 1"), "Removed warning #1 from Wanda:", "Reason: first", "Remaining warnings: 1");
        has(host.cmd("belrirex removewarning Wanda 5"), "Invalid warning number. Player has 1 warning(s).");
        String left = host.cmd("belrirex warnings Wanda");
        has(left, "Reason: second");
        hasNot(left, "Reason: first");
        has(host.cmd("belrirex clearwarnings Wanda"), "Cleared all warnings for player with UUID");
        has(host.cmd("belrirex warnings Wanda"), "No warnings found.");
    }

    @Test
    void clearAndRemoveWarningsAndBanRecords() throws Exception {
        warnSettings();
        join("Cleo", "198.51.100.7");
        host.cmd("belrirex warn Cleo a");
        host.cmd("belrirex warn Cleo b");
        // The remove and clear forms take the record type as their second word; only warning and
        // ban are accepted, as the last line of this test checks.
        has(host.cmd("belrirex remove warning Cleo 2"), "Removed warning #2 from Cleo");
        has(host.cmd("belrirex clear warning Cleo"), "Cleared all warnings for Cleo");
        has(host.cmd("belrirex warnings Cleo"), "No warnings found.");
        host.cmd("belrirex ban Cleo x");
        has(host.cmd("belrirex clear ban Cleo"), "Cleared ban record for Cleo");
        // The join from a fresh address passes, so clearing the ban record lifted the account ban
        // entirely.
        hasNot(join("Cleo", "198.51.100.8"), "disconnected");
        host.cmd("belrirex ban Cleo y");
        has(host.cmd("belrirex remove ban Cleo"), "Cleared ban record for Cleo");
        hasNot(join("Cleo", "198.51.100.9"), "disconnected");
        has(host.cmd("belrirex clear kick Cleo"), "Invalid type. Use: warning or ban");
    }

    @Test
    void banTempBanAndUnbanOfPlayersAndAddresses() {
        join("Bob", "198.51.100.10");
        has(host.cmd("belrirex ban Bob cheating"), "[Bob disconnected] [BANNED]", "Reason: cheating", "Bob has been banned.");
        // The ban covers the addresses Bob used, so another account from there is refused too.
        has(join("Carl", "198.51.100.10"), "[Carl disconnected] [BANNED]", "Your IP address is banned", "1. cheating");
        // Unbanning the address lifts only the address ban; the account ban stays until the unban
        // by name below.
        has(host.cmd("belrirex unban 198.51.100.10"), "IP address 198.51.100.10 has been unbanned.");
        // A second unban of the same address finds no ban and says so.
        has(host.cmd("belrirex unban 198.51.100.10"), "IP address 198.51.100.10 is not banned.");
        hasNot(join("Carl", "198.51.100.10"), "disconnected");
        has(host.cmd("belrirex unban Bob appeal accepted"), "Bob has been unbanned.", "Reason: appeal accepted");
        hasNot(join("Bob", "198.51.100.10"), "disconnected");
        // The text soon does not parse as a duration, so the command is refused before any ban is
        // applied.
        has(host.cmd("belrirex tempban Bob soon griefing"), "Invalid duration");
        has(host.cmd("belrirex tempban Bob 1h griefing"), "[Bob disconnected] [TEMPORARILY BANNED]", "Duration: 1 hour",
                "Bob has been temporarily banned for 1 hour.");
        // A new address is used, so the refusal comes from the account's temporary ban, and it
        // carries an expiry.
        has(join("Bob", "198.51.100.11"), "[Bob disconnected] [BANNED]", "1. griefing", "Expires:");
        // Bob's address is banned as long as Bob, so another account from there is not told the ban is permanent.
        String alt = join("Carl", "198.51.100.10");
        has(alt, "Your IP address is banned", "1. griefing");
        hasNot(alt, "permanent");
        has(host.cmd("belrirex unban Nobody"), "Player 'Nobody' not found.");
    }

    @Test
    void muteTempMuteAndUnmuteGateChat() throws Exception {
        join("Mia", "198.51.100.12");
        has(host.cmd("belrirex mute Mia rude"), "Mia has been permanently muted.", "[Mia] [BelriRex] You have been permanently muted. Reason: rude");
        String blocked = host.server.chat("Mia", "hello");
        has(blocked, "[Mia] [BelriRex] You are muted. Reason: rude", "This mute is permanent.");
        // A blocked message never reaches chat, so the bracketed chat form of the name is absent.
        hasNot(blocked, "<Mia>");
        has(host.cmd("belrirex unmute Mia"), "Mia has been unmuted.");
        has(host.cmd("belrirex unmute Mia"), "Mia is not muted.");
        has(host.server.chat("Mia", "hello again"), "<Mia> hello again");
        // A one-second mute, waited out by the sleep below, shows the mute lifting by itself
        // without an unmute.
        has(host.cmd("belrirex tempmute Mia 1s shush"), "Mia has been muted for 1 second.");
        has(host.server.chat("Mia", "still here"), "You are muted. Reason: shush", "Your mute expires:");
        Thread.sleep(1200);
        has(host.server.chat("Mia", "back"), "<Mia> back");
    }

    @Test
    void alertsToggleAndReachOperators() throws Exception {
        warnSettings();
        // This player joins as an operator, so the staff alerts below reach them.
        host.server.join("Olive", "198.51.100.13", true);
        join("Tim", "198.51.100.14");
        // Alerts start enabled for the player, so the first toggle turns them off and the warning
        // that follows is not shown to them.
        has(host.server.as("Olive", "belrirex alerts"), "In-game alerts have been disabled.");
        hasNot(host.cmd("belrirex warn Tim one"), "[Olive]");
        has(host.server.as("Olive", "belrirex alerts"), "In-game alerts have been enabled.");
        has(host.cmd("belrirex warn Tim two"), "[Olive] [BelriRex] Server warned Tim - two");
        // The toggle is kept per player, so the console is refused.
        has(host.cmd("belrirex alerts"), "This command can only be used by players.");
    }

    @Test
    void trustedIpsAreListedMaskedForNonPrivilegedStaff() throws Exception {
        // With last-octet masking, the final octet is replaced by an asterisk, as the masked list
        // below shows.
        host.configure("ip-masking.enabled", true, "ip-masking.mask-format", "last-octet");
        join("Tara", "203.0.113.77");
        host.server.join("Mod", "198.51.100.15", true);
        has(host.cmd("belrirex trustip add Tara 203.0.113.77"), "Added trusted IP 203.0.113.77 for Tara.");
        host.cmd("belrirex trustip add Tara 192.0.2.10");
        // The operator runs at level 3, below the console's 4, so the listed addresses come back
        // masked.
        String masked = host.server.as("Mod", "belrirex trustip list Tara");
        has(masked, "=== Trusted IPs for Tara ===", "1. 203.0.113.*", "2. 192.0.2.*");
        hasNot(masked, "203.0.113.77");
        has(host.cmd("belrirex trustip list Tara"), "1. 203.0.113.77", "2. 192.0.2.10");
        has(host.cmd("belrirex trustip remove Tara 192.0.2.10"), "Removed trusted IP 192.0.2.10 for Tara.");
        hasNot(host.cmd("belrirex trustip list Tara"), "192.0.2.10");
        has(host.cmd("belrirex trustip clear Tara"), "Cleared all trusted IPs for Tara.");
        has(host.cmd("belrirex trustip list Tara"), "No trusted IPs registered.");
        // With masking off, the same operator can add an address and see it in full.
        host.configure("ip-masking.enabled", false);
        has(host.server.as("Mod", "belrirex trustip add Tara 203.0.113.78"), "Added trusted IP");
        has(host.server.as("Mod", "belrirex trustip list Tara"), "1. 203.0.113.78");
    }

    @Test
    void altsShareAnAddress() {
        join("AltOne", "198.51.100.16");
        join("AltTwo", "198.51.100.16");
        // Both accounts joined from the same address, so the other account is listed as an alt
        // with exactly one shared IP.
        has(host.cmd("belrirex alts AltOne"), "=== Alt Accounts for AltOne ===", "AltTwo (1 shared IP)");
        has(host.cmd("belrirex alts Nobody"), "Player 'Nobody' not found.");
    }

    @Test
    void purgeEachTypeKeepsRecentData() throws Exception {
        warnSettings();
        join("Pam", "198.51.100.17");
        host.cmd("belrirex warn Pam recent");
        // All data on this host is minutes old, so purges whose count is checked report zero; the
        // other lines check only the wording, because rows from other tests may exist.
        has(host.cmd("belrirex purge warnings 30"), "Purged 0 warning(s) older than 30 days.");
        has(host.cmd("belrirex purge bans 30"), "expired ban(s)");
        has(host.cmd("belrirex purge mutes 30"), "expired mute(s)");
        has(host.cmd("belrirex purge iplogs 30"), "Purged IP history for 0 player(s)");
        has(host.cmd("belrirex purge auditlog 30"), "audit log entries older than 30 days.");
        has(host.cmd("belrirex purge inactive 30"), "Purged 0 inactive player record(s)");
        has(host.cmd("belrirex purge all 30"), "Purge complete (older than 30 days):", "Inactive players: 0");
        has(host.cmd("belrirex purge junk 30"), "Invalid type.");
        // A days value of 0 is refused, and the final check shows that no purge removed the recent
        // warning.
        has(host.cmd("belrirex purge warnings 0"), "Invalid days value: 0");
        has(host.cmd("belrirex warnings Pam"), "Total Warnings: 1");
    }

    @Test
    void reportsHaveCooldownRefuseSelfAndNotifyStaff() throws Exception {
        // The 60-second cooldown makes the second report from the same player wait.
        host.configure("reports.cooldown-seconds", 60, "reports.notify-staff", true);
        join("Rita", "198.51.100.18");
        host.server.join("Sam", "198.51.100.19", true);
        has(host.server.as("Rita", "report Griefer hacking"), "[Rita] Your report has been submitted. Thank you!",
                "[Sam] [BelriRex] [REPORT] Rita reported Griefer - hacking");
        // The command is also accepted with a leading slash, and the cooldown from the first
        // report still applies.
        has(host.server.as("Rita", "/report Griefer again"), "[Rita] You must wait");
        // The self-report is caught even though the target name is typed in lower case.
        has(host.server.as("Sam", "report sam myself"), "[Sam] You cannot report yourself.");
        // The cooldown is per reporter, so another player's report goes through, here through the
        // belrirex report form.
        has(host.server.as("Sam", "belrirex report Rita spam"), "[Sam] Your report has been submitted.");
        has(host.cmd("belrirex report Rita spam"), "This command can only be used by players.");
    }
}
