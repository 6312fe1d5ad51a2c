/*
 * Runs the mod against MariaDB with the table prefix nfsql_ and checks the results two ways:
 * through command output and through direct SQL on the tables. The first test drives the commands
 * end to end. The other two call the StorageProvider taken from the running mod and shift row
 * timestamps with UPDATE statements to simulate age, then check expiry, warning order and purge
 * counts. One host and one set of tables serve all three tests.
 */
package com.belrirex.neoforge;

import com.belrirex.neoforge.storage.MySQLStorageProvider;
import com.belrirex.neoforge.storage.StorageProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import static com.belrirex.neoforge.NeoForgeHost.has;
import static com.belrirex.neoforge.NeoForgeHost.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mod started with database.type = "mysql" against MariaDB: the moderation commands keep their results in the prefixed tables. */
class NeoForgeMySQLTest {
    /**
     * Forty days in milliseconds (3,456,000,000), ten days past the 30-day cutoff of the purge
     * test; the long literal keeps the product from overflowing int.
     */
    private static final long DAYS_40 = 40L * 24 * 60 * 60 * 1000;
    @TempDir
    static Path dir;
    static NeoForgeHost host;

    @BeforeAll
    static void start() throws Exception {
        host = NeoForgeHost.start(dir, NeoForgeHost.mysql("nfsql_", "warnings.escalation.enabled", false,
                "warnings.auto-action.enabled", false, "warnings.kick-on-warn.enabled", false));
    }

    @AfterAll
    static void stop() {
        host.server.stop();
    }

    private static String join(String name, String ip) {
        return host.server.join(name, ip, false);
    }

    /**
     * Reached through the mod's singleton warn manager, so this is the same provider the commands
     * write through.
     */
    private static StorageProvider storage() {
        return BelriRexMod.getInstance().getWarnManager().getStorage();
    }

    @Test
    void moderationCommandsKeepTheirResultsInPrefixedTables() throws Exception {
        assertInstanceOf(MySQLStorageProvider.class, storage());
        // The backslash escapes the underscore, which in LIKE would otherwise match any single
        // character.
        assertEquals(List.of("nfsql_audit_log", "nfsql_bans", "nfsql_ip_bans", "nfsql_ip_history", "nfsql_mutes", "nfsql_players",
                "nfsql_trusted_ips", "nfsql_warnings"), sql("SHOW TABLES LIKE 'nfsql\\_%'"));
        join("Wanda", "198.51.100.31");
        host.cmd("belrirex warn Wanda first");
        host.cmd("belrirex warn Wanda second");
        has(host.cmd("belrirex warnings Wanda"), "Total Warnings: 2", "#1 - ", "Reason: first", "#2 - ", "Reason: second");
        has(host.cmd("belrirex removewarning Wanda 1"), "Removed warning #1 from Wanda:", "Reason: first", "Remaining warnings: 1");

        join("Bob", "198.51.100.32");
        has(host.cmd("belrirex ban Bob cheating"), "[Bob disconnected] [BANNED]");
        has(join("Carl", "198.51.100.32"), "Your IP address is banned", "1. cheating");
        has(host.cmd("belrirex unban 198.51.100.32"), "IP address 198.51.100.32 has been unbanned.");
        has(host.cmd("belrirex unban Bob appeal"), "Bob has been unbanned.");
        join("Bob", "198.51.100.32");
        has(host.cmd("belrirex tempban Bob 1h griefing"), "[Bob disconnected] [TEMPORARILY BANNED]");
        has(join("Bob", "198.51.100.33"), "[Bob disconnected] [BANNED]", "1. griefing", "Expires:");

        join("Mia", "198.51.100.34");
        host.cmd("belrirex mute Mia rude");
        has(host.server.chat("Mia", "hi"), "You are muted. Reason: rude", "This mute is permanent.");
        has(host.cmd("belrirex unmute Mia"), "Mia has been unmuted.");
        host.cmd("belrirex tempmute Mia 1h shush");
        has(host.server.chat("Mia", "hi"), "You are muted. Reason: shush", "Your mute expires:");
        host.cmd("belrirex trustip add Mia 203.0.113.7");
        has(host.cmd("belrirex trustip list Mia"), "1. 203.0.113.7");

        // Mia's second address is shared by one account, both by another: the shared IPs of each are counted.
        join("Mia", "198.51.100.35");
        join("AltOne", "198.51.100.35");
        join("AltTwo", "198.51.100.34");
        join("AltTwo", "198.51.100.35");
        has(host.cmd("belrirex alts Mia"), "AltOne (1 shared IP)", "AltTwo (2 shared IPs)");

        // The other tests' rows carry other issuers, addresses and players.
        String mia = UUID.nameUUIDFromBytes("OfflinePlayer:Mia".getBytes()).toString();
        String bob = UUID.nameUUIDFromBytes("OfflinePlayer:Bob".getBytes()).toString();
        assertEquals(List.of("second|Server"), sql("SELECT reason, issuer FROM nfsql_warnings WHERE issuer = 'Server'"));
        // Ban reasons are stored as a JSON array, and expires > 0 yields 1 because the temp ban
        // has a future expiry.
        assertEquals(List.of("[\"griefing\"]|1"), sql("SELECT reasons, expires > 0 FROM nfsql_bans WHERE uuid = '" + bob + "'"));
        assertEquals(List.of("198.51.100.32|1"), sql("SELECT ip_address, expires > 0 FROM nfsql_ip_bans WHERE ip_address LIKE '198.51.100.%'"));
        assertEquals(List.of("shush"), sql("SELECT reason FROM nfsql_mutes WHERE uuid = '" + mia + "'"));
        assertEquals(List.of(mia + "|203.0.113.7"), sql("SELECT player_uuid, ip_address FROM nfsql_trusted_ips"));
        // The player joined from two addresses, so two history rows join to the player row.
        assertEquals(List.of("Mia|2"), sql("SELECT player_name, COUNT(*) FROM nfsql_players JOIN nfsql_ip_history USING (uuid) "
                + "WHERE player_name = 'Mia' GROUP BY player_name"));
        // Ordering by id returns the audited console actions in the order the commands ran.
        assertEquals(List.of("remove-warning|Wanda", "unban-ip|198.51.100.32", "unban|Bob"),
                sql("SELECT action, target FROM nfsql_audit_log WHERE executor = 'Server' ORDER BY id"));
    }

    @Test
    void expiredRecordsLiftOnReadAndWarningsFollowTheirOrderAndWindow() throws Exception {
        StorageProvider s = storage();
        UUID u = UUID.randomUUID();
        s.logPlayerIP(u, "192.0.2.61");
        // A negative duration puts the expiry one millisecond in the past, so every check below
        // sees the records as lifted and the expiry getters return 0.
        s.tempBanPlayer(u, List.of("x"), -1L);
        s.tempMutePlayer(u, "y", "Admin", -1L);
        assertFalse(s.isIPBanned("192.0.2.61"));
        assertFalse(s.isBanned(u));
        assertFalse(s.isMuted(u));
        assertEquals(0L, s.getBanExpiry(u));
        assertEquals(0L, s.getMuteExpiry(u));
        // A permanent ban replaces a running temp ban and its reasons.
        s.tempBanPlayer(u, List.of("x"), 3_600_000L);
        s.banPlayer(u, List.of("y"));
        // -1 is the expiry reported for a permanent ban.
        assertEquals(-1L, s.getBanExpiry(u));
        assertEquals(List.of("y"), s.getBanReasons(u));

        s.addWarning(u, "old", "Admin");
        s.addWarning(u, "new", "Admin");
        // Ages the old warning by two hours, past the one-hour window used next.
        sql("UPDATE nfsql_warnings SET timestamp = timestamp - 7200000 WHERE uuid = '" + u + "' AND reason = 'old'");
        // With a 3,600,000 ms window only the new warning counts; with a window of 0 both count,
        // so 0 applies no expiry.
        assertEquals(1, s.getActiveWarningCount(u, 3_600_000L));
        assertEquals(2, s.getActiveWarningCount(u, 0L));
        // Indices start at 1: 0 and 3 are out of range for two warnings, and removing 2 drops the
        // newer one, leaving the old warning first.
        assertFalse(s.removeWarning(u, 0));
        assertFalse(s.removeWarning(u, 3));
        assertTrue(s.removeWarning(u, 2));
        assertEquals("old", s.getWarningsList(u).get(0).get("reason"));
    }

    @Test
    void purgeOfEachTypeDropsAgedRowsAndKeepsRunningOnes() throws Exception {
        StorageProvider s = storage();
        // gone has only aged data, kept has aged rows but running penalties, and lapsed has a temp
        // ban that ended long ago.
        UUID gone = UUID.randomUUID(), kept = UUID.randomUUID(), lapsed = UUID.randomUUID();
        s.logPlayerName(gone, "Gone");
        s.logPlayerIP(gone, "192.0.2.70");
        s.addWarning(gone, "old", "Admin");
        s.banPlayer(gone, List.of("old"));
        s.mutePlayer(gone, "old", "Admin");
        s.addAuditLog("note", "Gone", "Admin", null);
        s.logPlayerName(kept, "Kept");
        s.tempBanPlayer(kept, List.of("running"), 3_600_000L);
        s.tempMutePlayer(kept, "running", "Admin", 3_600_000L);
        // A one-second ban whose expiry is pushed 40 days back below, so it ended well before the
        // cutoff.
        s.tempBanPlayer(lapsed, List.of("lapsed"), 1000L);
        // Backdates the creation time of both players' rows by 40 days; kept's ban and mute keep
        // their future expiry, which protects them from the purge.
        for (String table : List.of("warnings", "bans", "mutes", "ip_history")) {
            sql("UPDATE nfsql_" + table + " SET timestamp = timestamp - " + DAYS_40 + " WHERE uuid IN ('" + gone + "', '" + kept + "')");
        }
        sql("UPDATE nfsql_audit_log SET timestamp = timestamp - " + DAYS_40 + " WHERE target = 'Gone'");
        sql("UPDATE nfsql_players SET last_seen = last_seen - " + DAYS_40 + " WHERE uuid IN ('" + gone + "', '" + kept + "')");
        sql("UPDATE nfsql_bans SET expires = expires - " + DAYS_40 + " WHERE uuid = '" + lapsed + "'");

        has(host.cmd("belrirex purge warnings 30"), "Purged 1 warning(s) older than 30 days.");
        // The running ban survives this purge, as the asserts at the end confirm.
        has(host.cmd("belrirex purge bans 30"), "Purged 2 expired ban(s)");
        has(host.cmd("belrirex purge mutes 30"), "Purged 1 expired mute(s)");
        has(host.cmd("belrirex purge iplogs 30"), "Purged IP history for 1 player(s)");
        has(host.cmd("belrirex purge auditlog 30"), "Purged 1 audit log entries");
        has(host.cmd("belrirex purge inactive 30"), "Purged 1 inactive player record(s)");
        // The second pass finds nothing left to remove, because the single-type purges above
        // already took every aged row.
        has(host.cmd("belrirex purge all 30"), "Warnings: 0", "Expired bans: 0", "Expired mutes: 0", "Inactive players: 0");
        assertTrue(s.isBanned(kept));
        assertTrue(s.isMuted(kept));
        assertEquals("Kept", s.getPlayerName(kept));
        // The inactive purge removed gone's player record, so the name lookup returns null.
        assertEquals(null, s.getPlayerName(gone));
    }
}
