package com.belrirex.services;

import com.belrirex.BelriRex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Service for managing the whitelist of player UUIDs that bypass all BelriRex checks.
 * Handles persistent storage and provides thread-safe operations.
 */
public class WhitelistService {
    private final BelriRex plugin;
    private final Set<UUID> whitelist;
    /**
     * Kept only in memory and never written to a file.
     */
    private final Set<UUID> processedPlayers;
    /**
     * Guards every whitelist file read and write; the in-memory set is concurrent and is used
     * without this lock.
     */
    private final Object fileLock = new Object();

    /**
     * Constructor initializes the whitelist service.
     * @param plugin BelriRex instance
     */
    public WhitelistService(BelriRex plugin) {
        this.plugin = plugin;
        this.whitelist = ConcurrentHashMap.newKeySet();
        this.processedPlayers = ConcurrentHashMap.newKeySet();
    }

    /**
     * Checks if a player UUID is whitelisted.
     * @param uuid Player UUID
     * @return true if whitelisted, false otherwise
     */
    public boolean isWhitelisted(UUID uuid) {
        // uuid must not be null, because a ConcurrentHashMap key set throws NullPointerException
        // on contains(null). The same applies to each element passed to containsAny.
        return whitelist.contains(uuid);
    }

    /**
     * Adds a player UUID to the whitelist.
     * @param uuid Player UUID to add
     * @return true if successfully added, false if already whitelisted
     */
    public boolean addToWhitelist(UUID uuid) {
        if (uuid == null) {
            plugin.debug("Attempted to add null UUID to whitelist");
            return false;
        }

        // The file is rewritten only when the set changed. The returned future is not awaited, so
        // true means added in memory, not yet saved.
        boolean added = whitelist.add(uuid);
        if (added) {
            plugin.debug("Added player to whitelist: " + uuid);
            // Save whitelist asynchronously
            saveWhitelistAsync();
        }
        return added;
    }

    /**
     * Removes a player UUID from the whitelist.
     * @param uuid Player UUID to remove
     * @return true if successfully removed, false if not in whitelist
     */
    public boolean removeFromWhitelist(UUID uuid) {
        if (uuid == null) {
            plugin.debug("Attempted to remove null UUID from whitelist");
            return false;
        }

        boolean removed = whitelist.remove(uuid);
        if (removed) {
            plugin.debug("Removed player from whitelist: " + uuid);
            // Save whitelist asynchronously
            saveWhitelistAsync();
        }
        return removed;
    }

    /**
     * Gets a copy of the current whitelist.
     * @return Set of whitelisted UUIDs
     */
    public Set<UUID> getWhitelist() {
        // Returns a copy, so callers can change it without touching the whitelist.
        return new HashSet<>(whitelist);
    }

    /**
     * Gets the current size of the whitelist.
     * @return Number of whitelisted players
     */
    public int getWhitelistSize() {
        return whitelist.size();
    }

    /**
     * Checks if a player has already been processed this session.
     * @param uuid Player UUID
     * @return true if already processed, false otherwise
     */
    public boolean isPlayerProcessed(UUID uuid) {
        return processedPlayers.contains(uuid);
    }

    /**
     * Marks a player as processed.
     * @param uuid Player UUID
     */
    public void markPlayerProcessed(UUID uuid) {
        if (uuid != null) {
            processedPlayers.add(uuid);
            plugin.debug("Marked player as processed: " + uuid);
        }
    }

    /**
     * Removes a player from the processed players cache, so the next login is checked again.
     * @param uuid Player UUID
     */
    public void unmarkPlayerProcessed(UUID uuid) {
        if (uuid != null) {
            processedPlayers.remove(uuid);
        }
    }

    /**
     * Clears the processed players cache.
     */
    public void clearProcessedPlayers() {
        processedPlayers.clear();
        plugin.debug("Cleared processed players cache");
    }

    /**
     * Loads the whitelist from file asynchronously.
     * @return CompletableFuture that completes when loading is done
     */
    public CompletableFuture<Void> loadWhitelistAsync() {
        // loadWhitelistSync and saveWhitelistSync take no lock themselves; every caller must hold
        // fileLock.
        return CompletableFuture.runAsync(() -> {
            synchronized (fileLock) {
                loadWhitelistSync();
            }
        }, plugin.getExecutorService());
    }

    /**
     * Saves the whitelist to file asynchronously.
     * @return CompletableFuture that completes when saving is done
     */
    public CompletableFuture<Void> saveWhitelistAsync() {
        return CompletableFuture.runAsync(() -> {
            synchronized (fileLock) {
                saveWhitelistSync();
            }
        }, plugin.getExecutorService());
    }

    /**
     * Loads the whitelist from file synchronously.
     * Should only be called from async methods.
     */
    private void loadWhitelistSync() {
        File file = new File(plugin.getDataFolder(), "whitelist.txt");
        if (!file.exists()) {
            plugin.debug("Whitelist file does not exist, starting with empty whitelist");
            return;
        }

        int loadedCount = 0;
        int errorCount = 0;

        // Entries are added to the current set rather than replacing it, so UUIDs already in
        // memory stay after a load.
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Blank lines and lines starting with # are skipped, matching the header that
                // saveWhitelistSync writes.
                if (!line.isEmpty() && !line.startsWith("#")) {
                    try {
                        UUID uuid = UUID.fromString(line);
                        whitelist.add(uuid);
                        loadedCount++;
                    } catch (IllegalArgumentException e) {
                        errorCount++;
                        plugin.debug("Invalid UUID in whitelist file: " + line);
                    }
                }
            }

            plugin.getLogger().info(String.format("Loaded %d players from whitelist (%d errors)",
                    loadedCount, errorCount));

        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load whitelist from file", e);
        }
    }

    /**
     * Saves the whitelist to file synchronously.
     * Writes to a temporary file first and keeps a backup of the previous file.
     */
    private void saveWhitelistSync() {
        // Ensure data folder exists
        File dataFolder = plugin.getDataFolder();
        // An existing folder counts as success, and mkdirs is tried only when the folder is
        // missing.
        if (!dataFolder.exists() && !dataFolder.mkdirs()) {
            plugin.getLogger().severe("Failed to create plugin data folder");
            return;
        }

        File file = new File(dataFolder, "whitelist.txt");

        File backupFile = new File(dataFolder, "whitelist.txt.backup");
        File tempFile = new File(dataFolder, "whitelist.txt.tmp");

        try {
            // Write to temporary file first
            try (PrintWriter writer = new PrintWriter(new FileWriter(tempFile))) {
                writer.println("# BelriRex Whitelist");
                writer.println("# Generated on: " + new Date());
                writer.println("# Format: One UUID per line");
                writer.println();

                // Iteration over the concurrent set is weakly consistent: a change made during the
                // write may or may not appear, and that change queues its own save.
                for (UUID uuid : whitelist) {
                    writer.println(uuid.toString());
                }
            }

            // Create backup of existing file
            if (file.exists()) {
                // The backup copies the previous file before the move replaces it. A failed backup
                // is only logged, and the save still goes ahead.
                try {
                    Files.copy(file.toPath(), backupFile.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    plugin.debug("Created whitelist backup");
                } catch (IOException e) {
                    plugin.getLogger().log(Level.WARNING, "Failed to create whitelist backup", e);
                }
            }

            // Move from temp to actual file
            Files.move(tempFile.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);

            plugin.debug("Saved whitelist with " + whitelist.size() + " players");

        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to save whitelist to file", e);

            // Clean up temp file
            if (tempFile.exists() && !tempFile.delete()) {
                plugin.getLogger().warning("Failed to delete temporary whitelist file");
            }
        }
    }

    /**
     * Validates and repairs the whitelist file if necessary.
     * @return CompletableFuture that completes with true if validation passed
     */
    public CompletableFuture<Boolean> validateAndRepairWhitelist() {
        return CompletableFuture.supplyAsync(() -> {
            synchronized (fileLock) {
                return validateWhitelistSync();
            }
        }, plugin.getExecutorService());
    }

    /**
     * Validates the whitelist file synchronously.
     * @return true if validation passed or repair was successful
     */
    private boolean validateWhitelistSync() {
        File file = new File(plugin.getDataFolder(), "whitelist.txt");
        if (!file.exists()) {
            return true; // Non-existent file is valid (empty whitelist)
        }

        Set<UUID> validUuids = new HashSet<>();
        int totalLines = 0;
        int validLines = 0;

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                totalLines++;
                line = line.trim();

                // Blank and comment lines count as valid, so only lines with an unparsable UUID
                // trigger a repair.
                if (line.isEmpty() || line.startsWith("#")) {
                    validLines++;
                    continue;
                }

                try {
                    UUID uuid = UUID.fromString(line);
                    validUuids.add(uuid);
                    validLines++;
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("Invalid UUID found in whitelist: " + line);
                }
            }

            // If we found invalid UUIDs, repair the file
            if (validLines != totalLines) {
                // Repair calls saveWhitelistSync directly because fileLock is already held here;
                // saveWhitelistAsync would run on another thread only after this lock is released.
                plugin.getLogger().info(String.format("Repairing whitelist: %d/%d lines were valid",
                        validLines, totalLines));

                // Update in-memory whitelist with only valid UUIDs
                whitelist.clear();
                // After repair, memory holds exactly the valid UUIDs read from the file.
                whitelist.addAll(validUuids);

                // Save the repaired whitelist
                saveWhitelistSync();
            } else {
                plugin.debug("Whitelist validation passed");
            }

            // A repaired file also returns true; false only means the file could not be read.
            return true;

        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to validate whitelist", e);
            return false;
        }
    }

    /**
     * Clears all entries from the whitelist.
     * Use with caution!
     */
    public void clearWhitelist() {
        whitelist.clear();
        plugin.debug("Whitelist cleared");
        // This save copies the previous file to whitelist.txt.backup before replacing it with an
        // empty list.
        saveWhitelistAsync();
    }

    /**
     * Adds multiple UUIDs to the whitelist.
     * @param uuids Set of UUIDs to add
     * @return Number of UUIDs actually added (duplicates not counted)
     */
    public int addMultipleToWhitelist(Set<UUID> uuids) {
        if (uuids == null || uuids.isEmpty()) {
            return 0;
        }

        int addedCount = 0;
        for (UUID uuid : uuids) {
            // Null elements are skipped, and one save covers the whole batch instead of one save
            // per UUID.
            if (uuid != null && whitelist.add(uuid)) {
                addedCount++;
            }
        }

        if (addedCount > 0) {
            plugin.debug("Added " + addedCount + " players to whitelist");
            saveWhitelistAsync();
        }

        return addedCount;
    }

    /**
     * Removes multiple UUIDs from the whitelist.
     * @param uuids Set of UUIDs to remove
     * @return Number of UUIDs actually removed
     */
    public int removeMultipleFromWhitelist(Set<UUID> uuids) {
        if (uuids == null || uuids.isEmpty()) {
            return 0;
        }

        int removedCount = 0;
        for (UUID uuid : uuids) {
            // Same rules as addMultipleToWhitelist: nulls are skipped and one save covers the
            // batch.
            if (uuid != null && whitelist.remove(uuid)) {
                removedCount++;
            }
        }

        if (removedCount > 0) {
            plugin.debug("Removed " + removedCount + " players from whitelist");
            saveWhitelistAsync();
        }

        return removedCount;
    }

    /**
     * Checks if any of the provided UUIDs are whitelisted.
     * @param uuids Set of UUIDs to check
     * @return true if any are whitelisted, false otherwise
     */
    public boolean containsAny(Set<UUID> uuids) {
        if (uuids == null || uuids.isEmpty()) {
            return false;
        }

        for (UUID uuid : uuids) {
            if (whitelist.contains(uuid)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets statistics about the whitelist.
     * @return Formatted statistics string
     */
    public String getWhitelistStats() {
        return String.format("Whitelist Stats: %d players whitelisted, %d processed this session",
                whitelist.size(), processedPlayers.size());
    }

    /**
     * Performs maintenance on the whitelist.
     */
    public void performMaintenance() {
        plugin.debug("Performing whitelist maintenance");

        // Clear old processed players cache if it's getting large
        if (processedPlayers.size() > 1000) {
            // Above 1000 entries the whole cache is dropped, so every player counts as unprocessed
            // again.
            processedPlayers.clear();
            plugin.debug("Cleared large processed players cache");
        }

        // Validate whitelist file
        validateAndRepairWhitelist().thenAccept(success -> {
            // Validation runs on the plugin executor. performMaintenance returns before it
            // finishes, and only this callback reports the outcome.
            if (success) {
                plugin.debug("Whitelist maintenance completed successfully");
            } else {
                plugin.getLogger().warning("Whitelist maintenance encountered issues");
            }
        });
    }
}
