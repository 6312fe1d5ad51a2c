// Stand-in for Minecraft 1.20.1's Connection (a client's network connection), under its SRG names.
package net.minecraft.network;

import java.net.SocketAddress;

public class Connection {
    private final SocketAddress address;

    public Connection(SocketAddress address) {
        this.address = address;
    }

    /** getRemoteAddress */
    public SocketAddress m_129523_() {
        return address;
    }
}
