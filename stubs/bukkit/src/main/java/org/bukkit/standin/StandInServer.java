// Part of the Bukkit host stand-in: a console server standing in for a Bukkit/Paper server (org.bukkit.Server). It
// loads the plugin named by plugin.yml as the host would and does the host's part around it, no more.
package org.bukkit.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The Bukkit host stand-in's server.
 *
 * <p>Start: {@code java -cp <plugin classes or jar>:<belrirex-libs jar>:<stub-bukkit jar and its dependencies>
 * org.bukkit.standin.StandInServer <server folder>}. It reads {@code plugin.yml} from the classpath, creates the data
 * folder {@code plugins/<name>/} under the server folder, enables the plugin on the main thread (20 ticks a second)
 * and reads console lines from stdin:
 * <ul>
 * <li>{@code <command> [args]} - a server command run by the console (every permission), e.g. {@code belrirex status};</li>
 * <li>{@code @join <name> <ip> [op]} - a player connects (offline-mode UUID): {@code AsyncPlayerPreLoginEvent} off the
 * main thread, then, unless disallowed, {@code PlayerJoinEvent} on it; a refused login prints the kick message;</li>
 * <li>{@code @leave <name>}; {@code @as <name> <command>} - the online player runs the command (an op has every
 * permission but those declared {@code default: false}, others those declared {@code default: true});</li>
 * <li>{@code stop} (or end of input) - disables the plugin and exits.</li>
 * </ul>
 * Everything sent to the console or a player ({@code [to <name>] ...}), every disconnect and the plugin's log
 * ({@code [INFO] [<name>] ...}) is printed as plain text (section-sign codes stripped), one line per line. Players who
 * ever joined are kept in {@code known-players.txt} in the server folder.
 *
 * <p>API for tests (every printed line is also kept in memory):
 * <pre>
 * StandInServer server = new StandInServer(folder).start();   // returns once onEnable returned; new StandInServer(folder, null) echoes nothing
 * String out = server.console("belrirex list");   // any console line above; returns what was printed while it ran on
 *                                                 // the main thread (work the plugin hands to other threads prints later)
 * StandInServer.Login login = server.join("Notch", "1.2.3.4", false);   // login.joined(), login.kickMessage()
 * server.as("Notch", "belrirex");  server.leave("Notch");
 * int mark = server.mark();  server.waitFor(mark, "text", Duration.ofSeconds(5));  // the first line after mark holding text
 * server.waitFor("text", timeout);  server.outputSince(mark);  server.output();
 * server.currentTick();  BelriRex plugin = server.plugin();  server.stop();
 * </pre>
 * waitFor throws an AssertionError naming the output when the text does not come in time.
 */
public class StandInServer implements Server {

    /** How a login ended: joined, or refused with the kick message (plain text). */
    public record Login(boolean joined, String kickMessage) {
    }

    private static final String KNOWN_PLAYERS = "known-players.txt";
    private static final Pattern CODES = Pattern.compile("(?i)\u00A7[0-9a-fk-orx]");

    private final Path folder;
    private final PrintStream echo;
    private final List<String> lines = new ArrayList<>();
    private final TickScheduler scheduler = new TickScheduler(this::taskFailed);
    private final StandInPluginManager pluginManager = new StandInPluginManager(scheduler);
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<UUID, StandInPlayer> online = new ConcurrentHashMap<>();
    private final Map<UUID, String> known = new LinkedHashMap<>();
    private final AtomicInteger logins = new AtomicInteger();
    private final CommandSender console = new Console();
    private volatile PluginDescriptionFile description;
    private volatile JavaPlugin plugin;
    private boolean stopped;

    public StandInServer(Path folder) {
        this(folder, System.out);
    }

    /** echo: where printed lines also go, or null. */
    public StandInServer(Path folder, PrintStream echo) {
        this.folder = folder;
        this.echo = echo;
        loadKnownPlayers();
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Path.of(args.length > 0 ? args[0] : ".")).start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; server.isRunning() && (line = in.readLine()) != null; ) {
            try {
                server.console(line);
            } catch (RuntimeException e) {
                server.log(Level.SEVERE, "Console line failed: " + line, e);
            }
        }
        server.stop();
        System.exit(0);
    }

    /** Loads plugin.yml from the classpath, constructs the plugin and enables it; returns once onEnable returned. */
    public synchronized StandInServer start() {
        if (plugin != null) {
            throw new IllegalStateException("Already started");
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader() != null
                ? Thread.currentThread().getContextClassLoader() : StandInServer.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) {
                throw new IllegalStateException("No plugin.yml on the classpath");
            }
            description = new PluginDescriptionFile(in);
            File dataFolder = folder.resolve("plugins").resolve(description.getName()).toFile();
            Files.createDirectories(dataFolder.toPath());
            JavaPlugin created = Class.forName(description.getMain(), true, loader)
                    .asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
            created.init(this, description, dataFolder, pluginLogger(description.getName()));
            description.getCommands().forEach(name ->
                    commands.putIfAbsent(name.toLowerCase(Locale.ROOT), new PluginCommand(created)));
            plugin = created;
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot load the plugin", e);
        }
        Bukkit.setServer(this);
        plugin.getLogger().info("Loading " + description.getFullName());
        scheduler.start();
        scheduler.call(() -> {
            pluginManager.enablePlugin(plugin);
            return null;
        });
        print("", "Done (" + description.getName() + " is " + (plugin.isEnabled() ? "enabled" : "disabled")
                + "). Console: <command>, @join <name> <ip> [op], @leave <name>, @as <name> <command>, stop");
        return this;
    }

    /** Runs one console line (see the class comment); returns what was printed while it ran. */
    public String console(String line) {
        int mark = mark();
        String trimmed = line.trim();
        String[] words = trimmed.split("\\s+", 3);
        switch (words[0]) {
            case "" -> {
            }
            case "@join" -> {
                if (words.length < 3) {
                    print("", "Usage: @join <name> <ip> [op]");
                } else {
                    String[] rest = words[2].split("\\s+");
                    join(words[1], rest[0], rest.length > 1 && rest[1].equalsIgnoreCase("op"));
                }
            }
            case "@leave" -> {
                if (words.length < 2) {
                    print("", "Usage: @leave <name>");
                } else {
                    leave(words[1]);
                }
            }
            case "@as" -> {
                if (words.length < 3) {
                    print("", "Usage: @as <name> <command>");
                } else {
                    as(words[1], words[2]);
                }
            }
            case "stop" -> stop();
            default -> {
                if (trimmed.startsWith("@")) {
                    print("", "Unknown line; use <command>, @join <name> <ip> [op], @leave <name>, @as <name> <command>, stop");
                } else {
                    scheduler.call(() -> {
                        dispatch(console, trimmed);
                        return null;
                    });
                }
            }
        }
        return outputSince(mark);
    }

    /** A player connects from ip; returns once the login was refused or PlayerJoinEvent was handled. */
    public Login join(String name, String ip, boolean op) {
        InetAddress address;
        try {
            address = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            print("", "Not an address: " + ip);
            return new Login(false, "Not an address: " + ip);
        }
        UUID uuid = offlineUuid(name);
        StandInPlayer previous = (StandInPlayer) getPlayerExact(name);
        if (previous != null) {
            online.remove(previous.getUniqueId());
            print("", previous.getName() + " lost connection: You logged in from another location");
        }
        AsyncPlayerPreLoginEvent event = new AsyncPlayerPreLoginEvent(name, address, uuid);
        Thread authenticator = new Thread(() -> pluginManager.callEvent(event), "User Authenticator #" + logins.incrementAndGet());
        authenticator.start();
        try {
            authenticator.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
        if (event.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            String message = strip(event.getKickMessage());
            print("", "Disconnecting " + name + " (/" + address.getHostAddress() + "): " + message);
            return new Login(false, message);
        }
        scheduler.call(() -> {
            synchronized (known) {
                known.put(uuid, name);
                saveKnownPlayers();
            }
            StandInPlayer player = new StandInPlayer(this, name, uuid, new InetSocketAddress(address, 0), op);
            online.put(uuid, player);
            pluginManager.callEvent(new PlayerJoinEvent(player));
            print("", name + " joined the game");
            return null;
        });
        return new Login(true, null);
    }

    public void leave(String name) {
        scheduler.call(() -> {
            Player player = getPlayerExact(name);
            if (player == null) {
                print("", name + " is not online");
            } else {
                online.remove(player.getUniqueId());
                print("", player.getName() + " left the game");
            }
            return null;
        });
    }

    /** The online player runs the command; returns what was printed while it ran on the main thread. */
    public String as(String name, String command) {
        int mark = mark();
        scheduler.call(() -> {
            Player player = getPlayerExact(name);
            if (player == null) {
                print("", name + " is not online");
            } else {
                print("", player.getName() + " issued server command: /" + command);
                dispatch(player, command);
            }
            return null;
        });
        return outputSince(mark);
    }

    /** Disables the plugin, disconnects the players and stops the main thread. */
    public void stop() {
        synchronized (this) {
            if (stopped || !scheduler.isRunning()) {
                return;
            }
            stopped = true;
        }
        print("", "Stopping the server");
        scheduler.call(() -> {
            pluginManager.disablePlugin(plugin);
            online.values().forEach(p -> print("", p.getName() + " lost connection: Server closed"));
            online.clear();
            return null;
        });
        scheduler.shutdown();
    }

    public boolean isRunning() {
        return scheduler.isRunning();
    }

    public long currentTick() {
        return scheduler.currentTick();
    }

    @SuppressWarnings("unchecked")
    public <T extends JavaPlugin> T plugin() {
        return (T) plugin;
    }

    /** The UUID an offline-mode server gives the name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    // ==== Output ====

    public int mark() {
        synchronized (lines) {
            return lines.size();
        }
    }

    public List<String> output() {
        synchronized (lines) {
            return List.copyOf(lines);
        }
    }

    public String outputSince(int mark) {
        synchronized (lines) {
            return String.join("\n", lines.subList(Math.min(mark, lines.size()), lines.size()));
        }
    }

    public String waitFor(String text, Duration timeout) {
        return waitFor(0, text, timeout);
    }

    /** The first line printed at or after mark that holds text, waiting up to timeout for it. */
    public String waitFor(int mark, String text, Duration timeout) {
        long deadline = System.nanoTime() + timeout.toNanos();
        synchronized (lines) {
            for (int i = mark; ; ) {
                for (; i < lines.size(); i++) {
                    if (lines.get(i).contains(text)) {
                        return lines.get(i);
                    }
                }
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    throw new AssertionError("No line holding \"" + text + "\" within " + timeout + "; printed:\n"
                            + outputSince(mark));
                }
                try {
                    lines.wait(left / 1_000_000 + 1);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new AssertionError("Interrupted while waiting for \"" + text + "\"");
                }
            }
        }
    }

    /** Prints each line of text with the prefix, section-sign codes stripped. */
    void print(String prefix, String text) {
        String[] parts = strip(String.valueOf(text)).split("\r?\n", -1);
        synchronized (lines) {
            for (String part : parts) {
                lines.add(prefix + part);
                if (echo != null) {
                    echo.println(prefix + part);
                }
            }
            lines.notifyAll();
        }
    }

    static String render(Component component) {
        return LegacyComponentSerializer.legacySection().serialize(component);
    }

    static String strip(String text) {
        return text == null ? "" : CODES.matcher(text).replaceAll("");
    }

    private void log(Level level, String message, Throwable thrown) {
        String text = "[" + level.getName() + "] " + message;
        if (thrown != null) {
            StringWriter trace = new StringWriter();
            thrown.printStackTrace(new PrintWriter(trace));
            text += "\n" + trace.toString().stripTrailing();
        }
        print("", text);
    }

    private Logger pluginLogger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                log(record.getLevel(), "[" + name + "] " + formatter.formatMessage(record), record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    private void taskFailed(org.bukkit.plugin.Plugin owner, Throwable e) {
        log(Level.WARNING, owner == null ? "Exception on the server thread"
                : "Plugin " + owner.getDescription().getFullName() + " generated an exception while executing a task", e);
    }

    // ==== Commands and permissions ====

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.trim().split("\\s+");
        String label = words[0].startsWith("/") ? words[0].substring(1) : words[0];
        PluginCommand command = getPluginCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
        } catch (Throwable e) {
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            log(Level.SEVERE, "Exception while executing '" + commandLine + "' in plugin "
                    + command.getPlugin().getDescription().getFullName(), e);
        }
    }

    /** The permission's plugin.yml default decides: true, false, op (also when undeclared) or not op. */
    boolean permits(String permission, boolean op) {
        Map<?, ?> entry = description == null ? null : description.getPermissions().entrySet().stream()
                .filter(e -> e.getKey().equalsIgnoreCase(permission)).map(Map.Entry::getValue).findFirst().orElse(null);
        Object value = entry == null ? null : entry.get("default");
        return switch (value == null ? "op" : value.toString().toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "!op", "notop", "not_op" -> !op;
            default -> op;
        };
    }

    private final class Console implements CommandSender {

        @Override
        public void sendMessage(String message) {
            print("", message);
        }

        @Override
        public void sendMessage(Component message) {
            print("", render(message));
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    }

    // ==== Players who ever joined ====

    private final class KnownPlayer implements OfflinePlayer {

        private final UUID uuid;
        private final String name;

        KnownPlayer(UUID uuid, String name) {
            this.uuid = uuid;
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public UUID getUniqueId() {
            return uuid;
        }

        @Override
        public boolean isOnline() {
            return online.containsKey(uuid);
        }

        @Override
        public boolean hasPlayedBefore() {
            return hasPlayed(uuid);
        }
    }

    boolean hasPlayed(UUID id) {
        synchronized (known) {
            return known.containsKey(id);
        }
    }

    private void loadKnownPlayers() {
        Path file = folder.resolve(KNOWN_PLAYERS);
        if (!Files.exists(file)) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 2) {
                    known.put(UUID.fromString(parts[0]), parts[1]);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void saveKnownPlayers() {
        List<String> out = new ArrayList<>();
        known.forEach((uuid, name) -> out.add(uuid + " " + name));
        try {
            Files.createDirectories(folder);
            Files.write(folder.resolve(KNOWN_PLAYERS), out, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ==== org.bukkit.Server ====

    @Override
    public String getName() {
        return "StandIn";
    }

    @Override
    public String getVersion() {
        return "StandIn (MC: 1.21.4)";
    }

    @Override
    public boolean getOnlineMode() {
        return false;
    }

    @Override
    public CommandSender getConsoleSender() {
        return console;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(online.values());
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public OfflinePlayer getOfflinePlayer(String name) {
        Player player = getPlayerExact(name);
        if (player != null) {
            return player;
        }
        synchronized (known) {
            for (Map.Entry<UUID, String> e : known.entrySet()) {
                if (e.getValue().equalsIgnoreCase(name)) {
                    return new KnownPlayer(e.getKey(), e.getValue());
                }
            }
        }
        return new KnownPlayer(offlineUuid(name), name);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player player = online.get(id);
        if (player != null) {
            return player;
        }
        synchronized (known) {
            return new KnownPlayer(id, known.get(id));
        }
    }

    @Override
    public OfflinePlayer[] getOfflinePlayers() {
        synchronized (known) {
            return known.entrySet().stream().map(e -> new KnownPlayer(e.getKey(), e.getValue()))
                    .toArray(OfflinePlayer[]::new);
        }
    }

    @Override
    public Player getPlayer(UUID id) {
        return online.get(id);
    }

    @Override
    public Player getPlayerExact(String name) {
        return online.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }
}
