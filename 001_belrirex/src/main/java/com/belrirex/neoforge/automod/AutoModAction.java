/*
 * Lists the actions AutoMod can take and turns a config string into one, ignoring case.
 */
package com.belrirex.neoforge.automod;

public enum AutoModAction {
    BLOCK,
    WARN,
    KICK,
    MUTE,
    TEMPMUTE;

    /**
     * Parse from string (case-insensitive)
     */
    public static AutoModAction fromString(String str) {
        try {
            return AutoModAction.valueOf(str.toUpperCase());
        } catch (IllegalArgumentException e) {
            // Unknown names fall back to BLOCK, the mildest action.
            return BLOCK; // Default
        }
    }
}
