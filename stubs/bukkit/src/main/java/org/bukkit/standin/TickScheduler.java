// Part of the Bukkit host stand-in: the server's main thread ("Server thread"), ticking 20 times a second and running
// the tasks due at each tick (the BukkitScheduler the plugin and bStats use, and the host's own work).
package org.bukkit.standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.BiConsumer;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class TickScheduler implements BukkitScheduler {

    private static final long TICK_NANOS = 50_000_000L;

    private record Task(Plugin owner, Runnable body, long due, long seq) implements BukkitTask {
    }

    private final PriorityQueue<Task> queue =
            new PriorityQueue<>(Comparator.comparingLong(Task::due).thenComparingLong(Task::seq));
    /** Told of every task that throws. */
    private final BiConsumer<Plugin, Throwable> onError;
    private long tick;
    private long seq;
    private volatile boolean running;
    private Thread thread;

    TickScheduler(BiConsumer<Plugin, Throwable> onError) {
        this.onError = onError;
    }

    void start() {
        running = true;
        thread = new Thread(this::loop, "Server thread");
        thread.setDaemon(true);
        thread.start();
    }

    /** Stops ticking once the current tick is done; tasks not yet due are dropped. */
    void shutdown() {
        running = false;
        if (thread != null && Thread.currentThread() != thread) {
            try {
                thread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    boolean isRunning() {
        return running;
    }

    boolean isMainThread() {
        return Thread.currentThread() == thread;
    }

    synchronized long currentTick() {
        return tick;
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        if (!plugin.isEnabled()) {
            // A disabled plugin gets IllegalStateException here, whereas Bukkit's own scheduler
            // throws IllegalPluginAccessException with this message.
            throw new IllegalStateException("Plugin attempted to register task while disabled");
        }
        return schedule(plugin, task, delay);
    }

    synchronized void cancelTasks(Plugin plugin) {
        queue.removeIf(t -> t.owner() == plugin);
    }

    /** Runs the work on the main thread (at the next tick, or at once when called there) and waits for its result. */
    <T> T call(Callable<T> work) {
        if (isMainThread()) {
            try {
                return work.call();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        if (!running) {
            throw new IllegalStateException("The server is not running");
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        schedule(null, () -> {
            try {
                result.complete(work.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        }, 1);
        try {
            return result.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        } catch (ExecutionException e) {
            if (e.getCause() instanceof RuntimeException r) {
                throw r;
            }
            throw new IllegalStateException(e.getCause());
        }
    }

    private synchronized Task schedule(Plugin owner, Runnable body, long delay) {
        Task task = new Task(owner, body, tick + Math.max(1, delay), seq++);
        queue.add(task);
        return task;
    }

    private void loop() {
        long next = System.nanoTime();
        while (running) {
            next += TICK_NANOS;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    return;
                }
            } else if (wait < -20 * TICK_NANOS) {
                next = System.nanoTime(); // far behind: do not try to catch up
            }
            List<Task> due = new ArrayList<>();
            synchronized (this) {
                tick++;
                while (!queue.isEmpty() && queue.peek().due() <= tick) {
                    due.add(queue.poll());
                }
            }
            for (Task task : due) {
                try {
                    task.body().run();
                } catch (Throwable e) {
                    onError.accept(task.owner(), e);
                }
            }
        }
    }
}
