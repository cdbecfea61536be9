// Stand-in for FTB Ranks' Rank: one rank id and the players added to it.
package dev.ftb.mods.ftbranks.api;

import com.mojang.authlib.GameProfile;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerPlayer;

public class Rank {
    private final RankManager manager;
    private final String id;
    final Set<UUID> members = new LinkedHashSet<>();

    Rank(RankManager manager, String id) {
        this.manager = manager;
        this.id = id;
    }

    public String getId() { return id; }

    /** False when the player already had the rank. */
    public boolean add(GameProfile profile) {
        manager.names.put(profile.getId(), profile.getName());
        return members.add(profile.getId());
    }

    /** False when the player did not have the rank. */
    public boolean remove(GameProfile profile) { return members.remove(profile.getId()); }

    public boolean isAdded(ServerPlayer player) { return members.contains(player.getUUID()); }
}
