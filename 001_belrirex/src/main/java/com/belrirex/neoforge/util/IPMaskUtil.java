/*
 * Hides part of a dotted IPv4 string. The raw string is returned when masking is off or the viewer
 * has full permission.
 */
package com.belrirex.neoforge.util;

import com.belrirex.neoforge.config.ConfigManager;

public class IPMaskUtil {

    public static String mask(String rawIP, boolean hasFullPermission, ConfigManager config) {
        if (!config.isIPMaskingEnabled()) {
            return rawIP;
        }

        if (hasFullPermission) {
            return rawIP;
        }

        return applyMask(rawIP, config.getIPMaskFormat());
    }

    private static String applyMask(String ip, String format) {
        // A string that does not split into exactly four dot-separated parts, such as an IPv6
        // address, is returned unchanged.
        String[] parts = ip.split("\\.");
        if (parts.length != 4) {
            return ip;
        }

        switch (format) {
            case "last-two-octets":
                return parts[0] + "." + parts[1] + ".*.*";
            case "full-mask":
                return "*.*.*.*";
            // Any unrecognized format hides only the last part: a.b.c.d becomes a.b.c.*.
            default:
                return parts[0] + "." + parts[1] + "." + parts[2] + ".*";
        }
    }
}
