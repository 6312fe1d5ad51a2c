/*
 * Loads a TOML settings file from the mod-loader config directory through NightConfig, adds any
 * missing keys with default values and comments, and returns each setting through typed getters.
 * loadConfig must run first because it creates the shared config object that reloadConfig and
 * every public getter read. A public getter called before that throws a NullPointerException.
 * Getters read dotted paths and fall back to an in-code default when a key is absent. Some pass
 * the value through ConfigValidator, DurationUtils or AutoModAction.fromString before returning
 * it. Several getters read keys that loadConfig never writes, so those settings exist only if a
 * user adds them.
 */
package com.belrirex.neoforge.config;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.belrirex.neoforge.automod.AutoModAction;
import com.belrirex.neoforge.util.ConfigValidator;
import com.belrirex.neoforge.util.DurationUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Manages TOML configuration using NightConfig.
 * Provides validation, type-safe getters, and default value handling.
 */
public class ConfigManager {
    /**
     * Null until loadConfig builds it. reloadConfig checks for null, but no public getter does, so
     * each getter needs loadConfig to have run.
     */
    private CommentedFileConfig config;
    /**
     * Set once in the constructor and used only when loadConfig builds the file config.
     */
    private Path configPath;

    /**
     * Only resolves the file path inside the loader's config directory. No file is read or created
     * until loadConfig runs.
     */
    public ConfigManager() {
        this.configPath = FMLPaths.CONFIGDIR.get().resolve("belrirex.toml");
    }

    /**
     * Loads or creates the configuration file.
     * Populates defaults for any missing keys.
     */
    public void loadConfig() {
        // sync() makes load and save run on the calling thread. autosave() has the library write
        // the file back when values change. WritingMode.REPLACE rewrites the whole file instead of
        // appending to it.
        config = CommentedFileConfig.builder(configPath)
                .sync()
                .autosave()
                .writingMode(WritingMode.REPLACE)
                .build();

        // Reads the existing file into memory before the contains checks below, so only keys the
        // user has not written get defaults. A user value is kept as written even when it is out
        // of range; some getters validate it later.
        config.load();

        // Apply defaults for any missing keys
        if (!config.contains("api-key")) {
            // Written only when the key is missing. getApiKey returns whatever string is stored,
            // so this placeholder comes back as an ordinary value until a user replaces it.
            config.set("api-key", "YOUR_API_KEY_HERE");
            config.setComment("api-key", "Your BelriRex API key from https://keys.example");
        }

        // A dotted path creates nested tables, so this default is stored as connect under an
        // api-timeout table rather than as a top-level key whose name contains a dot.
        if (!config.contains("api-timeout.connect")) {
            config.set("api-timeout.connect", 15000);
            config.setComment("api-timeout.connect", "Connection timeout in milliseconds (default: 15000)");
        }
        if (!config.contains("api-timeout.read")) {
            config.set("api-timeout.read", 15000);
            config.setComment("api-timeout.read", "Read timeout in milliseconds (default: 15000)");
        }

        // These retry defaults must match the fallbacks in getRetryMaxAttempts,
        // getRetryInitialDelay, getRetryMaxDelay and getRetryMultiplier. Those fallbacks apply
        // when a key is later removed from the file, so change both places together.
        if (!config.contains("api-retry.max-attempts")) {
            config.set("api-retry.max-attempts", 3);
            config.setComment("api-retry.max-attempts", "Maximum number of retry attempts (1-5, default: 3)");
        }
        if (!config.contains("api-retry.initial-delay")) {
            config.set("api-retry.initial-delay", 1000);
            config.setComment("api-retry.initial-delay", "Initial delay before first retry in ms (default: 1000)");
        }
        if (!config.contains("api-retry.max-delay")) {
            config.set("api-retry.max-delay", 5000);
            config.setComment("api-retry.max-delay", "Maximum delay between retries in ms (default: 5000)");
        }
        if (!config.contains("api-retry.multiplier")) {
            // Written as a double so the file shows a float. The getter reads a Number, so a user
            // who writes the integer 2 still gets 2.0.
            config.set("api-retry.multiplier", 2.0);
            config.setComment("api-retry.multiplier", "Delay multiplier for exponential backoff (default: 2.0)");
        }

        // Toggles from here on get no explanatory comment in the file. Only entries that call
        // setComment carry one, and only when the key is newly created.
        if (!config.contains("enable-ip-check")) config.set("enable-ip-check", true);
        if (!config.contains("block-vpn")) config.set("block-vpn", true);
        if (!config.contains("block-proxy")) config.set("block-proxy", true);
        if (!config.contains("block-datacenter")) config.set("block-datacenter", true);
        if (!config.contains("block-bogon")) config.set("block-bogon", true);
        if (!config.contains("block-tor")) config.set("block-tor", true);
        if (!config.contains("enable-risk-level-blocking")) config.set("enable-risk-level-blocking", false);
        // Stored as a plain string. getBlockedRiskLevel passes whatever is stored here to
        // ConfigValidator.validateRiskLevel.
        if (!config.contains("blocked-risk-level")) config.set("blocked-risk-level", "HIGH");

        if (!config.contains("geo-blocking.enabled")) config.set("geo-blocking.enabled", false);
        if (!config.contains("geo-blocking.mode")) config.set("geo-blocking.mode", "blacklist");
        // A Java List is written as a TOML array. getGeoBlockingCountries returns the stored array
        // under an unchecked cast.
        if (!config.contains("geo-blocking.countries")) config.set("geo-blocking.countries", Arrays.asList("CN", "RU"));

        // Messages hold braced placeholders such as {reason} and {risk}. Nothing in this class
        // substitutes them, so callers that send the text must replace them.
        if (!config.contains("messages.connection-denied"))
            config.set("messages.connection-denied", "§c§lConnection Denied\n§7Reason: {reason}\n§7Risk Level: {risk}");
        if (!config.contains("messages.api-error"))
            config.set("messages.api-error", "§c§lConnection Error\n§7Please try again later.");

        // The webhook section starts disabled with an empty url. getWebhookUrl returns that empty
        // string rather than null.
        if (!config.contains("discord-webhook.enabled")) config.set("discord-webhook.enabled", false);
        if (!config.contains("discord-webhook.url")) config.set("discord-webhook.url", "");
        if (!config.contains("discord-webhook.events.denied")) config.set("discord-webhook.events.denied", true);
        if (!config.contains("discord-webhook.events.accepted")) config.set("discord-webhook.events.accepted", false);
        if (!config.contains("discord-webhook.events.whitelisted")) config.set("discord-webhook.events.whitelisted", true);
        if (!config.contains("discord-webhook.events.error")) config.set("discord-webhook.events.error", true);

        // Read through ConfigValidator.validateTimeout like the API timeouts, but
        // getWebhookTimeout passes 10000 as its fallback instead of 15000.
        if (!config.contains("discord-webhook.timeout")) {
            config.set("discord-webhook.timeout", 10000);
            config.setComment("discord-webhook.timeout", "Webhook HTTP timeout in milliseconds (default: 10000)");
        }

        // Webhook retry has its own copies of the retry settings, with max-delay 10000 here
        // against 5000 for API retries. The two groups are read by separate getters and share no
        // values.
        if (!config.contains("discord-webhook.retry.enabled")) config.set("discord-webhook.retry.enabled", true);
        if (!config.contains("discord-webhook.retry.max-attempts")) config.set("discord-webhook.retry.max-attempts", 3);
        if (!config.contains("discord-webhook.retry.initial-delay")) config.set("discord-webhook.retry.initial-delay", 1000);
        if (!config.contains("discord-webhook.retry.max-delay")) config.set("discord-webhook.retry.max-delay", 10000);
        if (!config.contains("discord-webhook.retry.multiplier")) config.set("discord-webhook.retry.multiplier", 2.0);

        // On read, these go through validateWebhookRateLimit and validateWebhookBurstLimit
        // respectively.
        if (!config.contains("discord-webhook.rate-limit.max-per-second")) config.set("discord-webhook.rate-limit.max-per-second", 2);
        if (!config.contains("discord-webhook.rate-limit.burst-limit")) config.set("discord-webhook.rate-limit.burst-limit", 5);

        if (!config.contains("discord-webhook.advanced.validate-url-on-startup")) config.set("discord-webhook.advanced.validate-url-on-startup", true);
        if (!config.contains("discord-webhook.advanced.log-failures")) config.set("discord-webhook.advanced.log-failures", true);
        if (!config.contains("discord-webhook.advanced.log-retries")) config.set("discord-webhook.advanced.log-retries", true);
        // Also validated on read, by validateWebhookQueueSize. 100 is the fallback only for a
        // missing key.
        if (!config.contains("discord-webhook.advanced.queue-size")) config.set("discord-webhook.advanced.queue-size", 100);

        // Account-per-IP limit
        if (!config.contains("account-per-ip-limit.enabled")) {
            config.set("account-per-ip-limit.enabled", false);
            config.setComment("account-per-ip-limit.enabled", "Limit the number of accounts that can connect from the same IP simultaneously");
        }
        if (!config.contains("account-per-ip-limit.max-accounts")) {
            // Read back through ConfigValidator.validateMaxAccounts in getAccountPerIPMax.
            config.set("account-per-ip-limit.max-accounts", 3);
            config.setComment("account-per-ip-limit.max-accounts", "Maximum number of accounts allowed per IP");
        }
        if (!config.contains("account-per-ip-limit.enforcement")) {
            // getAccountPerIPEnforcement passes the stored string to
            // ConfigValidator.validateEnforcement. This differs from the staff IP action string,
            // which is returned raw.
            config.set("account-per-ip-limit.enforcement", "BLOCK");
            config.setComment("account-per-ip-limit.enforcement", "Enforcement mode: BLOCK (prevent new connections) or KICK_OLDEST (kick oldest session)");
        }
        // {max} and {current} are left for the caller to fill in. getAccountLimitReachedMessage
        // returns this text after ampersand conversion only.
        if (!config.contains("messages.account-limit-reached"))
            config.set("messages.account-limit-reached", "§c§lConnection Limit Reached\n§7Maximum accounts per IP: §c{max}\n§7Current connections from your IP: §c{current}\n\n§7Please disconnect another account before connecting.");
        if (!config.contains("messages.account-limit-kicked"))
            config.set("messages.account-limit-kicked", "§c§lYou have been disconnected\n§7A new account connected from your IP address.\n§7Maximum accounts per IP: §c{max}");

        // Server identity
        if (!config.contains("server.name")) {
            config.set("server.name", "My Server");
            config.setComment("server.name", "Server identity for player tracking");
        }
        if (!config.contains("server.ip")) {
            // An empty string, not an absent key, marks the address as unset. getServerIp returns
            // it as an empty string.
            config.set("server.ip", "");
            config.setComment("server.ip", "Leave empty to auto-detect");
        }
        // Stored as an integer and read with getIntOrElse, with no range check.
        if (!config.contains("server.port")) config.set("server.port", 25565);
        if (!config.contains("server.type")) config.set("server.type", "forge");

        // Dashboard tracking
        if (!config.contains("dashboard-api-url")) {
            // getDashboardApiUrl repeats this default as its own fallback, so a change here needs
            // the same change there.
            config.set("dashboard-api-url", "https://dashboard-api.example");
            config.setComment("dashboard-api-url", "BelriRex dashboard API URL");
        }
        if (!config.contains("dashboard-tracking")) {
            config.set("dashboard-tracking", true);
            config.setComment("dashboard-tracking", "Enable dashboard tracking (Game Management)");
        }

        // Player tracking (cloud API)
        if (!config.contains("player-tracking.enabled")) {
            config.set("player-tracking.enabled", true);
            config.setComment("player-tracking.enabled", "Enable UUID/player tracking via the BelriRex API");
        }
        if (!config.contains("player-tracking.block-flagged-players")) {
            // Flag blocking and inactive blocking are separate switches. Flagged players default
            // to blocked and inactive ones do not.
            config.set("player-tracking.block-flagged-players", true);
            config.setComment("player-tracking.block-flagged-players", "Block players with flags from the API");
        }
        if (!config.contains("player-tracking.block-inactive-players")) {
            config.set("player-tracking.block-inactive-players", false);
            config.setComment("player-tracking.block-inactive-players", "Block players marked inactive on the API");
        }
        if (!config.contains("messages.player-flagged"))
            config.set("messages.player-flagged", "§c§lConnection Denied\n§7Your account has been flagged.\n§7Flags: §c{flags}\n\n§7If you believe this is an error, please contact server staff.");
        if (!config.contains("messages.player-inactive"))
            config.set("messages.player-inactive", "§c§lConnection Denied\n§7Your account has been deactivated.\n§7Please contact server staff.");

        // Alerts system
        if (!config.contains("alerts.enabled")) {
            config.set("alerts.enabled", true);
            config.setComment("alerts.enabled", "Enable the alerts system for moderation actions");
        }
        if (!config.contains("alerts.in-game.enabled")) {
            config.set("alerts.in-game.enabled", true);
            config.setComment("alerts.in-game.enabled", "Show alerts to online operators in-game");
        }
        if (!config.contains("alerts.discord-webhook.enabled")) {
            config.set("alerts.discord-webhook.enabled", false);
            config.setComment("alerts.discord-webhook.enabled", "Send alerts to a Discord webhook");
        }
        // Alerts use a webhook URL of their own, separate from discord-webhook.url and
        // reports.discord-webhook.url.
        if (!config.contains("alerts.discord-webhook.url")) config.set("alerts.discord-webhook.url", "");
        // Each event name becomes a key under alerts.events. shouldAlertOn builds the same path
        // from its argument, so a new event needs only a key, not a new getter.
        if (!config.contains("alerts.events.kick")) config.set("alerts.events.kick", true);
        if (!config.contains("alerts.events.ban")) config.set("alerts.events.ban", true);
        if (!config.contains("alerts.events.unban")) config.set("alerts.events.unban", true);
        if (!config.contains("alerts.events.warn")) config.set("alerts.events.warn", true);
        if (!config.contains("alerts.events.clear-warnings")) config.set("alerts.events.clear-warnings", true);
        if (!config.contains("alerts.events.remove-warning")) config.set("alerts.events.remove-warning", true);
        if (!config.contains("alerts.events.automod")) config.set("alerts.events.automod", true);

        // Warnings system
        if (!config.contains("warnings.auto-action.enabled")) {
            config.set("warnings.auto-action.enabled", true);
            config.setComment("warnings.auto-action.enabled", "Enable automatic action when warning threshold is reached");
        }
        if (!config.contains("warnings.auto-action.action")) {
            // Returned as a raw string by getWarningAutoActionType with no validation. The automod
            // actions, by contrast, go through AutoModAction.fromString.
            config.set("warnings.auto-action.action", "BAN");
            config.setComment("warnings.auto-action.action", "Action to take when threshold is reached: BAN or KICK");
        }
        if (!config.contains("warnings.auto-action.threshold")) {
            // Neither warning threshold is validated on read, so zero or a negative count reaches
            // callers as written.
            config.set("warnings.auto-action.threshold", 3);
            config.setComment("warnings.auto-action.threshold", "Number of warnings before auto-action is taken");
        }

        // Warnings kick-on-warn
        if (!config.contains("warnings.kick-on-warn.enabled")) {
            config.set("warnings.kick-on-warn.enabled", true);
            config.setComment("warnings.kick-on-warn.enabled", "Kick the player when they reach the kick threshold");
        }
        if (!config.contains("warnings.kick-on-warn.threshold")) {
            // The default kick threshold (2) is lower than the auto-action threshold (3). Both
            // getters return their values unchecked, so nothing here stops an edit from reversing
            // that order.
            config.set("warnings.kick-on-warn.threshold", 2);
            config.setComment("warnings.kick-on-warn.threshold", "Number of warnings before the player is kicked as a final warning");
        }

        // AutoMod system
        if (!config.contains("automod.enabled")) {
            // AutoMod as a whole starts off, while the anti-link, anti-spam and anti-advertising
            // filters below default to enabled. With only this key switched on, isAntiLinkEnabled,
            // isAntiSpamEnabled and isAntiAdvertisingEnabled already return true.
            config.set("automod.enabled", false);
            config.setComment("automod.enabled", "Enable the AutoMod system for chat filtering");
        }
        if (!config.contains("automod.anti-link.enabled")) config.set("automod.anti-link.enabled", true);
        if (!config.contains("automod.anti-link.action")) {
            config.set("automod.anti-link.action", "BLOCK");
            config.setComment("automod.anti-link.action", "Action to take: BLOCK, WARN, or KICK");
        }
        // Both whitelist defaults are sample entries. Anti-advertising keeps a separate list with
        // the same values, so each list must be edited on its own.
        if (!config.contains("automod.anti-link.whitelisted-domains"))
            config.set("automod.anti-link.whitelisted-domains", Arrays.asList("yourdomain.com", "discord.gg/yourserver"));

        if (!config.contains("automod.anti-spam.enabled")) config.set("automod.anti-spam.enabled", true);
        if (!config.contains("automod.anti-spam.action")) {
            config.set("automod.anti-spam.action", "BLOCK");
            config.setComment("automod.anti-spam.action", "Action to take: BLOCK, WARN, or KICK");
        }
        if (!config.contains("automod.anti-spam.max-messages")) {
            config.set("automod.anti-spam.max-messages", 5);
            config.setComment("automod.anti-spam.max-messages", "Maximum messages allowed in the time window");
        }
        if (!config.contains("automod.anti-spam.time-window-seconds")) {
            // The window is in whole seconds. getAntiSpamTimeWindow returns the integer without
            // converting it.
            config.set("automod.anti-spam.time-window-seconds", 10);
            config.setComment("automod.anti-spam.time-window-seconds", "Time window in seconds for spam detection");
        }
        if (!config.contains("automod.anti-spam.max-duplicates")) {
            config.set("automod.anti-spam.max-duplicates", 3);
            config.setComment("automod.anti-spam.max-duplicates", "Maximum duplicate messages allowed in the time window");
        }

        if (!config.contains("automod.anti-advertising.enabled")) config.set("automod.anti-advertising.enabled", true);
        if (!config.contains("automod.anti-advertising.action")) {
            config.set("automod.anti-advertising.action", "BLOCK");
            config.setComment("automod.anti-advertising.action", "Action to take: BLOCK, WARN, or KICK");
        }
        if (!config.contains("automod.anti-advertising.block-server-ips")) config.set("automod.anti-advertising.block-server-ips", true);
        if (!config.contains("automod.anti-advertising.block-discord-invites")) config.set("automod.anti-advertising.block-discord-invites", true);
        if (!config.contains("automod.anti-advertising.whitelisted-domains"))
            config.set("automod.anti-advertising.whitelisted-domains", Arrays.asList("yourdomain.com", "discord.gg/yourserver"));

        // AutoMod tempmute duration
        if (!config.contains("automod.tempmute-duration")) {
            // Kept as a text duration. getAutoModTempMuteDuration returns the raw string and
            // leaves parsing to the caller.
            config.set("automod.tempmute-duration", "10m");
            config.setComment("automod.tempmute-duration", "Duration for temporary mutes from automod actions (e.g. 10m, 1h, 1d)");
        }

        // Anti-swear
        if (!config.contains("automod.anti-swear.enabled")) config.set("automod.anti-swear.enabled", false);
        // Like the other filter actions, this string is converted by AutoModAction.fromString when
        // read.
        if (!config.contains("automod.anti-swear.action")) config.set("automod.anti-swear.action", "BLOCK");
        if (!config.contains("automod.anti-swear.use-regex")) config.set("automod.anti-swear.use-regex", false);
        if (!config.contains("automod.anti-swear.whole-word-only")) {
            config.set("automod.anti-swear.whole-word-only", true);
            config.setComment("automod.anti-swear.whole-word-only", "Only match blocked words as whole words, not substrings");
        }
        // Blocked and whitelisted words are stored as arrays. The getters return them under an
        // unchecked cast, so a non-string entry surfaces only when a caller uses it as a String.
        if (!config.contains("automod.anti-swear.blocked-words"))
            config.set("automod.anti-swear.blocked-words", Arrays.asList("badword1", "badword2"));
        if (!config.contains("automod.anti-swear.whitelisted-words"))
            config.set("automod.anti-swear.whitelisted-words", Arrays.asList("scrapbook"));

        // Anti-caps
        if (!config.contains("automod.anti-caps.enabled")) config.set("automod.anti-caps.enabled", false);
        if (!config.contains("automod.anti-caps.action")) config.set("automod.anti-caps.action", "BLOCK");
        if (!config.contains("automod.anti-caps.min-message-length")) config.set("automod.anti-caps.min-message-length", 5);
        // Percent thresholds are doubles. Their getters read them as Number, so an integer such as
        // 70 in the file also works.
        if (!config.contains("automod.anti-caps.threshold-percent")) config.set("automod.anti-caps.threshold-percent", 70.0);

        // Anti-flood
        if (!config.contains("automod.anti-flood.enabled")) config.set("automod.anti-flood.enabled", false);
        if (!config.contains("automod.anti-flood.action")) config.set("automod.anti-flood.action", "BLOCK");
        if (!config.contains("automod.anti-flood.max-repeated-chars")) config.set("automod.anti-flood.max-repeated-chars", 5);
        if (!config.contains("automod.anti-flood.min-message-length")) config.set("automod.anti-flood.min-message-length", 3);

        // Anti-unicode
        if (!config.contains("automod.anti-unicode.enabled")) config.set("automod.anti-unicode.enabled", false);
        if (!config.contains("automod.anti-unicode.action")) config.set("automod.anti-unicode.action", "BLOCK");
        if (!config.contains("automod.anti-unicode.block-zalgo")) config.set("automod.anti-unicode.block-zalgo", true);
        if (!config.contains("automod.anti-unicode.max-unicode-percent")) config.set("automod.anti-unicode.max-unicode-percent", 50.0);

        // Warning expiry
        if (!config.contains("warnings.expiry.duration")) {
            // Stored as the string "0" rather than a number, so it shares one format with values
            // like 7d. getWarningExpiryMs hands the string to DurationUtils.parseDuration.
            config.set("warnings.expiry.duration", "0");
            config.setComment("warnings.expiry.duration", "Warning expiry duration: 0 = never expire, or 7d, 30d");
        }

        // Warning escalation
        if (!config.contains("warnings.escalation.enabled")) {
            // Only the switch is defaulted. warnings.escalation.tiers is never written here, so
            // getEscalationTiers returns an empty list until a user adds that array.
            config.set("warnings.escalation.enabled", false);
            config.setComment("warnings.escalation.enabled", "Enable escalating punishments based on warning count");
        }

        // Additional alert event toggles
        if (!config.contains("alerts.events.mute")) config.set("alerts.events.mute", true);
        if (!config.contains("alerts.events.unmute")) config.set("alerts.events.unmute", true);
        if (!config.contains("alerts.events.tempmute")) config.set("alerts.events.tempmute", true);
        if (!config.contains("alerts.events.tempban")) config.set("alerts.events.tempban", true);

        // Reports system
        if (!config.contains("reports.enabled")) {
            config.set("reports.enabled", true);
            config.setComment("reports.enabled", "Enable the player report system");
        }
        if (!config.contains("reports.cooldown-seconds")) {
            // Read by getReportCooldownSeconds as whole seconds, without validation.
            config.set("reports.cooldown-seconds", 60);
            config.setComment("reports.cooldown-seconds", "Cooldown in seconds between reports per player");
        }
        if (!config.contains("reports.discord-webhook.enabled")) {
            config.set("reports.discord-webhook.enabled", false);
            config.setComment("reports.discord-webhook.enabled", "Send reports to a Discord webhook");
        }
        if (!config.contains("reports.discord-webhook.url")) config.set("reports.discord-webhook.url", "");
        if (!config.contains("reports.discord-webhook.mention-role-id")) {
            config.set("reports.discord-webhook.mention-role-id", "");
            // An empty string stands for no role. getReportMentionRoleId returns it as an empty
            // string, not null.
            config.setComment("reports.discord-webhook.mention-role-id", "Discord role ID to mention when a report is submitted (leave empty to disable)");
        }
        if (!config.contains("reports.notify-staff")) {
            config.set("reports.notify-staff", true);
            config.setComment("reports.notify-staff", "Notify online staff (permission level 2+) when a report is submitted");
        }
        if (!config.contains("reports.predefined-reasons")) {
            // A six-entry default list. The fallback in getReportPredefinedReasons repeats the
            // same six reasons, and the two must be kept in step.
            config.set("reports.predefined-reasons", Arrays.asList("Hacking", "Cheating", "Spam", "Advertising", "Harassment", "Inappropriate behavior"));
            config.setComment("reports.predefined-reasons", "Predefined reasons players can select when submitting a report");
        }

        // Staff IP protection
        if (!config.contains("staff-ip-protection.enabled")) {
            config.set("staff-ip-protection.enabled", false);
            config.setComment("staff-ip-protection.enabled", "Enable staff IP protection (requires belrirex.ip.protected permission)");
        }
        if (!config.contains("staff-ip-protection.action")) {
            // getStaffIPProtectionAction returns this string unvalidated, so a value outside the
            // three listed options reaches callers as is.
            config.set("staff-ip-protection.action", "kick-and-alert");
            config.setComment("staff-ip-protection.action", "Action on unrecognized IP: kick-and-alert | alert-only | auto-ban");
        }
        if (!config.contains("staff-ip-protection.auto-trust-first-ip")) {
            config.set("staff-ip-protection.auto-trust-first-ip", true);
            config.setComment("staff-ip-protection.auto-trust-first-ip", "Automatically trust the IP on first login");
        }
        if (!config.contains("staff-ip-protection.kick-message"))
            config.set("staff-ip-protection.kick-message", "§4§l[IP MISMATCH]\n\n§cYour IP address is not recognized.\n§7Please contact a server administrator to add your new IP.");
        if (!config.contains("staff-ip-protection.alert-message"))
            config.set("staff-ip-protection.alert-message", "§e[BelriRex] §c{player} §7logged in from unrecognized IP: §f{ip}");
        if (!config.contains("alerts.events.ip-mismatch")) config.set("alerts.events.ip-mismatch", true);
        if (!config.contains("staff-ip-protection.protected-permission")) {
            // The permission node can be changed here. getStaffIPProtectedPermission falls back to
            // the same node name when the key is removed.
            config.set("staff-ip-protection.protected-permission", "belrirex.ip.protected");
            config.setComment("staff-ip-protection.protected-permission", "Permission node that marks a player as staff for IP protection");
        }
        if (!config.contains("staff-ip-protection.neoauthme-integration")) {
            config.set("staff-ip-protection.neoauthme-integration", false);
            config.setComment("staff-ip-protection.neoauthme-integration", "Integrate with NeoAuthMe to skip IP check for authenticated players");
        }

        // Database options
        if (!config.contains("database.type")) {
            // Only the word mysql, in any letter case, makes isDatabaseMySQL return true. Every
            // other value, including a misspelling, reads as false.
            config.set("database.type", "toml");
            config.setComment("database.type", "Storage backend: toml or mysql");
        }
        // These connection settings are written regardless of database.type.
        if (!config.contains("database.mysql.host")) config.set("database.mysql.host", "localhost");
        if (!config.contains("database.mysql.port")) config.set("database.mysql.port", 3306);
        if (!config.contains("database.mysql.database")) config.set("database.mysql.database", "belrirex");
        if (!config.contains("database.mysql.username")) config.set("database.mysql.username", "root");
        // getMySQLPassword returns the stored string directly, so this empty default stays empty.
        if (!config.contains("database.mysql.password")) config.set("database.mysql.password", "");
        if (!config.contains("database.mysql.table-prefix")) config.set("database.mysql.table-prefix", "pc_");
        // Pool sizes are read as int through getIntOrElse, while the three pool timeouts below are
        // read as long.
        if (!config.contains("database.mysql.pool.max-pool-size")) config.set("database.mysql.pool.max-pool-size", 10);
        if (!config.contains("database.mysql.pool.min-idle")) config.set("database.mysql.pool.min-idle", 2);
        if (!config.contains("database.mysql.pool.connection-timeout")) config.set("database.mysql.pool.connection-timeout", 30000);
        if (!config.contains("database.mysql.pool.idle-timeout")) config.set("database.mysql.pool.idle-timeout", 600000);
        // 1800000 ms is 30 minutes, 600000 ms is 10 minutes and 30000 ms is 30 seconds. All three
        // fit in an int when written, and the long getters accept either width.
        if (!config.contains("database.mysql.pool.max-lifetime")) config.set("database.mysql.pool.max-lifetime", 1800000);

        // IP masking
        if (!config.contains("ip-masking.enabled")) {
            // Masking is off by default. getIPMaskFormat returns the format string without
            // checking it against the three names in the comment.
            config.set("ip-masking.enabled", false);
            config.setComment("ip-masking.enabled", "Mask player IPs in command output for non-privileged staff");
        }
        if (!config.contains("ip-masking.mask-format")) {
            config.set("ip-masking.mask-format", "last-octet");
            config.setComment("ip-masking.mask-format", "Mask format: last-octet, last-two-octets, or full-mask");
        }

        // A single explicit save after all the checks writes the defaults and their comments, so a
        // first run leaves a complete file on disk.
        config.save();
    }

    /**
     * Reloads the configuration from disk.
     */
    public void reloadConfig() {
        // Before loadConfig there is nothing to reload, so the call does nothing. After it, the
        // file is re-read but no defaults are re-applied, so the getters' own fallbacks answer for
        // keys deleted from the file.
        if (config != null) {
            config.load();
        }
    }

    /**
     * Gets the API key.
     *
     * @return The API key, or null if not configured
     */
    public String getApiKey() {
        // Uses get rather than getOrElse, so an absent key returns null. The placeholder written
        // by loadConfig is returned like any other value.
        return config.get("api-key");
    }

    /**
     * Gets the validated connect timeout.
     *
     * @return Connect timeout in milliseconds
     */
    public int getConnectTimeout() {
        // getIntOrElse returns the stored number as an int, or 15000 when the key is missing. The
        // result still goes through validateTimeout, which also receives 15000 as its fallback.
        int value = config.getIntOrElse("api-timeout.connect", 15000);
        return ConfigValidator.validateTimeout(value, 15000);
    }

    /**
     * Gets the validated read timeout.
     *
     * @return Read timeout in milliseconds
     */
    public int getReadTimeout() {
        int value = config.getIntOrElse("api-timeout.read", 15000);
        return ConfigValidator.validateTimeout(value, 15000);
    }

    /**
     * Gets the validated retry max attempts.
     *
     * @return Max retry attempts
     */
    public int getRetryMaxAttempts() {
        // Defaults to 3 when absent, then passes to validateRetryMaxAttempts, whose rules decide
        // the returned count.
        int value = config.getIntOrElse("api-retry.max-attempts", 3);
        return ConfigValidator.validateRetryMaxAttempts(value);
    }

    /**
     * Gets the validated retry initial delay.
     *
     * @return Initial delay in milliseconds
     */
    public int getRetryInitialDelay() {
        int value = config.getIntOrElse("api-retry.initial-delay", 1000);
        // Initial and max delay share validateRetryDelay and differ only in the fallback passed:
        // 1000 here, 5000 for the max delay.
        return ConfigValidator.validateRetryDelay(value, 1000);
    }

    /**
     * Gets the validated retry max delay.
     *
     * @return Max delay in milliseconds
     */
    public int getRetryMaxDelay() {
        int value = config.getIntOrElse("api-retry.max-delay", 5000);
        return ConfigValidator.validateRetryDelay(value, 5000);
    }

    /**
     * Gets the validated retry multiplier.
     *
     * @return Retry multiplier
     */
    public double getRetryMultiplier() {
        // Read as Number instead of through getOrElse so both TOML floats and integers work.
        // Writing multiplier = 2 yields an integer, which doubleValue turns into 2.0. A quoted
        // value still fails the implicit cast to Number.
        Number value = config.get("api-retry.multiplier");
        double multiplier = value != null ? value.doubleValue() : 2.0;
        return ConfigValidator.validateRetryMultiplier(multiplier);
    }

    /**
     * Checks if IP checking is enabled.
     *
     * @return true if enabled, false otherwise
     */
    public boolean isCheckEnabled() {
        // The boolean type is inferred from the return type. As in every
        // boolean getter, the key must hold a TOML boolean, because a quoted "true" is a String
        // and fails the unboxing.
        return config.getOrElse("enable-ip-check", true);
    }

    /**
     * Checks if VPN blocking is enabled.
     *
     * @return true if enabled, false otherwise
     */
    public boolean shouldBlockVPN() {
        // The fallback applies only when the key is absent, not when it holds another type.
        return config.getOrElse("block-vpn", true);
    }

    /**
     * Checks if proxy blocking is enabled.
     *
     * @return true if enabled, false otherwise
     */
    public boolean shouldBlockProxy() {
        return config.getOrElse("block-proxy", true);
    }

    /**
     * Checks if datacenter blocking is enabled.
     *
     * @return true if enabled, false otherwise
     */
    public boolean shouldBlockDatacenter() {
        return config.getOrElse("block-datacenter", true);
    }

    /**
     * Checks if bogon blocking is enabled.
     *
     * @return true if enabled, false otherwise
     */
    public boolean shouldBlockBogon() {
        return config.getOrElse("block-bogon", true);
    }

    /**
     * Checks if Tor blocking is enabled.
     *
     * @return true if enabled, false otherwise
     */
    public boolean shouldBlockTor() {
        return config.getOrElse("block-tor", true);
    }

    /**
     * Checks if risk level blocking is enabled.
     *
     * @return true if enabled, false otherwise
     */
    public boolean isRiskLevelBlockingEnabled() {
        return config.getOrElse("enable-risk-level-blocking", false);
    }

    /**
     * Gets the validated blocked risk level.
     *
     * @return Risk level
     */
    public String getBlockedRiskLevel() {
        // HIGH is the fallback only for a missing key. Any stored string, valid or not, goes to
        // validateRiskLevel, which chooses what is returned.
        String level = config.getOrElse("blocked-risk-level", "HIGH");
        return ConfigValidator.validateRiskLevel(level);
    }

    /**
     * Checks if geo-blocking is enabled.
     *
     * @return true if enabled, false otherwise
     */
    public boolean isGeoBlockingEnabled() {
        return config.getOrElse("geo-blocking.enabled", false);
    }

    /**
     * Gets the validated geo-blocking mode.
     *
     * @return Geo-blocking mode
     */
    public String getGeoBlockingMode() {
        // validateGeoMode receives the raw mode string. blacklist is only the fallback for a
        // missing key.
        String mode = config.getOrElse("geo-blocking.mode", "blacklist");
        return ConfigValidator.validateGeoMode(mode);
    }

    /**
     * Gets the geo-blocking country codes.
     *
     * @return List of country codes
     */
    @SuppressWarnings("unchecked")
    public List<String> getGeoBlockingCountries() {
        // The cast is unchecked: the stored array is returned as List<String> without its elements
        // being checked. The fallback from Arrays.asList is fixed-size, so adding to it throws.
        return config.getOrElse("geo-blocking.countries",
                Arrays.asList("CN", "RU"));
    }

    /**
     * Gets a message with color code processing.
     *
     * @param path Message path (e.g., "connection-denied")
     * @return Processed message
     */
    public String getMessage(String path) {
        // path is the key below the messages table; for example, getMessage("api-error") reads
        // messages.api-error. An unknown name yields an empty string rather than null.
        String message = config.getOrElse("messages." + path, "");
        // Every ampersand becomes §, not just those followed by a code letter, so "&cHi & bye"
        // comes back as "§cHi § bye".
        return message.replace("&", "§");
    }

    /**
     * Gets the Discord webhook URL.
     *
     * @return Webhook URL, or empty string if not configured
     */
    public String getWebhookUrl() {
        return config.getOrElse("discord-webhook.url", "");
    }

    /**
     * Checks if Discord webhook is enabled.
     *
     * @return true if enabled, false otherwise
     */
    public boolean isWebhookEnabled() {
        return config.getOrElse("discord-webhook.enabled", false);
    }

    /**
     * Checks if webhooks should be sent on denied connections.
     *
     * @return true if enabled, false otherwise
     */
    public boolean shouldWebhookOnDenied() {
        // Falls back to true, matching the default loadConfig writes.
        // isWebhookEventEnabled("denied") reads the same key but falls back to false.
        return config.getOrElse("discord-webhook.events.denied", true);
    }

    /**
     * Checks if webhooks should be sent on accepted connections.
     *
     * @return true if enabled, false otherwise
     */
    public boolean shouldWebhookOnAccepted() {
        return config.getOrElse("discord-webhook.events.accepted", false);
    }

    /**
     * Checks if webhooks should be sent on whitelisted connections.
     *
     * @return true if enabled, false otherwise
     */
    public boolean shouldWebhookOnWhitelisted() {
        return config.getOrElse("discord-webhook.events.whitelisted", true);
    }

    /**
     * Checks if webhooks should be sent on API errors.
     *
     * @return true if enabled, false otherwise
     */
    public boolean shouldWebhookOnError() {
        return config.getOrElse("discord-webhook.events.error", true);
    }

    /**
     * Gets the validated webhook timeout.
     *
     * @return Webhook timeout in milliseconds
     */
    public int getWebhookTimeout() {
        // Uses validateTimeout like the API timeouts but passes 10000 as the fallback.
        int value = config.getIntOrElse("discord-webhook.timeout", 10000);
        return ConfigValidator.validateTimeout(value, 10000);
    }

    /**
     * Checks if webhook retry is enabled.
     *
     * @return true if enabled, false otherwise
     */
    public boolean isWebhookRetryEnabled() {
        return config.getOrElse("discord-webhook.retry.enabled", true);
    }

    /**
     * Gets the validated webhook retry max attempts.
     *
     * @return Max retry attempts
     */
    public int getWebhookRetryMaxAttempts() {
        // Validated by validateWebhookRetryMaxAttempts, a separate method from the
        // validateRetryMaxAttempts used for API retries.
        int value = config.getIntOrElse("discord-webhook.retry.max-attempts", 3);
        return ConfigValidator.validateWebhookRetryMaxAttempts(value);
    }

    /**
     * Gets the validated webhook retry initial delay.
     *
     * @return Initial delay in milliseconds
     */
    public int getWebhookRetryInitialDelay() {
        int value = config.getIntOrElse("discord-webhook.retry.initial-delay", 1000);
        return ConfigValidator.validateRetryDelay(value, 1000);
    }

    /**
     * Gets the validated webhook retry max delay.
     *
     * @return Max delay in milliseconds
     */
    public int getWebhookRetryMaxDelay() {
        int value = config.getIntOrElse("discord-webhook.retry.max-delay", 10000);
        return ConfigValidator.validateRetryDelay(value, 10000);
    }

    /**
     * Gets the validated webhook retry multiplier.
     *
     * @return Retry multiplier
     */
    public double getWebhookRetryMultiplier() {
        // Uses the same Number read as getRetryMultiplier, so integer and float entries both work,
        // then applies validateRetryMultiplier.
        Number value = config.get("discord-webhook.retry.multiplier");
        double multiplier = value != null ? value.doubleValue() : 2.0;
        return ConfigValidator.validateRetryMultiplier(multiplier);
    }

    /**
     * Gets the validated webhook rate limit per second.
     *
     * @return Messages per second
     */
    public int getWebhookRateLimitPerSecond() {
        int value = config.getIntOrElse("discord-webhook.rate-limit.max-per-second", 2);
        return ConfigValidator.validateWebhookRateLimit(value);
    }

    /**
     * Gets the validated webhook burst limit.
     *
     * @return Burst limit
     */
    public int getWebhookRateLimitBurst() {
        int value = config.getIntOrElse("discord-webhook.rate-limit.burst-limit", 5);
        return ConfigValidator.validateWebhookBurstLimit(value);
    }

    /**
     * Checks if a webhook field should be shown.
     *
     * @param field Field name
     * @return true if the field should be shown
     */
    public boolean shouldShowWebhookField(String field) {
        // Field names map to keys with a show- prefix; for example, field "country" reads
        // discord-webhook.data-fields.show-country. loadConfig writes none of these keys, so every
        // field reads as shown unless a user adds its key as false.
        return config.getOrElse("discord-webhook.data-fields.show-" + field, true);
    }

    /**
     * Gets the embed title for an event type.
     *
     * @param eventType Event type (denied, accepted, whitelisted, error)
     * @return Embed title
     */
    public String getWebhookEmbedTitle(String eventType) {
        // The default comes from the lower-cased event type, while the key uses eventType as
        // given. So "Denied" looks up discord-webhook.embeds.Denied.title yet falls back to
        // Connection Denied.
        String defaultTitle = getDefaultEmbedTitle(eventType);
        return config.getOrElse("discord-webhook.embeds." + eventType + ".title", defaultTitle);
    }

    /**
     * Gets the embed emoji for an event type.
     *
     * @param eventType Event type
     * @return Emoji name
     */
    public String getWebhookEmbedEmoji(String eventType) {
        // Same lookup split as the title: the default ignores case and the key does not. Unknown
        // types fall back to an empty emoji name.
        String defaultEmoji = getDefaultEmbedEmoji(eventType);
        return config.getOrElse("discord-webhook.embeds." + eventType + ".emoji", defaultEmoji);
    }

    /**
     * Gets the embed color for an event type.
     *
     * @param eventType Event type
     * @return Color as integer (0xRRGGBB)
     */
    public int getWebhookEmbedColor(String eventType) {
        // Read with getIntOrElse, so a TOML hexadecimal integer such as 0xE74C3C works directly.
        // With no key, denied events get that same color.
        int defaultColor = getDefaultEmbedColor(eventType);
        return config.getIntOrElse("discord-webhook.embeds." + eventType + ".color", defaultColor);
    }

    /**
     * Gets the embed footer for an event type.
     *
     * @param eventType Event type
     * @return Embed footer
     */
    public String getWebhookEmbedFooter(String eventType) {
        // Footer and thumbnail have no per-event defaults and return an empty string when unset.
        return config.getOrElse("discord-webhook.embeds." + eventType + ".footer", "");
    }

    /**
     * Gets the embed thumbnail URL for an event type.
     *
     * @param eventType Event type
     * @return Thumbnail URL
     */
    public String getWebhookEmbedThumbnail(String eventType) {
        return config.getOrElse("discord-webhook.embeds." + eventType + ".thumbnail-url", "");
    }

    /**
     * Maps the four known event types, compared after lower-casing, to default titles. Any other
     * type gets a generic title, and a null eventType throws in toLowerCase.
     */
    private String getDefaultEmbedTitle(String eventType) {
        switch (eventType.toLowerCase()) {
            case "denied": return "Connection Denied";
            case "accepted": return "Connection Accepted";
            case "whitelisted": return "Whitelisted Player Joined";
            case "error": return "API Error";
            default: return "BelriRex Event";
        }
    }

    /**
     * Returns names such as white_check_mark with no surrounding markup. Unknown types get an
     * empty string.
     */
    private String getDefaultEmbedEmoji(String eventType) {
        switch (eventType.toLowerCase()) {
            case "denied": return "x";
            case "accepted": return "white_check_mark";
            case "whitelisted": return "white_circle";
            case "error": return "warning";
            default: return "";
        }
    }

    /**
     * Colors are 0xRRGGBB integers. An unknown type gets 0x7289DA rather than failing.
     */
    private int getDefaultEmbedColor(String eventType) {
        switch (eventType.toLowerCase()) {
            case "denied": return 0xE74C3C;
            case "accepted": return 0x2ECC71;
            case "whitelisted": return 0xFFFF00;
            case "error": return 0xE67E22;
            default: return 0x7289DA;
        }
    }

    /**
     * Checks if webhook URL validation should be performed on startup.
     *
     * @return true if validation is enabled
     */
    public boolean shouldValidateWebhookUrlOnStartup() {
        // The advanced toggles default to true both here and in loadConfig.
        return config.getOrElse("discord-webhook.advanced.validate-url-on-startup", true);
    }

    /**
     * Checks if webhook failures should be logged.
     *
     * @return true if logging is enabled
     */
    public boolean shouldLogWebhookFailures() {
        return config.getOrElse("discord-webhook.advanced.log-failures", true);
    }

    /**
     * Checks if webhook retries should be logged.
     *
     * @return true if logging is enabled
     */
    public boolean shouldLogWebhookRetries() {
        return config.getOrElse("discord-webhook.advanced.log-retries", true);
    }

    /**
     * Gets the validated webhook queue size.
     *
     * @return Queue size
     */
    public int getWebhookQueueSize() {
        int value = config.getIntOrElse("discord-webhook.advanced.queue-size", 100);
        return ConfigValidator.validateWebhookQueueSize(value);
    }

    /**
     * Checks if account-per-IP limit is enabled.
     *
     * @return true if enabled
     */
    public boolean isAccountPerIPLimitEnabled() {
        return config.getOrElse("account-per-ip-limit.enabled", false);
    }

    /**
     * Gets the validated maximum accounts per IP.
     *
     * @return Max accounts
     */
    public int getAccountPerIPMax() {
        // The fallback of 3 applies only to a missing key. Any stored count goes to
        // validateMaxAccounts.
        int value = config.getIntOrElse("account-per-ip-limit.max-accounts", 3);
        return ConfigValidator.validateMaxAccounts(value);
    }

    /**
     * Gets the account-per-IP enforcement mode.
     *
     * @return Enforcement mode: BLOCK or KICK_OLDEST
     */
    public String getAccountPerIPEnforcement() {
        String mode = config.getOrElse("account-per-ip-limit.enforcement", "BLOCK");
        return ConfigValidator.validateEnforcement(mode);
    }

    /**
     * Gets the account limit reached message.
     *
     * @return Formatted message with placeholders
     */
    public String getAccountLimitReachedMessage() {
        // Delegates to getMessage, so the text gets the same ampersand conversion and comes back
        // empty if the key is gone.
        return getMessage("account-limit-reached");
    }

    /**
     * Gets the account limit kicked message.
     *
     * @return Formatted message with placeholders
     */
    public String getAccountLimitKickedMessage() {
        return getMessage("account-limit-kicked");
    }

    // ===== Server Identity =====

    public String getServerName() {
        return config.getOrElse("server.name", "My Server");
    }

    public String getServerIp() {
        return config.getOrElse("server.ip", "");
    }

    public int getServerPort() {
        // No range check: a port of 0 or above 65535 in the file is returned unchanged.
        return config.getIntOrElse("server.port", 25565);
    }

    public String getServerType() {
        return config.getOrElse("server.type", "forge");
    }

    public String getDashboardApiUrl() {
        return config.getOrElse("dashboard-api-url",
                "https://dashboard-api.example");
    }

    public boolean isDashboardTrackingEnabled() {
        return config.getOrElse("dashboard-tracking", true);
    }

    // ===== Player Tracking (cloud API) =====

    public boolean isPlayerTrackingEnabled() {
        return config.getOrElse("player-tracking.enabled", true);
    }

    public boolean isBlockFlaggedPlayersEnabled() {
        return config.getOrElse("player-tracking.block-flagged-players", true);
    }

    public boolean isBlockInactivePlayersEnabled() {
        return config.getOrElse("player-tracking.block-inactive-players", false);
    }

    // ===== Alerts System =====

    public boolean isAlertsEnabled() {
        return config.getOrElse("alerts.enabled", true);
    }

    public boolean isInGameAlertsEnabled() {
        return config.getOrElse("alerts.in-game.enabled", true);
    }

    public boolean isAlertsWebhookEnabled() {
        return config.getOrElse("alerts.discord-webhook.enabled", false);
    }

    public String getAlertsWebhookUrl() {
        return config.getOrElse("alerts.discord-webhook.url", "");
    }

    /**
     * eventType is appended to alerts.events.; for example, "ban" reads alerts.events.ban. Any
     * name without a key, including a misspelled one, returns true.
     */
    public boolean shouldAlertOn(String eventType) {
        return config.getOrElse("alerts.events." + eventType, true);
    }

    // ===== Warnings Auto-Action =====

    public boolean isWarningAutoActionEnabled() {
        return config.getOrElse("warnings.auto-action.enabled", true);
    }

    public String getWarningAutoActionType() {
        return config.getOrElse("warnings.auto-action.action", "BAN");
    }

    public int getWarningAutoActionThreshold() {
        return config.getIntOrElse("warnings.auto-action.threshold", 3);
    }

    // ===== Warning Kick-On-Warn =====

    public boolean isWarningKickEnabled() {
        return config.getOrElse("warnings.kick-on-warn.enabled", true);
    }

    public int getWarningKickThreshold() {
        return config.getIntOrElse("warnings.kick-on-warn.threshold", 2);
    }

    // ===== AutoMod System =====

    public boolean isAutoModEnabled() {
        return config.getOrElse("automod.enabled", false);
    }

    public boolean isAntiLinkEnabled() {
        return config.getOrElse("automod.anti-link.enabled", true);
    }

    public AutoModAction getAntiLinkAction() {
        String action = config.getOrElse("automod.anti-link.action", "BLOCK");
        // Converting the text, including unknown or mis-cased names, is left entirely to
        // AutoModAction.fromString.
        return AutoModAction.fromString(action);
    }

    @SuppressWarnings("unchecked")
    public List<String> getAntiLinkWhitelistedDomains() {
        // Unchecked cast as in getGeoBlockingCountries. The fallback repeats loadConfig's sample
        // domains.
        return config.getOrElse("automod.anti-link.whitelisted-domains",
                Arrays.asList("yourdomain.com", "discord.gg/yourserver"));
    }

    public boolean isAntiSpamEnabled() {
        return config.getOrElse("automod.anti-spam.enabled", true);
    }

    public AutoModAction getAntiSpamAction() {
        String action = config.getOrElse("automod.anti-spam.action", "BLOCK");
        return AutoModAction.fromString(action);
    }

    public int getAntiSpamMaxMessages() {
        return config.getIntOrElse("automod.anti-spam.max-messages", 5);
    }

    public int getAntiSpamTimeWindow() {
        // Returned as stored, in seconds, so callers working in milliseconds must convert.
        return config.getIntOrElse("automod.anti-spam.time-window-seconds", 10);
    }

    public int getAntiSpamMaxDuplicates() {
        return config.getIntOrElse("automod.anti-spam.max-duplicates", 3);
    }

    public boolean isAntiAdvertisingEnabled() {
        return config.getOrElse("automod.anti-advertising.enabled", true);
    }

    public AutoModAction getAntiAdvertisingAction() {
        String action = config.getOrElse("automod.anti-advertising.action", "BLOCK");
        return AutoModAction.fromString(action);
    }

    public boolean isBlockServerIPs() {
        return config.getOrElse("automod.anti-advertising.block-server-ips", true);
    }

    public boolean isBlockDiscordInvites() {
        return config.getOrElse("automod.anti-advertising.block-discord-invites", true);
    }

    @SuppressWarnings("unchecked")
    public List<String> getAntiAdvertisingWhitelistedDomains() {
        return config.getOrElse("automod.anti-advertising.whitelisted-domains",
                Arrays.asList("yourdomain.com", "discord.gg/yourserver"));
    }

    /**
     * Returned without parsing. DurationUtils is used only by getWarningExpiryMs in this class.
     */
    public String getAutoModTempMuteDuration() {
        return config.getOrElse("automod.tempmute-duration", "10m");
    }

    // ===== AutoMod Anti-Swear =====

    public boolean isAntiSwearEnabled() {
        return config.getOrElse("automod.anti-swear.enabled", false);
    }

    public AutoModAction getAntiSwearAction() {
        String action = config.getOrElse("automod.anti-swear.action", "BLOCK");
        return AutoModAction.fromString(action);
    }

    @SuppressWarnings("unchecked")
    public List<String> getAntiSwearBlockedWords() {
        return config.getOrElse("automod.anti-swear.blocked-words",
                Arrays.asList("badword1", "badword2"));
    }

    @SuppressWarnings("unchecked")
    public List<String> getAntiSwearWhitelistedWords() {
        // The fallback list holds a single word. A stored empty array is returned as an empty list
        // and is not replaced by this fallback.
        return config.getOrElse("automod.anti-swear.whitelisted-words",
                Arrays.asList("scrapbook"));
    }

    public boolean isAntiSwearWholeWordOnly() {
        return config.getOrElse("automod.anti-swear.whole-word-only", true);
    }

    public boolean isAntiSwearRegexEnabled() {
        return config.getOrElse("automod.anti-swear.use-regex", false);
    }

    // ===== AutoMod Anti-Caps =====

    public boolean isAntiCapsEnabled() {
        return config.getOrElse("automod.anti-caps.enabled", false);
    }

    public AutoModAction getAntiCapsAction() {
        String action = config.getOrElse("automod.anti-caps.action", "BLOCK");
        return AutoModAction.fromString(action);
    }

    public int getAntiCapsMinLength() {
        return config.getIntOrElse("automod.anti-caps.min-message-length", 5);
    }

    public double getAntiCapsThreshold() {
        // Reads Number for the same reason as the retry multipliers. There is no range check, so a
        // value over 100 is returned as written.
        Number val = config.get("automod.anti-caps.threshold-percent");
        return val != null ? val.doubleValue() : 70.0;
    }

    // ===== AutoMod Anti-Flood =====

    public boolean isAntiFloodEnabled() {
        return config.getOrElse("automod.anti-flood.enabled", false);
    }

    public AutoModAction getAntiFloodAction() {
        String action = config.getOrElse("automod.anti-flood.action", "BLOCK");
        return AutoModAction.fromString(action);
    }

    public int getAntiFloodMaxRepeats() {
        return config.getIntOrElse("automod.anti-flood.max-repeated-chars", 5);
    }

    public int getAntiFloodMinLength() {
        return config.getIntOrElse("automod.anti-flood.min-message-length", 3);
    }

    // ===== AutoMod Anti-Unicode =====

    public boolean isAntiUnicodeEnabled() {
        return config.getOrElse("automod.anti-unicode.enabled", false);
    }

    public AutoModAction getAntiUnicodeAction() {
        String action = config.getOrElse("automod.anti-unicode.action", "BLOCK");
        return AutoModAction.fromString(action);
    }

    public boolean isAntiUnicodeBlockZalgo() {
        return config.getOrElse("automod.anti-unicode.block-zalgo", true);
    }

    /**
     * Same Number read as getAntiCapsThreshold, with a 50.0 fallback.
     */
    public double getAntiUnicodeMaxPercent() {
        Number val = config.get("automod.anti-unicode.max-unicode-percent");
        return val != null ? val.doubleValue() : 50.0;
    }

    // ===== Warning Expiry =====

    /**
     * Gets the warning expiry duration in milliseconds.
     *
     * @return Expiry duration in ms, or 0 if warnings never expire
     */
    public long getWarningExpiryMs() {
        String duration = config.getOrElse("warnings.expiry.duration", "0");
        // The fallback "0" matches the default written by loadConfig. DurationUtils.parseDuration
        // decides what number each string becomes.
        return DurationUtils.parseDuration(duration);
    }

    // ===== Warning Escalation =====

    public boolean isEscalationEnabled() {
        return config.getOrElse("warnings.escalation.enabled", false);
    }

    /**
     * Gets the escalation tiers from config.
     *
     * @return List of escalation tier maps
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> getEscalationTiers() {
        // Always returns a new list, empty when the key is missing, so callers can iterate without
        // a null check.
        List<Map<String, Object>> tiers = new ArrayList<>();
        // An array of TOML tables arrives as Config objects. A non-list value at this key fails
        // the implicit cast with a ClassCastException.
        List<?> rawList = config.get("warnings.escalation.tiers");
        if (rawList != null) {
            for (Object item : rawList) {
                // Plain Map entries are added as they are, under an unchecked cast of their keys
                // and values.
                if (item instanceof Map) {
                    tiers.add((Map<String, Object>) item);
                } else if (item instanceof Config) {
                    // Config tables are added as their value map. Entries that are neither a Map
                    // nor a Config, such as a bare number in the array, are skipped.
                    tiers.add(((Config) item).valueMap());
                }
            }
        }
        return tiers;
    }

    // ===== Additional Alert Events =====

    public boolean isAlertMuteEnabled() {
        return config.getOrElse("alerts.events.mute", true);
    }

    public boolean isAlertUnmuteEnabled() {
        return config.getOrElse("alerts.events.unmute", true);
    }

    public boolean isAlertTempmuteEnabled() {
        return config.getOrElse("alerts.events.tempmute", true);
    }

    public boolean isAlertTempbanEnabled() {
        return config.getOrElse("alerts.events.tempban", true);
    }

    // ===== Reports System =====

    public boolean isReportsEnabled() {
        return config.getOrElse("reports.enabled", true);
    }

    public int getReportCooldownSeconds() {
        return config.getIntOrElse("reports.cooldown-seconds", 60);
    }

    public boolean isReportWebhookEnabled() {
        return config.getOrElse("reports.discord-webhook.enabled", false);
    }

    public String getReportWebhookUrl() {
        return config.getOrElse("reports.discord-webhook.url", "");
    }

    public String getReportMentionRoleId() {
        return config.getOrElse("reports.discord-webhook.mention-role-id", "");
    }

    public boolean isReportNotifyStaffEnabled() {
        return config.getOrElse("reports.notify-staff", true);
    }

    @SuppressWarnings("unchecked")
    public List<String> getReportPredefinedReasons() {
        return config.getOrElse("reports.predefined-reasons",
                Arrays.asList("Hacking", "Cheating", "Spam", "Advertising", "Harassment", "Inappropriate behavior"));
    }

    // ===== Staff IP Protection =====

    public boolean isStaffIPProtectionEnabled() {
        return config.getOrElse("staff-ip-protection.enabled", false);
    }

    public String getStaffIPProtectionAction() {
        return config.getOrElse("staff-ip-protection.action", "kick-and-alert");
    }

    public String getStaffIPProtectedPermission() {
        return config.getOrElse("staff-ip-protection.protected-permission", "belrirex.ip.protected");
    }

    public boolean isAutoTrustFirstIP() {
        return config.getOrElse("staff-ip-protection.auto-trust-first-ip", true);
    }

    public String getStaffIPKickMessage() {
        String msg = config.getOrElse("staff-ip-protection.kick-message",
                "§4§l[IP MISMATCH]\n\n§cYour IP address is not recognized.\n§7Please contact a server administrator to add your new IP.");
        // Applies the same ampersand conversion as getMessage, although this text lives under
        // staff-ip-protection rather than messages.
        return msg.replace("&", "§");
    }

    public String getStaffIPAlertMessage() {
        String msg = config.getOrElse("staff-ip-protection.alert-message",
                "§e[BelriRex] §c{player} §7logged in from unrecognized IP: §f{ip}");
        // {player} and {ip} remain for the caller to substitute.
        return msg.replace("&", "§");
    }

    public boolean isNeoAuthMeIntegrationEnabled() {
        return config.getOrElse("staff-ip-protection.neoauthme-integration", false);
    }

    // ===== Database Options =====

    public boolean isDatabaseMySQL() {
        String type = config.getOrElse("database.type", "toml");
        return "mysql".equalsIgnoreCase(type);
    }

    /**
     * These one-line getters return the stored values directly, with no range or emptiness checks.
     */
    public String getMySQLHost() { return config.getOrElse("database.mysql.host", "localhost"); }
    public int getMySQLPort() { return config.getIntOrElse("database.mysql.port", 3306); }
    public String getMySQLDatabase() { return config.getOrElse("database.mysql.database", "belrirex"); }
    public String getMySQLUsername() { return config.getOrElse("database.mysql.username", "root"); }
    public String getMySQLPassword() { return config.getOrElse("database.mysql.password", ""); }
    public String getMySQLTablePrefix() { return config.getOrElse("database.mysql.table-prefix", "pc_"); }
    public int getMySQLMaxPoolSize() { return config.getIntOrElse("database.mysql.pool.max-pool-size", 10); }
    public int getMySQLMinIdle() { return config.getIntOrElse("database.mysql.pool.min-idle", 2); }
    public long getMySQLConnectionTimeout() {
        // Read as Object and tested with instanceof, so an int, a long or a quoted string all
        // avoid a cast failure. Anything non-numeric falls back to 30000.
        Object val = config.get("database.mysql.pool.connection-timeout");
        return val instanceof Number ? ((Number) val).longValue() : 30000L;
    }
    public long getMySQLIdleTimeout() {
        Object val = config.get("database.mysql.pool.idle-timeout");
        return val instanceof Number ? ((Number) val).longValue() : 600000L;
    }
    public long getMySQLMaxLifetime() {
        Object val = config.get("database.mysql.pool.max-lifetime");
        return val instanceof Number ? ((Number) val).longValue() : 1800000L;
    }

    // ===== IP Masking =====

    public boolean isIPMaskingEnabled() {
        return config.getOrElse("ip-masking.enabled", false);
    }

    public String getIPMaskFormat() {
        return config.getOrElse("ip-masking.mask-format", "last-octet");
    }

    // ===== Auto-Update =====

    public boolean isAutoUpdateEnabled() {
        // loadConfig never writes the auto-update keys, so these getters return their fallbacks
        // unless a user adds an auto-update table.
        return config.getOrElse("auto-update.enabled", true);
    }

    public boolean isAutoDownloadEnabled() {
        return config.getOrElse("auto-update.auto-download", false);
    }

    public long getAutoUpdateCheckIntervalHours() {
        Object val = config.get("auto-update.check-interval-hours");
        // Non-numeric or missing values become 12 hours.
        long hours = val instanceof Number ? ((Number) val).longValue() : 12L;
        // Clamps the interval to at least one hour: a stored 0 or -5 returns 1, while 24 returns
        // 24.
        return Math.max(1, hours);
    }

    public boolean isNotifyOpsOnJoin() {
        return config.getOrElse("auto-update.notify-ops-on-join", true);
    }

    /**
     * Checks if a specific webhook event type is enabled.
     *
     * @param eventType The event type to check
     * @return true if the event should trigger a webhook
     */
    public boolean isWebhookEventEnabled(String eventType) {
        // Unlike the dedicated shouldWebhookOn getters, a missing key here reads as false. After
        // loadConfig writes its defaults, both agree for the four event types it writes.
        return config.getOrElse("discord-webhook.events." + eventType, false);
    }
}
