package com.belrirex.neoforge;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import net.minecraft.server.dedicated.DedicatedServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/** The mod as the NeoForge stand-in starts it, in a test's folder, with settings written to config/belrirex.toml. */
final class NeoForgeHost {
    /** The mod's log (slf4j-simple writes to System.err), kept for {@link #waitLog}. */
    private static final StringBuffer LOG = new StringBuffer();

    static {
        PrintStream err = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                err.write(b, off, len);
                LOG.append(new String(b, off, len, StandardCharsets.UTF_8));
            }
        }, true, StandardCharsets.UTF_8));
    }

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

    /** Runs the action and returns what the server printed from then until a line holds the end text. */
    String until(String end, Runnable action) throws InterruptedException {
        int from = server.getOutput().size();
        action.run();
        for (int i = 0; i < 200; i++, Thread.sleep(50)) {
            List<String> out = server.getOutput();
            String text = String.join("\n", out.subList(from, out.size()));
            if (text.contains(end)) {
                return text;
            }
        }
        return fail("no '" + end + "' in:\n" + String.join("\n", server.getOutput().subList(from, server.getOutput().size())));
    }

    /** Waits until the log holds the text after the given mark ({@link #logMark()}). */
    static void waitLog(int mark, String text) throws InterruptedException {
        for (int i = 0; i < 200 && LOG.indexOf(text, mark) < 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(LOG.indexOf(text, mark) >= 0, () -> "no '" + text + "' in the log:\n" + LOG.substring(mark));
    }

    static int logMark() {
        return LOG.length();
    }

    static void has(String output, String... parts) {
        for (String part : parts) {
            assertTrue(output.contains(part), () -> "missing '" + part + "' in:\n" + output);
        }
    }

    static void hasNot(String output, String part) {
        assertTrue(!output.contains(part), () -> "unexpected '" + part + "' in:\n" + output);
    }

    /** database.* pointed at the MariaDB that .ci/run provides, tables named with the prefix (its old tables dropped), then more settings. */
    static Object[] mysql(String prefix, Object... more) throws SQLException {
        for (String table : sql("SHOW TABLES LIKE '" + prefix + "%'")) {
            sql("DROP TABLE `" + table + "`");
        }
        return Stream.concat(Stream.of("database.type", "mysql", "database.mysql.host", "127.0.0.1", "database.mysql.port", 3306,
                "database.mysql.database", "belrirex_test", "database.mysql.username", "root", "database.mysql.password", "",
                "database.mysql.table-prefix", prefix), Stream.of(more)).toArray();
    }

    /** Runs one SQL statement in belrirex_test; a query's rows come back with their columns joined by '|'. */
    static List<String> sql(String statement) throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/belrirex_test?createDatabaseIfNotExist=true", "root", "");
             Statement s = c.createStatement()) {
            List<String> rows = new ArrayList<>();
            if (s.execute(statement)) {
                ResultSet rs = s.getResultSet();
                while (rs.next()) {
                    StringBuilder row = new StringBuilder(String.valueOf(rs.getString(1)));
                    for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.append('|').append(rs.getString(i));
                    }
                    rows.add(row.toString());
                }
            }
            return rows;
        }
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
