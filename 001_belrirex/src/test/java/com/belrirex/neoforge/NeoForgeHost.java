package com.belrirex.neoforge;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import net.minecraft.server.dedicated.DedicatedServer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** The mod as the NeoForge stand-in starts it, in a test's folder, with settings written to config/belrirex.toml. */
final class NeoForgeHost {
    final Path dir;
    final DedicatedServer server;

    private NeoForgeHost(Path dir, DedicatedServer server) {
        this.dir = dir;
        this.server = server;
    }

    /** Settings given here are on the disk before the mod reads its config. */
    static NeoForgeHost start(Path dir, Object... settings) throws IOException {
        if (settings.length > 0) {
            write(dir, settings);
        }
        return new NeoForgeHost(dir, DedicatedServer.start(dir));
    }

    /** Changes settings on disk, as an admin does, and runs "belrirex reload". */
    String configure(Object... settings) throws IOException {
        write(dir, settings);
        return cmd("belrirex reload");
    }

    String cmd(String line) {
        return server.command(line);
    }

    static void has(String output, String... parts) {
        for (String part : parts) {
            assertTrue(output.contains(part), () -> "missing '" + part + "' in:\n" + output);
        }
    }

    static void hasNot(String output, String part) {
        assertTrue(!output.contains(part), () -> "unexpected '" + part + "' in:\n" + output);
    }

    private static void write(Path dir, Object... settings) throws IOException {
        Path file = dir.resolve("config/belrirex.toml");
        Files.createDirectories(file.getParent());
        try (CommentedFileConfig config = CommentedFileConfig.builder(file).sync().build()) {
            config.load();
            for (int i = 0; i < settings.length; i += 2) {
                config.set((String) settings[i], settings[i + 1]);
            }
            config.save();
        }
    }
}
