// Stand-in for Minecraft's ClientPacketListener: the client's view of the online player list.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.Collection;
import java.util.function.Supplier;

public class ClientPacketListener {
    private final Supplier<? extends Collection<GameProfile>> profiles;

    /** The supplier is read on every call, so the list follows players joining and leaving. */
    public ClientPacketListener(Supplier<? extends Collection<GameProfile>> profiles) { this.profiles = profiles; }

    public Collection<PlayerInfo> getOnlinePlayers() {
        return profiles.get().stream().map(PlayerInfo::new).toList();
    }

    /** Stand-in for Minecraft's PlayerInfo (a tab-list entry). */
    public record PlayerInfo(GameProfile profile) {
        public GameProfile getProfile() { return profile; }
    }
}
