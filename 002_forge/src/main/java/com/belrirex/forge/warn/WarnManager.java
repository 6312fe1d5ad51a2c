/*
 * Keeps per-player warnings and bans in a TOML file in the Forge config directory, keyed by UUID
 * string under a players table. Each player entry may hold a warnings list of tables (timestamp,
 * reason, issuer) and a ban table (banned flag, timestamp, reasons). The login listener reads
 * isBanned and getBanReasons. Each write method saves right after its change, and readers fall
 * back to an empty list or false when a key is missing or holds another type.
 */
package com.belrirex.forge.warn;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.belrirex.forge.BelriRexMod;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraftforge.fml.loading.FMLPaths;

public class WarnManager {
    private final BelriRexMod mod;
    private CommentedFileConfig warningsConfig;
    private Path warningsPath;

    public WarnManager(BelriRexMod mod) {
        this.mod = mod;
        loadWarnings();
    }

    /**
     * Runs once from the constructor. If the players table is missing it is created and saved at
     * once, so a fresh file gets its base structure before any player path is written.
     */
    private void loadWarnings() {
        warningsPath = FMLPaths.CONFIGDIR.get().resolve("belrirex-warnings.toml");
        warningsConfig = CommentedFileConfig.builder(warningsPath)
                .sync()
                .autosave()
                .build();
        warningsConfig.load();

        // Initialize structure if empty
        if (!warningsConfig.contains("players")) {
            warningsConfig.set("players", warningsConfig.createSubConfig());
            warningsConfig.save();
        }
    }

    public void saveWarnings() {
        warningsConfig.save();
    }

    public void reloadWarnings() {
        warningsConfig.load();
    }

    /**
     * Appends to whatever getWarningsList returns and writes the list back under
     * players.<uuid>.warnings. With no earlier warnings a new list is started, so the first
     * warning creates the path.
     */
    public void addWarning(UUID playerUUID, String reason, String issuer) {
        String path = "players." + playerUUID.toString();
        List<Config> warnings = getWarningsList(playerUUID);

        // Each warning is a night-config table, which TOML writes as an array of tables.
        Config warning = warningsConfig.createSubConfig();
        // Milliseconds since the epoch, the same unit banPlayer stores.
        warning.set("timestamp", System.currentTimeMillis());
        warning.set("reason", reason);
        warning.set("issuer", issuer);

        warnings.add(warning);
        warningsConfig.set(path + ".warnings", warnings);
        saveWarnings();
    }

    public List<Config> getWarningsList(UUID playerUUID) {
        String path = "players." + playerUUID.toString() + ".warnings";
        Object warningsObj = warningsConfig.get(path);
        if (warningsObj instanceof List) {
            return (List<Config>) warningsObj;
        }
        return new ArrayList<>();
    }

    public int getWarningCount(UUID playerUUID) {
        return getWarningsList(playerUUID).size();
    }

    /**
     * Only a stored Boolean true counts as banned; a missing key, a string "true" or any other
     * type reads as not banned.
     */
    public boolean isBanned(UUID playerUUID) {
        String path = "players." + playerUUID.toString() + ".ban.banned";
        Object banned = warningsConfig.get(path);
        return banned instanceof Boolean && (Boolean) banned;
    }

    /**
     * Replaces the whole ban table, so earlier reasons and the earlier timestamp are dropped
     * rather than merged; warnings are left alone.
     */
    public void banPlayer(UUID playerUUID, List<String> reasons) {
        String path = "players." + playerUUID.toString() + ".ban";
        Config banData = warningsConfig.createSubConfig();
        banData.set("banned", true);
        banData.set("timestamp", System.currentTimeMillis());
        banData.set("reasons", reasons);
        warningsConfig.set(path, banData);
        saveWarnings();
    }

    /**
     * Only the flag is cleared, and reasons and timestamp stay in the file, so getBanReasons still
     * returns them after an unban.
     */
    public void unbanPlayer(UUID playerUUID) {
        String path = "players." + playerUUID.toString() + ".ban.banned";
        warningsConfig.set(path, false);
        saveWarnings();
    }

    public List<String> getBanReasons(UUID playerUUID) {
        String path = "players." + playerUUID.toString() + ".ban.reasons";
        Object reasons = warningsConfig.get(path);
        if (reasons instanceof List) {
            return (List<String>) reasons;
        }
        return new ArrayList<>();
    }

    /**
     * Removes the player's whole entry, which drops the ban table together with the warnings and
     * so also ends any ban.
     */
    public void clearWarnings(UUID playerUUID) {
        String path = "players." + playerUUID.toString();
        warningsConfig.remove(path);
        saveWarnings();
    }

    /**
     * Each value is read by its own call into the config, so the warnings list is looked up twice,
     * once directly and once for the count.
     */
    public Map<String, Object> getPlayerData(UUID playerUUID) {
        Map<String, Object> data = new HashMap<>();
        data.put("warnings", getWarningsList(playerUUID));
        data.put("warningCount", getWarningCount(playerUUID));
        data.put("banned", isBanned(playerUUID));
        data.put("banReasons", getBanReasons(playerUUID));
        return data;
    }
}
