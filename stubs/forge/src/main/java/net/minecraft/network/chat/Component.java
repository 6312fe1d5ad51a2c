// Stand-in for Minecraft 1.20.1's Component (chat text), under its SRG names.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    /** Component.literal */
    static Component m_237113_(String text) {
        return () -> text;
    }
}
