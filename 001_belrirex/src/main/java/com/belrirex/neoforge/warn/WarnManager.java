/*
 * Routes every moderation operation (warnings, bans, mutes, IP and name history, trusted IPs and
 * the audit log) to a single StorageProvider held in the storage field. The constructor reads
 * database.type through the config manager and builds the matching backend. reloadWarnings later
 * either replaces that backend or tells it to re-read its data, and shutdown closes whichever
 * backend is current. Each public method reads the field once and passes its arguments through
 * unchanged, so results, null handling and failures are those of the backend. The class keeps no
 * moderation data of its own.
 */
package com.belrirex.neoforge.warn;

import com.belrirex.neoforge.BelriRexMod;
import com.belrirex.neoforge.storage.MySQLStorageProvider;
import com.belrirex.neoforge.storage.StorageProvider;
import com.belrirex.neoforge.storage.TomlStorageProvider;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Moderation data facade. Every call goes to the storage backend chosen by database.type: MySQL
 * when it is "mysql", the TOML files otherwise. The methods keep the backend's own signatures and
 * meanings (warnings are numbered from 1 in removeWarning; an expiry is -1 for permanent, 0 for
 * none, otherwise epoch milliseconds).
 */
public class WarnManager {
    /**
     * Supplies the config manager and logger, and is handed to whichever backend constructor runs.
     */
    private final BelriRexMod mod;
    /**
     * Volatile because reloadWarnings may swap the backend while listeners read it on other
     * threads.
     */
    private volatile StorageProvider storage;
    /**
     * Records which backend type the current storage was built for. reloadWarnings compares the
     * freshly read config value with this flag, not with the storage object's class.
     */
    private boolean usingMySQL;

    public WarnManager(BelriRexMod mod) {
        this.mod = mod;
        // The config manager must already exist on mod when this runs, because the backend choice
        // is read from it here.
        this.usingMySQL = mod.getConfigManager().isDatabaseMySQL();
        this.storage = createStorage(usingMySQL);
    }

    private StorageProvider createStorage(boolean mysql) {
        // Logged on every build, so a switch of database.type during a reload also shows up in the
        // log.
        mod.getLogger().info("Using {} storage for moderation data.", mysql ? "MySQL" : "TOML");
        return mysql ? new MySQLStorageProvider(mod) : new TomlStorageProvider(mod);
    }

    public StorageProvider getStorage() {
        // Returns the backend current at the moment of the call. After a type switch in
        // reloadWarnings, a reference kept from before the switch points at a backend that has
        // been closed.
        return storage;
    }

    /**
     * Runs after the config reload. When database.type has changed, the other backend is built
     * and the old one closed; data is not copied (that is what "migrate" does). Otherwise the
     * current backend re-reads its data.
     */
    public void reloadWarnings() {
        // Reads the config as it is now, so this is only meaningful once the config itself has
        // been reloaded.
        boolean mysql = mod.getConfigManager().isDatabaseMySQL();
        if (mysql != usingMySQL) {
            StorageProvider old = storage;
            // The new backend is published to the field before the old one is closed, so the field
            // never points at a closed backend.
            storage = createStorage(mysql);
            usingMySQL = mysql;
            // The old backend is closed only after the swap and the flag update have both
            // happened.
            old.close();
        } else {
            // Same type as before: the existing backend object is kept and only re-reads its data.
            storage.reload();
        }
    }

    public void shutdown() {
        // Closes only the current backend. One replaced during a reload was already closed there.
        storage.close();
    }

    // ── Warnings ──────────────────────────────────────────────────────────────

    public void addWarning(UUID playerUUID, String reason, String issuer) {
        // Each method below makes exactly one backend call with the same arguments, so any
        // validation of UUIDs, reasons or indexes happens in the backend.
        storage.addWarning(playerUUID, reason, issuer);
    }

    public List<Map<String, Object>> getWarningsList(UUID playerUUID) {
        return storage.getWarningsList(playerUUID);
    }

    public int getWarningCount(UUID playerUUID) {
        return storage.getWarningCount(playerUUID);
    }

    public int getActiveWarningCount(UUID playerUUID, long windowMs) {
        return storage.getActiveWarningCount(playerUUID, windowMs);
    }

    /**
     * The boolean is the backend's answer. Presumably false means nothing was removed, but only
     * the backend defines that.
     */
    public boolean removeWarning(UUID playerUUID, int index) {
        return storage.removeWarning(playerUUID, index);
    }

    public void clearWarnings(UUID playerUUID) {
        storage.clearWarnings(playerUUID);
    }

    // ── Bans ──────────────────────────────────────────────────────────────────

    public void banPlayer(UUID playerUUID, List<String> reasons) {
        storage.banPlayer(playerUUID, reasons);
    }

    public void tempBanPlayer(UUID playerUUID, List<String> reasons, long durationMs) {
        // durationMs is passed as given. Turning it into an expiry timestamp is left to the
        // backend.
        storage.tempBanPlayer(playerUUID, reasons, durationMs);
    }

    public void clearBanRecord(UUID playerUUID) {
        storage.clearBanRecord(playerUUID);
    }

    public boolean isBanned(UUID playerUUID) {
        return storage.isBanned(playerUUID);
    }

    public long getBanExpiry(UUID playerUUID) {
        return storage.getBanExpiry(playerUUID);
    }

    public List<String> getBanReasons(UUID playerUUID) {
        return storage.getBanReasons(playerUUID);
    }

    public boolean isIPBanned(String ip) {
        return storage.isIPBanned(ip);
    }

    public void unbanIP(String ip) {
        storage.unbanIP(ip);
    }

    public void unbanPlayerAndIPs(UUID playerUUID) {
        // A single backend call covers both the player ban and the IP bans, rather than two calls
        // from this class.
        storage.unbanPlayerAndIPs(playerUUID);
    }

    // ── Mutes ─────────────────────────────────────────────────────────────────

    public void mutePlayer(UUID playerUUID, String reason, String issuer) {
        storage.mutePlayer(playerUUID, reason, issuer);
    }

    public void tempMutePlayer(UUID playerUUID, String reason, String issuer, long durationMs) {
        storage.tempMutePlayer(playerUUID, reason, issuer, durationMs);
    }

    public void unmutePlayer(UUID playerUUID) {
        storage.unmutePlayer(playerUUID);
    }

    public boolean isMuted(UUID playerUUID) {
        return storage.isMuted(playerUUID);
    }

    public String getMuteReason(UUID playerUUID) {
        return storage.getMuteReason(playerUUID);
    }

    public long getMuteExpiry(UUID playerUUID) {
        return storage.getMuteExpiry(playerUUID);
    }

    // ── IP & Name History ─────────────────────────────────────────────────────

    public void logPlayerIP(UUID playerUUID, String ip) {
        // Recording an IP and recording a name are separate calls, so a caller must make both if
        // both should be updated.
        storage.logPlayerIP(playerUUID, ip);
    }

    public void logPlayerName(UUID playerUUID, String currentName) {
        storage.logPlayerName(playerUUID, currentName);
    }

    public List<String> getPlayerIPs(UUID playerUUID) {
        return storage.getPlayerIPs(playerUUID);
    }

    public String getPlayerName(UUID playerUUID) {
        return storage.getPlayerName(playerUUID);
    }

    public UUID getUUIDByName(String playerName) {
        return storage.getUUIDByName(playerName);
    }

    public Map<String, List<String>> getAltsByIPs(List<String> ips) {
        // Takes the IP list in one call and returns a map, so alt lookup for several addresses is
        // one backend round rather than one per IP.
        return storage.getAltsByIPs(ips);
    }

    // ── Trusted IPs ───────────────────────────────────────────────────────────

    public void addTrustedIP(UUID playerUUID, String ip) {
        storage.addTrustedIP(playerUUID, ip);
    }

    public void removeTrustedIP(UUID playerUUID, String ip) {
        storage.removeTrustedIP(playerUUID, ip);
    }

    public List<String> getTrustedIPs(UUID playerUUID) {
        return storage.getTrustedIPs(playerUUID);
    }

    public boolean isTrustedIP(UUID playerUUID, String ip) {
        return storage.isTrustedIP(playerUUID, ip);
    }

    public void clearTrustedIPs(UUID playerUUID) {
        storage.clearTrustedIPs(playerUUID);
    }

    // ── Audit Log ─────────────────────────────────────────────────────────────

    public void addAuditLog(String action, String target, String executor, String reason) {
        // The arguments are plain strings stored by the backend. This class does not format or
        // check them.
        storage.addAuditLog(action, target, executor, reason);
    }
}
