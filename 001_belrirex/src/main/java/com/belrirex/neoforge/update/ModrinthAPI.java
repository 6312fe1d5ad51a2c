package com.belrirex.neoforge.update;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;

/**
 * Looks up the newest BelriRex release on Modrinth for one loader and game version, through the
 * v2 API: GET /v2/project/belrirex/version?loaders=["..."]&game_versions=["..."].
 */
public class ModrinthAPI {
    private static final String VERSIONS_URL = "https://api.modrinth.com/v2/project/belrirex/version";

    private final String loader;
    private final String currentVersion;
    private final String gameVersion;
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    public ModrinthAPI(String loader, String currentVersion, String gameVersion) {
        this.loader = loader;
        this.currentVersion = currentVersion;
        this.gameVersion = gameVersion;
    }

    /**
     * Completes with the newest matching version, or null when Modrinth lists none. A status
     * other than 200, a network error or an unreadable body completes the future exceptionally.
     */
    public CompletableFuture<ModrinthVersionInfo> fetchLatestVersion() {
        String url = VERSIONS_URL
                + "?loaders=" + URLEncoder.encode("[\"" + loader + "\"]", StandardCharsets.UTF_8)
                + "&game_versions=" + URLEncoder.encode("[\"" + gameVersion + "\"]", StandardCharsets.UTF_8);
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                // Modrinth asks every client for a User-Agent that identifies it.
                .header("User-Agent", "BelriRex/" + currentVersion + " (" + loader + ")")
                .header("Accept", "application/json")
                .GET()
                .build();

        return client.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            if (response.statusCode() != 200) {
                throw new IllegalStateException("Modrinth answered with status " + response.statusCode());
            }
            return newest(JsonParser.parseString(response.body()).getAsJsonArray());
        });
    }

    /**
     * Modrinth lists versions newest first; when every entry has date_published, the latest date
     * is taken instead, so the order of the list does not matter.
     */
    private static ModrinthVersionInfo newest(JsonArray versions) {
        JsonObject best = null;
        boolean allDated = true;
        for (JsonElement element : versions) {
            allDated &= element.getAsJsonObject().has("date_published");
        }
        for (JsonElement element : versions) {
            JsonObject version = element.getAsJsonObject();
            if (best == null) {
                best = version;
            } else if (allDated && Instant.parse(version.get("date_published").getAsString())
                    .isAfter(Instant.parse(best.get("date_published").getAsString()))) {
                best = version;
            }
        }
        if (best == null) return null;

        JsonArray files = best.has("files") ? best.getAsJsonArray("files") : new JsonArray();
        if (files.isEmpty()) return null;
        JsonObject file = files.get(0).getAsJsonObject();
        for (JsonElement element : files) {
            JsonObject candidate = element.getAsJsonObject();
            if (candidate.has("primary") && candidate.get("primary").getAsBoolean()) {
                file = candidate;
                break;
            }
        }

        JsonObject hashes = file.has("hashes") ? file.getAsJsonObject("hashes") : new JsonObject();
        return new ModrinthVersionInfo(
                string(best, "version_number"),
                string(file, "url"),
                string(hashes, "sha1"),
                file.has("size") ? file.get("size").getAsLong() : -1L,
                string(best, "changelog"));
    }

    private static String string(JsonObject obj, String key) {
        return obj.has(key) && !obj.get(key).isJsonNull() ? obj.get(key).getAsString() : null;
    }

    /**
     * One Modrinth version reduced to what the updater needs: its number, and the primary file's
     * URL, SHA-1 and size (-1 when unknown).
     */
    public static class ModrinthVersionInfo {
        private final String versionNumber;
        private final String downloadUrl;
        private final String sha1;
        private final long size;
        private final String changelog;

        public ModrinthVersionInfo(String versionNumber, String downloadUrl, String sha1, long size, String changelog) {
            this.versionNumber = versionNumber;
            this.downloadUrl = downloadUrl;
            this.sha1 = sha1;
            this.size = size;
            this.changelog = changelog;
        }

        public String getVersionNumber() { return versionNumber; }
        public String getDownloadUrl() { return downloadUrl; }
        public String getSha1() { return sha1; }
        public long getSize() { return size; }
        public String getChangelog() { return changelog; }
    }
}
