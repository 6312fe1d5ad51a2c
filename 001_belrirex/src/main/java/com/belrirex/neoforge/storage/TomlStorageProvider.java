/*
 * Keeps moderation data for the server mod in four TOML files in the loader's config directory:
 * warnings, bans, mutes, the name index and trusted IPs in one; IP history in a second; IP bans in
 * a third; and an audit log in a fourth. The constructor opens and loads all four, and every
 * public method then reads or writes one of these in-memory configs by dotted path, usually saving
 * right after a change. Player data is keyed by the UUID string and IP bans by the address with
 * its dots turned into underscores. Ban and mute checks clear an entry themselves once its expiry
 * has passed. The purge methods drop old records against a cutoff of the current time minus a
 * given age.
 */
package com.belrirex.neoforge.storage;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.belrirex.neoforge.BelriRexMod;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Maintainer note: the four config fields are set only in the constructor, so every other method
 * assumes they are loaded and open; calling any of them after close() works on closed configs.
 */
public class TomlStorageProvider implements StorageProvider {

    private final BelriRexMod mod;

    private CommentedFileConfig warningsConfig;
    private Path warningsPath;

    private CommentedFileConfig ipTrackingConfig;
    private Path ipTrackingPath;

    private CommentedFileConfig ipBansConfig;
    private Path ipBansPath;

    private CommentedFileConfig auditConfig;
    private Path auditPath;

    /**
     * Loads the files in a fixed order, each through its own loader, so all four configs and paths
     * are ready before any public method runs.
     */
    public TomlStorageProvider(BelriRexMod mod) {
        this.mod = mod;
        loadWarnings();
        loadIPTracking();
        loadIPBans();
        loadAudit();
    }

    private void loadWarnings() {
        warningsPath = FMLPaths.CONFIGDIR.get().resolve("belrirex-warnings.toml");
        // The builder turns on synchronous writing and autosave. The explicit save() calls in the
        // mutators still write each change to disk at once.
        warningsConfig = CommentedFileConfig.builder(warningsPath)
                .sync()
                .autosave()
                .build();
        warningsConfig.load();
    }

    private void loadIPTracking() {
        ipTrackingPath = FMLPaths.CONFIGDIR.get().resolve("belrirex-ip-tracking.toml");
        ipTrackingConfig = CommentedFileConfig.builder(ipTrackingPath)
                .sync()
                .autosave()
                .build();
        ipTrackingConfig.load();
    }

    private void loadIPBans() {
        ipBansPath = FMLPaths.CONFIGDIR.get().resolve("belrirex-ip-bans.toml");
        ipBansConfig = CommentedFileConfig.builder(ipBansPath)
                .sync()
                .autosave()
                .build();
        ipBansConfig.load();
    }

    private void loadAudit() {
        auditPath = FMLPaths.CONFIGDIR.get().resolve("belrirex-audit.toml");
        auditConfig = CommentedFileConfig.builder(auditPath)
                .sync()
                .autosave()
                .build();
        auditConfig.load();
    }

    /**
     * Rereads all four files from disk, so the in-memory values are replaced and edits made to the
     * files while the server runs take effect.
     */
    @Override
    public void reload() {
        warningsConfig.load();
        ipTrackingConfig.load();
        ipBansConfig.load();
        auditConfig.load();
    }

    @Override
    public void close() {
        warningsConfig.close();
        ipTrackingConfig.close();
        ipBansConfig.close();
        auditConfig.close();
    }

    @Override
    public void addWarning(UUID uuid, String reason, String issuer) {
        // Warnings live at players.<uuid>.warnings as a list of small tables, each with timestamp,
        // reason and issuer.
        String path = "players." + uuid.toString() + ".warnings";
        Object raw = warningsConfig.get(path);
        // The stored list is copied so the append does not touch the object the config holds until
        // it is set back. A missing path or a non-list value starts a new empty list.
        List<Object> warnings = raw instanceof List ? new ArrayList<>((List<?>) raw) : new ArrayList<>();

        Config warning = Config.inMemory();
        warning.set("timestamp", System.currentTimeMillis());
        warning.set("reason", reason);
        warning.set("issuer", issuer);
        warnings.add(warning);
        warningsConfig.set(path, warnings);
        warningsConfig.save();
    }

    /**
     * Entries added in this session are still Config objects in memory, while entries read back
     * may be plain maps. Both shapes become maps, and items of any other type are dropped.
     */
    @Override
    public List<Map<String, Object>> getWarningsList(UUID uuid) {
        String path = "players." + uuid.toString() + ".warnings";
        Object obj = warningsConfig.get(path);

        if (obj instanceof List) {
            List<?> rawList = (List<?>) obj;
            List<Map<String, Object>> warnings = new ArrayList<>();
            for (Object item : rawList) {
                if (item instanceof Config) {
                    warnings.add(((Config) item).valueMap());
                } else if (item instanceof Map) {
                    warnings.add((Map<String, Object>) item);
                }
            }
            return warnings;
        }

        return new ArrayList<>();
    }

    @Override
    public int getWarningCount(UUID uuid) {
        return getWarningsList(uuid).size();
    }

    /**
     * An expiryMs of zero or less counts every warning. Otherwise a warning counts only if it has
     * a numeric timestamp no more than expiryMs old. With a one-day expiry of 86,400,000, a
     * warning from an hour ago counts and one from two days ago does not. Warnings without a
     * timestamp are never counted here.
     */
    @Override
    public int getActiveWarningCount(UUID uuid, long expiryMs) {
        if (expiryMs <= 0) {
            return getWarningCount(uuid);
        }

        long now = System.currentTimeMillis();
        int count = 0;

        for (Map<String, Object> warning : getWarningsList(uuid)) {
            Object ts = warning.get("timestamp");
            if (ts instanceof Number) {
                long timestamp = ((Number) ts).longValue();
                if ((now - timestamp) <= expiryMs) {
                    count++;
                }
            }
        }

        return count;
    }

    /**
     * The index is one-based, as a player would read it from a list, so 1 removes the first
     * warning. Zero, negative or too-large values return false and change nothing.
     */
    @Override
    public boolean removeWarning(UUID uuid, int oneBasedIndex) {
        List<Map<String, Object>> warnings = getWarningsList(uuid);
        int index = oneBasedIndex - 1;

        if (index >= 0 && index < warnings.size()) {
            warnings.remove(index);
            // getWarningsList returns plain maps, so the remaining entries are rebuilt into Config
            // tables before being written back. This keeps them in the same shape addWarning
            // stores.
            warningsConfig.set("players." + uuid.toString() + ".warnings", toConfigList(warnings));
            warningsConfig.save();
            return true;
        }

        return false;
    }

    @Override
    public void clearWarnings(UUID uuid) {
        warningsConfig.remove("players." + uuid.toString() + ".warnings");
        warningsConfig.save();
    }

    /**
     * Reads players.<uuid>.ban. Only a stored boolean true counts as banned. An expires value of
     * zero or less, or a missing one, means the ban never ends. A positive expiry that has passed
     * removes the whole ban record through unbanPlayer, which saves the file, and then reports
     * false. So this check can write to disk.
     */
    @Override
    public boolean isBanned(UUID uuid) {
        String path = "players." + uuid.toString() + ".ban";
        Object bannedObj = warningsConfig.get(path + ".banned");
        boolean banned = bannedObj instanceof Boolean && (Boolean) bannedObj;

        if (!banned) {
            return false;
        }

        Object expiresObj = warningsConfig.get(path + ".expires");
        long expires = expiresObj instanceof Number ? ((Number) expiresObj).longValue() : -1L;

        if (expires > 0 && System.currentTimeMillis() > expires) {
            unbanPlayer(uuid);
            return false;
        }

        return true;
    }

    /**
     * A permanent ban is stored with expires set to -1. Every IP logged for the player in the
     * tracking file is then banned as well, with the same reasons and the player's UUID as the
     * associated owner.
     */
    @Override
    public void banPlayer(UUID uuid, List<String> reasons) {
        String path = "players." + uuid.toString() + ".ban";
        Config banData = Config.inMemory();
        banData.set("banned", true);
        banData.set("timestamp", System.currentTimeMillis());
        banData.set("reasons", reasons);
        banData.set("expires", -1L);
        warningsConfig.set(path, banData);
        warningsConfig.save();

        List<String> playerIPs = getPlayerIPs(uuid);
        for (String ip : playerIPs) {
            banIP(ip, uuid.toString(), reasons);
        }
    }

    @Override
    public void tempBanPlayer(UUID uuid, List<String> reasons, long durationMs) {
        String path = "players." + uuid.toString() + ".ban";
        // The expiry is computed once so that the player ban and all the IP bans made below end at
        // the same instant. For example, a 3,600,000 ms ban made at time T gets expires
        // T+3,600,000 everywhere. A durationMs of zero or less gives an expiry that isBanned
        // already treats as passed, or as no expiry if the sum is not positive.
        long expires = System.currentTimeMillis() + durationMs;
        Config banData = Config.inMemory();
        banData.set("banned", true);
        banData.set("timestamp", System.currentTimeMillis());
        banData.set("reasons", reasons);
        banData.set("expires", expires);
        warningsConfig.set(path, banData);
        warningsConfig.save();

        List<String> playerIPs = getPlayerIPs(uuid);
        for (String ip : playerIPs) {
            banIP(ip, uuid.toString(), reasons, expires);
        }
    }

    /**
     * Removes the whole ban table, reasons and timestamp included. IP bans made alongside it stay
     * in place; unbanPlayerAndIPs also lifts those.
     */
    @Override
    public void unbanPlayer(UUID uuid) {
        warningsConfig.remove("players." + uuid.toString() + ".ban");
        warningsConfig.save();
    }

    @Override
    public void clearBanRecord(UUID uuid) {
        unbanPlayer(uuid);
    }

    /**
     * Returns 0 when the player is not banned, -1 for a permanent ban or a missing expiry, and
     * otherwise the expiry in epoch milliseconds. Unlike isBanned, it does not check whether that
     * time has already passed.
     */
    @Override
    public long getBanExpiry(UUID uuid) {
        String path = "players." + uuid.toString() + ".ban";
        Object bannedObj = warningsConfig.get(path + ".banned");
        boolean banned = bannedObj instanceof Boolean && (Boolean) bannedObj;

        if (!banned) {
            return 0L;
        }

        Object expiresObj = warningsConfig.get(path + ".expires");
        return expiresObj instanceof Number ? ((Number) expiresObj).longValue() : -1L;
    }

    /**
     * Returns a copy of the stored reasons, or an empty list when the player has no ban record.
     * The list elements are not checked to be strings.
     */
    @Override
    public List<String> getBanReasons(UUID uuid) {
        String path = "players." + uuid.toString() + ".ban.reasons";
        Object reasons = warningsConfig.get(path);
        if (reasons instanceof List) {
            return new ArrayList<>((List<String>) reasons);
        }
        return new ArrayList<>();
    }

    /**
     * Mutes share the warnings file under players.<uuid>.mute and use the same expires convention
     * as bans, with -1 meaning permanent. A new mute replaces any earlier mute table as a whole.
     */
    @Override
    public void mutePlayer(UUID uuid, String reason, String issuer) {
        String path = "players." + uuid.toString() + ".mute";
        Config muteData = Config.inMemory();
        muteData.set("muted", true);
        muteData.set("timestamp", System.currentTimeMillis());
        muteData.set("reason", reason);
        muteData.set("issuer", issuer);
        muteData.set("expires", -1L);
        warningsConfig.set(path, muteData);
        warningsConfig.save();
    }

    @Override
    public void tempMutePlayer(UUID uuid, String reason, String issuer, long durationMs) {
        String path = "players." + uuid.toString() + ".mute";
        Config muteData = Config.inMemory();
        muteData.set("muted", true);
        muteData.set("timestamp", System.currentTimeMillis());
        muteData.set("reason", reason);
        muteData.set("issuer", issuer);
        muteData.set("expires", System.currentTimeMillis() + durationMs);
        warningsConfig.set(path, muteData);
        warningsConfig.save();
    }

    @Override
    public void unmutePlayer(UUID uuid) {
        warningsConfig.remove("players." + uuid.toString() + ".mute");
        warningsConfig.save();
    }

    /**
     * Works like isBanned: only a stored true counts. An expired positive expiry removes the mute
     * table, saves the file and returns false.
     */
    @Override
    public boolean isMuted(UUID uuid) {
        String path = "players." + uuid.toString() + ".mute";
        Object mutedObj = warningsConfig.get(path + ".muted");
        boolean muted = mutedObj instanceof Boolean && (Boolean) mutedObj;

        if (!muted) {
            return false;
        }

        Object expiresObj = warningsConfig.get(path + ".expires");
        long expires = expiresObj instanceof Number ? ((Number) expiresObj).longValue() : -1L;

        if (expires > 0 && System.currentTimeMillis() > expires) {
            unmutePlayer(uuid);
            return false;
        }

        return true;
    }

    /**
     * Returns an empty string when there is no mute or no string reason. It does not check whether
     * the mute has expired.
     */
    @Override
    public String getMuteReason(UUID uuid) {
        Object reason = warningsConfig.get("players." + uuid.toString() + ".mute.reason");
        return reason instanceof String ? (String) reason : "";
    }

    @Override
    public long getMuteExpiry(UUID uuid) {
        String path = "players." + uuid.toString() + ".mute";
        Object mutedObj = warningsConfig.get(path + ".muted");
        boolean muted = mutedObj instanceof Boolean && (Boolean) mutedObj;

        if (!muted) {
            return 0L;
        }

        Object expiresObj = warningsConfig.get(path + ".expires");
        return expiresObj instanceof Number ? ((Number) expiresObj).longValue() : -1L;
    }

    /**
     * IPs are kept at players.<uuid>.ips without duplicates, in first-seen order. last_seen is
     * updated and the file saved only when the IP is new, so a repeat login from a known address
     * writes nothing here.
     */
    @Override
    public void logPlayerIP(UUID uuid, String ip) {
        String path = "players." + uuid.toString() + ".ips";
        Object obj = ipTrackingConfig.get(path);
        List<String> ips = obj instanceof List ? new ArrayList<>((List<String>) obj) : new ArrayList<>();

        if (!ips.contains(ip)) {
            ips.add(ip);
            ipTrackingConfig.set(path, ips);
            ipTrackingConfig.set("players." + uuid.toString() + ".last_seen", System.currentTimeMillis());
            ipTrackingConfig.save();
        }
    }

    /**
     * The lowercased name maps to the UUID in the warnings file, which is what makes getUUIDByName
     * case-insensitive. The exact-case name and a fresh last_seen go to the tracking file, and
     * both files are saved.
     */
    @Override
    public void logPlayerName(UUID uuid, String name) {
        warningsConfig.set("player-names." + name.toLowerCase(), uuid.toString());
        ipTrackingConfig.set("players." + uuid.toString() + ".name", name);
        ipTrackingConfig.set("players." + uuid.toString() + ".last_seen", System.currentTimeMillis());
        warningsConfig.save();
        ipTrackingConfig.save();
    }

    @Override
    public List<String> getPlayerIPs(UUID uuid) {
        String path = "players." + uuid.toString() + ".ips";
        Object obj = ipTrackingConfig.get(path);
        if (obj instanceof List) {
            return new ArrayList<>((List<String>) obj);
        }
        return new ArrayList<>();
    }

    @Override
    public String getPlayerName(UUID uuid) {
        Object obj = ipTrackingConfig.get("players." + uuid.toString() + ".name");
        if (obj instanceof String) {
            return (String) obj;
        }
        return null;
    }

    /**
     * Looks up the lowercased name in the player-names index. It returns null when the name is
     * unknown or the stored value is not a valid UUID string.
     */
    @Override
    public UUID getUUIDByName(String name) {
        Object obj = warningsConfig.get("player-names." + name.toLowerCase());
        if (obj instanceof String) {
            try {
                return UUID.fromString((String) obj);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Scans every player in the tracking file, including the one the IPs came from. For each
     * player it keeps the given IPs that player has also used, in the order of the input list. For
     * example, input [A, B] against a player with history [B, C] yields an entry with [B]. Players
     * with no overlap are left out, and a null or empty input returns an empty map.
     */
    @Override
    public Map<String, List<String>> getAltsByIPs(List<String> ips) {
        Map<String, List<String>> result = new HashMap<>();
        if (ips == null || ips.isEmpty()) {
            return result;
        }

        Object playersObj = ipTrackingConfig.get("players");
        if (!(playersObj instanceof Config)) {
            return result;
        }

        Config playersSection = (Config) playersObj;

        for (String uuidStr : playersSection.valueMap().keySet()) {
            String ipPath = "players." + uuidStr + ".ips";
            Object ipObj = ipTrackingConfig.get(ipPath);

            if (!(ipObj instanceof List)) {
                continue;
            }

            @SuppressWarnings("unchecked")
            List<String> playerIPs = (List<String>) ipObj;
            List<String> sharedIPs = new ArrayList<>();
            for (String ip : ips) {
                if (playerIPs.contains(ip)) {
                    sharedIPs.add(ip);
                }
            }

            if (!sharedIPs.isEmpty()) {
                result.put(uuidStr, sharedIPs);
            }
        }

        return result;
    }

    @Override
    public void banIP(String ip, String associatedUUID, List<String> reasons) {
        banIP(ip, associatedUUID, reasons, -1L);
    }

    @Override
    public void banIP(String ip, String associatedUUID, List<String> reasons, long expires) {
        // Dots are path separators in these configs, so each dot in the address becomes an
        // underscore. That keeps an address as one key instead of nested tables; getAllBannedIPs
        // reverses the change.
        String path = "ips." + ip.replace(".", "_");
        Config banData = Config.inMemory();
        banData.set("banned", true);
        banData.set("timestamp", System.currentTimeMillis());
        // A null owner is stored as an empty string, so getIPBanAssociatedUUID returns "" rather
        // than null for such bans.
        banData.set("associatedUUID", associatedUUID != null ? associatedUUID : "");
        banData.set("reasons", reasons);
        banData.set("expires", expires);
        ipBansConfig.set(path, banData);
        ipBansConfig.save();
    }

    /**
     * Follows the same rules as isBanned for the IP entry: only a stored true counts, and a passed
     * positive expiry removes the entry, saves the file and returns false.
     */
    @Override
    public boolean isIPBanned(String ip) {
        String path = "ips." + ip.replace(".", "_");
        Object bannedObj = ipBansConfig.get(path + ".banned");
        boolean banned = bannedObj instanceof Boolean && (Boolean) bannedObj;

        if (!banned) {
            return false;
        }

        Object expiresObj = ipBansConfig.get(path + ".expires");
        long expires = expiresObj instanceof Number ? ((Number) expiresObj).longValue() : -1L;

        if (expires > 0 && System.currentTimeMillis() > expires) {
            unbanIP(ip);
            return false;
        }

        return true;
    }

    @Override
    public List<String> getIPBanReasons(String ip) {
        String path = "ips." + ip.replace(".", "_") + ".reasons";
        Object reasons = ipBansConfig.get(path);
        if (reasons instanceof List) {
            return new ArrayList<>((List<String>) reasons);
        }
        return new ArrayList<>();
    }

    @Override
    public void unbanIP(String ip) {
        ipBansConfig.remove("ips." + ip.replace(".", "_"));
        ipBansConfig.save();
    }

    /**
     * Lifts the player ban, then removes the ban on every IP in the player's tracked history,
     * whichever player that IP ban was recorded for.
     */
    @Override
    public void unbanPlayerAndIPs(UUID uuid) {
        unbanPlayer(uuid);
        List<String> playerIPs = getPlayerIPs(uuid);
        for (String ip : playerIPs) {
            unbanIP(ip);
        }
    }

    /**
     * Returns null when the IP has no ban entry or the stored owner is not a string.
     */
    public String getIPBanAssociatedUUID(String ipAddress) {
        String path = "ips." + ipAddress.replace(".", "_") + ".associatedUUID";
        Object uuid = ipBansConfig.get(path);
        if (uuid instanceof String) {
            return (String) uuid;
        }
        return null;
    }

    @Override
    public void addAuditLog(String action, String target, String executor, String reason) {
        // The whole log is one list under audit-log; a missing or non-list value starts a fresh
        // one.
        Object raw = auditConfig.get("audit-log");
        List<Object> auditLogs = raw instanceof List ? new ArrayList<>((List<?>) raw) : new ArrayList<>();

        Config entry = Config.inMemory();
        entry.set("timestamp", System.currentTimeMillis());
        entry.set("action", action);
        entry.set("target", target);
        entry.set("executor", executor);

        // The reason key is written only for non-empty reasons, so readers must treat a missing
        // reason as none.
        if (reason != null && !reason.isEmpty()) {
            entry.set("reason", reason);
        }

        auditLogs.add(entry);

        // Only the newest 1000 entries are kept. With 1001 entries, subList(1, 1001) drops the
        // single oldest one. The copy detaches the result from the longer list before it is
        // stored.
        if (auditLogs.size() > 1000) {
            auditLogs = new ArrayList<>(auditLogs.subList(auditLogs.size() - 1000, auditLogs.size()));
        }

        auditConfig.set("audit-log", auditLogs);
        auditConfig.save();
    }

    /**
     * Normalizes entries to maps in the same way as getWarningsList, keeping stored order from
     * oldest to newest and dropping items of any other type.
     */
    @Override
    public List<Map<String, Object>> getAuditLogs() {
        Object obj = auditConfig.get("audit-log");

        if (obj instanceof List) {
            List<?> rawList = (List<?>) obj;
            List<Map<String, Object>> logs = new ArrayList<>();
            for (Object item : rawList) {
                if (item instanceof Config) {
                    logs.add(((Config) item).valueMap());
                } else if (item instanceof Map) {
                    logs.add((Map<String, Object>) item);
                }
            }
            return logs;
        }

        return new ArrayList<>();
    }

    /**
     * Compares targets without regard to case. Entries whose target is missing or not a string
     * never match, and target itself must not be null.
     */
    @Override
    public List<Map<String, Object>> getAuditLogsForTarget(String target) {
        List<Map<String, Object>> allLogs = getAuditLogs();
        List<Map<String, Object>> filtered = new ArrayList<>();

        for (Map<String, Object> entry : allLogs) {
            Object t = entry.get("target");
            if (t instanceof String && target.equalsIgnoreCase((String) t)) {
                filtered.add(entry);
            }
        }

        return filtered;
    }

    @Override
    public List<UUID> getAllPlayerUUIDs() {
        List<UUID> uuids = new ArrayList<>();
        // Players with a record in the warnings file (warnings, ban or mute) and players whose name
        // or IPs were logged in the IP tracking file are listed once each; invalid keys are skipped.
        for (Object playersObj : new Object[] {warningsConfig.get("players"), ipTrackingConfig.get("players")}) {
            if (!(playersObj instanceof Config)) {
                continue;
            }

            Config playersSection = (Config) playersObj;
            for (String key : playersSection.valueMap().keySet()) {
                try {
                    UUID uuid = UUID.fromString(key);
                    // Checking contains keeps first-seen order, so players from the warnings file
                    // come before those found only in the tracking file. Each check is linear,
                    // making the whole scan quadratic in the number of players.
                    if (!uuids.contains(uuid)) uuids.add(uuid);
                } catch (IllegalArgumentException ignored) {
                    // Invalid UUID, skip
                }
            }
        }

        return uuids;
    }

    /**
     * Turns every key under ips back into dotted form. It does not check expiry, so expired bans
     * that no isIPBanned call has cleared yet are still listed.
     */
    @Override
    public List<String> getAllBannedIPs() {
        List<String> ips = new ArrayList<>();
        Object ipsObj = ipBansConfig.get("ips");

        if (!(ipsObj instanceof Config)) {
            return ips;
        }

        Config ipsSection = (Config) ipsObj;
        for (String key : ipsSection.valueMap().keySet()) {
            ips.add(key.replace("_", "."));
        }

        return ips;
    }

    @Override
    public int purgeWarnings(long olderThanMs) {
        // A record is purged when its timestamp is before now minus olderThanMs. With olderThanMs
        // set to 30 days, a warning from 31 days ago goes and one from 29 days ago stays.
        long threshold = System.currentTimeMillis() - olderThanMs;
        int count = 0;

        Object playersObj = warningsConfig.get("players");
        if (!(playersObj instanceof Config)) {
            return 0;
        }
        Config playersSection = (Config) playersObj;
        // The keys are copied before the loop because the loop removes or replaces paths inside
        // this same section.
        for (String uuidStr : new ArrayList<>(playersSection.valueMap().keySet())) {
            UUID uuid = uuidFromString(uuidStr);
            if (uuid == null) continue;

            String path = "players." + uuidStr + ".warnings";
            List<Map<String, Object>> warnings = getWarningsList(uuid);
            if (warnings.isEmpty()) continue;

            List<Map<String, Object>> kept = new ArrayList<>();
            for (Map<String, Object> w : warnings) {
                Object tsObj = w.get("timestamp");
                // Warnings without a numeric timestamp are always kept. The count is of warnings
                // removed, not of players.
                if (tsObj instanceof Number && ((Number) tsObj).longValue() < threshold) {
                    count++;
                } else {
                    kept.add(w);
                }
            }

            if (kept.size() != warnings.size()) {
                // A player left with no warnings loses the warnings key entirely instead of
                // keeping an empty list.
                if (kept.isEmpty()) {
                    warningsConfig.remove(path);
                } else {
                    warningsConfig.set(path, toConfigList(kept));
                }
            }
        }

        // The file is saved once at the end, and only when something was removed.
        if (count > 0) warningsConfig.save();
        return count;
    }

    @Override
    public int purgeExpiredBans(long olderThanMs) {
        long threshold = System.currentTimeMillis() - olderThanMs;
        int count = 0;

        Object playersObj = warningsConfig.get("players");
        if (!(playersObj instanceof Config)) return 0;
        Config playersSection = (Config) playersObj;

        for (String uuidStr : new ArrayList<>(playersSection.valueMap().keySet())) {
            String banPath = "players." + uuidStr + ".ban";
            Object bannedObj = warningsConfig.get(banPath + ".banned");
            if (!(bannedObj instanceof Boolean) || !(Boolean) bannedObj) continue;

            Object expiresObj = warningsConfig.get(banPath + ".expires");
            Object timestampObj = warningsConfig.get(banPath + ".timestamp");
            long expires = expiresObj instanceof Number ? ((Number) expiresObj).longValue() : -1L;
            long timestamp = timestampObj instanceof Number ? ((Number) timestampObj).longValue() : 0L;

            // A temporary ban is purged once its expiry is before the cutoff. A permanent ban,
            // with expires exactly -1, is purged once it was issued before the cutoff, and one
            // with no timestamp is read as 0, so it is always purged. Other non-positive expiry
            // values are never purged here. For example, with a 30-day age, a permanent ban issued
            // 40 days ago is removed.
            boolean shouldPurge = false;
            if (expires > 0 && expires < threshold) shouldPurge = true;
            else if (expires == -1 && timestamp < threshold) shouldPurge = true;

            if (shouldPurge) {
                warningsConfig.remove(banPath);
                count++;
            }
        }

        if (count > 0) warningsConfig.save();
        return count;
    }

    /**
     * Applies the same cutoff rules as purgeExpiredBans to the mute tables.
     */
    @Override
    public int purgeExpiredMutes(long olderThanMs) {
        long threshold = System.currentTimeMillis() - olderThanMs;
        int count = 0;

        Object playersObj = warningsConfig.get("players");
        if (!(playersObj instanceof Config)) return 0;
        Config playersSection = (Config) playersObj;

        for (String uuidStr : new ArrayList<>(playersSection.valueMap().keySet())) {
            String mutePath = "players." + uuidStr + ".mute";
            Object mutedObj = warningsConfig.get(mutePath + ".muted");
            if (!(mutedObj instanceof Boolean) || !(Boolean) mutedObj) continue;

            Object expiresObj = warningsConfig.get(mutePath + ".expires");
            Object timestampObj = warningsConfig.get(mutePath + ".timestamp");
            long expires = expiresObj instanceof Number ? ((Number) expiresObj).longValue() : -1L;
            long timestamp = timestampObj instanceof Number ? ((Number) timestampObj).longValue() : 0L;

            boolean shouldPurge = false;
            if (expires > 0 && expires < threshold) shouldPurge = true;
            else if (expires == -1 && timestamp < threshold) shouldPurge = true;

            if (shouldPurge) {
                warningsConfig.remove(mutePath);
                count++;
            }
        }

        if (count > 0) warningsConfig.save();
        return count;
    }

    @Override
    public int purgeIPHistory(long olderThanMs) {
        long threshold = System.currentTimeMillis() - olderThanMs;
        int count = 0;

        Object playersObj = ipTrackingConfig.get("players");
        if (!(playersObj instanceof Config)) return 0;
        Config playersSection = (Config) playersObj;

        for (String uuidStr : new ArrayList<>(playersSection.valueMap().keySet())) {
            Object lastSeenObj = ipTrackingConfig.get("players." + uuidStr + ".last_seen");
            long lastSeen = lastSeenObj instanceof Number ? ((Number) lastSeenObj).longValue() : 0L;

            // Players whose last_seen is missing or zero are skipped. For the rest, only the IP
            // list is removed, while name and last_seen stay. The count is of players whose
            // history was cleared, not of addresses.
            if (lastSeen > 0 && lastSeen < threshold) {
                String ipPath = "players." + uuidStr + ".ips";
                Object ipsObj = ipTrackingConfig.get(ipPath);
                if (ipsObj instanceof List && !((List<?>) ipsObj).isEmpty()) {
                    ipTrackingConfig.remove(ipPath);
                    count++;
                }
            }
        }

        if (count > 0) ipTrackingConfig.save();
        return count;
    }

    @Override
    public int purgeAuditLog(long olderThanMs) {
        long threshold = System.currentTimeMillis() - olderThanMs;
        List<Map<String, Object>> allLogs = getAuditLogs();
        List<Map<String, Object>> kept = new ArrayList<>();
        int count = 0;

        for (Map<String, Object> entry : allLogs) {
            Object tsObj = entry.get("timestamp");
            if (tsObj instanceof Number && ((Number) tsObj).longValue() < threshold) {
                count++;
            } else {
                kept.add(entry);
            }
        }

        if (count > 0) {
            if (kept.isEmpty()) {
                auditConfig.remove("audit-log");
            } else {
                auditConfig.set("audit-log", toConfigList(kept));
            }
            auditConfig.save();
        }
        return count;
    }

    @Override
    public int purgeInactivePlayers(long inactiveSinceMs) {
        // Players come only from the tracking file. A missing last_seen reads as 0, so such
        // players fall below any cutoff that is still in the past.
        long threshold = System.currentTimeMillis() - inactiveSinceMs;
        int count = 0;

        Object playersObj = ipTrackingConfig.get("players");
        if (!(playersObj instanceof Config)) return 0;
        Config playersSection = (Config) playersObj;
        List<String> toRemove = new ArrayList<>();

        for (String uuidStr : playersSection.valueMap().keySet()) {
            Object lastSeenObj = ipTrackingConfig.get("players." + uuidStr + ".last_seen");
            long lastSeen = lastSeenObj instanceof Number ? ((Number) lastSeenObj).longValue() : 0L;

            if (lastSeen >= threshold) continue;

            // Skip if currently banned
            Object bannedObj = warningsConfig.get("players." + uuidStr + ".ban.banned");
            if (bannedObj instanceof Boolean && (Boolean) bannedObj) {
                Object banExpiresObj = warningsConfig.get("players." + uuidStr + ".ban.expires");
                long banExpires = banExpiresObj instanceof Number ? ((Number) banExpiresObj).longValue() : -1L;
                // A ban that is permanent, missing its expiry, or still running protects the
                // player from the purge. An expired ban does not.
                if (banExpires == -1 || banExpires > System.currentTimeMillis()) continue;
            }

            // Skip if currently muted
            Object mutedObj = warningsConfig.get("players." + uuidStr + ".mute.muted");
            if (mutedObj instanceof Boolean && (Boolean) mutedObj) {
                Object muteExpiresObj = warningsConfig.get("players." + uuidStr + ".mute.expires");
                long muteExpires = muteExpiresObj instanceof Number ? ((Number) muteExpiresObj).longValue() : -1L;
                if (muteExpires == -1 || muteExpires > System.currentTimeMillis()) continue;
            }

            toRemove.add(uuidStr);
        }

        // Candidates are gathered first and removed afterwards, so the section is not changed
        // while its key set is being iterated. Each removal drops the name index entry, the
        // warnings-file record and the tracking record.
        for (String uuidStr : toRemove) {
            Object nameObj = ipTrackingConfig.get("players." + uuidStr + ".name");
            if (nameObj instanceof String) {
                warningsConfig.remove("player-names." + ((String) nameObj).toLowerCase());
            }
            warningsConfig.remove("players." + uuidStr);
            ipTrackingConfig.remove("players." + uuidStr);
            count++;
        }

        if (count > 0) {
            warningsConfig.save();
            ipTrackingConfig.save();
        }
        return count;
    }

    // ========== Trusted IPs ==========

    @Override
    public void addTrustedIP(UUID playerUUID, String ip) {
        String path = "trusted-ips." + playerUUID.toString();
        List<String> ips = getTrustedIPs(playerUUID);
        if (!ips.contains(ip)) {
            ips.add(ip);
            warningsConfig.set(path, ips);
            warningsConfig.save();
        }
    }

    /**
     * getTrustedIPs returns a copy, so the removal is written back explicitly. The file is saved
     * only if the IP was actually in the list.
     */
    @Override
    public void removeTrustedIP(UUID playerUUID, String ip) {
        String path = "trusted-ips." + playerUUID.toString();
        List<String> ips = getTrustedIPs(playerUUID);
        if (ips.remove(ip)) {
            warningsConfig.set(path, ips);
            warningsConfig.save();
        }
    }

    /**
     * Always returns a fresh copy, or an empty list when nothing is stored, so callers may change
     * it without touching the config.
     */
    @Override
    public List<String> getTrustedIPs(UUID playerUUID) {
        String path = "trusted-ips." + playerUUID.toString();
        Object obj = warningsConfig.get(path);
        if (obj instanceof List) {
            return new ArrayList<>((List<String>) obj);
        }
        return new ArrayList<>();
    }

    @Override
    public boolean isTrustedIP(UUID playerUUID, String ip) {
        return getTrustedIPs(playerUUID).contains(ip);
    }

    @Override
    public void clearTrustedIPs(UUID playerUUID) {
        warningsConfig.remove("trusted-ips." + playerUUID.toString());
        warningsConfig.save();
    }

    /**
     * Returns null for a malformed key so that callers can skip it without a try block of their
     * own.
     */
    private UUID uuidFromString(String s) {
        try {
            return UUID.fromString(s);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Rebuilds each map as an in-memory Config, copying the entries one by one. Lists written back
     * after a filter are then made of the same nested tables that addWarning and addAuditLog
     * create.
     */
    private List<Object> toConfigList(List<? extends Map<String, Object>> maps) {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> map : maps) {
            Config cfg = Config.inMemory();
            for (Map.Entry<String, Object> e : map.entrySet()) {
                cfg.set(e.getKey(), e.getValue());
            }
            result.add(cfg);
        }
        return result;
    }
}
