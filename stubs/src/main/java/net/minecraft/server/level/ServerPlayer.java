// Stand-in for Minecraft's ServerPlayer: a logged-in player on the server, with its connection and op-based permissions.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.GameRules;

public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    /** This player as a command source, at its own position and permission level. */
    public CommandSourceStack createCommandSourceStack() { return CommandSourceStack.forPlayer(this); }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public int getPermissionLevel() { return server.getProfilePermissions(getGameProfile()); }

    /**
     * Takes over state from the player object this one replaces on respawn: the position, the
     * inventory when kept (keepEverything or keepInventory), and the attachments (all when
     * keepEverything, otherwise those marked copyOnDeath).
     */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        setPos(old.position());
        if (keepEverything || old.serverLevel().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) {
            getInventory().replaceWith(old.getInventory());
        }
        old.attachments().forEach((type, value) -> {
            if (keepEverything || type.copyOnDeath()) attachments().put(type, value);
        });
        getTags().addAll(old.getTags());
    }
}
