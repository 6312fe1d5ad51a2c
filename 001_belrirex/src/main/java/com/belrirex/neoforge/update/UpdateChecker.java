/*
 * Asks a remote version endpoint, off the calling thread, for the newest release on this platform
 * and packs the answer into an UpdateInfo, which notifyUpdate then turns into a log banner.
 * Callers chain the two, passing the future's value to notifyUpdate; that value is null on every
 * failure path. Each check opens a new connection and keeps nothing between calls.
 */
package com.belrirex.neoforge.update;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.belrirex.neoforge.BelriRexMod;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CompletableFuture;

public class UpdateChecker {
    /**
     * Key looked up in the response JSON, either inside a "versions" object or at the top level.
     */
    private static final String UPDATE_URL = "https://api.mod-updates.example/plugin-version";
    private static final String PLATFORM = "forge";
    private final BelriRexMod mod;
    private final Gson gson;
    /**
     * Captured once from BelriRexMod.VERSION; it is sent in the User-Agent and compared with the
     * remote version.
     */
    private final String currentVersion;

    public UpdateChecker(BelriRexMod mod) {
        this.mod = mod;
        this.gson = new Gson();
        this.currentVersion = BelriRexMod.VERSION;
    }

    /**
     * Runs the request with supplyAsync and no executor, so it runs on the common fork-join pool.
     * Every Exception is caught and turned into null, so the future completes normally with null
     * rather than exceptionally.
     */
    public CompletableFuture<UpdateInfo> checkForUpdates() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                URL url = new URL(UPDATE_URL);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // With both limits at 5000, a stalled server surfaces as an exception, which is
                // logged and turned into null instead of hanging the task.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestProperty("User-Agent", "BelriRex-Forge/" + currentVersion);

                int responseCode = conn.getResponseCode();
                // Any non-200 status ends the check with null and no log line.
                if (responseCode != 200) {
                    return null;
                }

                StringBuilder response = new StringBuilder();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
                    String line;
                    // Lines are joined without separators, which is harmless for JSON because its
                    // line breaks are only whitespace.
                    while ((line = in.readLine()) != null) {
                        response.append(line);
                    }
                }

                JsonObject json = gson.fromJson(response.toString(), JsonObject.class);

                String latestVersion = null;
                String downloadUrl = "";
                String updateMessage = "";

                // The nested "versions" object wins: if it exists but lacks the platform key, the
                // top-level key is not consulted. For example,
                // {"versions":{"fabric":"2.0"},"forge":"2.0"} yields null.
                if (json.has("versions")) {
                    JsonObject versions = json.getAsJsonObject("versions");
                    if (versions.has(PLATFORM)) {
                        latestVersion = versions.get(PLATFORM).getAsString();
                    }
                } else if (json.has(PLATFORM)) {
                    latestVersion = json.get(PLATFORM).getAsString();
                }

                if (json.has("download_url")) {
                    downloadUrl = json.get("download_url").getAsString();
                }

                if (json.has("update_message")) {
                    updateMessage = json.get("update_message").getAsString();
                }

                // Without a version there is nothing to compare, so this returns null like the
                // non-200 case. The download link and the message fall back to empty strings when
                // absent.
                if (latestVersion == null) {
                    return null;
                }

                // Plain string inequality, with no ordering: a current "1.4.0" against a remote
                // "1.4" counts as an update, as does any remote string that differs.
                boolean updateAvailable = !latestVersion.equals(currentVersion);

                return new UpdateInfo(latestVersion, currentVersion, updateAvailable, downloadUrl, updateMessage);

            } catch (Exception e) {
                // Only the message is logged, not the stack trace. Network failures, malformed
                // JSON and fields of the wrong JSON type all end here.
                mod.getLogger().warn("Failed to check for updates: {}", e.getMessage());
                return null;
            }
        });
    }

    /**
     * Does nothing for null or when no update is available, so the future's result can be passed
     * straight in.
     */
    public void notifyUpdate(UpdateInfo updateInfo) {
        if (updateInfo != null && updateInfo.isUpdateAvailable()) {
            mod.getLogger().info("========================================");
            mod.getLogger().info("BelriRex Update Available!");
            mod.getLogger().info("Current Version: {}", updateInfo.getCurrentVersion());
            mod.getLogger().info("Latest Version: {}", updateInfo.getLatestVersion());
            mod.getLogger().info("Download: {}", updateInfo.getDownloadUrl());
            mod.getLogger().info("========================================");
        }
    }

    /**
     * Immutable result of one check; currentVersion is the local version captured when the checker
     * was built.
     */
    public static class UpdateInfo {
        private final String latestVersion;
        private final String currentVersion;
        private final boolean updateAvailable;
        private final String downloadUrl;
        private final String updateMessage;

        public UpdateInfo(String latestVersion, String currentVersion, boolean updateAvailable, String downloadUrl, String updateMessage) {
            this.latestVersion = latestVersion;
            this.currentVersion = currentVersion;
            this.updateAvailable = updateAvailable;
            this.downloadUrl = downloadUrl;
            this.updateMessage = updateMessage;
        }

        public String getLatestVersion() {
            return latestVersion;
        }

        public String getCurrentVersion() {
            return currentVersion;
        }

        public boolean isUpdateAvailable() {
            return updateAvailable;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public String getUpdateMessage() {
            return updateMessage;
        }
    }
}
