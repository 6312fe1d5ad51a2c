package com.belrirex.neoforge.automod;

import com.belrirex.neoforge.BelriRexMod;
import com.belrirex.neoforge.alerts.AlertManager;
import com.belrirex.neoforge.alerts.AlertType;
import com.belrirex.neoforge.config.ConfigManager;
import com.belrirex.neoforge.util.DurationUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * AutoMod - Automatic chat moderation system
 * 
 * Automatically detects and punishes:
 * - Links (non-whitelisted URLs)
 * - Advertising (Discord invites, server IPs, server addresses)
 * - Spam (repeated messages, excessive speed)
 * - Profanity (blocked words from config)
 * - Excessive caps (SHOUTING)
 * - Flooding (repeated characters, e.g. !!!!!!!!)
 * - Bad Unicode (Zalgo, excessive non-ASCII)
 */
public class AutoModManager {
    private final BelriRexMod mod;
    /**
     * Per-player recent messages. Each list is a synchronized wrapper because the cleanup thread
     * prunes it while evaluate appends to it.
     */
    private final Map<UUID, List<ChatEntry>> chatHistory = new ConcurrentHashMap<>();
    private final ScheduledExecutorService cleanupScheduler;
    
    // URL pattern for link detection
    private static final Pattern URL_PATTERN = Pattern.compile(
        "(?i)(https?://\\S+|www\\.\\S+|\\S+\\.(com|net|org|io|gg|me|co|us|uk|de|fr|ru|tv|info|xyz|top|club|online|site|store|app|dev)(/\\S*)?)",
        Pattern.CASE_INSENSITIVE
    );
    
    // IP address pattern (with optional port)
    private static final Pattern IP_ADDRESS_PATTERN = Pattern.compile(
        "\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(:\\d{1,5})?"
    );
    
    // Discord invite pattern
    private static final Pattern DISCORD_INVITE_PATTERN = Pattern.compile(
        "(?i)(discord\\.gg/\\S+|discord\\.com/invite/\\S+|discordapp\\.com/invite/\\S+)"
    );
    
    // Server address pattern (common server hosting patterns)
    private static final Pattern SERVER_ADDRESS_PATTERN = Pattern.compile(
        "(?i)(play\\.|mc\\.|join\\.)\\S+\\.\\S+"
    );
    
    // Zalgo detection pattern (combining diacritical marks)
    private static final Pattern ZALGO_PATTERN = Pattern.compile(
        "[\\u0300-\\u036f\\u0489]{3,}"
    );
    
    
    public AutoModManager(BelriRexMod mod) {
        this.mod = mod;
        // The daemon thread keeps the repeating cleanup task from holding the JVM open if shutdown
        // is never called.
        this.cleanupScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "BelriRex-AutoMod-Cleanup");
            t.setDaemon(true);
            return t;
        });
        
        // Clean up old chat history every minute
        cleanupScheduler.scheduleAtFixedRate(this::cleanupChatHistory, 60, 60, TimeUnit.SECONDS);
    }
    
    /**
     * Runs the checks in a fixed order and returns the first one that fails, so the order decides
     * which alert type and action apply when a message breaks several rules. Only messages that
     * pass every check are recorded, so blocked messages never count toward the spam rate or
     * duplicates.
     */
    public AutoModResult evaluate(ServerPlayer player, String message) {
        ConfigManager config = mod.getConfigManager();
        
        // Check if AutoMod is enabled
        if (!config.isAutoModEnabled()) {
            return AutoModResult.ALLOWED;
        }
        
        // Check if admins are exempt
        if (player.hasPermissions(2)) {
            // Players with permission level 2 or higher skip every check, and their messages are
            // never recorded.
            return AutoModResult.ALLOWED;
        }
        
        // Check anti-link
        if (config.isAntiLinkEnabled() && containsLink(message, config.getAntiLinkWhitelistedDomains())) {
            // Discord invites and many server addresses also match URL_PATTERN. With anti-link on,
            // they are reported here as links, not as advertising.
            return new AutoModResult(AlertType.AUTOMOD_LINK, config.getAntiLinkAction());
        }
        
        // Check anti-advertising
        if (config.isAntiAdvertisingEnabled() && containsAdvertising(message, config)) {
            return new AutoModResult(AlertType.AUTOMOD_ADVERTISING, config.getAntiAdvertisingAction());
        }
        
        // Check anti-spam
        if (config.isAntiSpamEnabled() && isSpamming(player.getUUID(), message, config)) {
            // History holds only earlier allowed messages. With maxMessages 5, the sixth message
            // inside the window is the first one flagged.
            return new AutoModResult(AlertType.AUTOMOD_SPAM, config.getAntiSpamAction());
        }
        
        // Check anti-swear
        if (config.isAntiSwearEnabled() && containsSwearWord(message, config)) {
            return new AutoModResult(AlertType.AUTOMOD_SWEAR, config.getAntiSwearAction());
        }
        
        // Check anti-caps
        if (config.isAntiCapsEnabled() && isExcessiveCaps(message, config)) {
            return new AutoModResult(AlertType.AUTOMOD_CAPS, config.getAntiCapsAction());
        }
        
        // Check anti-flood
        if (config.isAntiFloodEnabled() && isFlood(message, config)) {
            return new AutoModResult(AlertType.AUTOMOD_FLOOD, config.getAntiFloodAction());
        }
        
        // Check anti-unicode
        if (config.isAntiUnicodeEnabled() && containsBadUnicode(message, config)) {
            return new AutoModResult(AlertType.AUTOMOD_UNICODE, config.getAntiUnicodeAction());
        }
        
        // Record message for spam detection
        recordMessage(player.getUUID(), message);
        
        return AutoModResult.ALLOWED;
    }
    
    /**
     * Execute the appropriate action for an AutoMod violation
     */
    public void executeAction(ServerPlayer player, AutoModResult result, String message) {
        AlertManager alertManager = mod.getAlertManager();
        
        // Expects a violation result. ALLOWED carries a null action and a null alert type.
        switch (result.getAction()) {
            case BLOCK -> {
                // Just block the message
                player.sendSystemMessage(Component.literal("\u00a7c[BelriRex] \u00a77Your message was blocked by AutoMod."));
            }
            case MUTE -> {
                player.sendSystemMessage(Component.literal("\u00a7c[BelriRex] \u00a77You have been muted by AutoMod."));
                // Permanent mute - no expiry
                mod.getWarnManager().mutePlayer(
                    player.getUUID(),
                    "AutoMod: " + result.getAlertType().getDisplayName(),
                    "AutoMod"
                );
            }
            case TEMPMUTE -> {
                String tmDuration = mod.getConfigManager().getAutoModTempMuteDuration();
                // The duration is read from config on every call, and the raw string is shown to
                // the player as written.
                long tmDurationMs = DurationUtils.parseDuration(tmDuration);
                player.sendSystemMessage(Component.literal("\u00a7c[BelriRex] \u00a77You have been temporarily muted by AutoMod for " + tmDuration + "."));
                // Temporary mute - with expiry
                mod.getWarnManager().tempMutePlayer(
                    player.getUUID(),
                    "AutoMod: " + result.getAlertType().getDisplayName(),
                    "AutoMod",
                    tmDurationMs
                );
            }
            case WARN -> {
                player.sendSystemMessage(Component.literal("\u00a7c[BelriRex] \u00a77Your message was blocked by AutoMod. This has been recorded as a warning."));
                
                // AUTO-WARNING: Record a warning for the player
                String issuer = "AutoMod";
                String reason = "AutoMod violation: " + result.getAlertType().getDisplayName();
                mod.getWarnManager().addWarning(player.getUUID(), reason, issuer);
                
                // The warning is stored first, so this count already includes the current
                // violation. As with /belrirex warn, expired warnings do not count.
                int warningCount = mod.getWarnManager().getActiveWarningCount(player.getUUID(), mod.getConfigManager().getWarningExpiryMs());
                
                // Check for automatic punishment
                ConfigManager warnConfig = mod.getConfigManager();
                boolean autoActionEnabled = warnConfig.isWarningAutoActionEnabled();
                String autoActionType = warnConfig.getWarningAutoActionType();
                int autoActionThreshold = warnConfig.getWarningAutoActionThreshold();
                
                boolean kickEnabled = warnConfig.isWarningKickEnabled();
                int kickThreshold = warnConfig.getWarningKickThreshold();
                
                // Check for automatic action threshold (ban or kick)
                if (autoActionEnabled && warningCount >= autoActionThreshold) {
                    if (autoActionType.equalsIgnoreCase("BAN")) {
                        // Automatically ban the player
                        List<String> reasons = mod.getWarnManager().getWarningsList(player.getUUID()).stream()
                            .map(w -> (String) w.get("reason"))
                            .collect(Collectors.toList());
                        
                        // The ban reasons are the reason values of the stored warnings, cast to
                        // String.
                        mod.getWarnManager().banPlayer(player.getUUID(), reasons);
                        
                        String banMsg = "\u00a74\u00a7l[PERMANENTLY BANNED]\n\n" +
                            "\u00a7cYou have been banned for receiving " + autoActionThreshold + " warnings.\n\n" +
                            "\u00a77Appeal at: \u00a7ahttps://appeals.example";
                        player.connection.disconnect(Component.literal(banMsg));
                    } else if (autoActionType.equalsIgnoreCase("KICK")) {
                        // Automatically kick the player
                        String kickMsg = "\u00a7c\u00a7l[KICKED - WARNING LIMIT REACHED]\n\n" +
                            "\u00a7eYou have been warned by AutoMod\n" +
                            "\u00a7eReason: \u00a7f" + reason + "\n\n" +
                            "\u00a77Warnings: " + warningCount + "/" + autoActionThreshold;
                        player.connection.disconnect(Component.literal(kickMsg));
                    }
                } 
                // Check for configurable kick threshold (before auto-ban)
                else if (kickEnabled && warningCount >= kickThreshold) {
                    // Reached only when auto action is off or the count is still below its
                    // threshold. For example, with kick at 3 and auto action at 5, warnings 3 and
                    // 4 each disconnect the player.
                    String kickMsg = "\u00a7c\u00a7l[WARNING " + warningCount + "/" + autoActionThreshold + "]\n\n" +
                        "\u00a7eYou have been warned by AutoMod\n" +
                        "\u00a7eReason: \u00a7f" + reason + "\n\n" +
                        "\u00a7c\u00a7lFINAL WARNING!\n" +
                        "\u00a77More warnings will result in a \u00a74permanent ban\u00a77.";
                    player.connection.disconnect(Component.literal(kickMsg));
                }
            }
            case KICK -> {
                String kickMessage = "\u00a7c\u00a7lKicked by AutoMod\n\n" +
                                   "\u00a7eReason: \u00a7f" + result.getAlertType().getDisplayName() + "\n\n" +
                                   "\u00a77Please follow the server rules.";
                player.connection.disconnect(Component.literal(kickMessage));
            }
        }
        
        // Always send alert for violations
        if (alertManager != null) {
            // Sent for every action, including those that have already disconnected the player.
            alertManager.sendAlert(
                result.getAlertType(),
                player.getName().getString(),
                "AutoMod",
                message
            );
        }
    }
    
    /**
     * A match counts as a link unless some whitelisted domain appears as a substring of it. Case
     * is ignored, and the domain may appear anywhere in the match, including the path.
     */
    private boolean containsLink(String message, List<String> whitelistedDomains) {
        Matcher matcher = URL_PATTERN.matcher(message);
        while (matcher.find()) {
            String url = matcher.group().toLowerCase();
            boolean whitelisted = false;
            for (String domain : whitelistedDomains) {
                if (url.contains(domain.toLowerCase())) {
                    whitelisted = true;
                    break;
                }
            }
            if (!whitelisted) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Check for advertising (server IPs, server addresses, Discord invites)
     */
    private boolean containsAdvertising(String message, ConfigManager config) {
        // Get anti-advertising whitelist
        List<String> whitelistedDomains = config.getAntiAdvertisingWhitelistedDomains();
        
        // Check for server IP addresses (if enabled)
        if (config.isBlockServerIPs()) {
            // Octets are not range-checked, so any four groups of one to three digits match, with
            // or without a port.
            Matcher ipMatcher = IP_ADDRESS_PATTERN.matcher(message);
            while (ipMatcher.find()) {
                String ip = ipMatcher.group();
                
                // Check if IP is whitelisted
                boolean whitelisted = false;
                for (String domain : whitelistedDomains) {
                    if (ip.contains(domain.toLowerCase())) {
                        whitelisted = true;
                        break;
                    }
                }
                
                if (!whitelisted) {
                    return true; // Block non-whitelisted IPs
                }
            }
            
            // Check for server addresses (play.example.com, mc.example.com, etc.)
            Matcher serverMatcher = SERVER_ADDRESS_PATTERN.matcher(message);
            // Server addresses are checked only when server IP blocking is on, and they share the
            // advertising whitelist.
            while (serverMatcher.find()) {
                String serverAddress = serverMatcher.group().toLowerCase();
                
                // Check if server address is whitelisted
                boolean whitelisted = false;
                for (String domain : whitelistedDomains) {
                    if (serverAddress.contains(domain.toLowerCase())) {
                        whitelisted = true;
                        break;
                    }
                }
                
                if (!whitelisted) {
                    return true; // Block non-whitelisted server addresses
                }
            }
        }
        
        // Check for Discord invites (if enabled)
        if (config.isBlockDiscordInvites()) {
            Matcher discordMatcher = DISCORD_INVITE_PATTERN.matcher(message);
            while (discordMatcher.find()) {
                // The whitelist is the same substring test, so one entry can exempt a specific
                // invite code.
                String discordLink = discordMatcher.group().toLowerCase();
                
                // Check if Discord link is whitelisted (e.g., allow your own server's Discord)
                boolean whitelisted = false;
                for (String domain : whitelistedDomains) {
                    if (discordLink.contains(domain.toLowerCase())) {
                        whitelisted = true;
                        break;
                    }
                }
                
                if (!whitelisted) {
                    return true; // Block non-whitelisted Discord invites
                }
            }
        }
        
        return false;
    }
    
    /**
     * Check for spam (repeated messages or excessive speed)
     */
    private boolean isSpamming(UUID playerUUID, String message, ConfigManager config) {
        // With no recorded history, a message is never spam. This covers a player's first message
        // and history that was cleared or pruned.
        List<ChatEntry> entries = chatHistory.get(playerUUID);
        if (entries == null) {
            return false;
        }
        
        long now = System.currentTimeMillis();
        // The window is configured in seconds. For example, 5 becomes 5000 ms, and the 1000L keeps
        // the product in long arithmetic.
        long windowMs = config.getAntiSpamTimeWindow() * 1000L;
        int maxMessages = config.getAntiSpamMaxMessages();
        int maxDuplicates = config.getAntiSpamMaxDuplicates();
        
        // Count recent messages within time window; the list's lock keeps the cleanup's removeIf
        // out while it is streamed.
        List<ChatEntry> recentEntries;
        synchronized (entries) {
            recentEntries = entries.stream()
                .filter(e -> (now - e.timestamp) <= windowMs)
                .collect(Collectors.toList());
        }
        
        // Check message rate
        if (recentEntries.size() >= maxMessages) {
            return true;
        }
        
        // Check for duplicate messages
        String normalizedMessage = message.trim().toLowerCase();
        // Comparison uses trimmed, lowercased text, so "Hi " and "hi" count as equal. With
        // maxDuplicates 2, the third identical message inside the window is flagged.
        long duplicateCount = recentEntries.stream()
            .filter(e -> e.message.trim().toLowerCase().equals(normalizedMessage))
            .count();
        
        if (duplicateCount >= maxDuplicates) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Record a message for spam detection
     */
    private void recordMessage(UUID playerUUID, String message) {
        // One list is created per player on the first allowed message, and later messages append
        // to it.
        chatHistory.computeIfAbsent(playerUUID, k -> Collections.synchronizedList(new ArrayList<>()))
            .add(new ChatEntry(message, System.currentTimeMillis()));
    }
    
    /**
     * Clean up old chat history entries
     */
    private void cleanupChatHistory() {
        long now = System.currentTimeMillis();
        // Each run drops entries older than this. Because runs are 60 s apart, entries live
        // between 60 and about 120 s, so a spam window over 60 s sees an incomplete history.
        long maxAge = 60000; // 60 seconds
        
        for (List<ChatEntry> entries : chatHistory.values()) {
            entries.removeIf(e -> (now - e.timestamp) > maxAge);
        }
        
        // Remove empty entries
        chatHistory.entrySet().removeIf(e -> e.getValue().isEmpty());
    }
    
    /**
     * Clear chat history for a player
     */
    public void clearPlayerHistory(UUID playerUUID) {
        // The player's next message is treated as having no prior history.
        chatHistory.remove(playerUUID);
    }
    
    /**
     * Check for swear words (blacklist from config)
     */
    private boolean containsSwearWord(String message, ConfigManager config) {
        String lower = message.toLowerCase();
        
        // Remove whitelisted words first
        List<String> whitelisted = config.getAntiSwearWhitelistedWords();
        boolean wholeWordOnly = config.isAntiSwearWholeWordOnly();
        
        String cleaned = lower;
        // Whitelisted words are removed before the blocked-word scan, so a blocked word found
        // inside a whitelisted word is not flagged. Whole-word mode replaces the word with a space
        // so its neighbours do not join; substring mode removes it outright, so the surrounding
        // text can merge.
        for (String wl : whitelisted) {
            String wlLower = wl.toLowerCase();
            if (wholeWordOnly) {
                // Remove as whole word only
                cleaned = cleaned.replaceAll("(?i)\\b" + Pattern.quote(wlLower) + "\\b", " ");
            } else {
                // Remove as substring
                cleaned = cleaned.replace(wlLower, "");
            }
        }
        
        // With use-regex on, each blocked word is a pattern; otherwise it is matched literally.
        boolean useRegex = config.isAntiSwearRegexEnabled();
        
        // Check for blocked words
        for (String word : config.getAntiSwearBlockedWords()) {
            // An empty entry would match every message as a substring, so it is skipped.
            if (word == null || word.isEmpty()) continue;
            
            String wordLower = word.toLowerCase();
            
            if (useRegex) {
                try {
                    String body = "(?:" + word + ")";
                    Pattern pattern = Pattern.compile("(?i)" + (wholeWordOnly ? "\\b" + body + "\\b" : body));
                    if (pattern.matcher(cleaned).find()) {
                        return true;
                    }
                } catch (java.util.regex.PatternSyntaxException e) {
                    // A malformed pattern is skipped so it cannot break every chat message.
                    mod.getLogger().warn("[AutoMod] Invalid anti-swear pattern '{}': {}", word, e.getDescription());
                }
            } else if (wholeWordOnly) {
                // Check as whole word with word boundaries
                Pattern pattern = Pattern.compile("(?i)\\b" + Pattern.quote(wordLower) + "\\b");
                if (pattern.matcher(cleaned).find()) {
                    return true;
                }
            } else {
                // Check as substring
                if (cleaned.contains(wordLower)) {
                    return true;
                }
            }
        }
        
        return false;
    }
    
    /**
     * Check for excessive caps (SHOUTING)
     */
    private boolean isExcessiveCaps(String message, ConfigManager config) {
        // Skip if message is too short
        if (message.length() < config.getAntiCapsMinLength()) {
            // The length counts every character, including spaces and symbols, not only letters.
            return false;
        }
        
        long upperCount = 0;
        long letterCount = 0;
        
        for (char c : message.toCharArray()) {
            if (Character.isLetter(c)) {
                letterCount++;
                if (Character.isUpperCase(c)) {
                    upperCount++;
                }
            }
        }
        
        // No letters, can't calculate percentage
        if (letterCount == 0) {
            return false;
        }
        
        // For example, "HELLO world" gives 5 of 10 letters, which is 50 percent. It is flagged
        // when the threshold is 50 or less.
        double percentage = (double) upperCount / letterCount * 100.0;
        return percentage >= config.getAntiCapsThreshold();
    }
    
    /**
     * Check for flooding (repeated characters)
     */
    private boolean isFlood(String message, ConfigManager config) {
        // Skip if message is too short
        if (message.length() < config.getAntiFloodMinLength()) {
            return false;
        }
        
        // Check for repeated characters (e.g., "aaaaaaaaaa" or "!!!!!!!")
        int maxRepeats = config.getAntiFloodMaxRepeats();
        // The count is the length of the current run of identical characters. With maxRepeats 4,
        // "!!!!!" is flagged on the fifth "!".
        int currentRepeats = 1;
        
        for (int i = 1; i < message.length(); i++) {
            if (message.charAt(i) == message.charAt(i - 1)) {
                currentRepeats++;
                if (currentRepeats > maxRepeats) {
                    return true;
                }
            } else {
                currentRepeats = 1;
            }
        }
        
        return false;
    }
    
    /**
     * Check for bad Unicode (Zalgo, excessive non-ASCII)
     */
    private boolean containsBadUnicode(String message, ConfigManager config) {
        // Block Zalgo if enabled
        if (config.isAntiUnicodeBlockZalgo() && ZALGO_PATTERN.matcher(message).find()) {
            // Three or more consecutive combining marks count as Zalgo, whatever the overall
            // non-ASCII share is.
            return true;
        }
        
        // Check for excessive non-ASCII
        double maxPercent = config.getAntiUnicodeMaxPercent();
        
        // This returns before the percentage division so an empty message never divides by zero.
        if (message.isEmpty()) {
            return false;
        }
        
        long nonAsciiCount = 0;
        for (char c : message.toCharArray()) {
            // Counts UTF-16 chars, so a character outside the BMP, such as an emoji, adds 2.
            if (c > 127) {
                nonAsciiCount++;
            }
        }
        
        // For example, "héllo" gives 1 of 5, which is 20 percent. The comparison is strict, so a
        // message is flagged only above maxPercent.
        double percentage = (double) nonAsciiCount / message.length() * 100.0;
        return percentage > maxPercent;
    }
    
    public void shutdown() {
        if (cleanupScheduler != null) {
            // This stops future cleanup runs only; recorded history stays in memory.
            cleanupScheduler.shutdown();
        }
    }
    
    private static class ChatEntry {
        final String message;
        final long timestamp;
        
        ChatEntry(String message, long timestamp) {
            this.message = message;
            this.timestamp = timestamp;
        }
    }
    
    public static class AutoModResult {
        /**
         * Has both a null alert type and a null action, and isViolation tests only the alert type.
         */
        public static final AutoModResult ALLOWED = new AutoModResult(null, null);
        
        private final AlertType alertType;
        private final AutoModAction action;
        
        public AutoModResult(AlertType alertType, AutoModAction action) {
            this.alertType = alertType;
            this.action = action;
        }
        
        public boolean isViolation() {
            return alertType != null;
        }
        
        public AlertType getAlertType() {
            return alertType;
        }
        
        public AutoModAction getAction() {
            return action;
        }
    }
}
