package com.belrirex.neoforge.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * The /report shortcut, open to every player (permission level 0). It runs the same steps as
 * /belrirex report, which read the report manager when the command runs, since commands are
 * registered before the server starts.
 */
public class ReportCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(
                Commands.literal("report")
                        .requires(source -> source.hasPermission(0))
                        .then(Commands.argument("player", StringArgumentType.string())
                                .then(Commands.argument("reason", StringArgumentType.greedyString())
                                        .executes(BelriRexCommand::executeReport))));
    }
}
