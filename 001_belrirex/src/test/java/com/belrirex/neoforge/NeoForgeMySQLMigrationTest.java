/*
 * Checks that storage migration copies every kind of record between TOML files and MySQL, and that
 * the server keeps running when MySQL cannot be reached. The first test fills a TOML-backed host,
 * migrates it to MySQL, switches database.type and verifies the data through served. A second host
 * started on MySQL with the same table prefix then migrates back and is verified the same way.
 * NeoForgeHost.mysql builds the settings for a table prefix, and sql queries the database
 * directly.
 */
package com.belrirex.neoforge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static com.belrirex.neoforge.NeoForgeHost.has;
import static com.belrirex.neoforge.NeoForgeHost.hasNot;
import static com.belrirex.neoforge.NeoForgeHost.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;

/** "migrate mysql" from TOML storage and "migrate yaml" from MySQL, each followed by a switch of database.type; MySQL unreachable at start. */
class NeoForgeMySQLMigrationTest {
    /**
     * Expected totals in both directions: four players, two warnings after one of three is
     * removed, one ban, one mute, one IP history entry per player, the address ban, and one audit
     * entry.
     */
    private static final String[] COUNTS = {"Players migrated: 4", "Warnings migrated: 2", "Bans migrated: 1", "Mutes migrated: 1",
            "IP history entries: 4", "IP bans migrated: 1", "Audit entries migrated: 1"};
    @TempDir
    Path dir;

    @Test
    void migrateBothWaysThenReloadServesTheCopiedData() throws Exception {
        // Kept for the second host, which starts directly on MySQL with the same prefix and so
        // reads the tables filled by the first migration.
        Object[] mysql = NeoForgeHost.mysql("nfmig_");
        NeoForgeHost toml = NeoForgeHost.start(dir.resolve("toml"), NeoForgeHost.mysql("nfmig_", "database.type", "toml",
                "warnings.escalation.enabled", false, "warnings.auto-action.enabled", false, "warnings.kick-on-warn.enabled", false));
        // Jo only ever joined: a player with a name and an address but no moderation record.
        toml.server.join("Jo", "198.51.100.40", false);
        toml.server.join("Wanda", "198.51.100.41", false);
        toml.cmd("belrirex warn Wanda a");
        toml.cmd("belrirex warn Wanda b");
        toml.cmd("belrirex warn Wanda c");
        toml.cmd("belrirex removewarning Wanda 2");
        toml.server.join("Bob", "198.51.100.42", false);
        toml.cmd("belrirex tempban Bob 1h griefing");
        toml.server.join("Mia", "198.51.100.43", false);
        toml.cmd("belrirex mute Mia rude");
        has(toml.cmd("belrirex migrate mysql"), COUNTS);
        // Bob's address stays banned only as long as Bob.
        assertEquals(List.of("198.51.100.42|1"), sql("SELECT ip_address, expires > 0 FROM nfmig_ip_bans"));
        // Switching database.type makes the same host read from MySQL, so served now checks the
        // migrated rows.
        toml.configure("database.type", "mysql");
        served(toml);
        toml.server.stop();

        NeoForgeHost fromSql = NeoForgeHost.start(dir.resolve("mysql"), mysql);
        // Migrating back must give the same counts, because it reads the rows written by the first
        // migration.
        has(fromSql.cmd("belrirex migrate yaml"), COUNTS);
        fromSql.configure("database.type", "toml");
        served(fromSql);
        fromSql.server.stop();
        // The temporary address ban is written back with its expiry, not with the -1 used for a
        // permanent record.
        hasNot(Files.readString(dir.resolve("mysql/config/belrirex-ip-bans.toml")), "expires = -1");
    }

    /**
     * Verifies that a host serves the migrated data: warnings are renumbered after the removed
     * one, the join-only player still has IP history, and the temp ban and the mute still take
     * effect.
     */
    private static void served(NeoForgeHost host) {
        host.server.join("Wanda", "198.51.100.41", false);
        has(host.cmd("belrirex warnings Wanda"), "Total Warnings: 2", "#1 - ", "Reason: a", "#2 - ", "Reason: c");
        has(host.cmd("belrirex alts Jo"), "=== Alt Accounts for Jo ===");
        has(host.server.join("Bob", "198.51.100.42", false), "[Bob disconnected] [BANNED]", "1. griefing", "Expires:");
        host.server.join("Mia", "198.51.100.43", false);
        has(host.server.chat("Mia", "hi"), "You are muted. Reason: rude");
    }

    @Test
    void unreachableDatabaseLogsItsErrorAndAnswersEmpty() throws Exception {
        int closedPort;
        // Binding port 0 and then closing the socket yields a local port that nothing is listening
        // on, so the pool's connection attempt fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The mark taken before start lets waitLog search only the log lines written after it.
        int log = NeoForgeHost.logMark();
        NeoForgeHost host = NeoForgeHost.start(dir, NeoForgeHost.mysql("nfdown_", "database.mysql.port", closedPort));
        NeoForgeHost.waitLog(log, "Failed to initialize MySQL connection pool");
        // Connector/J's own message, read from its relocated resource bundle.
        NeoForgeHost.waitLog(log, "Could not create connection to database server");
        // With storage down, the join still succeeds and the reads below answer empty instead of
        // failing the command.
        hasNot(host.server.join("Una", "198.51.100.60", false), "disconnected");
        host.cmd("belrirex warn Una spam");
        has(host.cmd("belrirex warnings Una"), "Total Warnings: 0", "No warnings found.");
        has(host.cmd("belrirex alts Una"), "No IP history found for Una");
        host.server.stop();
    }
}
