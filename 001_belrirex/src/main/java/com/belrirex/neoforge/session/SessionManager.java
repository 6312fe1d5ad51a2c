package com.belrirex.neoforge.session;

import com.belrirex.neoforge.BelriRexMod;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Manages player sessions per IP address.
 * Tracks which IPs have how many active sessions.
 * Thread-safe implementation using ConcurrentHashMap.
 */
public class SessionManager {
    private static final String LOG_PREFIX = "[SessionManager] ";

    private final BelriRexMod mod;

    // IP -> (playerName -> SessionInfo)
    // Using ConcurrentHashMap for thread safety
    private final Map<String, ConcurrentHashMap<String, SessionInfo>> ipToSessions;

    public SessionManager(BelriRexMod mod) {
        this.mod = mod;
        this.ipToSessions = new ConcurrentHashMap<>();
    }

    /**
     * Check if a player can connect from this IP.
     * Returns true if:
     * - IP has no active sessions, OR
     * - IP has fewer than maxAccounts active sessions, OR
     * - This player already has an active session (reconnection)
     */
    public synchronized boolean canConnect(String ip, String playerName, UUID uuid, int maxAccounts) {
        // Null input refuses the connection instead of throwing.
        if (ip == null || playerName == null || uuid == null) {
            mod.getLogger().warn(LOG_PREFIX + "Null parameters in canConnect check");
            return false;
        }

        // Example: with maxAccounts 3, a third new name on an IP that has two passes, and a fourth
        // new name is refused. An empty IP admits the first session even when maxAccounts is 0 or
        // less.
        ConcurrentHashMap<String, SessionInfo> sessions = ipToSessions.get(ip);

        // No active sessions from this IP
        if (sessions == null || sessions.isEmpty()) {
            return true;
        }

        // This player already has a session (reconnection)
        if (sessions.containsKey(playerName)) {
            // A reconnect bypasses the limit because addSession with the same name replaces the
            // entry, so the count does not grow.
            return true;
        }

        // Check if we've reached the limit
        return sessions.size() < maxAccounts;
    }

    /**
     * Add a new session for a player from this IP
     */
    public synchronized void addSession(String ip, String playerName, UUID uuid) {
        if (ip == null || playerName == null || uuid == null) {
            mod.getLogger().warn(LOG_PREFIX + "Attempted to add session with null parameters");
            return;
        }

        // Keyed by playerName, so adding the same name again replaces its entry and resets its
        // connection time rather than adding a second session.
        ipToSessions.computeIfAbsent(ip, k -> new ConcurrentHashMap<>())
            .put(playerName, new SessionInfo(playerName, uuid, System.currentTimeMillis()));

        mod.getLogger().info(LOG_PREFIX + "Session added: " + playerName + " from " + ip + " (Total sessions from this IP: " + ipToSessions.get(ip).size() + ")");
    }

    /**
     * Remove a session when a player disconnects
     */
    public synchronized void removeSession(String ip, String playerName) {
        if (ip == null || playerName == null) {
            mod.getLogger().warn(LOG_PREFIX + "Attempted to remove session with null parameters");
            return;
        }

        ConcurrentHashMap<String, SessionInfo> sessions = ipToSessions.get(ip);
        if (sessions != null) {
            // Removing a name that is not present does nothing; an unknown IP is ignored entirely.
            sessions.remove(playerName);
            mod.getLogger().info(LOG_PREFIX + "Session removed: " + playerName + " from " + ip);

            // Clean up empty entries
            if (sessions.isEmpty()) {
                // Dropping empty maps keeps the outer map limited to IPs with live sessions, and
                // getSessionCount then reports 0 for this IP.
                ipToSessions.remove(ip);
                mod.getLogger().info(LOG_PREFIX + "No more sessions from " + ip + ", removed IP entry");
            }
        }
    }

    /**
     * Get the number of active sessions from this IP
     */
    public int getSessionCount(String ip) {
        // Not synchronized; the count read here can lag an add or remove that is running at the
        // same moment.
        ConcurrentHashMap<String, SessionInfo> sessions = ipToSessions.get(ip);
        return sessions == null ? 0 : sessions.size();
    }

    /**
     * Get the oldest (earliest) session from this IP
     * Returns empty Optional if IP has no sessions
     */
    public Optional<SessionInfo> getOldestSession(String ip) {
        ConcurrentHashMap<String, SessionInfo> sessions = ipToSessions.get(ip);
        if (sessions == null || sessions.isEmpty()) {
            return Optional.empty();
        }

        // On equal connection times, the result is whichever entry the map yields first, and that
        // order is not defined.
        return sessions.values().stream()
            .min((s1, s2) -> Long.compare(s1.getConnectionTime(), s2.getConnectionTime()));
    }

    /**
     * Kick the oldest session from this IP
     * Used when we need to make room for a new connection
     */
    public synchronized Optional<String> kickOldestSession(String ip, BelriRexMod mod) {
        // Runs under this object's lock. removeSession re-enters that lock, which Java's reentrant
        // monitors allow.
        Optional<SessionInfo> oldestSession = getOldestSession(ip);
        if (!oldestSession.isPresent()) {
            return Optional.empty();
        }

        SessionInfo session = oldestSession.get();
        String playerName = session.getPlayerName();

        // Get the player and kick them
        if (mod.getServer() != null) {
            // Lookup is by name, so this finds whoever is online under that name.
            ServerPlayer player = mod.getServer().getPlayerList().getPlayerByName(playerName);
            if (player != null) {
                // {max} in the configured message becomes the per-IP account limit from config.
                String kickMessage = mod.getConfigManager().getAccountLimitKickedMessage()
                    .replace("{max}", String.valueOf(mod.getConfigManager().getAccountPerIPMax()));

                player.connection.disconnect(Component.literal(kickMessage));

                // Remove from sessions
                removeSession(ip, playerName);

                mod.getLogger().info(LOG_PREFIX + "Kicked oldest session: " + playerName + " from " + ip);
                return Optional.of(playerName);
            }
        }

        // If we can't find the player, still remove from sessions
        removeSession(ip, playerName);
        // Empty here means no one was disconnected, although the tracked entry was still dropped;
        // callers see the same result as for an IP with no sessions.
        return Optional.empty();
    }

    /**
     * Clear all sessions
     */
    public synchronized void clearAll() {
        // Only forgets the tracking; no player is disconnected.
        ipToSessions.clear();
        mod.getLogger().info(LOG_PREFIX + "All sessions cleared");
    }
}
