/*
 * Turns one IP lookup result and the configuration into a single allow-or-block verdict. evaluate
 * runs three checks in a fixed order (geography, connection type, then risk level) and returns the
 * first block it meets, so the reported reason comes from the earliest failing check. A check
 * allows when its settings are off or its data is missing. Config getters are called on every
 * evaluation rather than cached here.
 */
package com.belrirex.neoforge.util;

import com.belrirex.forge.api.IPCheckResult;
import com.belrirex.neoforge.config.ConfigManager;

import java.util.List;

public final class BlockingDecisionEngine {
    private final ConfigManager config;

    public BlockingDecisionEngine(ConfigManager config) {
        this.config = config;
    }

    public BlockingDecision evaluate(IPCheckResult result) {
        // A null result allows rather than blocks.
        if (result == null) {
            return BlockingDecision.allow();
        }

        BlockingDecision geoDecision = checkGeoBlocking(result);
        if (geoDecision.shouldBlock()) {
            return geoDecision;
        }

        BlockingDecision connectionTypeDecision = checkConnectionTypes(result);
        if (connectionTypeDecision.shouldBlock()) {
            return connectionTypeDecision;
        }

        BlockingDecision riskDecision = checkRiskLevel(result);
        if (riskDecision.shouldBlock()) {
            return riskDecision;
        }

        return BlockingDecision.allow();
    }

    private BlockingDecision checkGeoBlocking(IPCheckResult result) {
        if (!config.isGeoBlockingEnabled()) {
            return BlockingDecision.allow();
        }

        String countryCode = result.getCountryCode();
        // No usable country means geo rules cannot apply, so null, empty and the literal "Unknown"
        // all allow.
        if (countryCode == null || countryCode.isEmpty() || countryCode.equals("Unknown")) {
            return BlockingDecision.allow();
        }

        String mode = config.getGeoBlockingMode();
        List<String> countries = config.getGeoBlockingCountries();

        // An empty or null list allows even in whitelist mode, so a whitelist with no countries
        // does not shut everyone out.
        if (countries == null || countries.isEmpty()) {
            return BlockingDecision.allow();
        }

        // The comparison ignores case on both sides, so code "de" matches the entry "DE"; null
        // entries are skipped.
        String upperCode = countryCode.toUpperCase();

        if (mode.equalsIgnoreCase("blacklist")) {
            for (String c : countries) {
                if (c != null && c.toUpperCase().equals(upperCode)) {
                    return BlockingDecision.block("Country blocked (" + result.getCountry() + ")");
                }
            }
        }

        // In whitelist mode any code not found blocks. A mode that is neither "blacklist" nor
        // "whitelist" falls through to allow.
        if (mode.equalsIgnoreCase("whitelist")) {
            for (String c : countries) {
                if (c != null && c.toUpperCase().equals(upperCode)) {
                    return BlockingDecision.allow();
                }
            }
            return BlockingDecision.block("Country not whitelisted (" + result.getCountry() + ")");
        }

        return BlockingDecision.allow();
    }

    private BlockingDecision checkConnectionTypes(IPCheckResult result) {
        // Each type blocks only when it is both detected and enabled, and the order fixes the
        // reason: a result flagged as Tor and VPN, with both blocks on, reports "Tor exit node
        // detected".
        if (result.isBogon() && config.shouldBlockBogon()) {
            return BlockingDecision.block("Bogon IP address");
        }

        if (result.isTor() && config.shouldBlockTor()) {
            return BlockingDecision.block("Tor exit node detected");
        }

        if (result.isVPN() && config.shouldBlockVPN()) {
            return BlockingDecision.block("VPN detected");
        }

        if (result.isProxy() && config.shouldBlockProxy()) {
            return BlockingDecision.block("Proxy detected");
        }

        if (result.isDatacenter() && config.shouldBlockDatacenter()) {
            return BlockingDecision.block("Datacenter IP");
        }

        return BlockingDecision.allow();
    }

    private BlockingDecision checkRiskLevel(IPCheckResult result) {
        if (!config.isRiskLevelBlockingEnabled()) {
            return BlockingDecision.allow();
        }

        String blockedRiskLevel = config.getBlockedRiskLevel();
        String currentRiskLevel = result.getRiskLevel();

        // Thresholds traced: HIGH blocks HIGH and CRITICAL; MEDIUM blocks everything except LOW
        // and UNKNOWN; LOW blocks everything except UNKNOWN. Any other configured value allows.
        if (blockedRiskLevel.equals("HIGH") && (currentRiskLevel.equals("HIGH") || currentRiskLevel.equals("CRITICAL"))) {
            return BlockingDecision.block("High risk IP (" + currentRiskLevel + ")");
        }

        if (blockedRiskLevel.equals("MEDIUM") && (!currentRiskLevel.equals("LOW") && !currentRiskLevel.equals("UNKNOWN"))) {
            return BlockingDecision.block("Medium+ risk IP (" + currentRiskLevel + ")");
        }

        if (blockedRiskLevel.equals("LOW") && (!currentRiskLevel.equals("UNKNOWN"))) {
            return BlockingDecision.block("Risk detected (" + currentRiskLevel + ")");
        }

        return BlockingDecision.allow();
    }
}
