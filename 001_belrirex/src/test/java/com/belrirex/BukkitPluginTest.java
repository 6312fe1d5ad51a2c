/*
 * Boots the BelriRex Bukkit plugin inside a StandInServer rooted at a temporary folder for each
 * test. It drives the plugin through console lines, simulated joins and the files under
 * plugins/BelriRex. start can write config.yml before boot, so each test chooses either the
 * shipped default or its own settings. stopServer ends any server still running. Output that the
 * plugin produces on its executor is read through async, which waits for an expected line. Other
 * commands use the direct return value of console. Snapshot checks poll the stats-history folder
 * up to WAIT.
 */
package com.belrirex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.standin.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Bukkit plugin as the stand-in server loads it from plugin.yml, driven by console lines.
 */
class BukkitPluginTest {

    /**
     * Bounds how long each waitFor call and each awaitSnapshot poll waits for output or files.
     */
    static final Duration WAIT = Duration.ofSeconds(10);

    /**
     * JUnit gives each test a fresh, empty folder, so no plugin data carries over between tests.
     */
    @TempDir
    Path folder;
    /**
     * Kept in a field so stopServer can reach it. It stays null when a test fails before start.
     */
    StandInServer server;

    /** Starts the server with the given config.yml lines (none: the shipped default). */
    StandInServer start(String... config) throws Exception {
        // With no lines, no config.yml is written, so the plugin creates its default.
        // placeholderKeyPrintsSetupAndDisables relies on this.
        if (config.length > 0) {
            Path dataFolder = Files.createDirectories(folder.resolve("plugins/BelriRex"));
            // The lines are joined with newlines and given a trailing newline, so each argument is
            // one YAML line.
            Files.writeString(dataFolder.resolve("config.yml"), String.join("\n", config) + "\n");
        }
        server = new StandInServer(folder, null).start();
        return server;
    }

    StandInServer startWithKey() throws Exception {
        // A key the plugin accepts, so it enables fully. Every command test except the placeholder
        // test needs this.
        return start("apiKey: \"belrirex-test-key\"");
    }

    @AfterEach
    void stopServer() {
        // Tests that already called server.stop themselves are not stopped a second time.
        if (server != null && server.isRunning()) {
            server.stop();
        }
    }

    /** Runs a console line whose answer comes from the plugin's executor, and returns it once it has arrived. */
    String async(String line, String expected) {
        // The mark is taken before the command, so a matching line printed earlier cannot satisfy
        // the wait.
        int mark = server.mark();
        server.console(line);
        server.waitFor(mark, expected, WAIT);
        // Returns everything printed since the mark, which can include lines after the expected
        // one.
        return server.outputSince(mark);
    }

    @Test
    void placeholderKeyPrintsSetupAndDisables() throws Exception {
        start();
        // The default config holds the masked placeholder key, which shows that the default file
        // was written.
        assertTrue(Files.readString(folder.resolve("plugins/BelriRex/config.yml")).contains("********"));
        server.waitFor("BelriRex API key is missing!", WAIT);
        server.waitFor("Disabling BelriRex: Invalid or missing API key", WAIT);
        // status still answers after the plugin has disabled itself.
        assertTrue(server.console("belrirex status").contains("plugin is disabled"));
    }

    @Test
    void startupRegistersCommandListenerAndShowsBannerAfterTwentyTicks() throws Exception {
        Path dataFolder = Files.createDirectories(folder.resolve("plugins/BelriRex"));
        // The whitelist file holds offline-mode UUIDs, one per line. This is the UUID that
        // join("Notch") uses.
        Files.writeString(dataFolder.resolve("whitelist.txt"), StandInServer.offlineUuid("Notch") + "\n");
        startWithKey();
        BelriRex plugin = server.plugin();
        assertTrue(plugin.isFullyLoaded());
        server.waitFor("BelriRex IP Protection Initialized", WAIT);
        // The server enables the plugin at its first tick or later.
        assertTrue(server.currentTick() >= 21, "banner waits 20 ticks");
        server.waitFor("Whitelist Loaded: 1 players", WAIT);
        // The listener is registered: a whitelisted player bypasses the check and is counted.
        assertTrue(server.join("Notch", "1.2.3.4", false).joined());
        assertEquals(1, plugin.getProtectionStats().getWhitelistedBypasses());
    }

    @Test
    void shutdownSavesStatsSnapshotAndWhitelist() throws Exception {
        Path dataFolder = Files.createDirectories(folder.resolve("plugins/BelriRex"));
        String steve = StandInServer.offlineUuid("Steve").toString();
        Files.writeString(dataFolder.resolve("whitelist.txt"), steve + "\n");
        startWithKey();
        server.waitFor("Loaded 1 players from whitelist", WAIT);
        // The join happens before stop, so the counter is written when the server shuts down.
        server.join("Steve", "1.2.3.4", false);
        server.stop();
        // Matches the JSON text including its spacing, so a change to the stats file format fails
        // this check.
        assertTrue(Files.readString(dataFolder.resolve("protection-stats.json")).contains("\"whitelistedBypasses\": 1"));
        // Checked once, with no polling, right after stop has returned.
        assertTrue(snapshotsContain(dataFolder.resolve("stats-history").toFile(), "Server shutdown"));
        // Only the save at shutdown writes the file's header.
        String saved = Files.readString(dataFolder.resolve("whitelist.txt"));
        assertTrue(saved.startsWith("# BelriRex Whitelist") && saved.contains(steve));
    }

    @Test
    void helpUnknownSubcommandAndPermission() throws Exception {
        startWithKey();
        assertTrue(server.console("belrirex").contains("/belrirex stats summary"));
        String unknown = server.console("belrirex frobnicate");
        assertTrue(unknown.contains("Unknown subcommand: frobnicate") && unknown.contains("/belrirex add <player>"));
        server.join("Guest", "1.2.3.4", false);
        // The third join argument decides permission. Guest joined with false, Admin with true.
        assertTrue(server.as("Guest", "belrirex list").contains("You don't have permission"));
        server.join("Admin", "1.2.3.5", true);
        assertFalse(server.as("Admin", "belrirex list").contains("You don't have permission"));
    }

    @Test
    void whitelistAddRemoveListClear() throws Exception {
        startWithKey();
        // An invalid name is rejected at once on the console thread, so no async wait is needed.
        assertTrue(server.console("belrirex add no-such!").contains("Invalid username: no-such!"));
        // Herobrine never joined, so the lookup, which is answered on the executor, fails.
        async("belrirex add Herobrine", "Player Herobrine not found");
        server.join("Alex", "1.2.3.4", false);
        server.join("Steve", "1.2.3.5", false);
        async("belrirex add Alex", "Added Alex to the whitelist");
        async("belrirex add Alex", "Alex is already whitelisted");
        async("belrirex add Steve", "Added Steve to the whitelist");
        // Waiting for "2. " (the second numbered entry) ensures the whole list has arrived. It
        // also shows the duplicate add was not counted.
        String list = async("belrirex list", "2. ");
        assertTrue(list.contains("Whitelisted Players (2)") && list.contains("Alex") && list.contains("Steve"));
        async("belrirex del Steve", "Removed Steve from the whitelist");
        // del and remove both remove, and removing twice reports "not whitelisted".
        async("belrirex remove Steve", "Steve is not whitelisted");
        // Only Alex remains after Steve's removal, hence the count of 1.
        assertTrue(server.console("belrirex clear").contains("Cleared 1 players from the whitelist"));
        assertTrue(server.console("belrirex list").contains("The whitelist is empty"));
        BelriRex plugin = server.plugin();
        assertEquals(0, plugin.getWhitelistService().getWhitelistSize());
        // The cleared list is also what is saved.
        server.stop();
        String saved = Files.readString(folder.resolve("plugins/BelriRex/whitelist.txt"));
        // After stop, the saved file must not contain Alex's offline UUID.
        assertFalse(saved.contains(StandInServer.offlineUuid("Alex").toString()));
    }

    @Test
    void reloadAppliesProtectionSettingsAndStatusShowsThem() throws Exception {
        startWithKey();
        String status = server.console("belrirex status");
        // Both protections are enabled when config.yml has only the key.
        assertTrue(status.contains("Block VPNs: Enabled") && status.contains("Whitelist Bypass: Enabled"));
        Files.writeString(folder.resolve("plugins/BelriRex/config.yml"),
                "apiKey: \"belrirex-test-key\"\nprotection:\n  blockVpns: false\n  whitelistBypass: false\n");
        // The reload answers through the executor and reports the whitelist size, which is 0 here.
        async("belrirex reload", "Configuration reloaded. 0 players loaded in whitelist.");
        BelriRex plugin = server.plugin();
        // The new setting is checked both through the plugin's getter and through the status text.
        assertFalse(plugin.isBlockVpns());
        status = server.console("belrirex status");
        assertTrue(status.contains("Block VPNs: Disabled") && status.contains("Whitelist Bypass: Disabled"));
    }

    @Test
    void validateRepairsBadWhitelistLine() throws Exception {
        Path dataFolder = Files.createDirectories(folder.resolve("plugins/BelriRex"));
        String good = StandInServer.offlineUuid("Notch").toString();
        // A comment line, a valid UUID and an invalid line. validate must keep the first two kinds
        // and drop the last.
        Files.writeString(dataFolder.resolve("whitelist.txt"), "# list\n" + good + "\nnot-a-uuid\n");
        startWithKey();
        async("belrirex validate", "Whitelist validation completed successfully.");
        List<String> lines = Files.readAllLines(dataFolder.resolve("whitelist.txt"));
        assertTrue(lines.contains(good));
        assertFalse(lines.contains("not-a-uuid"));
    }

    @Test
    void statsAndItsSubcommands() throws Exception {
        startWithKey();
        // This join comes before the add and counts as a normal connection. The join after the add
        // is the bypass, making 2 in total with 1 bypassed.
        server.join("Notch", "1.2.3.4", false);
        async("belrirex add Notch", "Added Notch");
        server.join("Notch", "1.2.3.4", false);
        String stats = server.console("belrirex stats");
        assertTrue(stats.contains("Whitelist Bypasses: 1") && stats.contains("Top Countries"));
        assertTrue(stats.contains("No connections recorded yet"));
        String summary = server.console("belrirex stats summary");
        assertTrue(summary.contains("Protection Stats: 2 total") && summary.contains("1 bypassed"));
        // The command returns before the snapshot file exists, hence awaitSnapshot below.
        assertTrue(server.console("belrirex stats save").contains("Statistics snapshot created"));
        File history = folder.resolve("plugins/BelriRex/stats-history").toFile();
        assertTrue(awaitSnapshot(history, "Manual snapshot by CONSOLE"));
        String file = server.console("belrirex stats file");
        assertTrue(file.contains("Path: ") && file.contains("Size: ") && file.contains("Last Modified: "));
        // The reset sets the counters to zero, as the following stats line checks.
        assertTrue(server.console("belrirex resetstats").contains("Protection statistics have been reset."));
        assertTrue(server.console("belrirex stats").contains("Whitelist Bypasses: 0"));
        // The snapshot taken before the reset holds the counts from before it.
        assertTrue(awaitSnapshot(history, "Statistics reset by admin", "\"totalConnections\": 2"));
    }

    /** Whether one snapshot file holds all the texts. */
    static boolean snapshotsContain(File history, String... texts) throws Exception {
        // listFiles returns null for a missing folder, which is treated as having no snapshots.
        File[] files = history.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String snapshot = Files.readString(file.toPath());
            // All texts must appear in the same file. Texts split across two snapshots do not
            // match.
            if (Stream.of(texts).allMatch(snapshot::contains)) {
                return true;
            }
        }
        return false;
    }

    static boolean awaitSnapshot(File history, String... texts) throws Exception {
        long deadline = System.currentTimeMillis() + WAIT.toMillis();
        // Polls every 50 ms until the texts appear or WAIT has passed.
        while (!snapshotsContain(history, texts) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // One last check after the deadline, so a file written during the final sleep still
        // counts.
        return snapshotsContain(history, texts);
    }

    @Test
    void webhookHelpStatusAndReload() throws Exception {
        startWithKey();
        assertTrue(server.console("belrirex webhook").contains("/belrirex webhook test"));
        String status = server.console("belrirex webhook status");
        // With only the key configured, the webhook is disabled and has no URL.
        assertTrue(status.contains("Status: Disabled") && status.contains("Webhook: Not configured"));
        Files.writeString(folder.resolve("plugins/BelriRex/config.yml"), "apiKey: \"belrirex-test-key\"\n"
                + "discord:\n  enabled: true\n  webhookUrl: \"http://127.0.0.1:8089/webhook\"\n");
        // webhook reload picks up the rewritten config.yml without restarting the server.
        assertTrue(server.console("belrirex webhook reload").contains("New Status: Enabled"));
        status = server.console("belrirex webhook status");
        // Blocked-connection notifications are enabled although the new config does not mention
        // them.
        assertTrue(status.contains("Webhook: Configured") && status.contains("Blocked Connections: Enabled"));
    }
}
