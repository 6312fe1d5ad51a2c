/*
 * Builds player-facing and log text from the "messages" section of a config. Each getter falls
 * back to a built-in English default when its key is absent, then translates & colour codes.
 */
package com.belrirex;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;

public class Messages {

    private final FileConfiguration config;

    public Messages(FileConfiguration config) {
        this.config = config;
    }

    public String vpnBlocked() {
        return color(config.getString("messages.vpnBlocked", "&cVPN/Proxy usage is not allowed."));
    }

    public String rateLimitExceeded() {
        return color(config.getString("messages.rateLimitExceeded", "&cRate limit exceeded, try again!"));
    }

    public String genericError() {
        return color(config.getString("messages.genericError", "&cAn error occurred while checking your IP."));
    }

    public String playerAllowed(String playerName, String ip) {
        return color(String.format(config.getString("messages.playerAllowed", "&a%s (%s) was allowed."), playerName, ip));
    }

    public String playerBlocked(String playerName, String ip) {
        return color(String.format(config.getString("messages.playerBlocked", "&c%s (%s) was blocked."), playerName, ip));
    }

    public String rateLimitExceededLog() {
        return color(config.getString("messages.rateLimitExceededLog", "&cRate limit exceeded while checking IP."));
    }

    private String color(String message) {
        return ChatColor.translateAlternateColorCodes('&', message);
    }
}
