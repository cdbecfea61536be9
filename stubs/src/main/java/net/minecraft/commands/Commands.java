// Stand-in for Minecraft's Commands: owns the server's command dispatcher and runs command lines for a source.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The dispatcher starts empty, unlike Minecraft's Commands, whose constructor registers the
 * vanilla commands. Here only commands that other code adds to getDispatcher() can run.
 */
public class Commands {
    private static final Logger LOGGER = LogManager.getLogger();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) { return LiteralArgumentBuilder.literal(name); }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /**
     * Runs one line (leading '/' optional) and returns the command's result, 0 on failure. Errors go to
     * the source with sendFailure; a source with suppressed output prints {@code [command] line}. Never throws.
     */
    public int performPrefixedCommand(CommandSourceStack source, String line) {
        String command = line.startsWith("/") ? line.substring(1) : line;
        if (source.isSilent()) System.out.println("[command] " + line);
        try {
            return dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage()));
            String input = e.getInput();
            int at = Math.min(input.length(), e.getCursor());
            MutableComponent context = Component.empty().withStyle(ChatFormatting.GRAY);
            if (at > CommandSyntaxException.CONTEXT_AMOUNT) context.append("...");
            context.append(input.substring(Math.max(0, at - CommandSyntaxException.CONTEXT_AMOUNT), at));
            if (at < input.length()) context.append(Component.literal(input.substring(at)).withStyle(ChatFormatting.RED, ChatFormatting.UNDERLINE));
            context.append(Component.literal("<--[HERE]").withStyle(ChatFormatting.RED, ChatFormatting.ITALIC));
            source.sendFailure(context);
        } catch (RuntimeException e) {
            LOGGER.error("Command exception: /{}", command, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
        return 0;
    }
}
