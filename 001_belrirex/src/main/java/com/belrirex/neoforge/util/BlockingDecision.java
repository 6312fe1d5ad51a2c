/*
 * Immutable allow-or-block verdict: allow() carries an empty reason and block(reason) carries the
 * caller's text. The private constructor leaves these two factories as the only way to build one.
 */
package com.belrirex.neoforge.util;

public final class BlockingDecision {
    private final boolean shouldBlock;
    private final String reason;

    private BlockingDecision(boolean shouldBlock, String reason) {
        this.shouldBlock = shouldBlock;
        this.reason = reason;
    }

    public static BlockingDecision allow() {
        return new BlockingDecision(false, "");
    }

    public static BlockingDecision block(String reason) {
        return new BlockingDecision(true, reason);
    }

    public boolean shouldBlock() {
        return shouldBlock;
    }

    public String getReason() {
        return reason;
    }
}
