/*
 * Holds one event's data as an immutable record that the manager builds on a caller thread and the
 * queue's consumer thread later reads. Each public constructor fills the fields for one group of
 * events and sets the rest to null, 0 or false, so a getter that does not apply to an event type
 * returns that default. Every constructor captures the creation time, and retry copies keep that
 * time while raising only the retry count.
 */
package com.belrirex.neoforge.webhook;

import com.belrirex.forge.api.IPCheckResult;

/**
 * Represents a webhook payload for queuing.
 */
public class WebhookPayload {

    /**
     * The type alone does not pick a constructor. Callers pair each type with the constructor
     * whose fields it needs, and nothing here checks that pairing.
     */
    public enum EventType {
        DENIED,
        ACCEPTED,
        WHITELISTED,
        ERROR,
        BAN,
        UNBAN,
        MUTE,
        KICK,
        WARN,
        REPORT
    }

    private final EventType eventType;
    private final String playerName;
    private final String uuid;
    private final String ipAddress;
    /**
     * Null except in payloads built with the check-result constructor; hasResult reports which
     * case applies.
     */
    private final IPCheckResult result;
    private final String errorMessage;
    /**
     * Wall-clock milliseconds taken at construction and copied unchanged into retry copies.
     */
    private final long timestamp;
    /**
     * Zero in every public constructor; only withIncrementedRetry produces a higher value.
     */
    private final int retryCount;
    private final String reason;
    private final String issuer;
    private final boolean temporary;
    /**
     * Passed through only by the ban and mute constructors; every other constructor stores 0.
     */
    private final long expiresAt;
    private final int warningCount;
    /**
     * Set only by the report constructor, where playerName holds the reporter.
     */
    private final String reportedName;

    /**
     * Create a denied/accepted payload.
     */
    public WebhookPayload(EventType eventType, String playerName, String uuid,
                          String ipAddress, IPCheckResult result) {
        // Used for DENIED and ACCEPTED. result may be null, in which case hasResult returns false.
        this.eventType = eventType;
        this.playerName = playerName;
        this.uuid = uuid;
        this.ipAddress = ipAddress;
        this.result = result;
        this.errorMessage = null;
        this.timestamp = System.currentTimeMillis();
        this.retryCount = 0;
        this.reason = null;
        this.issuer = null;
        this.temporary = false;
        this.expiresAt = 0;
        this.warningCount = 0;
        this.reportedName = null;
    }

    /**
     * Create a whitelisted payload (no check result).
     */
    public WebhookPayload(EventType eventType, String playerName, String uuid,
                          String ipAddress) {
        // Same as the check-result form, with result fixed to null.
        this.eventType = eventType;
        this.playerName = playerName;
        this.uuid = uuid;
        this.ipAddress = ipAddress;
        this.result = null;
        this.errorMessage = null;
        this.timestamp = System.currentTimeMillis();
        this.retryCount = 0;
        this.reason = null;
        this.issuer = null;
        this.temporary = false;
        this.expiresAt = 0;
        this.warningCount = 0;
        this.reportedName = null;
    }

    /**
     * Create an error payload.
     */
    public WebhookPayload(EventType eventType, String playerName, String uuid,
                          String ipAddress, String errorMessage) {
        // errorMessage may be null or empty, in which case hasError returns false.
        this.eventType = eventType;
        this.playerName = playerName;
        this.uuid = uuid;
        this.ipAddress = ipAddress;
        this.result = null;
        this.errorMessage = errorMessage;
        this.timestamp = System.currentTimeMillis();
        this.retryCount = 0;
        this.reason = null;
        this.issuer = null;
        this.temporary = false;
        this.expiresAt = 0;
        this.warningCount = 0;
        this.reportedName = null;
    }

    /**
     * Create a ban/unban/kick payload.
     */
    public WebhookPayload(EventType eventType, String playerName, String uuid,
                          String reason, String issuer, boolean temporary, long expiresAt) {
        // Used for BAN, UNBAN and KICK; ipAddress is always null here.
        this.eventType = eventType;
        this.playerName = playerName;
        this.uuid = uuid;
        this.ipAddress = null;
        this.result = null;
        this.errorMessage = null;
        this.timestamp = System.currentTimeMillis();
        this.retryCount = 0;
        this.reason = reason;
        this.issuer = issuer;
        this.temporary = temporary;
        this.expiresAt = expiresAt;
        this.warningCount = 0;
        this.reportedName = null;
    }

    /**
     * Create a mute payload.
     */
    public WebhookPayload(EventType eventType, String playerName, String uuid,
                          String reason, String issuer, boolean temporary, long expiresAt, int unused) {
        // The trailing int is never stored; it only gives this constructor a signature distinct
        // from the ban one, and the fields it sets are the same.
        this.eventType = eventType;
        this.playerName = playerName;
        this.uuid = uuid;
        this.ipAddress = null;
        this.result = null;
        this.errorMessage = null;
        this.timestamp = System.currentTimeMillis();
        this.retryCount = 0;
        this.reason = reason;
        this.issuer = issuer;
        this.temporary = temporary;
        this.expiresAt = expiresAt;
        this.warningCount = 0;
        this.reportedName = null;
    }

    /**
     * Create a warn payload.
     */
    public WebhookPayload(EventType eventType, String playerName, String uuid,
                          String reason, String issuer, int warningCount) {
        // warningCount is copied as given, while temporary and expiresAt keep their defaults.
        this.eventType = eventType;
        this.playerName = playerName;
        this.uuid = uuid;
        this.ipAddress = null;
        this.result = null;
        this.errorMessage = null;
        this.timestamp = System.currentTimeMillis();
        this.retryCount = 0;
        this.reason = reason;
        this.issuer = issuer;
        this.temporary = false;
        this.expiresAt = 0;
        this.warningCount = warningCount;
        this.reportedName = null;
    }

    /**
     * Create a report payload.
     */
    public WebhookPayload(EventType eventType, String reporterName, String reportedName,
                          String reason, boolean isReport) {
        // isReport is never read; it only separates this signature from the four-argument
        // whitelisted one. The reporter goes into playerName, and uuid is null.
        this.eventType = eventType;
        this.playerName = reporterName;
        this.uuid = null;
        this.ipAddress = null;
        this.result = null;
        this.errorMessage = null;
        this.timestamp = System.currentTimeMillis();
        this.retryCount = 0;
        this.reason = reason;
        this.issuer = null;
        this.temporary = false;
        this.expiresAt = 0;
        this.warningCount = 0;
        this.reportedName = reportedName;
    }

    /**
     * Private constructor for creating retry copies.
     */
    private WebhookPayload(WebhookPayload original, int retryCount) {
        // Copies every field, including the original timestamp, and replaces only retryCount.
        this.eventType = original.eventType;
        this.playerName = original.playerName;
        this.uuid = original.uuid;
        this.ipAddress = original.ipAddress;
        this.result = original.result;
        this.errorMessage = original.errorMessage;
        this.timestamp = original.timestamp;
        this.retryCount = retryCount;
        this.reason = original.reason;
        this.issuer = original.issuer;
        this.temporary = original.temporary;
        this.expiresAt = original.expiresAt;
        this.warningCount = original.warningCount;
        this.reportedName = original.reportedName;
    }

    /**
     * Create a copy with incremented retry count.
     */
    public WebhookPayload withIncrementedRetry() {
        // Returns a new object and leaves this one unchanged, so a payload already in the queue is
        // not altered.
        return new WebhookPayload(this, this.retryCount + 1);
    }

    // Getters
    public EventType getEventType() {
        return eventType;
    }

    public String getPlayerName() {
        return playerName;
    }

    public String getUuid() {
        return uuid;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public IPCheckResult getResult() {
        return result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public String getReason() {
        return reason;
    }

    public String getIssuer() {
        return issuer;
    }

    public boolean isTemporary() {
        return temporary;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public int getWarningCount() {
        return warningCount;
    }

    public String getReportedName() {
        return reportedName;
    }

    public boolean hasResult() {
        return result != null;
    }

    public boolean hasError() {
        // Treats an empty message the same as a missing one.
        return errorMessage != null && !errorMessage.isEmpty();
    }

    @Override
    public String toString() {
        // Omits reason, issuer, result and error text, so log lines built from it show only the
        // event type, player, UUID, IP and retry count.
        return "WebhookPayload{" +
                "eventType=" + eventType +
                ", playerName='" + playerName + '\'' +
                ", uuid='" + uuid + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", retryCount=" + retryCount +
                '}';
    }
}
