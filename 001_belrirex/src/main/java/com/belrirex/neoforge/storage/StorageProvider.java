package com.belrirex.neoforge.storage;

import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Storage abstraction for player moderation data.
 *
 * Time units: warning timestamps are epoch millis,
 * durations are passed as millis.
 */
public interface StorageProvider {

    // ── Warnings ──────────────────────────────────────────────────────────────

    /** Add a warning with the current timestamp. */
    void addWarning(UUID playerUUID, String reason, String issuer);

    /** Get all warnings as maps (keys include reason and issuer). */
    List<Map<String, Object>> getWarningsList(UUID playerUUID);

    /** Total warning count. */
    int getWarningCount(UUID playerUUID);

    /** Count warnings within the given rolling window (milliseconds). */
    int getActiveWarningCount(UUID playerUUID, long windowMs);

    /** Remove warning at 1-based index. Returns true if the warning existed and was removed. */
    boolean removeWarning(UUID playerUUID, int index);

    /** Wipe all warnings for a player. */
    void clearWarnings(UUID playerUUID);

    // ── Bans ──────────────────────────────────────────────────────────────────

    void banPlayer(UUID playerUUID, List<String> reasons);

    /**
     * durationMs is relative to now. MigrationService passes the time left, which is expiry minus
     * now.
     */
    void tempBanPlayer(UUID playerUUID, List<String> reasons, long durationMs);

    void unbanPlayer(UUID playerUUID);

    /** Clear the entire ban record (permanent + temp) for a player. */
    void clearBanRecord(UUID playerUUID);

    /**
     * MigrationService reads the ban reasons and expiry only after this returns true.
     */
    boolean isBanned(UUID playerUUID);

    /** 0 = permanent ban, >0 = expiry epoch millis. */
    long getBanExpiry(UUID playerUUID);

    /**
     * A list, because banPlayer and tempBanPlayer both accept several reasons.
     */
    List<String> getBanReasons(UUID playerUUID);

    // ── Mutes ─────────────────────────────────────────────────────────────────

    void mutePlayer(UUID playerUUID, String reason, String issuer);

    /**
     * durationMs is relative to now, as in tempBanPlayer.
     */
    void tempMutePlayer(UUID playerUUID, String reason, String issuer, long durationMs);

    void unmutePlayer(UUID playerUUID);

    /**
     * MigrationService reads the mute reason and expiry only after this returns true.
     */
    boolean isMuted(UUID playerUUID);

    String getMuteReason(UUID playerUUID);

    /** 0 = permanent mute, >0 = expiry epoch millis. */
    long getMuteExpiry(UUID playerUUID);

    // ── IP & Name History ─────────────────────────────────────────────────────

    void logPlayerIP(UUID playerUUID, String ip);

    /** Record the current name for a UUID. */
    void logPlayerName(UUID playerUUID, String currentName);

    /**
     * MigrationService loops over the result directly, so unknown players should get an empty list
     * rather than null; the same applies to getWarningsList and getAllPlayerUUIDs.
     */
    List<String> getPlayerIPs(UUID playerUUID);

    /** Returns the last known name for this UUID, or null if unknown. */
    String getPlayerName(UUID playerUUID);

    /** Reverse-lookup a UUID by player name. Returns null if not found. */
    UUID getUUIDByName(String playerName);

    /** Find players that share any of the given IPs. */
    Map<String, List<String>> getAltsByIPs(List<String> ips);

    // ── IP Bans ───────────────────────────────────────────────────────────────

    void banIP(String ip, String associatedUUID, List<String> reasons);

    /**
     * Timed IP ban; expires is an absolute epoch-millis expiry (-1 = permanent). The three-argument
     * overload stores -1.
     */
    void banIP(String ip, String associatedUUID, List<String> reasons, long expires);

    boolean isIPBanned(String ip);

    /**
     * MigrationService calls this for each IP returned by getAllBannedIPs.
     */
    List<String> getIPBanReasons(String ip);

    void unbanIP(String ip);

    /** Convenience: unban a player by UUID (look up their IPs and unban all), then unban the player. */
    void unbanPlayerAndIPs(UUID playerUUID);

    // ── Audit Log ─────────────────────────────────────────────────────────────

    void addAuditLog(String action, String target, String executor, String reason);

    /** Returns all audit entries as maps (keys include action, target, executor, reason). */
    List<Map<String, Object>> getAuditLogs();

    /** Returns audit entries filtered to a specific target. */
    List<Map<String, Object>> getAuditLogsForTarget(String target);

    // ── Purge / Batch Operations ──────────────────────────────────────────────

    /** Bulk-clear all warnings older than cutoffMs. Returns affected row count. */
    int purgeWarnings(long cutoffMs);

    /** Remove expired bans. Returns affected row count. */
    int purgeExpiredBans(long cutoffMs);

    /** Remove expired mutes. Returns affected row count. */
    int purgeExpiredMutes(long cutoffMs);

    /** Remove IP history older than cutoffMs. Returns affected row count. */
    int purgeIPHistory(long cutoffMs);

    /** Remove audit entries older than cutoffMs. Returns affected row count. */
    int purgeAuditLog(long cutoffMs);

    /** Remove inactive player records older than cutoffMs. Returns affected row count. */
    int purgeInactivePlayers(long cutoffMs);

    /** Returns all known UUIDs (for migration / enumeration). */
    List<UUID> getAllPlayerUUIDs();

    /** Returns all currently banned IPs (for migration / enumeration). */
    List<String> getAllBannedIPs();

    // ── Trusted IPs ───────────────────────────────────────────────────────────

    void addTrustedIP(UUID playerUUID, String ip);

    void removeTrustedIP(UUID playerUUID, String ip);

    List<String> getTrustedIPs(UUID playerUUID);

    /**
     * Trust is stored per player, so the same IP can be trusted for one UUID and not for another.
     */
    boolean isTrustedIP(UUID playerUUID, String ip);

    void clearTrustedIPs(UUID playerUUID);

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    /** Flush caches and reload from storage. */
    void reload();

    /** Release connections, close file handles. */
    void close();
}
