/*
 * Turns connection and moderation events into webhook posts. Each public send method checks a
 * shutdown flag and config switches, wraps its arguments in a WebhookPayload, and hands it to a
 * bounded queue. That queue's single background thread calls processPayload, which waits on the
 * rate limiter, renders JSON through the embed builder, and posts the result either once or
 * through a retry loop. The retry loop combines the retry handler's backoff with further
 * rate-limit waits. A 429 reply stores its Retry-After value in the shared rate limiter that each
 * queued send consults first. Update notices skip this path and post directly from their own
 * thread, and shutdown stops intake before giving the queue up to five seconds to drain.
 */
package com.belrirex.neoforge.webhook;

import com.belrirex.neoforge.BelriRexMod;
import com.belrirex.forge.api.IPCheckResult;
import com.belrirex.neoforge.config.ConfigManager;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Manages webhook sending with rate limiting, retry logic, and an async queue.
 */
public class WebhookManager {

    /**
     * Accepts only https URLs on discord.com of the form /api/webhooks/<numeric id>/<token of
     * letters, digits, underscores or hyphens>, with nothing before or after; it is applied only
     * in startup validation, not before each send.
     */
    private static final Pattern DISCORD_WEBHOOK_PATTERN = Pattern.compile(
        "^https://discord\\.com/api/webhooks/\\d+/[\\w-]+$"
    );

    private final BelriRexMod mod;
    private final Logger logger;
    private final WebhookQueue queue;
    private final WebhookRateLimiter rateLimiter;
    private final WebhookRetryHandler retryHandler;
    private final WebhookEmbedBuilder embedBuilder;
    /**
     * Set by shutdown on one thread and read at the top of each send method on caller threads, so
     * it is volatile; once it is set, new events are discarded at entry and never reach the queue.
     */
    private volatile boolean shuttingDown = false;

    public WebhookManager(BelriRexMod mod) {
        this.mod = mod;
        this.logger = mod.getLogger();

        // Rate, retry and queue settings are read once here, so changing them in config later does
        // not reconfigure those components.
        ConfigManager config = mod.getConfigManager();

        // Initialize components
        this.rateLimiter = new WebhookRateLimiter(
            config.getWebhookRateLimitPerSecond(),
            config.getWebhookRateLimitBurst()
        );

        this.retryHandler = new WebhookRetryHandler(
            config.getWebhookRetryMaxAttempts(),
            config.getWebhookRetryInitialDelay(),
            config.getWebhookRetryMaxDelay(),
            config.getWebhookRetryMultiplier()
        );

        this.embedBuilder = new WebhookEmbedBuilder(config);

        // The queue is built and started last because starting it launches the consumer thread
        // that calls processPayload, which uses the rate limiter, retry handler and embed builder
        // assigned above.
        this.queue = new WebhookQueue(
            config.getWebhookQueueSize(),
            logger,
            config.shouldLogWebhookFailures()
        );

        // Start the queue processor
        this.queue.start(this::processPayload);

        // Validate webhook URL on startup (if configured)
        if (config.shouldValidateWebhookUrlOnStartup() && config.isWebhookEnabled()) {
            // Runs on the constructing thread, so construction can block for up to the 5-second
            // connect plus 5-second read timeouts set in validateWebhookUrl.
            validateWebhookUrl();
        }
    }

    /**
     * Validate the Discord webhook URL on startup.
     */
    private void validateWebhookUrl() {
        String url = mod.getConfigManager().getWebhookUrl();
        if (url == null || url.isEmpty()) {
            logger.warn("[Webhook] No webhook URL configured");
            return;
        }

        // A URL that does not match is only logged; no request is made to it here.
        if (!DISCORD_WEBHOOK_PATTERN.matcher(url).matches()) {
            logger.warn("[Webhook] Invalid Discord webhook URL format");
            return;
        }

        try {
            URL webhookUrl = new URL(url);
            HttpURLConnection conn = (HttpURLConnection) webhookUrl.openConnection();
            // A GET on the webhook URL serves as the probe; only status 200 counts as valid, and
            // any other status, including other 2xx codes, is logged as a failure.
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);

            int responseCode = conn.getResponseCode();

            if (responseCode == 200) {
                logger.info("[Webhook] Discord webhook URL validated successfully");
            } else {
                logger.warn("[Webhook] Discord webhook validation failed with status: {}", responseCode);
            }

            conn.disconnect();
        } catch (Exception e) {
            // Malformed URLs, timeouts and connection errors all end as a single warning, so
            // validation never stops construction.
            logger.warn("[Webhook] Failed to validate webhook URL: {}", e.getMessage());
        }
    }

    /**
     * Send a webhook notification for a denied IP.
     */
    public void sendDeniedWebhook(String playerName, String uuid, String ipAddress, IPCheckResult result) {
        if (shuttingDown) return;

        ConfigManager config = mod.getConfigManager();
        // DENIED, ACCEPTED, WHITELISTED and ERROR each need the global switch plus their own event
        // switch, both read from config at call time.
        if (!config.isWebhookEnabled() || !config.shouldWebhookOnDenied()) {
            return;
        }

        WebhookPayload payload = new WebhookPayload(
            WebhookPayload.EventType.DENIED,
            playerName, uuid, ipAddress, result
        );
        // The enqueue result is ignored: a full queue drops its oldest payload to admit this one,
        // and a stopped queue rejects it, logging only if failure logging is on.
        queue.enqueue(payload);
    }

    /**
     * Send a webhook notification for an accepted IP.
     */
    public void sendAcceptedWebhook(String playerName, String uuid, String ipAddress, IPCheckResult result) {
        if (shuttingDown) return;

        ConfigManager config = mod.getConfigManager();
        if (!config.isWebhookEnabled() || !config.shouldWebhookOnAccepted()) {
            return;
        }

        WebhookPayload payload = new WebhookPayload(
            WebhookPayload.EventType.ACCEPTED,
            playerName, uuid, ipAddress, result
        );
        queue.enqueue(payload);
    }

    /**
     * Send a webhook notification for a whitelisted IP.
     */
    public void sendWhitelistedWebhook(String playerName, String uuid, String ipAddress) {
        if (shuttingDown) return;

        ConfigManager config = mod.getConfigManager();
        if (!config.isWebhookEnabled() || !config.shouldWebhookOnWhitelisted()) {
            return;
        }

        // Uses the four-argument constructor, so the payload carries no check result.
        WebhookPayload payload = new WebhookPayload(
            WebhookPayload.EventType.WHITELISTED,
            playerName, uuid, ipAddress
        );
        queue.enqueue(payload);
    }

    /**
     * Send a webhook notification for an error.
     */
    public void sendErrorWebhook(String playerName, String uuid, String ipAddress, String errorMessage) {
        if (shuttingDown) return;

        ConfigManager config = mod.getConfigManager();
        if (!config.isWebhookEnabled() || !config.shouldWebhookOnError()) {
            return;
        }

        // The String fifth argument selects the error constructor, which stores it as
        // errorMessage.
        WebhookPayload payload = new WebhookPayload(
            WebhookPayload.EventType.ERROR,
            playerName, uuid, ipAddress, errorMessage
        );
        queue.enqueue(payload);
    }

    /**
     * Send a webhook notification for an available update.
     */
    public void sendUpdateWebhook(String currentVersion, String newVersion, String changelog, String downloadUrl) {
        if (shuttingDown) return;

        ConfigManager config = mod.getConfigManager();
        // Only the global switch applies here. Each call then starts a new thread that posts once,
        // with no queue, rate limiting or retry.
        if (!config.isWebhookEnabled()) return;

        // Sent directly on its own thread instead of through the queue
        new Thread(() -> {
            try {
                String webhookUrl = mod.getConfigManager().getWebhookUrl();
                // The URL is read inside the thread, so the send is skipped silently if none is
                // configured when the thread runs.
                if (webhookUrl == null || webhookUrl.isEmpty()) return;

                String color = "5793266";
                String title = "BelriRex Update Available";

                // Truncate changelog if too long
                String shortChangelog = changelog != null && !changelog.isEmpty()
                        ? (changelog.length() > 300 ? changelog.substring(0, 300) + "..." : changelog)
                        : "No changelog available.";

                // Only the changelog is escaped, and backslashes go first so the escapes added for
                // quotes, CR and LF are not doubled; for example a"b becomes a\"b. A 400-character
                // changelog is cut to its first 300 plus "...", and a null or empty one becomes
                // the placeholder text. The \n sequences in the literals are JSON newline escapes,
                // not raw line breaks.
                String description = "**Current:** v" + currentVersion + "\\n" +
                                   "**Latest:** v" + newVersion + "\\n\\n" +
                                   "**Changelog:**\\n" + shortChangelog.replace("\\", "\\\\").replace("\"", "\\\"")
                                           .replace("\r", "\\r").replace("\n", "\\n") + "\\n\\n" +
                                   "[Download from Modrinth](" + downloadUrl + ")";

                // The JSON is assembled by string concatenation; the title and footer are fixed
                // strings, and color is inserted as a bare JSON number.
                String json = "{\"embeds\":[{" +
                            "\"title\":\"" + title + "\"," +
                            "\"description\":\"" + description + "\"," +
                            "\"color\":" + color + "," +
                            "\"footer\":{\"text\":\"BelriRex Auto-Updater\"}" +
                            "}]}";

                URL url = new URL(webhookUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("User-Agent", "BelriRex-Webhook/1.0");

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(json.getBytes("UTF-8"));
                }
                // getResponseCode forces the request to complete; the status itself is discarded,
                // so non-2xx replies are not logged.
                conn.getResponseCode(); // Trigger send
                conn.disconnect();

            } catch (Exception e) {
                // Any failure, including a malformed URL or a 10-second timeout, is logged once
                // and never retried.
                mod.getLogger().warn("[Webhook] Failed to send update notification: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Process a webhook payload (called by queue consumer).
     */
    private void processPayload(WebhookPayload payload) {
        // Runs on the queue's single consumer thread, so payloads are sent one at a time in queue
        // order.
        ConfigManager config = mod.getConfigManager();

        // Wait for rate limit
        waitForRateLimit();

        // Build the payload JSON
        String payloadJson = embedBuilder.buildPayload(payload).toString();

        // Send with retry logic
        if (config.isWebhookRetryEnabled()) {
            sendWithRetry(payloadJson, config);
        } else {
            // Without retry, the response code is ignored. A transport error surfaces as the
            // RuntimeException from sendWebhookRequest and is caught and logged by the queue's
            // consumer loop.
            sendWebhookRequest(payloadJson, config);
        }
    }

    /**
     * Wait until rate limit allows a request.
     */
    private void waitForRateLimit() {
        // Loops because sleeping for the suggested delay does not by itself grant permission; when
        // the delay is zero or negative, it re-checks at once without sleeping.
        while (!rateLimiter.canMakeRequest()) {
            long delay = rateLimiter.getDelayUntilNextRequest();
            if (delay > 0) {
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and returns without permission, so the caller
                    // goes on to send; the restored flag makes any later Thread.sleep on this
                    // thread throw at once.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /**
     * Send webhook with retry logic.
     */
    private void sendWithRetry(String payloadJson, ConfigManager config) {
        // attempt counts the retries already made and is 0 for the first send. The loop ends only
        // on a 2xx status, when the retry handler declines, or on an interrupt during a backoff
        // sleep.
        int attempt = 0;
        long lastRetryAfter = -1;

        while (true) {
            try {
                // An exception from sendWebhookRequest arrives as a RuntimeException and is
                // handled by the general catch below; a -1 for a missing URL is treated like any
                // other non-2xx status.
                int responseCode = sendWebhookRequest(payloadJson, config);

                // Success
                if (responseCode >= 200 && responseCode < 300) {
                    return;
                }

                // Check if should retry
                if (!retryHandler.shouldRetry(attempt, responseCode)) {
                    // A status the handler will not retry ends the loop, and the payload is
                    // dropped without being requeued.
                    if (config.shouldLogWebhookFailures()) {
                        logger.warn("[Webhook] Request failed with status {}: {}",
                            responseCode, retryHandler.getFailureReason(responseCode));
                    }
                    return;
                }

                if (config.shouldLogWebhookRetries()) {
                    // The logged number is the retry about to be made, so the first retry is
                    // logged as 1 while attempt is still 0.
                    logger.warn("[Webhook] Retry attempt {} after status {}",
                        attempt + 1, responseCode);
                }

                // Calculate delay and wait
                long delay = retryHandler.calculateDelay(attempt, lastRetryAfter);
                // Backoff and rate limiting both apply. After the handler's delay, the loop also
                // waits on the rate limiter, which holds any Retry-After recorded from a 429.
                Thread.sleep(delay);
                waitForRateLimit();
                // Worked trace: a 503 with attempt 0 calls shouldRetry(0, 503), sleeps for
                // calculateDelay(0, -1), and the next pass runs with attempt 1.
                attempt++;
                lastRetryAfter = -1;

            } catch (InterruptedException e) {
                // Reached when the backoff sleep is interrupted, as when the queue's shutdown
                // interrupts the consumer thread; the flag is restored and the payload is
                // abandoned.
                Thread.currentThread().interrupt();
                return;
            } catch (Exception e) {
                // Status 0 stands for a failure with no HTTP response, such as a timeout or a
                // refused connection.
                if (!retryHandler.shouldRetry(attempt, 0)) {
                    if (config.shouldLogWebhookFailures()) {
                        logger.warn("[Webhook] All retry attempts failed: {}", e.getMessage());
                    }
                    return;
                }

                if (config.shouldLogWebhookRetries()) {
                    logger.warn("[Webhook] Retry attempt {} after error: {}",
                        attempt + 1, e.getMessage());
                }

                try {
                    // No Retry-After is available after an exception, so -1 is passed.
                    long delay = retryHandler.calculateDelay(attempt, -1);
                    Thread.sleep(delay);
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                    return;
                }

                waitForRateLimit();
                attempt++;
            }
        }
    }

    /**
     * Send the actual webhook HTTP request.
     * @return Response code, or -1 if no webhook URL is configured
     */
    private int sendWebhookRequest(String payloadJson, ConfigManager config) {
        try {
            // The URL is re-read from config for every request, including each retry.
            String webhookUrl = config.getWebhookUrl();
            if (webhookUrl == null || webhookUrl.isEmpty()) {
                return -1;
            }

            URL url = new URL(webhookUrl);
            // A new connection object is opened on every call, including each retry.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("User-Agent", "BelriRex-Webhook/" + BelriRexMod.VERSION);
            conn.setDoOutput(true);
            // One configured value serves as both the connect and the read timeout, so a single
            // request can take up to about twice that value.
            conn.setConnectTimeout(config.getWebhookTimeout());
            conn.setReadTimeout(config.getWebhookTimeout());

            // Send payload
            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = payloadJson.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            // Get response code
            int responseCode = conn.getResponseCode();

            // Record the request for rate limiting
            rateLimiter.recordRequest();

            // Handle rate limit response
            if (responseCode == 429) {
                // Retry-After is read as whole seconds and stored as milliseconds, so "2" becomes
                // 2000. A fractional or date value fails to parse and is ignored, which leaves the
                // rate limiter without a server delay.
                String retryAfter = conn.getHeaderField("Retry-After");
                if (retryAfter != null) {
                    try {
                        long waitTime = Long.parseLong(retryAfter) * 1000;
                        rateLimiter.setRetryAfter(waitTime);
                    } catch (NumberFormatException e) {
                        // Invalid Retry-After header, ignore
                    }
                }
            }

            conn.disconnect();
            return responseCode;

        } catch (Exception e) {
            if (config.shouldLogWebhookFailures()) {
                logger.warn("[Webhook] Failed to send webhook: {}", e.getMessage());
            }
            // The failure is logged here and then rethrown wrapped, so the retry loop or the
            // queue's consumer may log it again. A failed connection never reaches recordRequest,
            // so it does not count toward the rate limit.
            throw new RuntimeException(e);
        }
    }

    /**
     * Send a webhook notification for a ban.
     */
    public void sendBanWebhook(String playerName, String uuid, String reason, String issuer, boolean temporary, long expiresAt) {
        if (shuttingDown) return;

        ConfigManager config = mod.getConfigManager();
        // From here on, moderation events check only the global switch; none of them has its own
        // toggle.
        if (!config.isWebhookEnabled()) return;

        WebhookPayload payload = new WebhookPayload(
            WebhookPayload.EventType.BAN,
            playerName, uuid, reason, issuer, temporary, expiresAt
        );
        queue.enqueue(payload);
    }

    /**
     * Send a webhook notification for an unban.
     */
    public void sendUnbanWebhook(String playerName, String uuid, String reason, String issuer) {
        if (shuttingDown) return;

        ConfigManager config = mod.getConfigManager();
        if (!config.isWebhookEnabled()) return;

        // Unban reuses the ban constructor with temporary false and expiresAt 0, as kick does
        // below.
        WebhookPayload payload = new WebhookPayload(
            WebhookPayload.EventType.UNBAN,
            playerName, uuid, reason, issuer, false, 0
        );
        queue.enqueue(payload);
    }

    /**
     * Send a webhook notification for a mute.
     */
    public void sendMuteWebhook(String playerName, String uuid, String reason, String issuer, boolean temporary, long expiresAt) {
        if (shuttingDown) return;

        ConfigManager config = mod.getConfigManager();
        if (!config.isWebhookEnabled()) return;

        // The trailing 0 only selects the mute constructor, whose parameters otherwise match the
        // ban one; the value is not stored.
        WebhookPayload payload = new WebhookPayload(
            WebhookPayload.EventType.MUTE,
            playerName, uuid, reason, issuer, temporary, expiresAt, 0
        );
        queue.enqueue(payload);
    }

    /**
     * Send a webhook notification for a kick.
     */
    public void sendKickWebhook(String playerName, String uuid, String reason, String issuer) {
        if (shuttingDown) return;

        ConfigManager config = mod.getConfigManager();
        if (!config.isWebhookEnabled()) return;

        WebhookPayload payload = new WebhookPayload(
            WebhookPayload.EventType.KICK,
            playerName, uuid, reason, issuer, false, 0
        );
        queue.enqueue(payload);
    }

    /**
     * Send a webhook notification for a warning.
     */
    public void sendWarnWebhook(String playerName, String uuid, String reason, String issuer, int warningCount) {
        if (shuttingDown) return;

        ConfigManager config = mod.getConfigManager();
        if (!config.isWebhookEnabled()) return;

        // The int argument selects the warn constructor and is stored as warningCount.
        WebhookPayload payload = new WebhookPayload(
            WebhookPayload.EventType.WARN,
            playerName, uuid, reason, issuer, warningCount
        );
        queue.enqueue(payload);
    }

    /**
     * Send a webhook notification for a player report.
     */
    public void sendReportWebhook(String reporterName, String reportedName, String reason) {
        if (shuttingDown) return;

        ConfigManager config = mod.getConfigManager();
        if (!config.isWebhookEnabled()) return;

        // reporterName fills the player-name slot, and reportedName is stored separately. The true
        // argument only separates this constructor from the four-argument whitelisted one, and the
        // payload has no UUID.
        WebhookPayload payload = new WebhookPayload(
            WebhookPayload.EventType.REPORT,
            reporterName, reportedName, reason, true
        );
        queue.enqueue(payload);
    }

    /**
     * Shutdown the webhook manager gracefully.
     */
    public void shutdown() {
        // The flag is set before draining so the send methods stop adding payloads while the queue
        // empties; the queue then interrupts its consumer and discards whatever is left. Threads
        // started by sendUpdateWebhook are not waited for.
        shuttingDown = true;
        queue.shutdown(5000); // Wait up to 5 seconds for queue to drain
        logger.info("[Webhook] Webhook manager shut down");
    }
}
