/*
 * Keeps a server whitelist in belrirex-whitelist.toml in the loader's config folder, as three
 * string lists: lower-case player names, UUID strings and IP addresses. The constructor loads the
 * file at once and creates any missing list, so later calls all read the same loaded config. A
 * player passes isWhitelisted when any one of the three lists matches. Each add or remove reads a
 * list, changes it, sets it back and saves the file, and reloadWhitelist rereads the file so hand
 * edits take effect.
 */
package com.belrirex.neoforge.whitelist;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.belrirex.neoforge.BelriRexMod;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.neoforged.fml.loading.FMLPaths;

public class WhitelistManager {
    private final BelriRexMod mod;
    /**
     * Built once in loadWhitelist and used by every method; reads go to this loaded copy, not the
     * file, until reloadWhitelist runs.
     */
    private CommentedFileConfig whitelistConfig;
    private Path whitelistPath;

    public WhitelistManager(BelriRexMod mod) {
        this.mod = mod;
        loadWhitelist();
    }

    private void loadWhitelist() {
        whitelistPath = FMLPaths.CONFIGDIR.get().resolve("belrirex-whitelist.toml");
        
        // sync makes load and save run on the calling thread, and REPLACE makes each save
        // overwrite the whole file.
        whitelistConfig = CommentedFileConfig.builder(whitelistPath)
                .sync()
                .autosave()
                .writingMode(WritingMode.REPLACE)
                .build();
        whitelistConfig.load();

        // Initialize structure if empty
        if (!whitelistConfig.contains("whitelisted-players")) {
            whitelistConfig.set("whitelisted-players", new ArrayList<String>());
        }
        if (!whitelistConfig.contains("whitelisted-uuids")) {
            whitelistConfig.set("whitelisted-uuids", new ArrayList<String>());
        }
        if (!whitelistConfig.contains("whitelisted-ips")) {
            whitelistConfig.set("whitelisted-ips", new ArrayList<String>());
        }
        whitelistConfig.save();
    }

    /**
     * A list deleted from the file is not re-created here; the getOrElse defaults elsewhere then
     * treat it as empty.
     */
    public void reloadWhitelist() {
        if (whitelistConfig != null) {
            whitelistConfig.load();
        }
    }

    public boolean isWhitelisted(String playerName, UUID uuid, String ipAddress) {
        List<String> whitelistedPlayers = whitelistConfig.getOrElse("whitelisted-players", new ArrayList<>());
        List<String> whitelistedUUIDs = whitelistConfig.getOrElse("whitelisted-uuids", new ArrayList<>());
        List<String> whitelistedIPs = whitelistConfig.getOrElse("whitelisted-ips", new ArrayList<>());

        // Names match after lower-casing, UUIDs in UUID.toString form (lower-case hex with dashes)
        // and IPs exactly as given; for example addPlayer("Steve") stores "steve", so
        // isWhitelisted("STEVE", u, ip) is true for any u and ip. A null name throws
        // NullPointerException before any list is checked.
        return whitelistedPlayers.contains(playerName.toLowerCase()) ||
               whitelistedUUIDs.contains(uuid.toString()) ||
               whitelistedIPs.contains(ipAddress);
    }

    public void addPlayer(String playerName) {
        List<String> whitelistedPlayers = whitelistConfig.getOrElse("whitelisted-players", new ArrayList<>());
        // A name already present is skipped without saving, so each lower-cased name is stored at
        // most once.
        if (!whitelistedPlayers.contains(playerName.toLowerCase())) {
            whitelistedPlayers.add(playerName.toLowerCase());
            whitelistConfig.set("whitelisted-players", whitelistedPlayers);
            whitelistConfig.save();
        }
    }

    public void removePlayer(String playerName) {
        List<String> whitelistedPlayers = whitelistConfig.getOrElse("whitelisted-players", new ArrayList<>());
        // Removing an absent name changes nothing, but the file is still saved.
        whitelistedPlayers.remove(playerName.toLowerCase());
        whitelistConfig.set("whitelisted-players", whitelistedPlayers);
        whitelistConfig.save();
    }

    public void addUUID(UUID uuid) {
        List<String> whitelistedUUIDs = whitelistConfig.getOrElse("whitelisted-uuids", new ArrayList<>());
        if (!whitelistedUUIDs.contains(uuid.toString())) {
            whitelistedUUIDs.add(uuid.toString());
            whitelistConfig.set("whitelisted-uuids", whitelistedUUIDs);
            whitelistConfig.save();
        }
    }

    public void removeUUID(UUID uuid) {
        List<String> whitelistedUUIDs = whitelistConfig.getOrElse("whitelisted-uuids", new ArrayList<>());
        whitelistedUUIDs.remove(uuid.toString());
        whitelistConfig.set("whitelisted-uuids", whitelistedUUIDs);
        whitelistConfig.save();
    }

    public void addIP(String ipAddress) {
        List<String> whitelistedIPs = whitelistConfig.getOrElse("whitelisted-ips", new ArrayList<>());
        if (!whitelistedIPs.contains(ipAddress)) {
            whitelistedIPs.add(ipAddress);
            whitelistConfig.set("whitelisted-ips", whitelistedIPs);
            whitelistConfig.save();
        }
    }

    public void removeIP(String ipAddress) {
        List<String> whitelistedIPs = whitelistConfig.getOrElse("whitelisted-ips", new ArrayList<>());
        whitelistedIPs.remove(ipAddress);
        whitelistConfig.set("whitelisted-ips", whitelistedIPs);
        whitelistConfig.save();
    }

    public List<String> getWhitelistedPlayers() {
        return whitelistConfig.getOrElse("whitelisted-players", new ArrayList<>());
    }

    public List<String> getWhitelistedUUIDs() {
        return whitelistConfig.getOrElse("whitelisted-uuids", new ArrayList<>());
    }

    public List<String> getWhitelistedIPs() {
        return whitelistConfig.getOrElse("whitelisted-ips", new ArrayList<>());
    }
}
