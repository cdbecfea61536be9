// Stand-in for Minecraft's PlayerList: the online players and the operator list.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<UUID, Integer> ops = new HashMap<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public List<ServerPlayer> getPlayers() { return players; }

    public ServerPlayer getPlayer(UUID uuid) {
        for (ServerPlayer p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** Logs the player in: adds it to the list and to its level. */
    public void placeNewPlayer(ServerPlayer player) {
        if (getPlayer(player.getUUID()) != null) throw new IllegalStateException(player.getScoreboardName() + " is already online");
        players.add(player);
        player.serverLevel().addFreshEntity(player);
    }

    /** Logs the player out: removes it from the list and from its level. */
    public void remove(ServerPlayer player) {
        players.remove(player);
        player.discard();
    }

    /**
     * Replaces a dead player by a fresh player object (same profile, level and connection) that
     * takes over state through restoreFrom(old, keepEverything); returns the new player.
     */
    public ServerPlayer respawn(ServerPlayer old, boolean keepEverything) {
        ServerPlayer fresh = new ServerPlayer(server, old.serverLevel(), old.getGameProfile());
        fresh.connection = old.connection;
        fresh.connection.player = fresh;
        fresh.restoreFrom(old, keepEverything);
        old.discard();
        int index = players.indexOf(old);
        if (index >= 0) players.set(index, fresh);
        else players.add(fresh);
        fresh.serverLevel().addFreshEntity(fresh);
        return fresh;
    }

    public void op(GameProfile profile, int level) { ops.put(profile.getId(), level); }
    public void deop(GameProfile profile) { ops.remove(profile.getId()); }
    public boolean isOp(GameProfile profile) { return ops.containsKey(profile.getId()); }
    public int getOpLevel(GameProfile profile) { return ops.getOrDefault(profile.getId(), 0); }
}
