// Stand-in for NeoForge's IPayloadContext: what a payload handler knows about the receiving side.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** The sender on the server side (a ServerPlayer); the local client's player on the client side. */
    Player player();

    /** Sends a payload back to the other side of this connection. */
    void reply(CustomPacketPayload payload);

    /** Runs the task on this side's main thread (queued; the returned future completes when it ran). */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
