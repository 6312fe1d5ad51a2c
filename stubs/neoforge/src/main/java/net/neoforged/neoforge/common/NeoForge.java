// Stand-in for NeoForge's NeoForge class: EVENT_BUS, the game event bus (a real net.neoforged:bus bus).
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

public class NeoForge {
    private static volatile IEventBus current = BusBuilder.builder().build();

    /** Forwards to the bus of the running server, so a server started again in the same JVM starts with no listeners. */
    public static final IEventBus EVENT_BUS = (IEventBus) Proxy.newProxyInstance(IEventBus.class.getClassLoader(),
            new Class<?>[] {IEventBus.class}, (proxy, method, args) -> {
                try {
                    return method.invoke(current, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });

    /** Called by the server stand-in when it starts. */
    public static void newBus() {
        current = BusBuilder.builder().build();
    }
}
