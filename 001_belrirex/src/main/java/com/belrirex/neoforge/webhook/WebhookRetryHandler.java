package com.belrirex.neoforge.webhook;

/**
 * Decides whether a failed webhook request is sent again and how long to wait first. attempt
 * counts the retries already made, so the first send is attempt 0 and maxAttempts is the total
 * number of sends.
 */
public class WebhookRetryHandler {

    private final int maxAttempts;
    private final int initialDelay;
    private final int maxDelay;
    private final double multiplier;

    public WebhookRetryHandler(int maxAttempts, int initialDelay, int maxDelay, double multiplier) {
        this.maxAttempts = maxAttempts;
        this.initialDelay = initialDelay;
        this.maxDelay = maxDelay;
        this.multiplier = multiplier;
    }

    /**
     * Status 0 stands for an exception (no response) and -1 for no configured URL. Network errors,
     * 429 and 5xx are retried while sends remain; -1 and other statuses never are, since sending
     * the same request again would fail the same way.
     */
    public boolean shouldRetry(int attempt, int status) {
        if (attempt + 1 >= maxAttempts) return false;
        return status == 0 || status == 429 || (status >= 500 && status < 600);
    }

    public String getFailureReason(int status) {
        switch (status) {
            case -1: return "No webhook URL configured";
            case 0: return "Network error (no response)";
            case 400: return "Bad request (payload rejected)";
            case 401: return "Unauthorized (invalid webhook token)";
            case 403: return "Forbidden";
            case 404: return "Webhook not found (deleted or wrong URL)";
            case 429: return "Rate limited";
            default:
                if (status >= 500 && status < 600) return "Server error";
                return "Unexpected status " + status;
        }
    }

    /**
     * A positive retryAfterMs from the server wins. Otherwise the delay is initialDelay times
     * multiplier to the power of attempt, capped at maxDelay: 1000, 2000, 4000, ... by default.
     */
    public long calculateDelay(int attempt, long retryAfterMs) {
        if (retryAfterMs > 0) return retryAfterMs;
        double delay = initialDelay * Math.pow(multiplier, Math.max(0, attempt));
        return (long) Math.min(delay, maxDelay);
    }
}
