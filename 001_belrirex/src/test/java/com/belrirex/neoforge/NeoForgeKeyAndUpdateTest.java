/*
 * Tests two startup scenarios of the NeoForge mod against WebServices, each in its own temporary
 * folder. The first starts with a refused API key and checks that the mod still answers commands
 * and that a new bStats thread runs while the server is up and is gone after stop. The second
 * packs the compiled classes as the installed mod jar, serves update jars through WebServices and
 * drives the updater: a check is reported in the log and to joining operators, bad downloads are
 * discarded, a good one is staged and replaces the mod jar at shutdown, and a later start through
 * run.sh leaves that jar in place.
 */
package com.belrirex.neoforge;

import com.belrirex.stub.webservice.WebServices;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.belrirex.neoforge.NeoForgeHost.has;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Startup with a refused key and bStats' start and stop; the auto-updater against the Modrinth stand-in. */
class NeoForgeKeyAndUpdateTest {
    @BeforeAll
    static void webServices() {
        WebServices.start();
    }

    @Test
    void refusedKeyShowsBannerAndModKeepsRunningAndBStatsStopsWithIt(@TempDir Path dir) throws Exception {
        // Threads already alive are recorded first, so only the bStats thread this host creates is
        // tracked.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        int log = NeoForgeHost.logMark();
        NeoForgeHost host = NeoForgeHost.start(dir, "api-key", "not-a-key");
        NeoForgeHost.waitLog(log, "INVALID API KEY!");
        // health answers later, so until waits for the API Key line before both statuses are
        // checked.
        has(host.until("API Key:", () -> host.cmd("belrirex health")), "API Status: Reachable", "API Key: Invalid (HTTP 403)");
        List<Thread> bStats = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("bStats-Metrics") && !before.contains(t)).toList();
        assertFalse(bStats.isEmpty(), "bStats submitter running");
        host.server.stop();
        // Gives the threads up to 40 × 50 ms = 2 seconds to end after stop.
        for (int i = 0; i < 40 && bStats.stream().anyMatch(Thread::isAlive); i++) {
            Thread.sleep(50);
        }
        assertTrue(bStats.stream().noneMatch(Thread::isAlive), "bStats submitter ended with the mod");
    }

    @Test
    void updaterStagesAVerifiedJarThatReplacesTheModJarAtShutdown(@TempDir Path dir) throws Exception {
        Path modJar = modJar(dir.resolve("mods/belrirex-2.0.0.jar"));
        String name = "belrirex-neoforge-1.21.4-1.4.0.jar";
        // "BelriRex 1.4.0 " is 15 ASCII characters, so 300 repeats give 4500 bytes.
        byte[] update = "BelriRex 1.4.0 ".repeat(300).getBytes(StandardCharsets.UTF_8);
        byte[] altered = update.clone();
        // Same length as update with one byte changed, so only the hash can tell the two apart.
        altered[7] = 'X';
        WebServices.addModrinthJar(name, update);
        // Served under a Forge file name with a higher version, and the updater is still expected
        // to report v1.4.0.
        WebServices.addModrinthJar("belrirex-forge-1.20.1-9.0.0.jar", altered);
        try {
            int log = NeoForgeHost.logMark();
            NeoForgeHost host = NeoForgeHost.start(dir);
            NeoForgeHost.waitLog(log, "[AutoUpdater] Update available: v1.4.0 (running v1.3.4)");
            has(host.server.join("Opal", "198.51.100.5", true), "[Opal] [BelriRex] Update available: v1.4.0 (running v1.3.4)",
                    "[Opal]   Run /belrirex update apply to download.");
            log = NeoForgeHost.logMark();
            has(host.cmd("belrirex update check"), "Checking Modrinth for updates...");
            NeoForgeHost.waitLog(log, "[AutoUpdater] Update available: v1.4.0");

            // Same size as update, so the download is expected to fail on its SHA-1 rather than
            // its size.
            WebServices.addModrinthJar(name, altered);
            apply(host, "SHA-1 mismatch. Discarding.");
            // One byte longer than update, so it fails on its size.
            WebServices.addModrinthJar(name, (new String(update, StandardCharsets.UTF_8) + "!").getBytes(StandardCharsets.UTF_8));
            apply(host, "Size mismatch. Discarding.");
            // Discarded downloads leave the update marked available, not staged.
            has(host.cmd("belrirex update status"), "Latest Version: 1.4.0", "Status: Update available!");
            WebServices.addModrinthJar(name, update);
            apply(host, "v1.4.0 staged");
            host.server.waitFor("[Opal] [BelriRex] v1.4.0 downloaded — restart to apply.", 5000);
            has(host.cmd("belrirex update status"), "Status: Update staged — restart to apply!");
            has(host.server.join("Oscar", "198.51.100.6", true), "[Oscar] [BelriRex] v1.4.0 is staged — restart to apply the update.");

            log = NeoForgeHost.logMark();
            host.server.stop();
            NeoForgeHost.waitLog(log, "[AutoUpdater] Successfully replaced mod JAR with v1.4.0.");
            // The mod jar now holds exactly the served bytes.
            assertArrayEquals(update, Files.readAllBytes(modJar));
            try (Stream<Path> pending = Files.list(dir.resolve("config/belrirex/pending-update"))) {
                assertTrue(pending.findAny().isEmpty(), "staged jar removed");
            }
            // The next start through the start script keeps it, although the build it packages then is newer.
            startScript(dir);
            assertArrayEquals(update, Files.readAllBytes(modJar));
        } finally {
            // Removed even when the test fails, so these files are no longer served afterwards.
            Files.delete(WebServices.modrinthDir().resolve(name));
            Files.delete(WebServices.modrinthDir().resolve("belrirex-forge-1.20.1-9.0.0.jar"));
        }
    }

    /** Runs "update apply" once no download is running, and waits for the log line telling its outcome. */
    private static void apply(NeoForgeHost host, String outcome) throws InterruptedException {
        int log = NeoForgeHost.logMark();
        // Up to 40 tries 50 ms apart; the loop stops as soon as the command reports a new
        // download.
        for (int i = 0; i < 40 && !host.cmd("belrirex update apply").contains("Downloading update..."); i++) {
            Thread.sleep(50);
        }
        // The log mark is taken before the loop, so an outcome line printed during the retries is
        // still found.
        NeoForgeHost.waitLog(log, outcome);
    }

    /**
     * Runs stubs/neoforge/run.sh on the server folder from a copy of its part of the repository: the mod's sources
     * older than the mod jar there, a fresh build, and mvn and java that do nothing.
     */
    private static void startScript(Path dir) throws Exception {
        // The repository root is taken as the parent of the working directory; the copy sits
        // inside the test folder, which JUnit deletes afterwards.
        Path repo = Path.of("").toAbsolutePath().getParent(), copy = Files.createTempDirectory(dir, "repo");
        for (String script : List.of("stubs/neoforge/run.sh", "stubs/webservice/background.sh")) {
            Files.createDirectories(copy.resolve(script).getParent());
            Files.copy(repo.resolve(script), copy.resolve(script));
        }
        Path sources = Files.createDirectories(copy.resolve("001_belrirex/src/main"));
        Files.setLastModifiedTime(Files.writeString(sources.resolve("Mod.java"), "class Mod {}"), FileTime.fromMillis(0));
        // The directory's time is set after the file is written, because writing a file into a
        // directory changes the directory's time.
        Files.setLastModifiedTime(sources, FileTime.fromMillis(0));
        Path target = Files.createDirectories(copy.resolve("001_belrirex/target"));
        Files.writeString(target.resolve("neoforge-run.classpath"), "");
        Files.writeString(target.resolve("belrirex-2.0.0.jar"), "build");
        Path bin = Files.createDirectories(copy.resolve("bin"));
        for (String tool : List.of("mvn", "java")) {
            // Each tool is an executable shell script with no commands, so it exits 0 and does
            // nothing.
            Files.writeString(bin.resolve(tool), "#!/bin/sh\n");
            bin.resolve(tool).toFile().setExecutable(true);
        }
        ProcessBuilder run = new ProcessBuilder("bash", copy.resolve("stubs/neoforge/run.sh").toString(), dir.toString()).inheritIO();
        // bin comes first on PATH, so the script finds these tools before any real ones.
        run.environment().put("PATH", bin + ":" + System.getenv("PATH"));
        assertEquals(0, run.start().waitFor());
    }

    /** The compiled mod packed as a jar in the server's mods folder, as a server installs it. */
    private static Path modJar(Path jar) throws Exception {
        // BelriRexMod's code source location is the compiled classes directory; every regular file
        // under it is stored under its relative path.
        Path classes = Path.of(BelriRexMod.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Files.createDirectories(jar.getParent());
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar)); Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Zip entry names need forward slashes, so Windows separators are replaced.
                out.putNextEntry(new ZipEntry(classes.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, out);
            }
        }
        return jar;
    }
}
