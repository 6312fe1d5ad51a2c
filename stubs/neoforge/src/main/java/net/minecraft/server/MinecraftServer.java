// Stand-in for Minecraft's MinecraftServer: the server thread and its task queue, the player list, the commands,
// and the console, whose output (and every line sent to a player) is printed and kept for tests.
package net.minecraft.server;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.PlayerList;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.common.NeoForge;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class MinecraftServer {
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread serverThread = new Thread(this::runServer, "Server thread");
    private volatile boolean running = true;
    private final List<String> output = new ArrayList<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();

    protected MinecraftServer() {
        serverThread.start();
    }

    private void runServer() {
        while (running || !tasks.isEmpty()) {
            try {
                Runnable task = tasks.poll(100, TimeUnit.MILLISECONDS);
                if (task != null) {
                    task.run();
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    /** Runs the task now when called on the server thread, else queues it for that thread. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
        } else {
            tell(task);
        }
    }

    /** Queues the task for the server thread. */
    public void tell(Runnable task) {
        tasks.add(task);
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, null, "Server", 4);
    }

    /** What is sent to the console. */
    public void sendSystemMessage(Component message) {
        output("[console] " + message.getString());
    }

    public <T extends Event> T post(T event) {
        try {
            return NeoForge.EVENT_BUS.post(event);
        } catch (Throwable t) {
            t.printStackTrace();
            output("[server] a listener of " + event.getClass().getSimpleName() + " failed: " + t);
            return event;
        }
    }

    /** Prints a line without formatting codes, one line per message. */
    public void output(String line) {
        String plain = line.replaceAll("§.", "").replace("\n", " | ");
        synchronized (output) {
            output.add(plain);
            output.notifyAll();
        }
        System.out.println(plain);
    }

    public List<String> getOutput() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    /** Waits until a printed line contains the text and returns that line. */
    public String waitFor(String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (output) {
            while (true) {
                for (String line : output) {
                    if (line.contains(text)) {
                        return line;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new IllegalStateException("no output line contains '" + text + "'");
                }
                output.wait(left);
            }
        }
    }

    /** Runs the task on the server thread, waits until the tasks it queued have run too, and returns the lines printed meanwhile. */
    protected List<String> runAndSettle(Runnable task) {
        int from;
        synchronized (output) {
            from = output.size();
        }
        CompletableFuture<Void> settled = new CompletableFuture<>();
        tasks.add(() -> {
            try {
                task.run();
            } catch (Throwable t) {
                settled.completeExceptionally(t);
            }
        });
        tasks.add(new Runnable() {
            @Override
            public void run() {
                if (tasks.isEmpty()) {
                    settled.complete(null);
                } else {
                    tasks.add(this);
                }
            }
        });
        try {
            settled.get(60, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("server task failed", e.getCause() != null ? e.getCause() : e);
        }
        synchronized (output) {
            return new ArrayList<>(output.subList(from, output.size()));
        }
    }

    protected void halt() throws InterruptedException {
        running = false;
        serverThread.join();
    }
}
