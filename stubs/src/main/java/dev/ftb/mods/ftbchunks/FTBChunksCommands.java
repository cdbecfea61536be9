// Stand-in for FTB Chunks' "ftbchunks claim_for PLAYER COUNT" command: grants a player extra claimable chunks, recorded in world/ftbchunks/extra_claims.properties.
package dev.ftb.mods.ftbchunks;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FTBChunksCommands {
    private static final Logger LOGGER = LogManager.getLogger("ftbchunks");

    private FTBChunksCommands() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("ftbchunks").requires(source -> source.hasPermission(2))
                .then(Commands.literal("claim_for")
                        .then(Commands.argument("player", StringArgumentType.word())
                                .then(Commands.argument("count", IntegerArgumentType.integer(1))
                                        .executes(context -> grant(context.getSource(), StringArgumentType.getString(context, "player"),
                                                IntegerArgumentType.getInteger(context, "count")))))));
    }

    /** Adds count to the player's extra claim total, saves it and reports it (in the log too, since shops run it silently). */
    private static int grant(CommandSourceStack source, String name, int count) {
        ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(name);
        if (player == null) {
            source.sendFailure(Component.literal("No player was found: " + name));
            return 0;
        }
        Path file = source.getServer().getWorldPath(LevelResource.ROOT).resolve("ftbchunks").resolve("extra_claims.properties");
        Properties grants = new Properties();
        try {
            if (Files.exists(file)) try (Reader in = Files.newBufferedReader(file)) { grants.load(in); }
            int total = Integer.parseInt(grants.getProperty(player.getStringUUID(), "0")) + count;
            grants.setProperty(player.getStringUUID(), String.valueOf(total));
            Files.createDirectories(file.getParent());
            try (Writer out = Files.newBufferedWriter(file)) { grants.store(out, "Extra claimable chunks per player UUID"); }
            String text = player.getScoreboardName() + " was granted " + count + " extra claim chunks (total " + total + ")";
            LOGGER.info(text);
            source.sendSuccess(() -> Component.literal(text), true);
            return total;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
