// Stand-in for Minecraft 1.20.1's CommandSource: whoever receives a command's feedback (console or player).
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

public interface CommandSource {
    /** sendSystemMessage */
    void m_213846_(Component message);
}
