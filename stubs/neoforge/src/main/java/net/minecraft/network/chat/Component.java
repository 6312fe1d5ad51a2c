// Stand-in for Minecraft's Component: a chat text; only plain literal text is needed here.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }
}
