// Stand-in for the Forge 1.20.1 dedicated server: a console server that loads the mods on the classpath
// (each entry holding META-INF/mods.toml, its @Mod class constructed), config folder "config/" under the server
// folder; it posts RegisterCommandsEvent, then ServerStartingEvent, and ServerStoppingEvent on "stop".
// Console lines: a server command run by the console (permission level 4); "@join <name> <ip> [op]" (offline-mode
// UUID from the name, level 4 with op, else 0) fires PlayerLoggedInEvent; "@leave <name>"; "@as <name> <command>".
// Players who ever joined are remembered in known-players.txt in the server folder.
// The same is offered in-process for tests: start(folder), command(line), join/leave/as, waitFor(text), stop().
package net.minecraft.server.dedicated;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public class DedicatedServer extends MinecraftServer {
    private static final String MOD_DESCRIPTOR = "Lnet/minecraftforge/fml/common/Mod;";
    private final Path folder;
    private final Map<String, UUID> knownPlayers = new LinkedHashMap<>();
    private volatile int actionStart;
    private volatile boolean stopped;

    private DedicatedServer(Path folder) {
        this.folder = folder;
    }

    public static DedicatedServer start(Path folder) throws IOException {
        DedicatedServer server = new DedicatedServer(folder.toAbsolutePath().normalize());
        server.startServer();
        return server;
    }

    private void startServer() throws IOException {
        FMLPaths.loadAbsolutePaths(folder);
        Files.createDirectories(FMLPaths.CONFIGDIR.get());
        Path known = folder.resolve("known-players.txt");
        if (Files.exists(known)) {
            for (String line : Files.readAllLines(known)) {
                String[] parts = line.trim().split(" ");
                if (parts.length == 2) {
                    knownPlayers.put(parts[0], UUID.fromString(parts[1]));
                }
            }
        }
        print("Starting Forge 1.20.1 stand-in server in " + folder);
        // Only the @Mod constructors run; the mod-bus lifecycle events that Forge fires while
        // loading, such as FMLCommonSetupEvent and FMLDedicatedServerSetupEvent, are never posted
        // here.
        loadMods();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(getCommands().getDispatcher()));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent());
        print("Done! Console: a command, @join <name> <ip> [op], @leave <name>, @as <name> <command>, stop");
    }

    /** Constructs the @Mod class of each classpath entry that holds META-INF/mods.toml, if its id is listed there. */
    private void loadMods() throws IOException {
        Pattern modId = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (URL url : Collections.list(loader.getResources("META-INF/mods.toml"))) {
            List<String> ids = new ArrayList<>();
            try (InputStream in = url.openStream()) {
                Matcher m = modId.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                while (m.find()) {
                    ids.add(m.group(1));
                }
            }
            for (String className : modClasses(url)) {
                try {
                    Class<?> type = Class.forName(className, true, loader);
                    Mod mod = type.getAnnotation(Mod.class);
                    if (mod != null && ids.contains(mod.value())) {
                        print("Loading mod " + mod.value() + " (" + className + ")");
                        type.getConstructor().newInstance();
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot construct mod class " + className, e);
                }
            }
        }
    }

    /** Names of the classes in the mods.toml's classpath entry whose bytes refer to @Mod. */
    private static List<String> modClasses(URL modsToml) throws IOException {
        String text = modsToml.toString();
        Path root;
        FileSystem jar = null;
        try {
            if (text.startsWith("jar:")) {
                String jarPath = text.substring("jar:".length(), text.indexOf("!/"));
                jar = FileSystems.newFileSystem(Paths.get(java.net.URI.create(jarPath)));
                root = jar.getPath("/");
            } else {
                root = Paths.get(modsToml.toURI()).getParent().getParent();
            }
            List<String> names = new ArrayList<>();
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    if (new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(MOD_DESCRIPTOR)) {
                        String relative = root.relativize(file).toString().replace('\\', '/');
                        names.add(relative.substring(0, relative.length() - ".class".length()).replace('/', '.'));
                    }
                }
            }
            return names;
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        } finally {
            if (jar != null) {
                jar.close();
            }
        }
    }

    /** Runs one console line and returns what was printed while it ran (later, asynchronous output is not included). */
    public List<String> command(String line) {
        int from = mark();
        String trimmed = line.trim();
        String[] words = trimmed.split("\\s+", 3);
        if (trimmed.isEmpty()) {
            return List.of();
        } else if (trimmed.equals("stop")) {
            stop();
        } else if (words[0].equals("@join") && words.length >= 3) {
            String[] rest = words[2].split("\\s+");
            join(words[1], rest[0], rest.length > 1 && rest[1].equalsIgnoreCase("op"));
        } else if (words[0].equals("@leave") && words.length == 2) {
            leave(words[1]);
        } else if (words[0].equals("@as") && words.length == 3) {
            as(words[1], words[2]);
        } else if (words[0].startsWith("@")) {
            print("Usage: @join <name> <ip> [op] | @leave <name> | @as <name> <command>");
        } else {
            getCommands().performPrefixedCommand(createCommandSourceStack(), trimmed);
        }
        return since(from);
    }

    /** A player joins from the address with the offline-mode UUID of the name (operator: permission level 4). */
    public ServerPlayer join(String name, String ip, boolean op) {
        mark();
        // A second login under a name that is already online is refused here, whereas the real
        // server kicks the existing player for a duplicate login and admits the new one.
        if (m_6846_().m_11255_(name) != null) {
            print(name + " is already online");
            return null;
        }
        InetAddress address;
        try {
            if (!ip.matches("[0-9a-fA-F.:]+")) {
                throw new UnknownHostException(ip);
            }
            address = InetAddress.getByName(ip);
        } catch (UnknownHostException e) {
            print("Not an IP address: " + ip);
            return null;
        }
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        rememberPlayer(name, uuid);
        // With no real socket, the remote port is a random number from 40000 to 59999, whereas a
        // real Connection reports the client's actual port.
        Connection connection = new Connection(new InetSocketAddress(address, ThreadLocalRandom.current().nextInt(40000, 60000)));
        ServerPlayer player = new ServerPlayer(this, new GameProfile(uuid, name), connection, op ? 4 : 0);
        m_6846_().add(player);
        print(name + "[" + connection.m_129523_() + "] logged in, UUID " + uuid + (op ? " (op)" : ""));
        try {
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        } catch (RuntimeException e) {
            getLogger().error("Error in PlayerLoggedInEvent for " + name, e);
            print("Error in PlayerLoggedInEvent for " + name + ": " + e);
        }
        return player;
    }

    public void leave(String name) {
        mark();
        ServerPlayer player = m_6846_().m_11255_(name);
        if (player == null) {
            print(name + " is not online");
            return;
        }
        // Unlike Forge, no PlayerLoggedOutEvent is posted when a player leaves, so listeners only
        // ever see the login.
        m_6846_().remove(player);
        print(player.m_36316_().getName() + " left the game");
    }

    /** Runs a command as an online player and returns what was printed while it ran. */
    public List<String> as(String name, String command) {
        int from = mark();
        ServerPlayer player = m_6846_().m_11255_(name);
        if (player == null) {
            print(name + " is not online");
        } else {
            getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
        }
        return since(from);
    }

    /** Waits up to 15 s for a printed entry containing text, printed since the last command/join/leave/as began. */
    public String waitFor(String text) {
        List<String> out = outputLock();
        long deadline = System.currentTimeMillis() + 15000;
        synchronized (out) {
            while (true) {
                for (int i = actionStart; i < out.size(); i++) {
                    if (out.get(i).contains(text)) {
                        return out.get(i);
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new IllegalStateException("Nothing containing \"" + text + "\" was printed; since the last action: "
                            + out.subList(actionStart, out.size()));
                }
                try {
                    out.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Posts ServerStoppingEvent, disconnects everyone, and unregisters the mods' listeners. */
    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        print("Stopping the server");
        // Forge does not clear its event bus on shutdown, but this stub removes every listener
        // once the stopping event has been posted.
        try {
            MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent());
        } finally {
            for (ServerPlayer player : m_6846_().getPlayers()) {
                player.f_8906_.m_9942_(Component.m_237113_("Server closed"));
            }
            ((EventBus) MinecraftForge.EVENT_BUS).clear();
        }
    }

    public boolean isStopped() {
        return stopped;
    }

    private synchronized void rememberPlayer(String name, UUID uuid) {
        // A real server caches profiles in usercache.json, but this stub keeps its own file of
        // name and UUID lines and rewrites the whole file only when a name's UUID is new or
        // changed.
        if (uuid.equals(knownPlayers.put(name, uuid))) {
            return;
        }
        StringBuilder lines = new StringBuilder();
        knownPlayers.forEach((n, id) -> lines.append(n).append(' ').append(id).append('\n'));
        try {
            Files.writeString(folder.resolve("known-players.txt"), lines);
        } catch (IOException e) {
            getLogger().warn("Cannot save known-players.txt: " + e);
        }
    }

    private int mark() {
        int size;
        synchronized (outputLock()) {
            size = outputLock().size();
        }
        actionStart = size;
        return size;
    }

    private List<String> since(int from) {
        synchronized (outputLock()) {
            return new ArrayList<>(outputLock().subList(from, outputLock().size()));
        }
    }

    public static void main(String[] args) throws IOException {
        DedicatedServer server = start(Paths.get(args.length > 0 ? args[0] : "."));
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while (!server.isStopped() && (line = console.readLine()) != null) {
            server.command(line);
        }
        server.stop();
        System.exit(0);
    }
}
