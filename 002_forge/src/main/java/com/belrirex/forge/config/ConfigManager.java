package com.belrirex.forge.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Manages the plugin configuration.
 * 
 * Handles loading, reloading, and accessing configuration values from the
 * belrirex.toml file.
 */
public class ConfigManager {

    private CommentedFileConfig config;
    private Path configPath;

    /**
     * Only the path is set here. config stays null until loadConfig runs, so every getter and
     * getApiKey need loadConfig called first.
     */
    public ConfigManager() {
        this.configPath = FMLPaths.CONFIGDIR.get().resolve("belrirex.toml");
    }

    /**
     * Loads the configuration file, creating it with default values if it doesn't exist.
     */
    public void loadConfig() {
        // With sync and autosave, each set below is written to the file immediately on the calling
        // thread. REPLACE rewrites the whole file rather than appending.
        config = CommentedFileConfig.builder(configPath)
            .sync()
            .autosave()
            .writingMode(WritingMode.REPLACE)
            .build();

        // Existing values are loaded before the checks below, so defaults only fill missing keys
        // and never overwrite what the user set.
        config.load();

        // Set default values
        if (!config.contains("api-key")) {
            // BelriRexMod treats this exact placeholder as an unconfigured key and skips
            // startup.
            config.set("api-key", "YOUR_API_KEY_HERE");
            config.setComment("api-key", "Your BelriRex API key from https://vpnguard.example");
        }

        if (!config.contains("enable-ip-check")) {
            config.set("enable-ip-check", true);
        }

        if (!config.contains("block-vpn")) {
            config.set("block-vpn", true);
        }

        if (!config.contains("block-proxy")) {
            config.set("block-proxy", true);
        }

        if (!config.contains("block-datacenter")) {
            config.set("block-datacenter", false);
        }

        if (!config.contains("block-bogon")) {
            config.set("block-bogon", true);
        }

        if (!config.contains("block-tor")) {
            config.set("block-tor", true);
        }

        if (!config.contains("enable-risk-level-blocking")) {
            config.set("enable-risk-level-blocking", false);
        }

        if (!config.contains("blocked-risk-level")) {
            config.set("blocked-risk-level", "HIGH");
        }

        // Dotted paths are split into nested tables, so these keys end up under a geo-blocking
        // table in the TOML file.
        if (!config.contains("geo-blocking.enabled")) {
            config.set("geo-blocking.enabled", false);
        }

        if (!config.contains("geo-blocking.mode")) {
            config.set("geo-blocking.mode", "blacklist");
        }

        if (!config.contains("geo-blocking.countries")) {
            // The same list is the fallback in getGeoBlockingCountries, so a deleted key and a
            // fresh file behave alike.
            config.set("geo-blocking.countries", Arrays.asList("CN", "RU"));
        }

        if (!config.contains("messages.connection-denied")) {
            config.set("messages.connection-denied", 
                "§c§lConnection Denied\n§7Reason: {reason}\n§7Risk Level: {risk}");
        }

        if (!config.contains("messages.api-error")) {
            config.set("messages.api-error", "§c§lConnection Error\n§7Please try again later.");
        }

        if (!config.contains("discord-webhook.enabled")) {
            config.set("discord-webhook.enabled", false);
        }

        if (!config.contains("discord-webhook.url")) {
            config.set("discord-webhook.url", "");
        }

        if (!config.contains("discord-webhook.events.denied")) {
            config.set("discord-webhook.events.denied", true);
        }

        if (!config.contains("discord-webhook.events.accepted")) {
            config.set("discord-webhook.events.accepted", false);
        }

        if (!config.contains("discord-webhook.events.whitelisted")) {
            config.set("discord-webhook.events.whitelisted", true);
        }

        if (!config.contains("discord-webhook.events.error")) {
            config.set("discord-webhook.events.error", true);
        }

        // This writes the file once even when every key already existed and no set happened.
        config.save();
    }

    /**
     * Reloads the configuration from disk.
     */
    public void reloadConfig() {
        // Does nothing before loadConfig. Defaults are not re-added, so keys removed from the file
        // since then fall back to the getter defaults. The API client built at startup keeps the
        // key it was given.
        if (config != null) {
            config.load();
        }
    }

    /**
     * Gets the API key.
     * 
     * @return the API key
     */
    public String getApiKey() {
        // No fallback here: an absent key returns null, which the startup check handles.
        return config.get("api-key");
    }

    /**
     * Checks if IP checking is enabled.
     * 
     * @return true if enabled
     */
    public boolean isCheckEnabled() {
        // Each getter's fallback matches the default loadConfig writes, so a key deleted from the
        // file behaves the same as a fresh config.
        return config.getOrElse("enable-ip-check", true);
    }

    /**
     * Checks if VPN connections should be blocked.
     * 
     * @return true if VPN should be blocked
     */
    public boolean shouldBlockVPN() {
        return config.getOrElse("block-vpn", true);
    }

    /**
     * Checks if proxy connections should be blocked.
     * 
     * @return true if proxy should be blocked
     */
    public boolean shouldBlockProxy() {
        return config.getOrElse("block-proxy", true);
    }

    /**
     * Checks if datacenter connections should be blocked.
     * 
     * @return true if datacenter should be blocked
     */
    public boolean shouldBlockDatacenter() {
        return config.getOrElse("block-datacenter", false);
    }

    /**
     * Checks if bogon IPs should be blocked.
     * 
     * @return true if bogon should be blocked
     */
    public boolean shouldBlockBogon() {
        return config.getOrElse("block-bogon", true);
    }

    /**
     * Checks if Tor connections should be blocked.
     * 
     * @return true if Tor should be blocked
     */
    public boolean shouldBlockTor() {
        return config.getOrElse("block-tor", true);
    }

    /**
     * Checks if risk level blocking is enabled.
     * 
     * @return true if enabled
     */
    public boolean isRiskLevelBlockingEnabled() {
        return config.getOrElse("enable-risk-level-blocking", false);
    }

    /**
     * Gets the blocked risk level.
     * 
     * @return the risk level to block
     */
    public String getBlockedRiskLevel() {
        // Returned as stored, with no case change or check against the levels IPCheckResult uses.
        return config.getOrElse("blocked-risk-level", "HIGH");
    }

    /**
     * Checks if geo-blocking is enabled.
     * 
     * @return true if enabled
     */
    public boolean isGeoBlockingEnabled() {
        return config.getOrElse("geo-blocking.enabled", false);
    }

    /**
     * Gets the geo-blocking mode (blacklist or whitelist).
     * 
     * @return the geo-blocking mode
     */
    public String getGeoBlockingMode() {
        // Returned as stored; nothing here limits it to blacklist or whitelist.
        return config.getOrElse("geo-blocking.mode", "blacklist");
    }

    /**
     * Gets the list of country codes for geo-blocking.
     * 
     * @return list of country codes
     */
    public List<String> getGeoBlockingCountries() {
        return config.getOrElse("geo-blocking.countries", Arrays.asList("CN", "RU"));
    }

    /**
     * Gets a configurable message by key.
     * 
     * @param key the message key
     * @return the message text
     */
    public String getMessage(String key) {
        // An unknown key gives an empty string. Every "&" becomes "§", so "&cDenied" turns into
        // "§cDenied", including any "&" meant literally.
        String message = config.getOrElse("messages." + key, "");
        return message.replace("&", "§");
    }

    /**
     * Gets the Discord webhook URL.
     * 
     * @return the webhook URL
     */
    public String getWebhookUrl() {
        // An empty string is the unset value, both as the written default and as the fallback.
        return config.getOrElse("discord-webhook.url", "");
    }

    /**
     * Checks if the Discord webhook is enabled.
     * 
     * @return true if enabled
     */
    public boolean isWebhookEnabled() {
        return config.getOrElse("discord-webhook.enabled", false);
    }

    /**
     * Checks if the webhook should trigger on denied connections.
     * 
     * @return true if enabled
     */
    public boolean shouldWebhookOnDenied() {
        return config.getOrElse("discord-webhook.events.denied", true);
    }

    /**
     * Checks if the webhook should trigger on accepted connections.
     * 
     * @return true if enabled
     */
    public boolean shouldWebhookOnAccepted() {
        return config.getOrElse("discord-webhook.events.accepted", false);
    }

    /**
     * Checks if the webhook should trigger on whitelisted connections.
     * 
     * @return true if enabled
     */
    public boolean shouldWebhookOnWhitelisted() {
        return config.getOrElse("discord-webhook.events.whitelisted", true);
    }

    /**
     * Checks if the webhook should trigger on errors.
     * 
     * @return true if enabled
     */
    public boolean shouldWebhookOnError() {
        return config.getOrElse("discord-webhook.events.error", true);
    }
}
