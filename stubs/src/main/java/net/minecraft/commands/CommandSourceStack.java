// Stand-in for Minecraft's CommandSourceStack: who runs a command, where, at which permission level, and where feedback goes.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Here no game rule gates feedback or the op broadcast, and the broadcast does not reach the
 * server console. In Minecraft, sendCommandFeedback and logAdminCommands decide these.
 */
public class CommandSourceStack {
    private final MinecraftServer server;
    private final Entity entity; // null for the server console
    private final ServerLevel level;
    private final Vec3 position;
    private final int permission;
    private final String textName;
    private final Component displayName;
    private final boolean silent;

    public CommandSourceStack(MinecraftServer server, Entity entity, ServerLevel level, Vec3 position, int permission,
            String textName, Component displayName, boolean silent) {
        this.server = server;
        this.entity = entity;
        this.level = level;
        this.position = position;
        this.permission = permission;
        this.textName = textName;
        this.displayName = displayName;
        this.silent = silent;
    }

    /** The server console: no entity, permission 4, named "Server", feedback through server.sendSystemMessage. */
    public CommandSourceStack(MinecraftServer server) {
        this(server, null, server.overworld(), Vec3.ZERO, 4, "Server", Component.literal("Server"), false);
    }

    /** A player at its own position, at its current permission level. */
    public static CommandSourceStack forPlayer(ServerPlayer player) { return forPlayer(player, player.getPermissionLevel()); }

    public static CommandSourceStack forPlayer(ServerPlayer player, int permission) {
        return new CommandSourceStack(player.server, player, player.serverLevel(), player.position(), permission,
                player.getName().getString(), player.getName(), false);
    }

    public CommandSourceStack withPermission(int permission) {
        return new CommandSourceStack(server, entity, level, position, permission, textName, displayName, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(server, entity, level, position, permission, textName, displayName, true);
    }

    public CommandSourceStack withLevel(ServerLevel level) {
        return new CommandSourceStack(server, entity, level, position, permission, textName, displayName, silent);
    }

    public CommandSourceStack withPosition(Vec3 position) {
        return new CommandSourceStack(server, entity, level, position, permission, textName, displayName, silent);
    }

    public MinecraftServer getServer() { return server; }
    public Entity getEntity() { return entity; }
    public boolean hasPermission(int level) { return permission >= level; }
    public String getTextName() { return textName; }
    public boolean isSilent() { return silent; }

    /** Feedback to this source; with broadcastToOps also to every other online op as "[Name: text]". */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        if (silent) return;
        Component text = message.get();
        sendSystemMessage(text);
        if (!broadcastToOps) return;
        Component admin = Component.translatable("chat.type.admin", displayName, text).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC);
        for (ServerPlayer op : server.getPlayerList().getPlayers()) {
            if (op != entity && server.getPlayerList().isOp(op.getGameProfile())) op.sendSystemMessage(admin);
        }
    }

    public void sendFailure(Component message) {
        if (!silent) sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    /** To the entity (a player prints [chat NAME]) or, for the console, to server.sendSystemMessage ([console]). */
    public void sendSystemMessage(Component message) {
        if (entity != null) entity.sendSystemMessage(message);
        else server.sendSystemMessage(message);
    }
}
