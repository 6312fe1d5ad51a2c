package com.belrirex;

import com.belrirex.commands.Whitelist;
import com.belrirex.lib.bstats.bukkit.Metrics;
import com.belrirex.listeners.PlayerConnectionListener;
import com.belrirex.services.DiscordWebhookService;
import com.belrirex.services.IpCheckService;
import com.belrirex.services.ProtectionStats;
import com.belrirex.services.WhitelistService;
import com.belrirex.utils.Constants;
import com.belrirex.utils.MessageUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * BelriRex - VPN Protection Plugin
 *
 * Protects servers from VPN, Proxy, and Tor connections by checking player IPs
 * against an external API.
 *
 * Features: - IP verification via API - VPN/Proxy/Tor blocking - Whitelist
 * management - Discord webhook integration - Protection statistics
 */
public class BelriRex extends JavaPlugin {

    // ==== Core Services ====
    private WhitelistService whitelistService;
    private IpCheckService ipCheckService;
    private ProtectionStats protectionStats;
    private DiscordWebhookService discordWebhookService;
    private ExecutorService executorService;

    // ==== Configuration ====
    private String apiKey;
    private boolean debugMode;
    private boolean blockVpns;
    private boolean blockProxies;
    private boolean blockTor;
    private boolean whitelistBypass;

    // ==== State Flags ====
    private boolean isFullyLoaded = false;

    /**
     * Each step below either returns or throws on failure, so later steps never run on a
     * half-built setup. isFullyLoaded is set only once services, metrics, commands and listeners
     * are all in place.
     */
    @Override
    public void onEnable() {
        long startTime = System.currentTimeMillis();

        try {
            // Initialize plugin foundation
            getLogger().info("Starting BelriRex v" + getDescription().getVersion() + "...");

            // Initialize message utilities FIRST - before anything else
            MessageUtils.initialize(this);

            // Initialize configuration and startup checks
            if (!initializeConfiguration()) {
                // The configuration step has already asked the server to disable the plugin, so
                // enabling stops here before any service is created.
                return; // Configuration failed, plugin disabled
            }

            // Initialize all services
            initializeServices();

            // Initialize bStats metrics
            initializeMetrics();

            // Register commands and event listeners
            registerCommandsAndEvents();

            // Mark as fully loaded
            isFullyLoaded = true;

            // Perform async startup tasks
            performAsyncStartupTasks(startTime);

            getLogger().info("BelriRex has been successfully enabled!");

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to enable BelriRex", e);
            // Any step that throws lands here. Fields set before the failure stay non-null, which
            // is why onDisable null-checks each one.
            disablePluginSafely("Critical startup error");
        }
    }

    @Override
    public void onDisable() {
        try {
            getLogger().info("Disabling BelriRex...");

            // Mark as not ready
            isFullyLoaded = false;

            // Shutdown statistics and create final report
            if (protectionStats != null) {
                // Each shutdown step has its own try, so a failure here does not skip the
                // whitelist save or the executor shutdown.
                try {
                    protectionStats.shutdown();
                    getLogger().info("Protection statistics saved and archived");
                } catch (Exception e) {
                    getLogger().log(Level.WARNING, "Failed to shutdown statistics service", e);
                }
            }

            // Save whitelist data
            if (whitelistService != null) {
                try {
                    // This blocks the server thread for at most 5 seconds. On a timeout or error
                    // only a warning is logged and shutdown continues.
                    whitelistService.saveWhitelistAsync().get(5, TimeUnit.SECONDS); // Wait max 5 seconds
                    getLogger().info("Whitelist saved successfully");
                } catch (Exception e) {
                    getLogger().log(Level.WARNING, "Failed to save whitelist during shutdown", e);
                }
            }

            // Shutdown executor service
            shutdownExecutorService();

            getLogger().info("BelriRex has been disabled!");

        } catch (Exception e) {
            getLogger().log(Level.WARNING, "Error during plugin shutdown", e);
        }

    }

    // ==== Configuration Management ====
    /**
     * Get the Discord link for support
     */
    public String getDiscordLink() {
        // The link from the IP check service wins. If that service is absent or throws, the
        // discord-link setting in config.yml is used, then a built-in default.
        if (ipCheckService != null) {
            try {
                return ipCheckService.getDiscordLink();
            } catch (Exception e) {
                debug("Failed to get Discord link from IP service: " + e.getMessage());
            }
        }
        return getConfig().getString("discord-link", "https://support.example/discord");
    }

    /**
     * Initialize plugin configuration from config.yml
     */
    private boolean initializeConfiguration() {
        // Returns false after requesting disable on a missing key or any load error, and the
        // caller must then stop enabling.
        try {
            // Load or create configuration file
            saveDefaultConfig();
            // saveDefaultConfig writes config.yml only when it is absent. reloadConfig then reads
            // the file from disk, so manual edits are picked up.
            reloadConfig();

            FileConfiguration config = getConfig();

            // Extract configuration values
            this.apiKey = config.getString("apiKey", "").trim();
            this.debugMode = config.getBoolean("debug", false);
            this.blockVpns = config.getBoolean("protection.blockVpns", true);
            this.blockProxies = config.getBoolean("protection.blockProxies", true);
            this.blockTor = config.getBoolean("protection.blockTor", true);
            this.whitelistBypass = config.getBoolean("protection.whitelistBypass", true);

            // Validate API key
            if (apiKey.isEmpty() || "********".equalsIgnoreCase(apiKey)) {
                // A blank key or the all-asterisk value both count as missing. Because the key was
                // trimmed, surrounding whitespace and letter case do not change the result.
                MessageUtils.printMissingApiKeyMessage(getServer().getConsoleSender());
                disablePluginSafely("Invalid or missing API key");
                return false;
            }

            if (debugMode) {
                getLogger().info("Debug mode enabled");
                getLogger().info("Configuration loaded successfully");
                getLogger().info("Protection settings - VPNs: " + blockVpns + ", Proxies: " + blockProxies + ", Tor: " + blockTor);
                getLogger().info("Whitelist bypass: " + whitelistBypass);
            }

            return true;

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to initialize configuration", e);
            disablePluginSafely("Configuration initialization failed");
            return false;
        }
    }

    // ==== Service Initialization ====
    /**
     * Initialize all plugin services in the correct order
     */
    private void initializeServices() {
        // The cached pool adds a thread for each concurrent task with no upper bound and reuses
        // idle ones.
        try {
            // Create shared executor service for async operations
            this.executorService = Executors.newCachedThreadPool(new BelriRexThreadFactory());

            // Initialize services in dependency order
            this.whitelistService = new WhitelistService(this);
            // IP checks and webhooks share this one executor, so shutting it down stops work for
            // both.
            this.ipCheckService = new IpCheckService(this, executorService);
            this.protectionStats = new ProtectionStats(this);
            this.discordWebhookService = new DiscordWebhookService(this, executorService);

            // Load initial data
            whitelistService.loadWhitelistAsync().exceptionally(throwable -> {
                // The whitelist loads in the background and enabling does not wait for it. A
                // failure is only logged.
                getLogger().log(Level.WARNING, "Failed to load whitelist during startup", throwable);
                return null;
            });

            debug("All services initialized successfully");

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to initialize services", e);
            // Rethrown so the catch in onEnable disables the plugin instead of leaving it half
            // initialized.
            throw new RuntimeException("Service initialization failed", e);
        }
    }

    /**
     * Initialize bStats metrics
     */
    private void initializeMetrics() {
        try {
            // bStats plugin ID for BelriRex
            int pluginId = getMetricsPluginId();
            // A non-positive ID turns metrics off without an error.
            if (pluginId <= 0) {
                getLogger().info("Metrics disabled (no valid plugin ID configured)");
                return;
            }

            // Only the constructor's effect is needed.
            new Metrics(this, pluginId);
            debug("Metrics initialized successfully with ID: " + pluginId);

        } catch (Exception e) {
            getLogger().log(Level.WARNING, "Failed to initialize metrics (continuing without metrics)", e);
            // Don't throw exception - metrics failure shouldn't prevent plugin startup
        }
    }

    /**
     * Get the bStats plugin ID for BelriRex
     */
    private int getMetricsPluginId() {
        // Fixed ID; returning 0 or less here turns metrics off.
        return Constants.BSTATS_PLUGIN_ID;
    }

    // ==== Command and Event Registration ====
    /**
     * Register all commands and event listeners
     */
    private void registerCommandsAndEvents() {
        try {
            // Register main command
            PluginCommand belriRexCommand = getCommand("belrirex");
            // getCommand returns null when plugin.yml does not declare the command, and that is
            // treated as fatal.
            if (belriRexCommand == null) {
                getLogger().severe("Failed to register /belrirex command - check plugin.yml");
                throw new IllegalStateException("Command registration failed");
            }

            // Every /belrirex invocation is handled by this single Whitelist instance.
            belriRexCommand.setExecutor(new Whitelist(this));
            debug("Command /belrirex registered successfully");

            // Register event listeners
            getServer().getPluginManager().registerEvents(new PlayerConnectionListener(this), this);
            debug("Event listeners registered successfully");

        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to register commands and events", e);
            throw new RuntimeException("Command/Event registration failed", e);
        }
    }

    // ==== Startup Tasks ====
    /**
     * Perform asynchronous startup tasks
     */
    private void performAsyncStartupTasks(long startTime) {
        // Test API connectivity
        ipCheckService.testApiConnection().thenAccept(success -> {
            if (success) {
                debug("API connection test successful");
            } else {
                getLogger().warning("API connection test failed - check your API key and internet connection");
            }
        }).exceptionally(throwable -> {
            // Exceptions are logged and swallowed, so a failed connection test never disables the
            // plugin.
            getLogger().log(Level.WARNING, "API connection test failed with exception", throwable);
            return null;
        });

        // Fetch latest plugin information
        ipCheckService.fetchLatestPluginInfo().exceptionally(throwable -> {
            // A failed fetch is visible only in debug mode.
            debug("Failed to fetch latest plugin info: " + throwable.getMessage());
            return null;
        });

        // Display startup information after a short delay
        new BukkitRunnable() {
            @Override
            public void run() {
                // Nothing waits for the fetches above, so the display shows whatever they have
                // produced by then. The delay is 20 ticks, one second at the normal 20 ticks per
                // second, and longer under lag. startTime was taken at the top of onEnable, so the
                // reported load time includes this delay of about 1000 ms.
                try {
                    MessageUtils.displayStartupInfo(
                            getServer().getConsoleSender(),
                            getDescription().getVersion(),
                            Bukkit.getVersion(),
                            whitelistService.getWhitelistSize(),
                            ipCheckService.getLatestVersion(),
                            ipCheckService.getDiscordLink(),
                            System.currentTimeMillis() - startTime,
                            blockVpns,
                            blockProxies,
                            blockTor,
                            protectionStats
                    );
                } catch (Exception e) {
                    getLogger().log(Level.WARNING, "Failed to display startup info", e);
                }
            }
        }.runTaskLater(this, Constants.STARTUP_DELAY_TICKS); // 1 second delay
    }

    // ==== Utility Methods ====
    /**
     * Safely disable the plugin with error logging
     */
    private void disablePluginSafely(String reason) {
        // Disabling does not stop the calling method, so callers must return right after this
        // call.
        getLogger().severe("Disabling BelriRex: " + reason);
        try {
            getServer().getPluginManager().disablePlugin(this);
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to disable plugin safely", e);
        }
    }

    /**
     * Shutdown the executor service gracefully
     */
    private void shutdownExecutorService() {
        // The guard makes a second call, or a call when services never started, do nothing.
        if (executorService != null && !executorService.isShutdown()) {
            try {
                executorService.shutdown();
                // Running tasks get up to 5 seconds before the remaining ones are interrupted.
                if (!executorService.awaitTermination(5, TimeUnit.SECONDS)) {
                    getLogger().warning("Executor service did not terminate gracefully, forcing shutdown");
                    executorService.shutdownNow();
                }
                getLogger().info("Executor service shut down successfully");
            } catch (InterruptedException e) {
                getLogger().warning("Interrupted while shutting down executor service");
                executorService.shutdownNow();
                // Restores the interrupt flag so the caller can still see it.
                Thread.currentThread().interrupt();
            }
        }
    }

    // ==== Public API Methods ====
    /**
     * Get the API key for IP checking services
     */
    public String getApiKey() {
        return apiKey;
    }

    /**
     * Get the whitelist service instance
     */
    public WhitelistService getWhitelistService() {
        return whitelistService;
    }

    /**
     * Get the IP check service instance
     */
    public IpCheckService getIpCheckService() {
        return ipCheckService;
    }

    /**
     * Get the executor service for async operations
     */
    public ExecutorService getExecutorService() {
        return executorService;
    }

    /**
     * Get the protection statistics service
     */
    public ProtectionStats getProtectionStats() {
        return protectionStats;
    }

    /**
     * Get the Discord webhook service
     */
    public DiscordWebhookService getDiscordWebhookService() {
        return discordWebhookService;
    }

    /**
     * Check if plugin is fully loaded and operational
     */
    public boolean isFullyLoaded() {
        return isFullyLoaded;
    }

    /**
     * Check if debug mode is enabled
     */
    public boolean isDebugMode() {
        return debugMode;
    }

    /**
     * Check if VPN blocking is enabled
     */
    public boolean isBlockVpns() {
        return blockVpns;
    }

    /**
     * Check if Proxy blocking is enabled
     */
    public boolean isBlockProxies() {
        return blockProxies;
    }

    /**
     * Check if Tor blocking is enabled
     */
    public boolean isBlockTor() {
        return blockTor;
    }

    /**
     * Check if whitelist bypass is enabled
     */
    public boolean isWhitelistBypass() {
        return whitelistBypass;
    }

    /**
     * Log debug message if debug mode is enabled
     */
    public void debug(String message) {
        if (debugMode) {
            getLogger().info("[DEBUG] " + message);
        }
    }

    /**
     * Log debug message with exception if debug mode is enabled
     */
    public void debug(String message, Throwable throwable) {
        if (debugMode) {
            getLogger().log(Level.INFO, "[DEBUG] " + message, throwable);
        }
    }

    /**
     * Reload plugin configuration
     */
    public void reloadPluginConfig() {
        try {
            reloadConfig();

            // Update configuration values
            FileConfiguration config = getConfig();
            // The API key is not re-read here. A new key takes effect only after the plugin is
            // enabled again.
            this.debugMode = config.getBoolean("debug", false);
            this.blockVpns = config.getBoolean("protection.blockVpns", true);
            this.blockProxies = config.getBoolean("protection.blockProxies", true);
            this.blockTor = config.getBoolean("protection.blockTor", true);
            this.whitelistBypass = config.getBoolean("protection.whitelistBypass", true);

            // Reload Discord webhook configuration
            if (discordWebhookService != null) {
                discordWebhookService.loadConfiguration();
            }

            // Reload messages
            MessageUtils.reloadMessages();

            debug("Configuration reloaded successfully");

        } catch (Exception e) {
            getLogger().log(Level.WARNING, "Failed to reload configuration", e);
        }
    }

    /**
     * Get statistics summary for admin commands
     */
    public String getStatsSummary() {
        if (protectionStats != null) {
            return protectionStats.getStatsSummary();
        }
        return "Statistics not available";
    }

    /**
     * Create statistics snapshot
     */
    public void createStatsSnapshot(String reason) {
        if (protectionStats != null) {
            protectionStats.createHistoricalSnapshot(reason);
            debug("Created statistics snapshot: " + reason);
        }
    }

    /**
     * Check if services are ready for operations
     */
    public boolean areServicesReady() {
        // True only when all four services exist and enabling finished. It is false during
        // startup, after a failed enable, and after onDisable.
        return whitelistService != null && ipCheckService != null && protectionStats != null && discordWebhookService != null && isFullyLoaded;
    }

    /**
     * Get plugin uptime in seconds
     */
    public long getUptimeSeconds() {
        if (protectionStats != null) {
            return protectionStats.getSessionUptimeSeconds();
        }
        // Returns 0 when statistics never started.
        return 0;
    }

    /**
     * Custom thread factory for BelriRex worker threads
     */
    private static class BelriRexThreadFactory implements ThreadFactory {

        /**
         * Numbering starts at 1, giving the names BelriRex-Worker-1, BelriRex-Worker-2 and
         * so on.
         */
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "BelriRex-Worker-" + threadNumber.getAndIncrement());
            // Daemon threads never keep the JVM alive at server shutdown.
            thread.setDaemon(true);
            thread.setPriority(Thread.NORM_PRIORITY);
            return thread;
        }
    }
}
