package com.belrirex.neoforge.webhook;

/**
 * Token bucket for webhook requests: up to burst requests at once, refilled at perSecond tokens
 * per second. A Retry-After from the server blocks every request until it has passed.
 */
public class WebhookRateLimiter {

    private final double perSecond;
    private final double burst;
    private double tokens;
    private long lastRefill;
    private long blockedUntil;

    public WebhookRateLimiter(int perSecond, int burst) {
        this.perSecond = Math.max(1, perSecond);
        this.burst = Math.max(1, burst);
        this.tokens = this.burst;
        this.lastRefill = System.currentTimeMillis();
    }

    public synchronized boolean canMakeRequest() {
        refill();
        return tokens >= 1 && System.currentTimeMillis() >= blockedUntil;
    }

    /**
     * Milliseconds until a request may go: 0 when one may go now, otherwise at least 1, so a
     * caller that sleeps for it always makes progress.
     */
    public synchronized long getDelayUntilNextRequest() {
        refill();
        long now = System.currentTimeMillis();
        long tokenWait = tokens >= 1 ? 0 : (long) Math.ceil((1 - tokens) * 1000 / perSecond);
        // A missing token waits at least 1 ms because of the ceiling.
        return Math.max(0, Math.max(tokenWait, blockedUntil - now));
    }

    /**
     * Takes one token. A request recorded without a free token leaves the bucket in debt, which
     * later refills pay off.
     */
    public synchronized void recordRequest() {
        refill();
        tokens -= 1;
    }

    /**
     * Blocks requests for the given time from now, as a 429 response's Retry-After asks.
     */
    public synchronized void setRetryAfter(long ms) {
        blockedUntil = Math.max(blockedUntil, System.currentTimeMillis() + ms);
    }

    private void refill() {
        long now = System.currentTimeMillis();
        tokens = Math.min(burst, tokens + (now - lastRefill) * perSecond / 1000.0);
        lastRefill = now;
    }
}
