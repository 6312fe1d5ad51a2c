// Stand-in for Forge's ServerStartingEvent: posted once while the server starts, after commands are registered.
package net.minecraftforge.event.server;

import net.minecraftforge.eventbus.api.Event;

public class ServerStartingEvent extends Event {
}
