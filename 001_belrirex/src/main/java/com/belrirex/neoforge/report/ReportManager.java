package com.belrirex.neoforge.report;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.belrirex.neoforge.BelriRexMod;
import com.belrirex.neoforge.alerts.AlertManager;
import com.belrirex.neoforge.alerts.AlertWebhookSender;
import com.belrirex.neoforge.config.ConfigManager;

import java.time.Instant;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Player reports: a per-reporter cooldown, a notice to online staff and a post to the reports
 * Discord webhook. Cooldowns are kept only in memory, so a restart clears them.
 */
public class ReportManager {
    private final BelriRexMod mod;
    /**
     * Time of each reporter's last report, in epoch milliseconds.
     */
    private final Map<UUID, Long> lastReport = new ConcurrentHashMap<>();

    public ReportManager(BelriRexMod mod) {
        this.mod = mod;
    }

    /**
     * The cooldown is read from the config on every check, so a reload applies at once. A
     * cooldown of 0 or less turns it off.
     */
    public boolean isOnCooldown(UUID reporter) {
        return getRemainingCooldown(reporter) > 0;
    }

    /**
     * Whole seconds left, rounded up so a reporter is never told 0 while still refused.
     */
    public int getRemainingCooldown(UUID reporter) {
        Long last = lastReport.get(reporter);
        if (last == null) return 0;
        long remainingMs = last + mod.getConfigManager().getReportCooldownSeconds() * 1000L - System.currentTimeMillis();
        return remainingMs > 0 ? (int) ((remainingMs + 999) / 1000) : 0;
    }

    /**
     * Starts the reporter's cooldown, then tells staff and the webhooks. The target is recorded
     * as typed.
     */
    public void submitReport(String reporterName, UUID reporter, String target, String reason) {
        lastReport.put(reporter, System.currentTimeMillis());
        ConfigManager config = mod.getConfigManager();
        mod.getLogger().info("[Report] {} reported {}: {}", reporterName, target, reason);

        if (config.isReportNotifyStaffEnabled() && mod.getServer() != null) {
            AlertManager alerts = mod.getAlertManager();
            String message = "§7[§6BelriRex§7] §c[REPORT] §e" + reporterName + " §7reported §f" + target + " §7- §f" + reason;
            for (ServerPlayer player : mod.getServer().getPlayerList().getPlayers()) {
                // Staff are players with permission level 2 who have not switched alerts off.
                if (player.hasPermissions(2) && (alerts == null || alerts.hasAlertsEnabled(player.getUUID()))) {
                    player.sendSystemMessage(Component.literal(message));
                }
            }
        }

        // The general moderation webhook (discord-webhook.*) checks its own settings.
        if (mod.getWebhookManager() != null) {
            mod.getWebhookManager().sendReportWebhook(reporterName, target, reason);
        }

        if (config.isReportWebhookEnabled() && !config.getReportWebhookUrl().isEmpty()) {
            sendReportWebhook(config.getReportWebhookUrl(), config.getReportMentionRoleId(), reporterName, target, reason);
        }
    }

    /**
     * Posts the report to reports.discord-webhook.url asynchronously. A role id mentions that role
     * in the message content; failures are only logged.
     */
    private void sendReportWebhook(String url, String roleId, String reporterName, String target, String reason) {
        JsonObject embed = new JsonObject();
        embed.addProperty("title", "Player Report");
        embed.addProperty("color", 0xE67E22);
        embed.addProperty("timestamp", Instant.now().toString());
        JsonArray fields = new JsonArray();
        fields.add(AlertWebhookSender.field("Reported Player", target, true));
        fields.add(AlertWebhookSender.field("Reported By", reporterName, true));
        fields.add(AlertWebhookSender.field("Reason", reason, false));
        fields.add(AlertWebhookSender.field("Server", mod.getConfigManager().getServerName(), true));
        embed.add("fields", fields);

        JsonArray embeds = new JsonArray();
        embeds.add(embed);
        JsonObject body = new JsonObject();
        body.add("embeds", embeds);
        if (roleId != null && !roleId.isEmpty()) {
            body.addProperty("content", "<@&" + roleId + ">");
            JsonObject allowed = new JsonObject();
            JsonArray roles = new JsonArray();
            roles.add(roleId);
            allowed.add("roles", roles);
            body.add("allowed_mentions", allowed);
        }

        AlertWebhookSender.post(url, body, "report", mod.getLogger());
    }
}
