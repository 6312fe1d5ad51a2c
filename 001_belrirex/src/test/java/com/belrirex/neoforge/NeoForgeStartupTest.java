/*
 * Starts one server host in a temporary directory with no API key and runs all four tests against
 * it, so players, whitelist entries and settings changed by one test stay in place for the next.
 * The tests check that startup writes the default config and leaves the API client null, and that
 * commands needing the API report failure instead of breaking. They also check that the command
 * aliases and permission checks hold, that whitelist entries round-trip through add, list and
 * remove, and that a config reload applies settings at once, including a switch of warning storage
 * between MySQL and TOML.
 */
package com.belrirex.neoforge;

import com.belrirex.neoforge.storage.MySQLStorageProvider;
import com.belrirex.neoforge.storage.TomlStorageProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DriverManager;

import static com.belrirex.neoforge.NeoForgeHost.has;
import static com.belrirex.neoforge.NeoForgeHost.hasNot;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Startup without an API key, the informational commands, the whitelist and reload. */
class NeoForgeStartupTest {
    @TempDir
    static Path dir;
    static NeoForgeHost host;

    @BeforeAll
    static void start() throws Exception {
        // NeoForgeHost.start is given only the directory, unlike the web-services tests, so the
        // written config keeps the default api-key value checked below.
        host = NeoForgeHost.start(dir);
    }

    @AfterAll
    static void stop() {
        host.server.stop();
    }

    @Test
    void startupWritesConfigAndRunsWithoutApiClient() throws Exception {
        String config = Files.readString(dir.resolve("config/belrirex.toml"));
        has(config, "api-key = \"YOUR_API_KEY_HERE\"", "enable-ip-check = true");
        // No API instance exists, which is why the check, stats and health commands below can only
        // print their failure messages.
        assertNull(BelriRexMod.getInstance().getAPI());
        // The IP check is off without a client, so a datacenter-looking address joins unchecked.
        String out = host.server.join("Starter", "203.0.113.9", false);
        has(out, "Starter joined the game");
        hasNot(out, "disconnected");
        // Kicking needs no API: the kick still works and the reason reaches the disconnect
        // message.
        has(host.cmd("belrirex kick Starter rude"), "[Starter disconnected] Kicked by Administrator", "Reason: rude");
        has(host.cmd("belrirex check 5.180.10.7"), "Failed to check IP. API error.");
        has(host.cmd("belrirex stats"), "Failed to fetch API statistics.");
        has(host.cmd("belrirex health"), "Failed to check API health.");
    }

    @Test
    void helpVersionUpdateStatusAndAliases() {
        has(host.cmd("belrirex"), "=== BelriRex Commands ===", "/report <player> <reason>");
        // pc here and protect below reach the same command tree as belrirex; with no client the
        // API version reads Unavailable.
        has(host.cmd("pc version"), "Platform: NeoForge", "Minecraft Version: 1.21.4", "API Version: Unavailable");
        has(host.cmd("protect update status"), "Current Version: 1.3.4", "Latest Version: Not checked yet");
        host.server.join("Plain", "198.51.100.20", false);
        // This player joined without operator rights, so the staff-only list command is refused
        // and reads as unknown.
        has(host.server.as("Plain", "pc list"), "[Plain] Unknown or incomplete command");
    }

    @Test
    void whitelistAddListRemove() {
        String uuid = "123e4567-e89b-42d3-a456-556642440000";
        has(host.cmd("belrirex whitelist add player Friend trusted"), "Added player Friend to whitelist.");
        has(host.cmd("belrirex whitelist add uuid " + uuid), "Added UUID " + uuid);
        has(host.cmd("belrirex whitelist add ip 192.0.2.44"), "Added IP 192.0.2.44");
        // 999 is outside 0 to 255, so this address is refused, as is the malformed UUID on the
        // next line; neither appears in the counts of one below.
        has(host.cmd("belrirex whitelist add ip 999.1.1.1"), "Invalid IP address format");
        has(host.cmd("belrirex whitelist add uuid not-a-uuid"), "Invalid UUID format");
        // The player entry comes back in lower case, so names are stored without their original
        // case.
        has(host.cmd("belrirex list"), "Whitelisted Players (1):", "- friend", "Whitelisted UUIDs (1):", "- " + uuid,
                "Whitelisted IPs (1):", "- 192.0.2.44");
        host.cmd("belrirex whitelist remove player Friend");
        host.cmd("belrirex whitelist remove uuid " + uuid);
        host.cmd("belrirex whitelist remove ip 192.0.2.44");
        has(host.cmd("belrirex list"), "Whitelisted Players (0):", "Whitelisted UUIDs (0):", "Whitelisted IPs (0):");
    }

    @Test
    void reloadAppliesSettingsAndSwitchesStorage() throws Exception {
        host.server.join("Reporter", "198.51.100.21", false);
        // configure reloads the config and returns the reload output; the report command then
        // obeys the new value straight away.
        has(host.configure("reports.enabled", false), "BelriRex configuration reloaded!");
        has(host.server.as("Reporter", "report Someone griefing"), "The report system is currently disabled.");
        // Turned back on so no later test on the shared host finds reports disabled.
        host.configure("reports.enabled", true);

        // Needs a MySQL server on the local default port that accepts root; the database is
        // created first so the provider has one to connect to.
        try (var c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "")) {
            c.createStatement().execute("CREATE DATABASE IF NOT EXISTS belrirex_test");
        }
        host.configure("database.type", "mysql", "database.mysql.host", "127.0.0.1", "database.mysql.database", "belrirex_test");
        // The reload puts a storage object of a different class behind the warn manager, not just
        // new settings on the old one.
        assertInstanceOf(MySQLStorageProvider.class, BelriRexMod.getInstance().getWarnManager().getStorage());
        host.configure("database.type", "toml");
        assertInstanceOf(TomlStorageProvider.class, BelriRexMod.getInstance().getWarnManager().getStorage());
        // Switching back leaves the TOML warnings file in the config directory.
        assertTrue(Files.exists(dir.resolve("config/belrirex-warnings.toml")));
    }
}
