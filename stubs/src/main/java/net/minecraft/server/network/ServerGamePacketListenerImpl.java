// Stand-in for Minecraft's ServerGamePacketListenerImpl: a player's connection; send() hands payloads to the packet route.
package net.minecraft.server.network;

import java.util.function.BiConsumer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl {
    /** Host hook: delivers a server-to-client payload for a player (e.g. NetworkRouter::toClient). */
    public static volatile BiConsumer<ServerPlayer, CustomPacketPayload> sender;
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(ServerPlayer player) { this.player = player; }

    public void send(CustomPacketPayload payload) {
        BiConsumer<ServerPlayer, CustomPacketPayload> route = sender;
        if (route == null) throw new IllegalStateException("No packet route set (ServerGamePacketListenerImpl.sender)");
        route.accept(player, payload);
    }
}
