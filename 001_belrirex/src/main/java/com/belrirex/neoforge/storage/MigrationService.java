/*
 * Copies moderation data from one StorageProvider into another in three passes: first each
 * player's name, IP history, warnings, active ban and active mute, then banned IPs, then audit
 * entries. Every player, IP and audit entry is wrapped in its own try block, so a failure adds a
 * message to the MigrationResult and the loop carries on with the next item. The source is only
 * read, and the target is only written to, apart from one IP-ban check. The returned result counts
 * what was copied.
 */
package com.belrirex.neoforge.storage;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MigrationService {

    public MigrationResult migrate(StorageProvider source, StorageProvider target) {
        MigrationResult result = new MigrationResult();

        List<UUID> uuids = source.getAllPlayerUUIDs();
        for (UUID uuid : uuids) {
            // An exception here skips the rest of this player's data, but records already written
            // to the target for this player stay there.
            try {
                // Migrate name log
                String name = source.getPlayerName(uuid);
                // Null or empty names are neither written nor counted.
                if (name != null && !name.isEmpty()) {
                    target.logPlayerName(uuid, name);
                    result.playersMigrated++;
                }

                // Migrate IP history
                List<String> ips = source.getPlayerIPs(uuid);
                for (String ip : ips) {
                    target.logPlayerIP(uuid, ip);
                    result.ipHistoryMigrated++;
                }

                // Migrate warnings
                List<Map<String, Object>> warnings = source.getWarningsList(uuid);
                for (Map<String, Object> w : warnings) {
                    String reason = (String) w.get("reason");
                    // A non-String value under either key throws ClassCastException, which ends
                    // this player's migration through the catch below. The target stamps each
                    // warning with the current time, as the interface describes for addWarning.
                    String issuer = (String) w.getOrDefault("issuer", "Unknown");
                    if (reason != null) {
                        target.addWarning(uuid, reason, issuer);
                        result.warningsMigrated++;
                    }
                }

                // Migrate active bans
                if (source.isBanned(uuid)) {
                    List<String> reasons = source.getBanReasons(uuid);
                    // Per the interface, 0 means permanent and a positive value is an absolute
                    // expiry in epoch millis.
                    long expiry = source.getBanExpiry(uuid);
                    if (expiry > 0) {
                        // The target takes a duration, so the absolute expiry becomes the time
                        // left. An expiry 3,600,000 ms after now becomes a one-hour temp ban that
                        // starts at migration time.
                        long remaining = expiry - System.currentTimeMillis();
                        if (remaining > 0) {
                            target.tempBanPlayer(uuid, reasons, remaining);
                        }
                    } else {
                        target.banPlayer(uuid, reasons);
                    }
                    result.bansMigrated++;
                }

                // Migrate active mutes
                if (source.isMuted(uuid)) {
                    String reason = source.getMuteReason(uuid);
                    long expiry = source.getMuteExpiry(uuid);
                    if (expiry > 0) {
                        long remaining = expiry - System.currentTimeMillis();
                        if (remaining > 0) {
                            // The issuer is not read from the source. Every migrated mute gets the
                            // fixed issuer "Migrated".
                            target.tempMutePlayer(uuid, reason, "Migrated", remaining);
                        }
                    } else {
                        target.mutePlayer(uuid, reason, "Migrated");
                    }
                    result.mutesMigrated++;
                }
            } catch (Exception e) {
                result.errors.add("Error migrating UUID " + uuid + ": " + e.getMessage());
            }
        }

        // Migrate IP bans
        List<String> bannedIPs = source.getAllBannedIPs();
        for (String ip : bannedIPs) {
            try {
                // An IP ban that has expired is not copied, and one the target already holds from a
                // migrated player ban keeps that ban's expiry. Others are copied as permanent, with a
                // null associated UUID.
                if (!source.isIPBanned(ip)) continue;
                List<String> reasons = source.getIPBanReasons(ip);
                if (!target.isIPBanned(ip)) target.banIP(ip, null, reasons);
                result.ipBansMigrated++;
            } catch (Exception e) {
                result.errors.add("Error migrating IP ban " + ip + ": " + e.getMessage());
            }
        }

        // Migrate audit logs
        List<Map<String, Object>> auditLogs = source.getAuditLogs();
        for (Map<String, Object> entry : auditLogs) {
            try {
                String action = (String) entry.get("action");
                String targetStr = (String) entry.get("target");
                String executor = (String) entry.getOrDefault("executor", "Unknown");
                String reason = (String) entry.get("reason");
                // Entries without an action or target are skipped without an error message. A
                // missing reason stays null and is passed on as null.
                if (action != null && targetStr != null) {
                    target.addAuditLog(action, targetStr, executor, reason);
                    result.auditsMigrated++;
                }
            } catch (Exception e) {
                result.errors.add("Error migrating audit entry: " + e.getMessage());
            }
        }

        return result;
    }
}
