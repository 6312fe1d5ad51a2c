/*
 * Forge entry point that wires the anti-VPN pieces together when the server starts and releases
 * the API client when it stops. On start it loads the config, rejects a missing or placeholder API
 * key, and only with a usable key builds the API client, the three managers, the connection
 * listener and the bStats metrics. Command registration runs on its own event, independent of that
 * key check. Other components reach shared state through the static instance and the getters; the
 * managers also receive this object directly.
 */
package com.belrirex.forge;

import com.mojang.logging.LogUtils;
import com.belrirex.forge.api.BelriRexAPI;
import com.belrirex.lib.bstats.charts.SimplePie;
import com.belrirex.forge.command.BelriRexCommand;
import com.belrirex.forge.config.ConfigManager;
import com.belrirex.forge.listener.PlayerConnectionListener;
import com.belrirex.forge.metrics.Metrics;
import com.belrirex.forge.warn.WarnManager;
import com.belrirex.forge.webhook.WebhookManager;
import com.belrirex.forge.whitelist.WhitelistManager;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Anti-VPN/VPN Blocker mod for Minecraft Forge.
 * 
 * This mod prevents VPN connections from joining your Minecraft server using
 * the BelriRex IP detection API.
 */
@Mod("belrirex")
public class BelriRexMod {

    public static final String MOD_ID = "belrirex";
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Set by the constructor and never cleared, so the static getter returns null only before
     * Forge constructs the mod.
     */
    private static BelriRexMod instance;
    private ConfigManager configManager;
    /**
     * This and the manager fields below stay null until onServerStarting passes the key check, and
     * remain null for the whole run if it does not.
     */
    private BelriRexAPI api;
    private WhitelistManager whitelistManager;
    private WarnManager warnManager;
    private WebhookManager webhookManager;
    private Metrics metrics;

    public BelriRexMod() {
        instance = this;
        
        // Register this mod instance to receive event notifications
        MinecraftForge.EVENT_BUS.register(this);
    }

    @SubscribeEvent
    public void onServerStarting(ServerStartingEvent event) {
        // Initialize configuration
        configManager = new ConfigManager();
        // Must run before getApiKey, because ConfigManager creates its config object here and its
        // getters read through that object.
        configManager.loadConfig();

        LOGGER.info("==========================================");
        LOGGER.info("BelriRex v1.0.5-dev by ExampleDev");
        LOGGER.info("Platform: Forge | MC: 1.20.1");
        LOGGER.info("https://vpnguard.example");
        LOGGER.info("==========================================");

        // Validate API key
        String apiKey = configManager.getApiKey();
        // The placeholder is the value ConfigManager writes when no key exists, so a fresh install
        // stops here. Returning early skips the API client, managers, listener and metrics.
        if (apiKey == null || apiKey.isEmpty() || apiKey.equals("YOUR_API_KEY_HERE")) {
            LOGGER.error("========================================");
            LOGGER.error("API KEY NOT CONFIGURED!");
            LOGGER.error("Please follow these steps:");
            LOGGER.error("1. Go to https://vpnguard.example");
            LOGGER.error("2. Navigate to Dashboard > API Keys");
            LOGGER.error("3. Generate a new API key");
            LOGGER.error("4. Add the key to config/belrirex.toml");
            LOGGER.error("5. Restart the server");
            LOGGER.error("========================================");
            return;
        }

        // Initialize API client
        api = new BelriRexAPI(apiKey);

        // Initialize managers
        whitelistManager = new WhitelistManager(this);
        // Each manager is handed this mod so it can reach the config and the other managers
        // through the getters.
        warnManager = new WarnManager(this);
        webhookManager = new WebhookManager(this);

        // Register event listeners
        MinecraftForge.EVENT_BUS.register(new PlayerConnectionListener(this));

        // Initialize bStats metrics
        int pluginId = 24623;
        metrics = new Metrics(pluginId);
        metrics.addCustomChart(new SimplePie("platform", () -> "Forge"));
        metrics.addCustomChart(new SimplePie("minecraft_version", () -> "1.20.1"));

        LOGGER.info("BelriRex has been enabled successfully!");
    }

    @SubscribeEvent
    public void onRegisterCommands(RegisterCommandsEvent event) {
        // Fires on its own event even when startup returned early, so commands can find getAPI and
        // the manager getters returning null.
        BelriRexCommand.register(event.getDispatcher());
        LOGGER.info("BelriRex commands registered!");
    }

    @SubscribeEvent
    public void onServerStopping(ServerStoppingEvent event) {
        shutdown();
    }

    public void shutdown() {
        // Needed because api stays null when the key check rejected the key.
        if (api != null) {
            api.shutdown();
        }
        LOGGER.info("BelriRex has been disabled.");
    }

    // Getters
    
    public static BelriRexMod getInstance() {
        // Returns null only if called before the constructor has run.
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    /**
     * Null when the configured key was empty, missing or the placeholder.
     */
    public BelriRexAPI getAPI() {
        return api;
    }

    public WhitelistManager getWhitelistManager() {
        return whitelistManager;
    }

    public WarnManager getWarnManager() {
        return warnManager;
    }

    public WebhookManager getWebhookManager() {
        return webhookManager;
    }

    public Logger getLogger() {
        return LOGGER;
    }
}
