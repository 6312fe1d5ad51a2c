// Stand-in for Minecraft 1.20.1's MinecraftServer: the player list, the commands and the console output.
package net.minecraft.server;

import com.mojang.logging.LogUtils;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.PlayerList;
import org.slf4j.Logger;

import java.util.ArrayList;
import java.util.List;

public class MinecraftServer implements CommandSource {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final List<String> output = new ArrayList<>();

    /** getPlayerList */
    public PlayerList m_6846_() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    public Logger getLogger() {
        return LOGGER;
    }

    /** The console: full permission (level 4), named "Server". */
    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, 4, "Server", this);
    }

    /** sendSystemMessage to the console */
    @Override
    public void m_213846_(Component message) {
        print(message.getString());
    }

    /** Prints a console line with its formatting codes removed, and keeps it in the output log. */
    public void print(String text) {
        String plain = text.replaceAll("§.", "");
        synchronized (output) {
            output.add(plain);
            output.notifyAll();
        }
        System.out.println(plain);
    }

    protected List<String> outputLock() {
        return output;
    }
}
