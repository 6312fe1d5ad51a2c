/*
 * Asks a remote IP-reputation API about each player address and turns its JSON answer into an
 * IpCheckResult that says whether to block, plus location and provider details. checkIpAddress
 * validates the address and builds one URL per endpoint with buildCheckUrl. It hands both to
 * makeRequestWithFailover, which calls makeHttpRequest on the primary and then on the secondary,
 * and parseIpCheckResponse applies the plugin's block settings to the answer.
 * fetchLatestPluginInfo and testApiConnection run on the same supplied executor. All three async
 * paths write the shared health state (apiHealthy and consecutiveFailures), which isApiHealthy
 * combines; fetchLatestPluginInfo also writes the cached version and link read by the getters.
 */
package com.belrirex.services;

import com.belrirex.BelriRex;
import com.belrirex.lib.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class IpCheckService {
    /**
     * Source of the API key, the Tor, VPN and proxy block switches, debug logging, the logger and
     * the response-time statistics used below.
     */
    private final BelriRex plugin;
    /**
     * Every async task of this class runs on this caller-supplied executor; nothing here shuts it
     * down.
     */
    private final ExecutorService executorService;
    
    // Cached API data
    private volatile String latestVersion = "2.0.0";
    /**
     * Volatile because executor threads write these fields and other threads read them without
     * locking.
     */
    private volatile String discordLink = "https://belrirex.com/discord";
    /**
     * Cleared in three places: when both endpoints fail in makeRequestWithFailover, when a
     * connection test fails, and after the third failed info fetch in a row.
     */
    private volatile boolean apiHealthy = true;
    /**
     * Atomic because concurrent IP checks on several executor threads increment it at once; any
     * successful check, fetch or test resets it to zero.
     */
    private final AtomicInteger consecutiveFailures = new AtomicInteger(0);
    /**
     * After three failures in a row isApiHealthy reports false, even while apiHealthy is still
     * true.
     */
    private static final int MAX_CONSECUTIVE_FAILURES = 3;
    
    // HTTP timeout configuration
    private static final int CONNECT_TIMEOUT_MS = 15000; // 15 seconds
    /**
     * Each limit applies to one attempt. A stall at connect costs up to 15 seconds per endpoint,
     * so a check that falls through to the secondary can wait about 30 seconds before its future
     * fails.
     */
    private static final int READ_TIMEOUT_MS = 20000;    // 20 seconds
    
    /**
     * Building an instance installs the TLS socket factory at once, before any request can be
     * made.
     */
    public IpCheckService(BelriRex plugin, ExecutorService executorService) {
        this.plugin = plugin;
        this.executorService = executorService;
        
        // Initialize SSL context for HTTPS connections
        initializeSSLContext();
    }
    
    /**
     * Passing null key and trust managers to init makes the JVM use its default ones.
     * setDefaultSSLSocketFactory changes the default for every HttpsURLConnection created
     * afterwards in the process, not only this class's connections. If any step throws, the
     * existing default stays in place.
     */
    private void initializeSSLContext() {
        try {
            // Use the platform's default trust managers for certificate validation
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            
            plugin.debug("SSL context initialized for HTTPS connections");
        } catch (Exception e) {
            plugin.debug("Failed to initialize SSL context (using default)", e);
        }
    }
    
    /**
     * Get cached latest version
     */
    public String getLatestVersion() {
        // Holds the built-in default until a fetch succeeds, and goes back to that default after
        // any failed fetch.
        return latestVersion;
    }
    
    /**
     * Get cached Discord link
     */
    public String getDiscordLink() {
        return discordLink;
    }
    
    /**
     * Check if API is healthy
     */
    public boolean isApiHealthy() {
        // Both conditions must hold. For example, with the flag true and two failures it reports
        // healthy; a third failed check makes it unhealthy even though the flag was never cleared.
        return apiHealthy && consecutiveFailures.get() < MAX_CONSECUTIVE_FAILURES;
    }
    
    /**
     * Fetch latest plugin information from BelriRex API
     */
    public CompletableFuture<Void> fetchLatestPluginInfo() {
        // Every exception is caught inside the task, so the returned future always completes
        // normally; callers learn of a failure only through the health state.
        return CompletableFuture.runAsync(() -> {
            try {
                plugin.debug("Fetching latest plugin info from: https://belrirex.com/latest.json");
                
                String url = "https://belrirex.com/latest.json";
                // A single request without failover; it also fails when no API key is configured,
                // because makeHttpRequest checks the key first.
                String response = makeHttpRequest(url, "GET");
                
                JSONObject json = new JSONObject(response);
                // A missing key in the JSON yields the same defaults the fields start with.
                String newVersion = json.optString("bukkit-plugin", "2.0.0");
                String newDiscordLink = json.optString("discord", "https://belrirex.com/discord");
                
                // Update cached values
                this.latestVersion = newVersion;
                this.discordLink = newDiscordLink;
                
                // Reset failure counter on success
                this.apiHealthy = true;
                this.consecutiveFailures.set(0);
                
                plugin.debug("Updated plugin info - Version: " + newVersion + ", Discord: " + newDiscordLink);
                
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to fetch latest plugin info", e);
                // The counter is incremented before the check, so the third failure in a row
                // (count 3) is the one that clears apiHealthy.
                this.consecutiveFailures.incrementAndGet();
                if (consecutiveFailures.get() >= MAX_CONSECUTIVE_FAILURES) {
                    this.apiHealthy = false;
                }
                
                // Fall back to default values on failure
                this.latestVersion = "2.0.0";
                this.discordLink = "https://belrirex.com/discord";
            }
        }, executorService);
    }
    
    /**
     * Check IP address against BelriRex API
     * Request format: {baseUrl}checkip/{IP}?key={APIKey}
     */
    public CompletableFuture<IpCheckResult> checkIpAddress(String ipAddress) {
        // The start time is taken inside the task, so the recorded response time leaves out any
        // time spent waiting in the executor queue.
        return CompletableFuture.supplyAsync(() -> {
            long startTime = System.currentTimeMillis();
            try {
                // Validate IP address format
                if (!isValidIpAddress(ipAddress)) {
                    plugin.debug("Invalid IP address format: " + ipAddress);
                    // An invalid address or an unreadable answer returns shouldBlock false with
                    // ThreatType NONE and never blocks; a failed request completes exceptionally.
                    return new IpCheckResult(false, IpCheckResult.ThreatType.NONE, "Invalid IP address format", ipAddress);
                }
                
                plugin.debug("Checking IP address: " + ipAddress);
                
                // Build the primary and secondary API URLs
                String primaryUrl = buildCheckUrl("https://api.belrirex.com/", ipAddress);
                String secondaryUrl = buildCheckUrl("https://api2.belrirex.com/", ipAddress);
                
                plugin.debug("Primary URL: " + maskApiKey(primaryUrl));
                plugin.debug("Secondary URL: " + maskApiKey(secondaryUrl));
                
                String response = makeRequestWithFailover(primaryUrl, secondaryUrl, "GET");
                // A body that cannot be parsed does not throw; it comes back as a non-blocking
                // result, so this path still counts as a success and resets the counter below.
                IpCheckResult result = parseIpCheckResponse(response, ipAddress);
                
                // Reset failure counter and update health status on success
                consecutiveFailures.set(0);
                apiHealthy = true;
                
                // Record API response time
                long responseTime = System.currentTimeMillis() - startTime;
                // The recorded time covers validation, both endpoint attempts when failover
                // happens, and parsing.
                plugin.getProtectionStats().recordApiResponseTime(responseTime);
                
                plugin.debug("IP check completed for " + ipAddress + " in " + responseTime + "ms");
                
                return result;
                
            } catch (Exception e) {
                plugin.debug("IP check failed for: " + ipAddress, e);
                
                // Increment failure counter
                consecutiveFailures.incrementAndGet();
                
                // Record timeout/failure
                long responseTime = System.currentTimeMillis() - startTime;
                // Failures and timeouts are recorded in the same statistic as successes, so a
                // timed-out check adds its full waiting time.
                plugin.getProtectionStats().recordApiResponseTime(responseTime);
                
                // The future fails, so callers handle the API failure (the login listener applies
                // protection.allowOnApiFailure). When both endpoints failed, the message is the
                // primary endpoint's.
                throw new CompletionException("API request failed: " + e.getMessage(), e);
            }
        }, executorService);
    }
    
    /**
     * Validate IP address format
     */
    private boolean isValidIpAddress(String ipAddress) {
        try {
            // Check if it's a valid IP address
            InetAddress.getByName(ipAddress);
            return true;
        } catch (Exception e) {
            plugin.debug("Invalid IP address: " + ipAddress + " - " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Build the correct BelriRex API URL
     */
    private String buildCheckUrl(String baseUrl, String ipAddress) {
        try {
            // Ensure base URL ends with /
            if (!baseUrl.endsWith("/")) {
                baseUrl = baseUrl + "/";
            }
            
            // URL encode the API key and IP address for safety
            String encodedApiKey = URLEncoder.encode(plugin.getApiKey(), StandardCharsets.UTF_8.toString());
            String encodedIpAddress = URLEncoder.encode(ipAddress, StandardCharsets.UTF_8.toString());
            
            // Format: {baseUrl}checkip/{IP}?key={APIKey}
            String url = String.format("%scheckip/%s?key=%s", baseUrl, encodedIpAddress, encodedApiKey);
            
            plugin.debug("Built URL: " + maskApiKey(url));
            return url;
            
        } catch (Exception e) {
            plugin.debug("Error building check URL", e);
            // Callers catch this through their general Exception handlers. In checkIpAddress it
            // fails the returned future.
            throw new RuntimeException("Failed to build API URL", e);
        }
    }
    
    /**
     * Mask API key in URL for logging
     */
    private String maskApiKey(String url) {
        if (url == null) return "null";
        
        try {
            String apiKey = plugin.getApiKey();
            // With no key configured there is nothing to hide, so the URL is logged as is.
            if (apiKey == null || apiKey.isEmpty()) {
                return url;
            }
            // Keys of eight characters or fewer are hidden completely, since showing four at each
            // end would reveal all of them.
            if (apiKey.length() <= 8) {
                return url.replace(apiKey, "****");
            }
            
            // A 12-character key ABCDEFGHIJKL is logged as ABCD****IJKL; every place where the raw
            // key text appears is replaced.
            String maskedKey = apiKey.substring(0, 4) + "****" + apiKey.substring(apiKey.length() - 4);
            return url.replace(apiKey, maskedKey);
        } catch (Exception e) {
            return url; // Return original if masking fails
        }
    }
    
    /**
     * Parse the API response and extract threat information
     */
    private IpCheckResult parseIpCheckResponse(String response, String ipAddress) {
        try {
            // Only the length is logged here; the full body is logged only when parsing fails.
            plugin.debug("Parsing API response: " + (response != null ? response.length() + " characters" : "null"));
            
            // Handle empty or null response
            if (response == null || response.trim().isEmpty()) {
                return new IpCheckResult(false, IpCheckResult.ThreatType.NONE, "Empty API response", ipAddress);
            }
            
            JSONObject json = new JSONObject(response);
            
            // Check if this is an error response
            if (json.has("error")) {
                String error = json.getString("error");
                plugin.debug("API error for IP " + ipAddress + ": " + error);
                
                return new IpCheckResult(false, IpCheckResult.ThreatType.NONE, 
                                       "API Error: " + error, ipAddress);
            }
            
            // Parse threat flags
            boolean isVpn = json.optBoolean("is_vpn", false);
            boolean isProxy = json.optBoolean("is_proxy", false);
            boolean isTor = json.optBoolean("is_tor", false);
            boolean isAbuser = json.optBoolean("is_abuser", false);
            
            // Extract other information
            JSONObject location = json.optJSONObject("location");
            String country = "Unknown";
            String countryCode = "Unknown";
            if (location != null) {
                country = location.optString("country", "Unknown");
                countryCode = location.optString("country_code", "Unknown");
            }
            
            // Extract company/ISP information  
            String isp = "Unknown";
            String organization = "Unknown";
            
            JSONObject company = json.optJSONObject("company");
            JSONObject asn = json.optJSONObject("asn");
            
            // ISP prefers the company name and falls back to the ASN org only when there is no
            // company object.
            if (company != null) {
                isp = company.optString("name", "Unknown");
            } else if (asn != null) {
                isp = asn.optString("org", "Unknown");
            }
            
            // Organization comes only from the ASN description, whether or not a company object
            // exists.
            if (asn != null) {
                organization = asn.optString("descr", "Unknown");
            }
            
            // Parse abuser score from company object
            double riskScore = 0.0;
            if (company != null) {
                // Only the text before the first space is parsed; for example "0.25 extra" gives
                // 0.25. Unparsable text leaves the score at 0.0. The score is stored on the result
                // but plays no part in the block decision.
                String abuserScoreStr = company.optString("abuser_score", "0.0");
                try {
                    // Take the leading numeric part before the first space
                    String numericPart = abuserScoreStr.split(" ")[0];
                    riskScore = Double.parseDouble(numericPart);
                } catch (Exception e) {
                    plugin.debug("Failed to parse abuser score: " + abuserScoreStr);
                }
            }
            
            plugin.debug("Parsed threat data for " + ipAddress + ": VPN=" + isVpn + 
                        ", Proxy=" + isProxy + ", Tor=" + isTor + ", Abuser=" + isAbuser + 
                        ", Risk=" + riskScore);
            
            // Determine if we should block
            IpCheckResult.ThreatType threatType = IpCheckResult.ThreatType.NONE;
            boolean shouldBlock = false;
            String reason = "Clean IP address";
            
            if (isTor && plugin.isBlockTor()) {
                threatType = IpCheckResult.ThreatType.TOR;
                shouldBlock = true;
                reason = "Tor exit node detected";
            } else if (isVpn && plugin.isBlockVpns()) {
                threatType = IpCheckResult.ThreatType.VPN;
                shouldBlock = true;
                reason = "VPN detected";
            } else if (isProxy && plugin.isBlockProxies()) {
                threatType = IpCheckResult.ThreatType.PROXY;
                shouldBlock = true;
                reason = "Proxy detected";
            } else if (isAbuser) {
                threatType = IpCheckResult.ThreatType.MALICIOUS;
                shouldBlock = true;
                reason = "Malicious/Abusive IP detected";
            } else if (isVpn || isProxy || isTor) {
                // Set threat type even if not blocking
                if (isTor) threatType = IpCheckResult.ThreatType.TOR;
                else if (isVpn) threatType = IpCheckResult.ThreatType.VPN;
                else if (isProxy) threatType = IpCheckResult.ThreatType.PROXY;
                
                reason = threatType.name() + " detected but not blocked (disabled in config)";
            }
            
            // All four raw flags are copied onto the result whichever flag decided the block, so
            // callers can see every detected type.
            IpCheckResult result = new IpCheckResult(shouldBlock, threatType, reason, ipAddress);
            result.setCountry(country);
            result.setCountryCode(countryCode);
            result.setIsp(isp);
            result.setOrganization(organization);
            result.setRiskScore(riskScore);
            result.setVpn(isVpn);
            result.setProxy(isProxy);
            result.setTor(isTor);
            result.setMalicious(isAbuser);
            
            plugin.debug("IP check result for " + ipAddress + ": " + result);
            return result;
            
        } catch (Exception e) {
            // The full response text is logged on failure to help diagnose the bad format; the
            // returned result never blocks.
            plugin.debug("Failed to parse IP check response for " + ipAddress + ": " + response, e);
            return new IpCheckResult(false, IpCheckResult.ThreatType.NONE, 
                                   "Invalid response format: " + e.getMessage(), ipAddress);
        }
    }
    
    /**
     * Make HTTP request with automatic failover to secondary endpoint
     */
    public String makeRequestWithFailover(String primaryUrl, String secondaryUrl, String method) throws IOException {
        IOException primaryException = null;
        
        try {
            plugin.debug("Trying primary API endpoint");
            // Any failure here reaches the secondary, because makeHttpRequest reports every kind
            // of failure as an IOException, including error statuses such as 403.
            String response = makeHttpRequest(primaryUrl, method);
            plugin.debug("Primary API succeeded");
            return response;
        } catch (IOException e) {
            primaryException = e;
            plugin.debug("Primary API failed: " + e.getMessage());
            
            try {
                plugin.debug("Trying secondary API endpoint");
                // The secondary gets the same method; a missing API key makes it fail in the same
                // way as the primary.
                String response = makeHttpRequest(secondaryUrl, method);
                plugin.debug("Secondary API succeeded");
                return response;
            } catch (IOException secondaryException) {
                plugin.debug("Secondary API also failed: " + secondaryException.getMessage());
                // The flag is cleared here directly; the counter is left to the caller, which
                // increments it when this throws.
                apiHealthy = false;
                // The secondary failure is kept as a suppressed exception on the primary one.
                // Callers see the primary's message, which checkIpAddress copies into the message
                // of its failure.
                primaryException.addSuppressed(secondaryException);
                throw primaryException;
            }
        }
    }
    
    /**
     * Make an HTTP request and return the response body
     */
    public String makeHttpRequest(String urlString, String method) throws IOException {
        HttpURLConnection conn = null;
        try {
            plugin.debug("Making " + method + " request to: " + maskApiKey(urlString));
            
            // Require a configured API key
            if (plugin.getApiKey() == null || plugin.getApiKey().trim().isEmpty()) {
                throw new IOException("API key is not configured");
            }
            
            // Create connection
            URI uri = URI.create(urlString);
            URL url = uri.toURL();
            conn = (HttpURLConnection) url.openConnection();
            
            // Configure connection
            conn.setRequestMethod(method);
            conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            // The agent string carries the version from the plugin's description.
            conn.setRequestProperty("User-Agent", "BelriRex-Plugin/" + plugin.getDescription().getVersion());
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setInstanceFollowRedirects(true);
            conn.setUseCaches(false);
            
            plugin.debug("Connection configured, attempting to connect...");
            
            // Perform the request
            conn.connect();
            
            // getResponseCode sends the request and reads the status line; timeouts from either
            // step surface as IOExceptions.
            int responseCode = conn.getResponseCode();
            plugin.debug("HTTP " + method + " " + maskApiKey(urlString) + " -> " + responseCode);
            
            // Get input stream (handle both success and error responses)
            InputStream inputStream;
            // Error statuses are read from the error stream, so the server's error text can go
            // into the exception message.
            if (responseCode >= 200 && responseCode < 300) {
                inputStream = conn.getInputStream();
            } else {
                inputStream = conn.getErrorStream();
                // The error stream can be null when the server sends no body, so the status alone
                // is reported.
                if (inputStream == null) {
                    throw new IOException("No response body received (HTTP " + responseCode + ")");
                }
            }
            
            // Read response
            StringBuilder response = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Each line is joined with a newline and the whole body is trimmed, so
                    // line-ending differences and trailing blank lines don't matter to the JSON
                    // parser.
                    response.append(line).append('\n');
                }
            }
            
            String responseBody = response.toString().trim();
            plugin.debug("Response body length: " + responseBody.length() + " characters");
            
            // For status code 200 or other 2xx codes, return the response
            if (responseCode >= 200 && responseCode < 300) {
                return responseBody;
            }
            
            // For error responses, include the response body in the exception
            plugin.debug("HTTP error response: " + responseBody);
            // For example, a 403 with body {"error":"x"} becomes the message HTTP 403:
            // {"error":"x"}, which checkIpAddress copies into its failure message.
            throw new IOException("HTTP " + responseCode + ": " + responseBody);
            
        } catch (Exception e) {
            plugin.debug("HTTP request failed: " + e.getClass().getSimpleName() + " - " + e.getMessage());
            
            // Wrap in IOException if not already
            if (e instanceof IOException) {
                throw (IOException) e;
            } else {
                throw new IOException("Failed to create request to: " + maskApiKey(urlString), e);
            }
        } finally {
            if (conn != null) {
                // Disconnecting in finally releases the connection on every path, including the
                // early key check, where conn is still null and is skipped.
                conn.disconnect();
            }
        }
    }
    
    /**
     * Test API connectivity
     */
    public CompletableFuture<Boolean> testApiConnection() {
        // Every outcome is a boolean; the future completes normally even when the test fails.
        return CompletableFuture.supplyAsync(() -> {
            try {
                plugin.debug("Testing API connection...");
                
                // Without this check, URLEncoder in buildCheckUrl would throw on a null key;
                // returning here leaves the health state unchanged.
                if (plugin.getApiKey() == null || plugin.getApiKey().trim().isEmpty()) {
                    plugin.debug("API test failed: No API key configured");
                    return false;
                }
                
                // Only the primary endpoint is tested, with a fixed sample address; the secondary
                // is not tried.
                String testUrl = buildCheckUrl("https://api.belrirex.com/", "1.1.1.1");
                plugin.debug("Testing with URL: " + maskApiKey(testUrl));
                
                String response = makeHttpRequest(testUrl, "GET");
                plugin.debug("API test response received: " + response.length() + " characters");
                
                JSONObject json = new JSONObject(response);
                
                if (json.has("error")) {
                    plugin.debug("API test failed: " + json.getString("error"));
                    return false;
                }
                
                // Verify we got a proper BelriRex response format
                boolean hasValidFields = json.has("is_vpn") || json.has("is_proxy") || 
                                       json.has("is_tor") || json.has("ip");
                
                if (!hasValidFields) {
                    plugin.debug("API test failed: Response missing required fields");
                    plugin.debug("Available fields: " + json.keySet());
                    return false;
                }
                
                // A passed test restores health the same way a successful check does.
                apiHealthy = true;
                consecutiveFailures.set(0);
                plugin.debug("API connection test successful!");
                return true;
                
            } catch (Exception e) {
                plugin.debug("API connection test failed", e);
                // A failed test clears the flag at once and also adds one to the failure counter.
                apiHealthy = false;
                consecutiveFailures.incrementAndGet();
                return false;
            }
        }, executorService);
    }
    
    /**
     * IP check result with additional information
     */
    public static class IpCheckResult {
        /**
         * The four decision fields are final and set by the constructor. The detail fields below
         * are mutable, start at the defaults shown and are filled in by parseIpCheckResponse;
         * results from early-return paths keep those defaults.
         */
        private final boolean shouldBlock;
        private final ThreatType threatType;
        private final String reason;
        private final String ipAddress;
        
        // Additional fields from API response
        private String country = "Unknown";
        private String countryCode = "Unknown";
        private String isp = "Unknown";
        private String organization = "Unknown";
        private double riskScore = 0.0;
        private boolean isVpn = false;
        private boolean isProxy = false;
        private boolean isTor = false;
        private boolean isMalicious = false;
        
        /**
         * NONE covers clean addresses and every non-blocking error path; MALICIOUS is used only
         * for abuser-flagged addresses.
         */
        public enum ThreatType {
            NONE, VPN, PROXY, TOR, MALICIOUS
        }
        
        public IpCheckResult(boolean shouldBlock, ThreatType threatType, String reason, String ipAddress) {
            this.shouldBlock = shouldBlock;
            this.threatType = threatType;
            this.reason = reason;
            this.ipAddress = ipAddress;
        }
        
        // Getters
        public boolean shouldBlock() { return shouldBlock; }
        public ThreatType getThreatType() { return threatType; }
        public String getReason() { return reason; }
        public String getIpAddress() { return ipAddress; }
        public String getCountry() { return country; }
        public String getCountryCode() { return countryCode; }
        public String getIsp() { return isp; }
        public String getOrganization() { return organization; }
        public double getRiskScore() { return riskScore; }
        public boolean isVpn() { return isVpn; }
        public boolean isProxy() { return isProxy; }
        public boolean isTor() { return isTor; }
        public boolean isMalicious() { return isMalicious; }
        
        // Setters for additional information
        public void setCountry(String country) { this.country = country; }
        public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
        public void setIsp(String isp) { this.isp = isp; }
        public void setOrganization(String organization) { this.organization = organization; }
        public void setRiskScore(double riskScore) { this.riskScore = riskScore; }
        public void setVpn(boolean vpn) { this.isVpn = vpn; }
        public void setProxy(boolean proxy) { this.isProxy = proxy; }
        public void setTor(boolean tor) { this.isTor = tor; }
        public void setMalicious(boolean malicious) { this.isMalicious = malicious; }
        
        @Override
        public String toString() {
            // countryCode, organization and the four flags are left out of the text, and the score
            // is shown with two decimals; for example 0.3 is printed as 0.30.
            return String.format("IpCheckResult{ip='%s', shouldBlock=%s, threatType=%s, reason='%s', country='%s', isp='%s', riskScore=%.2f}", 
                               ipAddress, shouldBlock, threatType, reason, country, isp, riskScore);
        }
    }
}
