/*
 * Checks raw config values against accepted sets and ranges and replaces anything invalid with a
 * fixed or caller-given default instead of throwing. String settings are trimmed and
 * case-normalized before the check, and numeric ranges include both ends. The helpers are static
 * and stateless, so values can be validated in any order.
 */
package com.belrirex.neoforge.util;

import java.util.Arrays;
import java.util.List;

public final class ConfigValidator {
    /**
     * Allowed strings, stored in the case each validator normalizes to: upper case for risk and
     * enforcement, lower case for geo mode.
     */
    private static final List<String> VALID_RISK_LEVELS = Arrays.asList("HIGH", "MEDIUM", "LOW");
    private static final List<String> VALID_ENFORCEMENT_MODES = Arrays.asList("BLOCK", "KICK_OLDEST");
    private static final List<String> VALID_GEO_MODES = Arrays.asList("blacklist", "whitelist");

    private ConfigValidator() {
    }

    public static String validateRiskLevel(String riskLevel) {
        if (riskLevel == null || riskLevel.trim().isEmpty()) {
            return "HIGH";
        }
        // Example: " medium " becomes "MEDIUM" and passes, while "critical" is not listed and
        // becomes "HIGH".
        String normalized = riskLevel.toUpperCase().trim();
        return VALID_RISK_LEVELS.contains(normalized) ? normalized : "HIGH";
    }

    public static String validateEnforcement(String enforcement) {
        if (enforcement == null || enforcement.trim().isEmpty()) {
            return "BLOCK";
        }
        String normalized = enforcement.toUpperCase().trim();
        return VALID_ENFORCEMENT_MODES.contains(normalized) ? normalized : "BLOCK";
    }

    public static String validateGeoMode(String mode) {
        if (mode == null || mode.trim().isEmpty()) {
            return "blacklist";
        }
        // Example: " WhiteList " returns "whitelist", while "deny" returns "blacklist".
        String normalized = mode.toLowerCase().trim();
        return VALID_GEO_MODES.contains(normalized) ? normalized : "blacklist";
    }

    /**
     * Example: 500 or 90000 return defaultValue, while 1000 and 60000 are kept.
     */
    public static int validateTimeout(int timeout, int defaultValue) {
        if (timeout < 1000 || timeout > 60000) {
            return defaultValue;
        }
        return timeout;
    }

    public static int validateMaxAccounts(int maxAccounts) {
        if (maxAccounts < 1 || maxAccounts > 100) {
            return 3;
        }
        return maxAccounts;
    }

    public static int validateRetryMaxAttempts(int maxAttempts) {
        if (maxAttempts < 1 || maxAttempts > 5) {
            return 3;
        }
        return maxAttempts;
    }

    /**
     * Like validateTimeout and unlike the other numeric validators, this lets the caller choose
     * the fallback.
     */
    public static int validateRetryDelay(int delay, int defaultValue) {
        if (delay < 100 || delay > 30000) {
            return defaultValue;
        }
        return delay;
    }

    /**
     * Example: 1.0 and 5.0 are kept, while 0.5 becomes 2.0.
     */
    public static double validateRetryMultiplier(double multiplier) {
        if (multiplier < 1.0 || multiplier > 5.0) {
            return 2.0;
        }
        return multiplier;
    }

    public static int validateWebhookRetryMaxAttempts(int maxAttempts) {
        if (maxAttempts < 1 || maxAttempts > 10) {
            return 3;
        }
        return maxAttempts;
    }

    public static int validateWebhookRateLimit(int rateLimit) {
        if (rateLimit < 1 || rateLimit > 5) {
            return 2;
        }
        return rateLimit;
    }

    public static int validateWebhookBurstLimit(int burstLimit) {
        if (burstLimit < 1 || burstLimit > 10) {
            return 5;
        }
        return burstLimit;
    }

    /**
     * Example: 10 is kept, while 5 becomes 100.
     */
    public static int validateWebhookQueueSize(int queueSize) {
        if (queueSize < 10 || queueSize > 1000) {
            return 100;
        }
        return queueSize;
    }
}
