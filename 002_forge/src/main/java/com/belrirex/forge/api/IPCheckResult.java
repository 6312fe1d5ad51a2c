/*
 * Holds one IP lookup result as immutable fields, built by fromJson from the API's JSON response.
 * Flags default to false when their key is absent, and the nested location and company objects
 * default their fields to "Unknown". The risk level is not read from the JSON but derived from the
 * flags, and isDangerous turns that level into a yes/no answer.
 */
package com.belrirex.forge.api;

import com.google.gson.JsonObject;

/**
 * Represents the result of an IP check from the BelriRex API.
 * 
 * This class encapsulates all the information returned by the API about
 * a particular IP address, including security status, location data,
 * and additional metadata.
 */
public class IPCheckResult {

    private final String ipAddress;
    /**
     * When built by fromJson this is one of LOW, MEDIUM, HIGH, CRITICAL or UNKNOWN; the
     * constructor itself accepts any string.
     */
    private final String riskLevel;
    private final boolean isBogon;
    private final boolean isMobile;
    private final boolean isSatellite;
    private final boolean isCrawler;
    private final boolean isDatacenter;
    private final boolean isTor;
    private final boolean isProxy;
    private final boolean isVPN;
    private final boolean isAbuser;
    /**
     * Reported by the API. Blacklisted raises the derived risk level to CRITICAL, but whitelisted
     * plays no part in it.
     */
    private final boolean isWhitelisted;
    private final boolean isBlacklisted;
    private final String country;
    private final String countryCode;
    private final String city;
    private final String company;
    private final String companyRiskScore;

    public IPCheckResult(String ipAddress, String riskLevel, boolean isBogon, boolean isMobile,
                        boolean isSatellite, boolean isCrawler, boolean isDatacenter, boolean isTor,
                        boolean isProxy, boolean isVPN, boolean isAbuser, boolean isWhitelisted,
                        boolean isBlacklisted, String country, String countryCode, String city,
                        String company, String companyRiskScore) {
        this.ipAddress = ipAddress;
        this.riskLevel = riskLevel;
        this.isBogon = isBogon;
        this.isMobile = isMobile;
        this.isSatellite = isSatellite;
        this.isCrawler = isCrawler;
        this.isDatacenter = isDatacenter;
        this.isTor = isTor;
        this.isProxy = isProxy;
        this.isVPN = isVPN;
        this.isAbuser = isAbuser;
        this.isWhitelisted = isWhitelisted;
        this.isBlacklisted = isBlacklisted;
        this.country = country;
        this.countryCode = countryCode;
        this.city = city;
        this.company = company;
        this.companyRiskScore = companyRiskScore;
    }

    /**
     * Parses an IPCheckResult from a JSON object returned by the API.
     * 
     * @param json JSON object containing the API response
     * @return IPCheckResult instance
     */
    public static IPCheckResult fromJson(JsonObject json) {
        // A response without an ip key yields "Unknown" instead of failing.
        String ipAddress = json.has("ip") ? json.get("ip").getAsString() : "Unknown";
        
        // Security flags
        boolean isBogon = json.has("is_bogon") && json.get("is_bogon").getAsBoolean();
        boolean isMobile = json.has("is_mobile") && json.get("is_mobile").getAsBoolean();
        boolean isSatellite = json.has("is_satellite") && json.get("is_satellite").getAsBoolean();
        boolean isCrawler = json.has("is_crawler") && json.get("is_crawler").getAsBoolean();
        boolean isDatacenter = json.has("is_datacenter") && json.get("is_datacenter").getAsBoolean();
        boolean isTor = json.has("is_tor") && json.get("is_tor").getAsBoolean();
        boolean isProxy = json.has("is_proxy") && json.get("is_proxy").getAsBoolean();
        boolean isVPN = json.has("is_vpn") && json.get("is_vpn").getAsBoolean();
        boolean isAbuser = json.has("is_abuser") && json.get("is_abuser").getAsBoolean();
        
        // Status flags
        boolean isWhitelisted = json.has("is_whitelisted") && json.get("is_whitelisted").getAsBoolean();
        boolean isBlacklisted = json.has("is_blacklisted") && json.get("is_blacklisted").getAsBoolean();
        
        // Determine risk level based on flags
        String riskLevel = "LOW";
        // First match wins, so the order sets the outcome. VPN and proxy both true gives HIGH; VPN
        // alone gives MEDIUM; Tor plus anything gives CRITICAL. Datacenter, mobile, satellite,
        // crawler and whitelisted never change the level, so such an IP stays LOW.
        if (isBlacklisted || isTor) {
            riskLevel = "CRITICAL";
        } else if (isAbuser || (isVPN && isProxy)) {
            riskLevel = "HIGH";
        } else if (isVPN || isProxy) {
            riskLevel = "MEDIUM";
        } else if (isBogon) {
            // Reached only when bogon is set and none of the earlier flags are. For example, bogon
            // plus VPN yields MEDIUM, not UNKNOWN.
            riskLevel = "UNKNOWN";
        }
        
        // Location data
        String country = "Unknown";
        String countryCode = "Unknown";
        String city = "Unknown";
        // Without a location object all three fields stay "Unknown". With one, each missing subkey
        // falls back to "Unknown" on its own.
        if (json.has("location")) {
            JsonObject location = json.getAsJsonObject("location");
            country = location.has("country") ? location.get("country").getAsString() : "Unknown";
            countryCode = location.has("country_code") ? location.get("country_code").getAsString() : "Unknown";
            city = location.has("city") ? location.get("city").getAsString() : "Unknown";
        }
        
        // Company data
        String company = "Unknown";
        String companyRiskScore = "Unknown";
        if (json.has("company")) {
            JsonObject companyObj = json.getAsJsonObject("company");
            company = companyObj.has("name") ? companyObj.get("name").getAsString() : "Unknown";
            // Read as a string, so a numeric score such as 75 is kept as "75".
            companyRiskScore = companyObj.has("risk_score") ? companyObj.get("risk_score").getAsString() : "Unknown";
        }

        // The constructor is purely positional with many adjacent booleans, so swapping two
        // arguments still compiles but silently mislabels flags.
        return new IPCheckResult(ipAddress, riskLevel, isBogon, isMobile, isSatellite, isCrawler,
                               isDatacenter, isTor, isProxy, isVPN, isAbuser, isWhitelisted,
                               isBlacklisted, country, countryCode, city, company, companyRiskScore);
    }

    // Getters

    public String getIpAddress() {
        return ipAddress;
    }

    public String getRiskLevel() {
        return riskLevel;
    }

    public boolean isBogon() {
        return isBogon;
    }

    public boolean isMobile() {
        return isMobile;
    }

    public boolean isSatellite() {
        return isSatellite;
    }

    public boolean isCrawler() {
        return isCrawler;
    }

    public boolean isDatacenter() {
        return isDatacenter;
    }

    public boolean isTor() {
        return isTor;
    }

    public boolean isProxy() {
        return isProxy;
    }

    public boolean isVPN() {
        return isVPN;
    }

    public boolean isAbuser() {
        return isAbuser;
    }

    public boolean isWhitelisted() {
        return isWhitelisted;
    }

    public boolean isBlacklisted() {
        return isBlacklisted;
    }

    public String getCountry() {
        return country;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCity() {
        return city;
    }

    public String getCompany() {
        return company;
    }

    public String getCompanyRiskScore() {
        return companyRiskScore;
    }

    /**
     * Checks if this IP should be considered dangerous based on its risk level.
     * 
     * @return true if the IP is considered dangerous
     */
    public boolean isDangerous() {
        // True for HIGH and CRITICAL; false for MEDIUM, LOW and UNKNOWN. fromJson never leaves
        // riskLevel null.
        return riskLevel.equals("HIGH") || riskLevel.equals("CRITICAL");
    }
}
