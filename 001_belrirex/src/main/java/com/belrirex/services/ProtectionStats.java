package com.belrirex.services;

import com.belrirex.BelriRex;
import com.belrirex.lib.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

/**
 * Service for tracking and managing protection statistics.
 * Handles statistics collection, file persistence, and automatic saving.
 */
public class ProtectionStats {
    private final BelriRex plugin;
    private final File statsFile;
    /**
     * A single worker thread runs auto-saves, async saves and snapshots one at a time, in the
     * order they were queued.
     */
    private final ScheduledExecutorService scheduler;

    // Statistics counters
    private final AtomicLong totalConnections = new AtomicLong(0);
    private final AtomicLong blockedConnections = new AtomicLong(0);
    private final AtomicLong allowedConnections = new AtomicLong(0);
    private final AtomicLong whitelistedBypasses = new AtomicLong(0);
    private final AtomicLong apiFailures = new AtomicLong(0);

    // Threat-specific counters
    private final AtomicLong vpnBlocks = new AtomicLong(0);
    private final AtomicLong proxyBlocks = new AtomicLong(0);
    private final AtomicLong torBlocks = new AtomicLong(0);
    private final AtomicLong maliciousBlocks = new AtomicLong(0);

    // Geographic statistics
    private final Map<String, AtomicLong> countryStats = new ConcurrentHashMap<>();

    // Performance tracking
    private final AtomicLong totalApiResponseTime = new AtomicLong(0);
    private final AtomicLong apiRequestCount = new AtomicLong(0);

    // Session tracking
    private final long sessionStartTime;
    /**
     * A new ID is made on every construction and is never read back from the file, unlike the
     * counters.
     */
    private final String sessionId;

    // Configuration
    private static final int AUTO_SAVE_INTERVAL_MINUTES = 5;
    private static final String STATS_FILENAME = "protection-stats.json";

    /**
     * Constructor initializes the statistics service.
     */
    public ProtectionStats(BelriRex plugin) {
        // Counters are loaded before auto-save is scheduled, so no save can write zeroed counters
        // over the file before its stored values are read.
        this.plugin = plugin;
        this.statsFile = new File(plugin.getDataFolder(), STATS_FILENAME);
        this.sessionStartTime = System.currentTimeMillis();
        this.sessionId = generateSessionId();

        // Create scheduler with daemon threads
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "BelriRex-Stats-Saver");
            // Daemon, so this thread never keeps the JVM alive if shutdown() is not reached.
            thread.setDaemon(true);
            return thread;
        });

        // Load existing statistics
        loadStatistics();

        // Schedule automatic saving
        scheduleAutoSave();

        plugin.debug("Protection statistics initialized with session ID: " + sessionId);
    }

    /**
     * Generates a unique session ID.
     */
    private String generateSessionId() {
        // Gives for example "session-<millis>-3f2": the random part is 0 to fffe in hex and has no
        // zero padding.
        return "session-" + System.currentTimeMillis() + "-" +
                Integer.toHexString((int)(Math.random() * 0xFFFF));
    }

    /**
     * Schedules automatic saving of statistics.
     */
    private void scheduleAutoSave() {
        // scheduleAtFixedRate suppresses all later runs once a run throws, so every failure is
        // caught inside the task. The first save happens one interval (5 minutes) after
        // construction.
        scheduler.scheduleAtFixedRate(() -> {
            try {
                saveStatistics();
                plugin.debug("Auto-saved protection statistics");
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to auto-save statistics", e);
            }
        }, AUTO_SAVE_INTERVAL_MINUTES, AUTO_SAVE_INTERVAL_MINUTES, TimeUnit.MINUTES);
    }

    /**
     * Records a total connection attempt.
     */
    public void recordConnection() {
        totalConnections.incrementAndGet();
    }

    /**
     * Records a blocked connection with threat type and country.
     */
    public void recordBlock(IpCheckService.IpCheckResult.ThreatType threatType, String country) {
        // threatType must not be null; switching on a null enum throws NullPointerException.
        blockedConnections.incrementAndGet();

        // Track specific threat types
        switch (threatType) {
            // Only these four types have their own counter; any other type is counted in
            // blockedConnections alone.
            case VPN -> vpnBlocks.incrementAndGet();
            case PROXY -> proxyBlocks.incrementAndGet();
            case TOR -> torBlocks.incrementAndGet();
            case MALICIOUS -> maliciousBlocks.incrementAndGet();
        }

        // Track country statistics (limit to prevent memory issues)
        if (country != null && !country.equals("Unknown")
                && (countryStats.size() < 50 || countryStats.containsKey(country))) {
            // At most 50 distinct countries are tracked. Once that many are present, new countries
            // are dropped while tracked ones keep counting. Null and "Unknown" are never keys, so
            // "Unknown" stays free as the empty result of getMostBlockedCountry.
            countryStats.computeIfAbsent(country, k -> new AtomicLong(0)).incrementAndGet();
        }

        plugin.debug("Recorded block: " + threatType + " from " + country);
    }

    /**
     * Records an allowed connection with country.
     */
    public void recordAllow(String country) {
        allowedConnections.incrementAndGet();

        // Track country statistics (limit to prevent memory issues)
        if (country != null && !country.equals("Unknown")
                && (countryStats.size() < 50 || countryStats.containsKey(country))) {
            // This shares countryStats and the 50-country limit with recordBlock, so each country
            // count mixes blocked and allowed connections.
            countryStats.computeIfAbsent(country, k -> new AtomicLong(0)).incrementAndGet();
        }
    }

    /**
     * Records a whitelist bypass.
     */
    public void recordWhitelistBypass() {
        whitelistedBypasses.incrementAndGet();
        plugin.debug("Recorded whitelist bypass");
    }

    /**
     * Records an API failure.
     */
    public void recordApiFailure() {
        apiFailures.incrementAndGet();
        plugin.debug("Recorded API failure");
    }

    /**
     * Records API response time for performance tracking.
     */
    public void recordApiResponseTime(long responseTimeMs) {
        totalApiResponseTime.addAndGet(responseTimeMs);
        apiRequestCount.incrementAndGet();
    }

    /**
     * Loads statistics from the statistics file.
     */
    public void loadStatistics() {
        // A missing file is a normal first start, and all counters stay at zero.
        if (!statsFile.exists()) {
            plugin.debug("No existing statistics file found, starting fresh");
            return;
        }

        try {
            String content = Files.readString(statsFile.toPath(), StandardCharsets.UTF_8);
            JSONObject json = new JSONObject(content);

            // Keys missing from the file default to 0, so a file without a newer counter still
            // loads. Only raw counters are read back; blockRate and averageApiResponseTime are
            // recomputed, not loaded.
            JSONObject current = json.optJSONObject("current");
            if (current != null) {
                // Load current statistics
                totalConnections.set(current.optLong("totalConnections", 0));
                blockedConnections.set(current.optLong("blockedConnections", 0));
                allowedConnections.set(current.optLong("allowedConnections", 0));
                whitelistedBypasses.set(current.optLong("whitelistedBypasses", 0));
                apiFailures.set(current.optLong("apiFailures", 0));

                // Load threat-specific stats
                vpnBlocks.set(current.optLong("vpnBlocks", 0));
                proxyBlocks.set(current.optLong("proxyBlocks", 0));
                torBlocks.set(current.optLong("torBlocks", 0));
                maliciousBlocks.set(current.optLong("maliciousBlocks", 0));

                // Load performance stats
                totalApiResponseTime.set(current.optLong("totalApiResponseTime", 0));
                apiRequestCount.set(current.optLong("apiRequestCount", 0));

                // Load country statistics
                JSONObject countries = current.optJSONObject("countryStats");
                if (countries != null) {
                    for (String country : countries.keySet()) {
                        // Loaded entries replace any in memory and are not checked against the
                        // 50-country limit.
                        countryStats.put(country, new AtomicLong(countries.getLong(country)));
                    }
                }
            }

            plugin.debug("Loaded protection statistics from file");
        } catch (Exception e) {
            // A read or parse failure is only logged, and counters keep whatever values were set
            // before it.
            plugin.getLogger().log(Level.WARNING, "Failed to load statistics from file", e);
        }
    }

    /**
     * Saves statistics to the statistics file.
     */
    public synchronized void saveStatistics() {
        try {
            // Ensure data folder exists
            if (!plugin.getDataFolder().exists()) {
                // FileWriter does not create parent directories, so the folder must exist before
                // the temp file is written.
                plugin.getDataFolder().mkdirs();
            }

            JSONObject json = new JSONObject();

            // Metadata section
            JSONObject meta = new JSONObject();
            // lastUpdated is ISO-8601 in UTC, while the "Formatted" values use the system default
            // time zone.
            meta.put("lastUpdated", Instant.now().toString());
            meta.put("lastUpdatedFormatted", getCurrentTimestamp());
            meta.put("pluginVersion", plugin.getDescription().getVersion());
            meta.put("currentSessionId", sessionId);
            meta.put("sessionStartTime", Instant.ofEpochMilli(sessionStartTime).toString());
            json.put("metadata", meta);

            // Current statistics
            JSONObject current = new JSONObject();
            current.put("totalConnections", totalConnections.get());
            current.put("blockedConnections", blockedConnections.get());
            current.put("allowedConnections", allowedConnections.get());
            current.put("whitelistedBypasses", whitelistedBypasses.get());
            current.put("apiFailures", apiFailures.get());

            // Threat-specific statistics
            current.put("vpnBlocks", vpnBlocks.get());
            current.put("proxyBlocks", proxyBlocks.get());
            current.put("torBlocks", torBlocks.get());
            current.put("maliciousBlocks", maliciousBlocks.get());

            // Performance metrics
            current.put("totalApiResponseTime", totalApiResponseTime.get());
            current.put("apiRequestCount", apiRequestCount.get());
            // These derived values are written for readers of the file only; loadStatistics never
            // reads them back.
            current.put("blockRate", getBlockRate());
            current.put("averageApiResponseTime", getAverageApiResponseTime());

            // Country statistics
            JSONObject countries = new JSONObject();
            for (Map.Entry<String, AtomicLong> entry : countryStats.entrySet()) {
                countries.put(entry.getKey(), entry.getValue().get());
            }
            current.put("countryStats", countries);

            json.put("current", current);

            // Current session info
            JSONObject session = new JSONObject();
            session.put("sessionId", sessionId);
            session.put("startTime", Instant.ofEpochMilli(sessionStartTime).toString());
            // Whole seconds, truncated: 90,500 ms of uptime gives 90.
            session.put("uptimeSeconds", (System.currentTimeMillis() - sessionStartTime) / 1000);
            session.put("startTimeFormatted", formatTimestamp(sessionStartTime));
            json.put("currentSession", session);

            // Write to temporary file first, then replace the stats file
            File tempFile = new File(statsFile.getParent(), statsFile.getName() + ".tmp");
            try (FileWriter writer = new FileWriter(tempFile, StandardCharsets.UTF_8)) {
                writer.write(json.toString(2));
            }

            // Replace the old file with the temporary one
            if (statsFile.exists()) {
                // File.renameTo can fail on some platforms when the target exists, so the old file
                // is removed first.
                statsFile.delete();
            }
            if (!tempFile.renameTo(statsFile)) {
                throw new IOException("Could not rename " + tempFile + " to " + statsFile);
            }

            plugin.debug("Saved protection statistics to file");
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Failed to save statistics to file", e);
        }
    }

    /**
     * Asynchronously saves statistics.
     */
    public void saveStatisticsAsync() {
        // Must not be called after shutdown(); execute on a shut-down executor throws
        // RejectedExecutionException.
        scheduler.execute(() -> {
            try {
                saveStatistics();
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to save statistics", e);
            }
        });
    }

    /**
     * Creates a historical snapshot of current statistics.
     */
    public void createHistoricalSnapshot(String reason) {
        // The values are read now, so a reset right after this call does not change them.
        JSONObject snapshot = new JSONObject();
        snapshot.put("timestamp", Instant.now().toString());
        snapshot.put("reason", reason);
        snapshot.put("sessionId", sessionId);
        snapshot.put("totalConnections", totalConnections.get());
        snapshot.put("blockedConnections", blockedConnections.get());
        snapshot.put("allowedConnections", allowedConnections.get());
        snapshot.put("blockRate", getBlockRate());

        // The file is written on the stats thread, after any save queued earlier. The same
        // post-shutdown rule as saveStatisticsAsync applies.
        scheduler.execute(() -> {
            try {
                File historyDir = new File(plugin.getDataFolder(), "stats-history");
                if (!historyDir.exists()) {
                    historyDir.mkdirs();
                }

                // Colons and the space are replaced to give a portable file name: "yyyy-MM-dd
                // HH:mm:ss" becomes "yyyy-MM-dd_HH-mm-ss".
                String timestamp = getCurrentTimestamp().replace(":", "-").replace(" ", "_");
                File snapshotFile = new File(historyDir, "stats-snapshot-" + timestamp + ".json");

                try (FileWriter writer = new FileWriter(snapshotFile, StandardCharsets.UTF_8)) {
                    writer.write(snapshot.toString(2));
                }

                plugin.debug("Created historical snapshot: " + reason);
            } catch (Exception e) {
                plugin.debug("Failed to create historical snapshot", e);
            }
        });
    }

    /**
     * Gets current timestamp formatted.
     */
    private String getCurrentTimestamp() {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault())
            .format(Instant.now());
    }

    /**
     * Formats a timestamp in milliseconds to readable format.
     */
    private String formatTimestamp(long timestampMs) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            .withZone(ZoneId.systemDefault())
            .format(Instant.ofEpochMilli(timestampMs));
    }

    /**
     * Shuts down the statistics service.
     */
    public void shutdown() {
        try {
            // The snapshot is queued before scheduler.shutdown(), because execute would reject it
            // afterwards. Tasks queued before shutdown still run, while the periodic auto-save is
            // cancelled.
            createHistoricalSnapshot("Server shutdown");
            // Saved on the calling thread, so the final state is written even if the scheduler
            // does not finish within the wait below.
            saveStatistics();
            scheduler.shutdown();
            // This waits up to 5 seconds for queued work such as the snapshot; after that,
            // remaining tasks are interrupted and dropped.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
            plugin.debug("Protection statistics service shut down");
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, "Error shutting down statistics service", e);
        }
    }

    // Getter methods for statistics display
    public long getTotalConnections() { return totalConnections.get(); }
    public long getBlockedConnections() { return blockedConnections.get(); }
    public long getAllowedConnections() { return allowedConnections.get(); }
    public long getWhitelistedBypasses() { return whitelistedBypasses.get(); }
    public long getApiFailures() { return apiFailures.get(); }

    // Threat-specific getters
    public long getVpnBlocks() { return vpnBlocks.get(); }
    public long getProxyBlocks() { return proxyBlocks.get(); }
    public long getTorBlocks() { return torBlocks.get(); }
    public long getMaliciousBlocks() { return maliciousBlocks.get(); }

    /**
     * Calculates the current block rate percentage.
     * @return Block rate as percentage (0-100)
     */
    public double getBlockRate() {
        long total = totalConnections.get();
        if (total == 0) return 0.0;
        // Percentage of all recorded connections: 3 blocked out of 12 gives 25.0. The zero check
        // avoids a NaN or infinite result before any connection is recorded.
        return (blockedConnections.get() * 100.0) / total;
    }

    /**
     * Calculates the average API response time in milliseconds.
     * @return Average response time in ms, or 0 if no requests recorded
     */
    public double getAverageApiResponseTime() {
        long requests = apiRequestCount.get();
        if (requests == 0) return 0.0;
        // Mean in milliseconds: 450 ms over 3 requests gives 150.0.
        return (double) totalApiResponseTime.get() / requests;
    }

    /**
     * Gets total API request count.
     * @return Total number of API requests made
     */
    public long getApiRequestCount() {
        return apiRequestCount.get();
    }

    /**
     * Gets the country with the most recorded connections (blocked and allowed).
     * @return Country name with the highest count, or "Unknown" if no data
     */
    public String getMostBlockedCountry() {
        // Countries are ranked by their combined blocked and allowed count. "Unknown" comes back
        // only when no country has been recorded, since it is never stored as a key.
        return countryStats.entrySet().stream()
                .max(Map.Entry.comparingByValue((a, b) -> Long.compare(a.get(), b.get())))
                .map(Map.Entry::getKey)
                .orElse("Unknown");
    }

    /**
     * Gets country statistics as a map.
     * @param limit Maximum number of countries to return
     * @return Map of country names to recorded connection counts, highest count first
     */
    public Map<String, Long> getTopCountries(int limit) {
        Map<String, Long> result = new LinkedHashMap<>();
        // limit must not be negative; Stream.limit throws IllegalArgumentException for it.
        countryStats.entrySet().stream()
                .sorted(Map.Entry.comparingByValue((a, b) -> Long.compare(b.get(), a.get())))
                .limit(limit)
                .forEach(entry -> result.put(entry.getKey(), entry.getValue().get()));
        return result;
    }

    /**
     * Resets all statistics (useful for admin commands).
     */
    public void resetStats() {
        // Create a snapshot before reset
        createHistoricalSnapshot("Statistics reset by admin");

        totalConnections.set(0);
        blockedConnections.set(0);
        allowedConnections.set(0);
        whitelistedBypasses.set(0);
        apiFailures.set(0);

        vpnBlocks.set(0);
        proxyBlocks.set(0);
        torBlocks.set(0);
        maliciousBlocks.set(0);

        totalApiResponseTime.set(0);
        apiRequestCount.set(0);

        // The reset lives only in memory until the queued save below rewrites the file; without
        // that save, the next start would reload the old values.
        countryStats.clear();

        // Save the reset stats immediately
        saveStatisticsAsync();

        plugin.debug("Protection statistics reset");
    }

    /**
     * Gets a formatted statistics summary for display.
     * @return Formatted string with key statistics
     */
    public String getStatsSummary() {
        return String.format(
                "Protection Stats: %d total, %d blocked (%.1f%%), %d allowed, %d bypassed, %d API failures, %.1fms avg response",
                getTotalConnections(),
                getBlockedConnections(),
                getBlockRate(),
                getAllowedConnections(),
                getWhitelistedBypasses(),
                getApiFailures(),
                getAverageApiResponseTime()
        );
    }

    /**
     * Gets the statistics file for direct access if needed.
     * @return The statistics file
     */
    public File getStatsFile() {
        return statsFile;
    }

    /**
     * Gets the uptime for this session in seconds.
     */
    public long getSessionUptimeSeconds() {
        // Truncated to whole seconds, the same as uptimeSeconds in the saved file.
        return (System.currentTimeMillis() - sessionStartTime) / 1000;
    }

    /**
     * Gets the current session ID.
     */
    public String getSessionId() {
        return sessionId;
    }
}
