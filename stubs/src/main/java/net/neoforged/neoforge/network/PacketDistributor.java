// Stand-in for NeoForge's PacketDistributor: sends payloads to a player or to the server through NetworkRouter.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        NetworkRouter.toClient(player, payload);
        for (CustomPacketPayload p : more) NetworkRouter.toClient(player, p);
    }

    /** From the local client to the server, as the local player ({@link NetworkRouter#localPlayer}). */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        NetworkRouter.toServer(NetworkRouter.localPlayer, payload);
        for (CustomPacketPayload p : more) NetworkRouter.toServer(NetworkRouter.localPlayer, p);
    }
}
