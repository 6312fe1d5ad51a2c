/*
 * Polls a release API on a scheduler. When a numerically newer version appears, it downloads that
 * JAR, checks its size and SHA-1 against the published values, and copies it into a pending
 * directory under the config folder. start schedules check at a fixed rate, and check may call
 * download directly; triggerCheck and triggerDownload run the same steps on demand. The volatile
 * flags are shared by scheduler threads, the server thread that messages operators, and the
 * shutdown caller. applyPendingUpdate must run at shutdown, after a file has been staged, to copy
 * it over the JAR this class was loaded from.
 */
package com.belrirex.neoforge.update;

import com.belrirex.neoforge.BelriRexMod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;

/**
 * Three-phase auto-updater for BelriRex.
 *
 * Phase 1 — Detect: periodically checks Modrinth for newer versions.
 * Phase 2 — Download: downloads the new JAR and stages it to a pending directory.
 * Phase 3 — Apply: on server shutdown, the staged JAR replaces the running mod file.
 *
 * Flow:
 *   START     → schedule checks (first check shortly after startup)
 *   CHECK     → fetch latest version; if newer, YES→DOWNLOAD, NO→WAIT
 *   DOWNLOAD  → stream to temp file, verify size and SHA-1, stage to pending-update/
 *   STAGED    → notify admins, update applied on next shutdown
 *   SHUTDOWN  → copy staged JAR over running mod file
 */
public class AutoUpdater {
    /**
     * Page address passed to the update webhook only; downloads use downloadUrl.
     */
    private static final String MODRINTH_PAGE = "https://modrinth.com/plugin/belrirex";

    private final BelriRexMod mod;
    private final Logger logger;
    private final ModrinthAPI modrinthAPI;
    private final ScheduledExecutorService scheduler;

    private volatile String currentVersion;
    /**
     * Overwritten by every check that gets a result, even when that release is not newer.
     */
    private volatile String latestVersion;
    private volatile String downloadUrl;
    private volatile String expectedSha1;
    /**
     * -1 means unknown; download checks the size only when this is positive.
     */
    private volatile long expectedSize = -1;
    private volatile String changelog = "";
    /**
     * True only while the last successful check found a newer version. A later check with an equal
     * or older version resets it.
     */
    private volatile boolean updateAvailable = false;
    /**
     * Set once a file has been copied into the pending directory. Nothing here clears it, so
     * further downloads are refused for the rest of the run.
     */
    private volatile boolean updateStaged = false;
    /**
     * Prevents overlapping downloads: download sets it on entry and clears it in its finally
     * block.
     */
    private volatile boolean downloading = false;
    /**
     * Null until start schedules checks, and null again after stop.
     */
    private ScheduledFuture<?> checkTask;
    /**
     * Set together with updateStaged; applyPendingUpdate needs both.
     */
    private Path pendingUpdatePath;

    public AutoUpdater(BelriRexMod mod, ScheduledExecutorService scheduler) {
        this.mod = mod;
        this.logger = mod.getLogger();
        this.currentVersion = BelriRexMod.VERSION;
        this.modrinthAPI = new ModrinthAPI("neoforge", currentVersion, "1.21.4");
        this.scheduler = scheduler;
    }

    public boolean isUpdateAvailable() { return updateAvailable; }
    public boolean isUpdateStaged() { return updateStaged; }
    public boolean isDownloading() { return downloading; }
    public String getLatestVersion() { return latestVersion; }
    public String getCurrentVersion() { return currentVersion; }
    public String getChangelog() { return changelog; }

    public void start() {
        // When disabled, no periodic task is created, but triggerCheck and triggerDownload still
        // work because they submit to the scheduler directly.
        if (!mod.getConfigManager().isAutoUpdateEnabled()) {
            logger.info("[AutoUpdater] Auto-update is disabled in config.");
            return;
        }

        // Converted to seconds for scheduleAtFixedRate, so 6 hours gives a 21,600 s period. A
        // value of 0 or less makes scheduleAtFixedRate throw IllegalArgumentException.
        long intervalHours = mod.getConfigManager().getAutoUpdateCheckIntervalHours();

        checkTask = scheduler.scheduleAtFixedRate(
            this::check,
            2L, // initial delay in seconds
            intervalHours * 3600L,
            TimeUnit.SECONDS
        );

        logger.info("[AutoUpdater] Scheduled update checks every " + intervalHours + " hours.");
    }

    public void stop() {
        if (checkTask != null) {
            // cancel(false) lets a check that is already running finish instead of interrupting
            // its network call.
            checkTask.cancel(false);
            checkTask = null;
        }
    }

    /**
     * Called on shutdown. Replaces the running JAR with the staged one.
     */
    public void applyPendingUpdate() {
        // Acts only on a file staged during this run; a file left in the pending directory by an
        // earlier run is not picked up.
        if (!updateStaged || pendingUpdatePath == null) return;

        try {
            Path modJar = getModJarPath();
            if (modJar == null) {
                logger.warn("[AutoUpdater] Cannot determine mod JAR path for swap.");
                return;
            }

            // Overwrite the current JAR with the pending one
            Files.copy(pendingUpdatePath, modJar, StandardCopyOption.REPLACE_EXISTING);
            // Reached only if the copy succeeded. If the copy throws, the staged file stays in the
            // pending directory.
            logger.info("[AutoUpdater] Successfully replaced mod JAR with v" + latestVersion + ".");

            // Clean up pending file
            Files.deleteIfExists(pendingUpdatePath);
        } catch (Exception e) {
            logger.error("[AutoUpdater] Failed to swap JAR on shutdown: " + e.getMessage());
        }
    }

    public void triggerCheck() {
        // Runs check on a scheduler thread, so the caller returns before the network request
        // finishes.
        scheduler.submit(this::check);
    }

    /**
     * Schedules a download if an update is available and not yet staged or downloading.
     */
    public boolean triggerDownload() {
        // Returns false without scheduling when no newer version is known, a file is already
        // staged, a download is running, or no URL has been fetched. A true result means only that
        // a download was queued.
        if (!updateAvailable || updateStaged || downloading || downloadUrl == null) return false;
        scheduler.submit(this::download);
        return true;
    }

    /**
     * Notifies operators about an available or staged update when they join.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!mod.getConfigManager().isNotifyOpsOnJoin()) return;
        if (!updateAvailable && !updateStaged) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // Permission level 2 is the operator threshold used here and for the download notice.
        if (!player.hasPermissions(2)) return;

        // Sent on the server thread. The disconnect check covers a player who leaves before the
        // task runs.
        mod.getServer().execute(() -> {
            if (player.hasDisconnected()) return;
            // A staged update takes precedence over the plain availability notice.
            if (updateStaged) {
                player.sendSystemMessage(Component.literal(
                    "§2§l[BelriRex] §ev" + latestVersion + " is staged — §frestart to apply the update."
                ));
            } else if (updateAvailable) {
                player.sendSystemMessage(Component.literal(
                    "§6§l[BelriRex] §eUpdate available: v" + latestVersion + "§7 (running v" + currentVersion + ")"
                ));
                // The manual hint appears only with auto-download off; otherwise check starts the
                // download itself.
                if (!mod.getConfigManager().isAutoDownloadEnabled()) {
                    player.sendSystemMessage(Component.literal("§7  Run §f/belrirex update apply§7 to download."));
                }
            }
        });
    }

    // ============ UPDATE CHECK ========================================

    /**
     * Checks for updates. Stages automatically if autoDownload is enabled.
     */
    public void check() {
        try {
            // get() blocks this thread until the fetch completes. A failure or interruption
            // surfaces as an exception that is caught and logged below.
            ModrinthAPI.ModrinthVersionInfo info = modrinthAPI.fetchLatestVersion().get();

            // A null result leaves all earlier fields and flags as they were.
            if (info == null) return;

            latestVersion = info.getVersionNumber();
            downloadUrl = info.getDownloadUrl();
            expectedSha1 = info.getSha1();
            expectedSize = info.getSize();
            changelog = info.getChangelog() != null ? info.getChangelog() : "";

            // e.g. compareVersions("1.10.0", "1.9.2") is positive, so 1.10.0 counts as newer.
            boolean newer = compareVersions(latestVersion, currentVersion) > 0;
            updateAvailable = newer;

            // No webhook and no download happen here; an update staged earlier in the run is only
            // logged again.
            if (!newer) {
                if (updateStaged) {
                    logger.info("[AutoUpdater] v" + latestVersion + " staged — restart to apply.");
                }
                return;
            }

            logger.warn("[AutoUpdater] Update available: v" + latestVersion + " (running v" + currentVersion + ")");

            // Send webhook
            try {
                // Webhook errors are swallowed, so they cannot stop the download step below.
                if (mod.getConfigManager().isWebhookEnabled() && mod.getConfigManager().isWebhookEventEnabled("update")) {
                    mod.getWebhookManager().sendUpdateWebhook(currentVersion, latestVersion, changelog, MODRINTH_PAGE);
                }
            } catch (Exception e) {
                // webhook is best-effort
            }

            // With auto-download on, download runs on the same thread as this check, so the check
            // does not return until the download ends.
            if (mod.getConfigManager().isAutoDownloadEnabled() && !updateStaged && !downloading) {
                download();
            } else if (!mod.getConfigManager().isAutoDownloadEnabled() && !updateStaged) {
                logger.warn("[AutoUpdater] Run /belrirex update apply or enable auto-download.");
            }
        } catch (Exception e) {
            logger.warn("[AutoUpdater] Check failed: " + e.getMessage());
        }
    }

    // ============ DOWNLOAD =================================================

    /**
     * Downloads the new JAR to a temp file, verifies size and SHA-1, and stages it.
     */
    private void download() {
        // Repeats the triggerDownload guards because check calls this method directly.
        if (downloading || updateStaged || downloadUrl == null) return;
        downloading = true;
        logger.info("[AutoUpdater] Downloading v" + latestVersion + "...");

        File tempFile = null;
        try {
            // Downloading to a temp file first keeps partial or rejected files out of the pending
            // directory. The finally block deletes the file, and deleteOnExit is a fallback.
            tempFile = File.createTempFile("belrirex-update-", ".jar.tmp");
            tempFile.deleteOnExit();

            // Stream download
            if (!streamDownload(downloadUrl, tempFile)) {
                logger.warn("[AutoUpdater] Download failed.");
                return;
            }

            // Verify file size
            if (expectedSize > 0 && tempFile.length() != expectedSize) {
                logger.warn("[AutoUpdater] Size mismatch. Discarding.");
                return;
            }

            // Verify SHA-1
            if (expectedSha1 != null && !expectedSha1.isEmpty()) {
                String actual = sha1(tempFile);
                if (actual == null || !actual.equalsIgnoreCase(expectedSha1)) {
                    logger.warn("[AutoUpdater] SHA-1 mismatch. Discarding.");
                    return;
                }
                logger.info("[AutoUpdater] SHA-1 verified.");
            }

            // Stage to pending-update/
            Path pendingDir = FMLPaths.CONFIGDIR.get().resolve("belrirex").resolve("pending-update");
            Files.createDirectories(pendingDir);
            Path target = pendingDir.resolve(
                "belrirex-neoforge-1.21.4-" + latestVersion + "-all.jar"
            );
            Files.copy(tempFile.toPath(), target, StandardCopyOption.REPLACE_EXISTING);
            // Written before the volatile updateStaged, so any thread that reads the flag as true
            // also sees this path.
            pendingUpdatePath = target;

            updateStaged = true;
            logger.info("[AutoUpdater] v" + latestVersion + " staged — will be applied on next restart.");

            // Notify online admins
            if (mod.getServer() != null) {
                mod.getServer().execute(() -> {
                    for (ServerPlayer p : mod.getServer().getPlayerList().getPlayers()) {
                        if (p.hasPermissions(2)) {
                            p.sendSystemMessage(Component.literal(
                                "§2§l[BelriRex] §ev" + latestVersion + " downloaded — §frestart to apply."
                            ));
                        }
                    }
                });
            }
        } catch (Throwable t) {
            // Catching Throwable means even errors end here, and the finally block still resets
            // downloading.
            logger.warn("[AutoUpdater] Error during update: " + t.getMessage());
        } finally {
            downloading = false;
            try { if (tempFile != null) tempFile.delete(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Streams a file from a URL to disk.
     */
    private boolean streamDownload(String urlString, File dest) {
        HttpURLConnection conn = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();
            // HttpURLConnection does not follow redirects that change protocol, such as HTTPS to
            // HTTP; those end up as a non-200 code below.
            conn.setInstanceFollowRedirects(true);
            conn.setRequestMethod("GET");
            // 8 s to connect and 120 s between reads; there is no cap on total transfer time.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(120000);
            conn.setRequestProperty("User-Agent", "BelriRex/" + currentVersion + " auto-updater");

            if (conn.getResponseCode() != 200) {
                return false;
            }

            // -1 when the server sends no length, in which case progress is not logged.
            long total = conn.getContentLengthLong();
            long written = 0;
            int lastPct = -1;

            InputStream in = conn.getInputStream();
            fos = new FileOutputStream(dest);
            byte[] buf = new byte[16384];
            int read;
            while ((read = in.read(buf)) != -1) {
                fos.write(buf, 0, read);
                written += read;
                if (total > 0) {
                    // Multiplying before dividing keeps precision: 3,500,000 of 10,000,000 bytes
                    // gives 35.
                    int pct = (int) (written * 100 / total);
                    // Log progress in 20% steps
                    if (pct / 20 != lastPct / 20) {
                        lastPct = pct;
                        logger.info("[AutoUpdater] Downloading... " + pct + "%");
                    }
                }
            }
            // Means only that the stream ended; download checks size and hash afterward.
            return true;
        } catch (Throwable t) {
            logger.warn("[AutoUpdater] Stream error: " + t.getMessage());
            return false;
        } finally {
            try { if (fos != null) fos.close(); } catch (Throwable ignored) {}
            try { if (conn != null) conn.disconnect(); } catch (Throwable ignored) {}
        }
    }

    private Path getModJarPath() {
        try {
            // Path of the JAR or directory this class was loaded from. Any failure, such as a
            // location that is not a file URI, gives null.
            return Path.of(getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            return null;
        }
    }

    static String sha1(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[16384];
            int read;
            while ((read = fis.read(buf)) != -1) md.update(buf, 0, read);
            byte[] digest = md.digest();
            StringBuilder hex = new StringBuilder();
            // Pads single-digit values so each byte gives exactly two lowercase hex characters, 40
            // in all for SHA-1.
            for (byte b : digest) { String h = Integer.toHexString(0xff & b); if (h.length() == 1) hex.append('0'); hex.append(h); }
            return hex.toString();
        } catch (Throwable t) {
            // download treats null as a hash mismatch.
            return null;
        }
    }

    // ============ VERSION COMPARISON ======================================

    static int compareVersions(String a, String b) {
        // Compares dot-separated parts as numbers, with missing parts counted as 0. So "1.2"
        // equals "1.2.0", and "1.10" is greater than "1.9".
        String[] pa = a.split("\\."), pb = b.split("\\.");
        int len = Math.max(pa.length, pb.length);
        for (int i = 0; i < len; i++) {
            int va = i < pa.length ? parseInt(pa[i]) : 0;
            int vb = i < pb.length ? parseInt(pb[i]) : 0;
            if (va != vb) return Integer.compare(va, vb);
        }
        return 0;
    }

    private static int parseInt(String s) {
        // Non-numeric parts count as 0, so "1.0-beta" compares equal to "1.0.0".
        try { return Integer.parseInt(s.trim()); }
        catch (NumberFormatException e) { return 0; }
    }
}
