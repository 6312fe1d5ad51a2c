/*
 * Sets up the mod on the NeoForge server lifecycle. The constructor subscribes this instance to
 * the game event bus. Server start then loads config, sets up bStats charts and builds the remote
 * API client when a usable key exists. After that it creates the managers, listeners, optional
 * LuckPerms hook and auto-updater, and server stop tears them down through shutdown(). Every
 * manager receives this instance and reads shared state back through its getters, so each field
 * must be assigned before the objects that read it are built.
 */
package com.belrirex.neoforge;

import com.mojang.logging.LogUtils;
import com.belrirex.forge.api.BelriRexAPI;
import com.belrirex.neoforge.alerts.AlertManager;
import com.belrirex.neoforge.automod.AutoModManager;
import com.belrirex.neoforge.command.BelriRexCommand;
import com.belrirex.neoforge.command.ReportCommand;
import com.belrirex.neoforge.config.ConfigManager;
import com.belrirex.neoforge.listener.ChatListener;
import com.belrirex.neoforge.listener.PlayerConnectionListener;
import com.belrirex.neoforge.listener.PlayerDisconnectListener;
import com.belrirex.neoforge.listener.StaffIPProtectionListener;
import com.belrirex.neoforge.luckperms.LuckPermsHook;
import com.belrirex.neoforge.metrics.Metrics;
import com.belrirex.neoforge.report.ReportManager;
import com.belrirex.neoforge.session.SessionManager;
import com.belrirex.neoforge.update.AutoUpdater;
import com.belrirex.neoforge.warn.WarnManager;
import com.belrirex.neoforge.webhook.WebhookManager;
import com.belrirex.neoforge.whitelist.WhitelistManager;
import com.belrirex.lib.bstats.charts.SimplePie;
import com.belrirex.lib.bstats.charts.SingleLineChart;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;

/**
 * BelriRex mod for NeoForge.
 * 
 * Checks player IP addresses against the BelriRex API.
 */
@Mod("belrirex")
public class BelriRexMod {
    
    public static final String MOD_ID = "belrirex";
    public static final String VERSION = "1.3.4";
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Assigned only in the constructor and never cleared, so getInstance() returns null only
     * before the mod class is constructed.
     */
    private static BelriRexMod instance;
    
    /**
     * These fields stay null until onServerStarting runs, and api also stays null when no usable
     * key is configured, so callers of the getters must tolerate null.
     */
    private ConfigManager configManager;
    private BelriRexAPI api;
    private WhitelistManager whitelistManager;
    private SessionManager sessionManager;
    private WarnManager warnManager;
    private WebhookManager webhookManager;
    private AlertManager alertManager;
    private AutoModManager autoModManager;
    private ReportManager reportManager;
    private Metrics metrics;
    private ScheduledExecutorService updateScheduler;
    private LuckPermsHook luckPermsHook;
    private AutoUpdater autoUpdater;
    
    private MinecraftServer server;
    
    // bStats metrics
    private final AtomicInteger ipLookupCounter = new AtomicInteger(0);
    
    public BelriRexMod(IEventBus modEventBus) {
        instance = this;
        
        // Register ourselves for server events
        NeoForge.EVENT_BUS.register(this);
    }
    
    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // Stored first so that getServer() already works for the managers and listeners built
        // later in this method.
        this.server = event.getServer();
        
        // Initialize config
        this.configManager = new ConfigManager();
        // Config is loaded before anything else because the API client settings, the managers and
        // the listener choices below all read it.
        this.configManager.loadConfig();
        
        LOGGER.info("==========================================");
        LOGGER.info("");
        LOGGER.info("BelriRex v" + VERSION + " by BelriRex");
        LOGGER.info("Platform: NeoForge | MC: 1.21.4+");
        LOGGER.info("https://ipguard.example");
        LOGGER.info("");
        LOGGER.info("==========================================");
        
        // Initialize bStats metrics
        try {
            int pluginId = 24623;
            // Any exception from metrics setup is caught and only logged, so a metrics failure
            // never stops the rest of startup.
            this.metrics = new Metrics(pluginId, event.getServer(), "BelriRex", VERSION);
            
            this.metrics.addCustomChart(new SimplePie("platform", () -> "NeoForge"));
            this.metrics.addCustomChart(new SimplePie("minecraft_version", () -> "1.21.4"));
            // getAndSet(0) reports the count since the previous collection and resets it in one
            // atomic step, so an increment racing with collection counts toward the next report
            // instead of being lost; e.g. 7 lookups between two collections send 7 and leave 0.
            this.metrics.addCustomChart(new SingleLineChart("ip_lookups", () -> {
                return ipLookupCounter.getAndSet(0);
            }));
            
            LOGGER.info("bStats metrics initialized successfully");
        } catch (Exception e) {
            LOGGER.warn("Failed to initialize bStats: " + e.getMessage());
        }
        
        String apiKey = this.configManager.getApiKey();
        // A null key, an empty key or the placeholder text counts as unconfigured. In that case
        // api stays null and no validation or server registration is attempted, but the managers
        // and listeners below are still created.
        boolean apiKeyConfigured = apiKey != null && !apiKey.isEmpty() && !apiKey.equals("YOUR_API_KEY_HERE");
        
        if (!apiKeyConfigured) {
            LOGGER.warn("========================================");
            LOGGER.warn("API KEY NOT CONFIGURED!");
            LOGGER.warn("IP checking will be DISABLED until configured.");
            LOGGER.warn("Get a key at: https://ipguard.example/dashboard/api-keys");
            LOGGER.warn("========================================");
            this.api = null;
        } else {
            // The client takes its timeout and retry settings from config, plus the counter
            // callback that feeds the ip_lookups chart.
            this.api = new BelriRexAPI(
                apiKey,
                configManager.getConnectTimeout(),
                configManager.getReadTimeout(),
                configManager.getRetryMaxAttempts(),
                configManager.getRetryInitialDelay(),
                configManager.getRetryMaxDelay(),
                configManager.getRetryMultiplier(),
                () -> ipLookupCounter.incrementAndGet()
            );
            
            // Validate API key
            this.api.validateApiKey().thenAccept(valid -> {
                // Validation is asynchronous, so startup does not wait for it; a rejected key is
                // only logged and the client stays in place.
                if (!valid) {
                    LOGGER.error("========================================");
                    LOGGER.error("INVALID API KEY!");
                    LOGGER.error("Your API key was rejected by the BelriRex API.");
                    LOGGER.error("Please check your API key in config/belrirex.toml");
                    LOGGER.error("Get a valid key at: https://ipguard.example/dashboard/api-keys");
                    LOGGER.error("The mod will continue running but IP checks will FAIL.");
                    LOGGER.error("========================================");
                } else {
                    LOGGER.info("API key validated successfully.");
                }
            }).exceptionally(e -> {
                // Returning null from exceptionally absorbs a failed validation call, so it ends
                // in a warning instead of an unhandled error, and startup is unaffected.
                LOGGER.warn("Could not validate API key on startup: " + e.getMessage());
                return null;
            });
            
            // Server registration is attempted only with player tracking enabled, and like
            // validation it is not waited on.
            if (configManager.isPlayerTrackingEnabled()) {
                this.api.registerServer(
                    configManager.getServerName(), 
                    configManager.getServerIp(),
                    configManager.getServerPort(),
                    configManager.getServerType()
                ).thenAccept(serverId -> {
                    // Only a positive id counts as success; zero or a negative value is logged as
                    // a failed registration.
                    if (serverId > 0) {
                        LOGGER.info("Server registered with BelriRex API (ID: " + serverId + ")");
                    } else {
                        LOGGER.warn("Failed to register server with BelriRex API");
                    }
                }).exceptionally(e -> {
                    LOGGER.warn("Failed to register server: " + e.getMessage());
                    return null;
                });
            }
        }
        
        // Managers are built after configManager and api are assigned because each receives this
        // instance and may read them; AlertManager, for one, reads the config and logger in its
        // constructor.
        this.whitelistManager = new WhitelistManager(this);
        this.sessionManager = new SessionManager(this);
        this.warnManager = new WarnManager(this);
        this.webhookManager = new WebhookManager(this);
        this.alertManager = new AlertManager(this);
        this.autoModManager = new AutoModManager(this);
        this.reportManager = new ReportManager(this);
        
        // Listeners are registered after the managers they reach through this instance exist.
        NeoForge.EVENT_BUS.register(new PlayerConnectionListener(this));
        NeoForge.EVENT_BUS.register(new PlayerDisconnectListener(this));
        NeoForge.EVENT_BUS.register(new ChatListener(this));
        
        // The staff IP listener setting is checked only here, at startup.
        if (configManager.isStaffIPProtectionEnabled()) {
            NeoForge.EVENT_BUS.register(new StaffIPProtectionListener(this));
        }
        
        // Initialize LuckPerms integration if present
        if (LuckPermsHook.isPresent()) {
            // A failure building the hook is logged and leaves luckPermsHook null, the same as
            // when LuckPerms is absent, so callers of getLuckPermsHook() must handle null.
            try {
                this.luckPermsHook = new LuckPermsHook();
                LOGGER.info("LuckPerms integration enabled.");
            } catch (Exception e) {
                LOGGER.warn("Failed to initialize LuckPerms hook: {}", e.getMessage());
                this.luckPermsHook = null;
            }
        }
        
        LOGGER.info("BelriRex has been enabled successfully!");
        
        // Initialize Auto-Update system
        this.updateScheduler = Executors.newSingleThreadScheduledExecutor();
        // The updater runs on a single-thread scheduler that this class creates and later shuts
        // down in shutdown(). The updater is also registered on the event bus for its own
        // handlers.
        this.autoUpdater = new AutoUpdater(this, updateScheduler);
        this.autoUpdater.start();
        NeoForge.EVENT_BUS.register(autoUpdater);
    }
    
    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        // Runs the full teardown when the server stops.
        shutdown();
    }
    
    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // Both command trees go onto the same dispatcher each time the event fires.
        BelriRexCommand.register(event.getDispatcher());
        ReportCommand.register(event.getDispatcher());
        LOGGER.info("BelriRex commands registered!");
    }
    
    /**
     * Each step is null-guarded because a field stays unset if the server stopped before startup
     * reached it. The pending update is applied before the updater stops and before its scheduler
     * shuts down. The API client and metrics are closed after the managers.
     */
    public void shutdown() {
        if (sessionManager != null) {
            sessionManager.clearAll();
        }
        
        if (autoModManager != null) {
            autoModManager.shutdown();
        }
        
        if (warnManager != null) {
            warnManager.shutdown();
        }
        
        if (webhookManager != null) {
            webhookManager.shutdown();
        }
        
        if (autoUpdater != null) {
            autoUpdater.applyPendingUpdate();
            autoUpdater.stop();
        }
        
        if (updateScheduler != null) {
            updateScheduler.shutdown();
        }
        
        if (api != null) {
            api.shutdown();
        }
        
        if (metrics != null) {
            metrics.shutdown();
        }
        
        LOGGER.info("BelriRex has been disabled.");
    }
    
    public static BelriRexMod getInstance() {
        return instance;
    }
    
    public ConfigManager getConfigManager() {
        return configManager;
    }
    
    public BelriRexAPI getAPI() {
        return api;
    }
    
    public WhitelistManager getWhitelistManager() {
        return whitelistManager;
    }
    
    public SessionManager getSessionManager() {
        return sessionManager;
    }
    
    public WarnManager getWarnManager() {
        return warnManager;
    }
    
    public WebhookManager getWebhookManager() {
        return webhookManager;
    }
    
    public AlertManager getAlertManager() {
        return alertManager;
    }
    
    public AutoModManager getAutoModManager() {
        return autoModManager;
    }
    
    public ReportManager getReportManager() {
        return reportManager;
    }
    
    public MinecraftServer getServer() {
        return server;
    }
    
    public Logger getLogger() {
        return LOGGER;
    }
    
    /**
     * Returns the same counter the chart drains, so adding to it raises the next ip_lookups
     * report.
     */
    public AtomicInteger getIpLookupCounter() {
        return ipLookupCounter;
    }
    
    public LuckPermsHook getLuckPermsHook() {
        return luckPermsHook;
    }
    
    public AutoUpdater getAutoUpdater() {
        return autoUpdater;
    }
}
