// Part of the Bukkit host stand-in: the PluginManager. Enables and disables the plugin and dispatches events to the
// @EventHandler methods registered for them, in priority order (LOWEST first, MONITOR last).
package org.bukkit.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

final class StandInPluginManager implements PluginManager {

    private record Handler(Plugin plugin, Listener listener, Method method, int priority) {
    }

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private final TickScheduler scheduler;

    StandInPluginManager(TickScheduler scheduler) {
        this.scheduler = scheduler;
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, while this stub throws
            // IllegalStateException.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(List.of(listener.getClass().getMethods()));
        methods.addAll(List.of(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            // Any annotated method with one parameter of any type is registered here, whereas
            // Bukkit requires that parameter to be an Event subclass and logs the others as
            // invalid.
            if (annotation != null && method.getParameterCount() == 1) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method, annotation.priority().ordinal()));
            }
        }
    }

    /** Calls each handler whose parameter takes this event, LOWEST priority first; a handler that throws is logged. */
    void callEvent(Object event) {
        handlers.stream()
                .filter(h -> h.method().getParameterTypes()[0].isInstance(event))
                .sorted(Comparator.comparingInt(Handler::priority))
                .forEach(h -> {
                    try {
                        h.method().invoke(h.listener(), event);
                    } catch (InvocationTargetException | IllegalAccessException e) {
                        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                        h.plugin().getLogger().log(Level.SEVERE, "Could not pass event "
                                + event.getClass().getSimpleName() + " to " + h.plugin().getDescription().getFullName(), cause);
                    }
                });
    }

    void enablePlugin(JavaPlugin plugin) {
        plugin.getLogger().info("Enabling " + plugin.getDescription().getFullName());
        try {
            plugin.setEnabled(true);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling "
                    + plugin.getDescription().getFullName(), e);
            disablePlugin(plugin);
        }
    }

    @Override
    public void disablePlugin(Plugin plugin) {
        if (!(plugin instanceof JavaPlugin javaPlugin) || !javaPlugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getDescription().getFullName());
        try {
            javaPlugin.setEnabled(false);
        } catch (Throwable e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling "
                    + plugin.getDescription().getFullName(), e);
        }
        scheduler.cancelTasks(plugin);
        handlers.removeIf(h -> h.plugin() == plugin);
    }
}
