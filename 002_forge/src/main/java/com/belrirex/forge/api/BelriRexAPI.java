package com.belrirex.forge.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Client of the BelriRex web API, shared by the Forge and the NeoForge mod.
 *
 * Every call runs on this client's own executor. Requests that fail with a network error, a 5xx or a 429 are
 * retried with exponential backoff (initial delay times multiplier per attempt, capped at the max delay) until
 * maxAttempts requests were made; other answers are not retried.
 */
public class BelriRexAPI {

    private static final String BASE_URL = "https://api.belrirex.com/";

    private final String apiKey;
    private final int connectTimeout;
    private final int readTimeout;
    private final int maxAttempts;
    private final int initialDelay;
    private final int maxDelay;
    private final double multiplier;
    private final Runnable onLookup;
    private final ExecutorService executor;
    private volatile int serverId;

    /**
     * Forge: the NeoForge config defaults (15000/15000 ms timeouts, 3 attempts, 1000 ms initial delay, 5000 ms max
     * delay, multiplier 2.0) and no lookup callback.
     */
    public BelriRexAPI(String apiKey) {
        this(apiKey, 15000, 15000, 3, 1000, 5000, 2.0, null);
    }

    /**
     * @param onLookup runs once per {@link #checkIP} lookup (not per attempt); may be null
     */
    public BelriRexAPI(String apiKey, int connectTimeout, int readTimeout, int maxAttempts, int initialDelay,
                       int maxDelay, double multiplier, Runnable onLookup) {
        this.apiKey = apiKey;
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
        this.maxAttempts = Math.max(1, maxAttempts);
        this.initialDelay = initialDelay;
        this.maxDelay = maxDelay;
        this.multiplier = multiplier;
        this.onLookup = onLookup;
        this.executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "BelriRex-API");
            thread.setDaemon(true);
            return thread;
        });
    }

    /**
     * Looks an address up. Completes with null when the API could not be reached, answered an HTTP error or an
     * {@code error}, or sent something that is not a JSON object.
     */
    public CompletableFuture<IPCheckResult> checkIP(String ip) {
        return CompletableFuture.supplyAsync(() -> {
            if (onLookup != null) {
                onLookup.run();
            }
            try {
                JsonObject json = answerObject(request("GET", "checkip/" + encode(ip), null, maxAttempts));
                return json == null ? null : IPCheckResult.fromJson(json);
            } catch (Exception e) {
                return null;
            }
        }, executor);
    }

    /**
     * The key's usage statistics as text (plan, rate_limit, today_total_requests, today_cached_hits,
     * total_requests, total_cached_hits, api_version); null when they could not be fetched.
     */
    public CompletableFuture<Map<String, String>> getStatistics() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                JsonObject json = answerObject(request("GET", "stats", null, maxAttempts));
                if (json == null) {
                    return null;
                }
                Map<String, String> stats = new HashMap<>();
                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    JsonElement value = entry.getValue();
                    stats.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                }
                return stats;
            } catch (Exception e) {
                return null;
            }
        }, executor);
    }

    /**
     * True when the API accepts the key, false when it refuses it (401/403); completes exceptionally when the API
     * could not be asked.
     */
    public CompletableFuture<Boolean> validateApiKey() {
        return CompletableFuture.supplyAsync(() -> {
            Response response = requestOrFail("GET", "validate", null);
            if (response.status == 401 || response.status == 403) {
                return false;
            }
            JsonObject json = answerObject(response);
            if (json == null) {
                throw new CompletionException(new IOException("Unexpected answer (HTTP " + response.status + ")"));
            }
            return json.has("valid") && json.get("valid").getAsBoolean();
        }, executor);
    }

    /**
     * Registers this server for player tracking. Completes with the server id (> 0), with 0 when the API refused
     * the registration, exceptionally when the API could not be reached.
     */
    public CompletableFuture<Integer> registerServer(String name, String ip, int port, String type) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject server = new JsonObject();
            server.addProperty("name", name);
            server.addProperty("ip", ip);
            server.addProperty("port", port);
            server.addProperty("type", type);
            JsonObject json = answerObject(requestOrFail("POST", "servers/register", server.toString()));
            serverId = json != null && json.has("server_id") ? json.get("server_id").getAsInt() : 0;
            return serverId;
        }, executor);
    }

    /**
     * Reports a login to player tracking (with the registered server id) and returns the API's flags and active
     * state of the player; null when the API could not be asked or gave no answer.
     */
    public CompletableFuture<PlayerStatus> trackPlayer(UUID uuid, String name, String ip) {
        return CompletableFuture.supplyAsync(() -> {
            JsonObject player = new JsonObject();
            player.addProperty("uuid", uuid.toString());
            player.addProperty("name", name);
            player.addProperty("ip", ip);
            player.addProperty("server_id", serverId);
            try {
                JsonObject json = answerObject(request("POST", "players/track", player.toString(), maxAttempts));
                if (json == null) {
                    return null;
                }
                List<String> flags = new ArrayList<>();
                if (json.has("flags")) {
                    json.getAsJsonArray("flags").forEach(flag -> flags.add(flag.getAsString()));
                }
                return new PlayerStatus(flags, !json.has("active") || json.get("active").getAsBoolean());
            } catch (Exception e) {
                return null;
            }
        }, executor);
    }

    /**
     * One timed request to the health endpoint, without retries. Never completes exceptionally: an unreachable
     * API gives a result with isReachable() false and the error message.
     */
    public CompletableFuture<Health> checkHealth() {
        return CompletableFuture.supplyAsync(() -> {
            long start = System.currentTimeMillis();
            try {
                Response response = request("GET", "health", null, 1);
                long time = System.currentTimeMillis() - start;
                String version = null;
                try {
                    JsonObject json = JsonParser.parseString(response.body).getAsJsonObject();
                    version = json.has("api_version") ? json.get("api_version").getAsString() : null;
                } catch (RuntimeException e) {
                    // An unreadable body still shows the API as reachable.
                }
                return new Health(true, time, version, response.status == 200, response.status, null);
            } catch (IOException e) {
                return new Health(false, System.currentTimeMillis() - start, null, false, 0, e.getMessage());
            }
        }, executor);
    }

    public void shutdown() {
        executor.shutdownNow();
    }

    private record Response(int status, String body) { }

    /** The answer's JSON object when the request succeeded and the answer is no {@code error}; else null. */
    private static JsonObject answerObject(Response response) {
        if (response.status < 200 || response.status >= 300) {
            return null;
        }
        try {
            JsonObject json = JsonParser.parseString(response.body).getAsJsonObject();
            return json.has("error") ? null : json;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Response requestOrFail(String method, String path, String body) {
        try {
            return request(method, path, body, maxAttempts);
        } catch (IOException e) {
            throw new CompletionException(e);
        }
    }

    /**
     * Sends the request, retrying network errors, 5xx and 429 with backoff. Returns the last answer, or throws the
     * last network error when no attempt got an answer.
     */
    private Response request(String method, String path, String body, int attempts) throws IOException {
        long delay = initialDelay;
        for (int attempt = 1; ; attempt++) {
            Response response = null;
            IOException failure = null;
            try {
                response = send(method, path, body);
            } catch (IOException e) {
                failure = e;
            }
            boolean retry = response == null || response.status >= 500 || response.status == 429;
            if (!retry || attempt >= attempts) {
                if (response == null) {
                    throw failure;
                }
                return response;
            }
            try {
                Thread.sleep(Math.min(delay, maxDelay));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted", e);
            }
            delay = (long) (delay * multiplier);
        }
    }

    private Response send(String method, String path, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) URI.create(BASE_URL + path + "?key=" + encode(apiKey))
                .toURL().openConnection();
        try {
            conn.setRequestMethod(method);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setRequestProperty("User-Agent", "BelriRex-Mod");
            conn.setRequestProperty("Accept", "application/json");
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = "";
            if (in != null) {
                try (in) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
            return new Response(status, text);
        } finally {
            conn.disconnect();
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    /**
     * Result of {@link #checkHealth()}. The response time covers the single request; the API version and the
     * status code are those of the answer (null / 0 when unreachable).
     */
    public static class Health {
        private final boolean reachable;
        private final long responseTimeMs;
        private final String apiVersion;
        private final boolean apiKeyValid;
        private final int httpStatusCode;
        private final String errorMessage;

        public Health(boolean reachable, long responseTimeMs, String apiVersion, boolean apiKeyValid,
                      int httpStatusCode, String errorMessage) {
            this.reachable = reachable;
            this.responseTimeMs = responseTimeMs;
            this.apiVersion = apiVersion;
            this.apiKeyValid = apiKeyValid;
            this.httpStatusCode = httpStatusCode;
            this.errorMessage = errorMessage;
        }

        public boolean isReachable() {
            return reachable;
        }

        public long getResponseTimeMs() {
            return responseTimeMs;
        }

        public String getApiVersion() {
            return apiVersion;
        }

        public boolean isApiKeyValid() {
            return apiKeyValid;
        }

        public int getHttpStatusCode() {
            return httpStatusCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }

    /**
     * What player tracking knows of a player: the API's flags (empty when none) and whether the account is active.
     */
    public static class PlayerStatus {
        private final List<String> flags;
        private final boolean active;

        public PlayerStatus(List<String> flags, boolean active) {
            this.flags = List.copyOf(flags);
            this.active = active;
        }

        public List<String> getFlags() {
            return flags;
        }

        public boolean isActive() {
            return active;
        }
    }
}
