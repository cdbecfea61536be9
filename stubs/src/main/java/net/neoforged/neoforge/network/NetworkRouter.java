// Stand-in for NeoForge's payload channel: the registry of payload types and the in-process link between server and local client.
package net.neoforged.neoforge.network;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import io.netty.buffer.Unpooled;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Host hooks: set {@link #localPlayer} to the server-side player whose client runs in this process
 * (null on a dedicated server; update it when the player object is replaced, e.g. on respawn) and
 * {@link #clientPlayer} to the client's own player. Work enqueued by handlers goes to
 * {@link #serverThread} / {@link #clientThread}; by default these queue into {@link #SERVER_WORK} /
 * {@link #CLIENT_WORK}, which the host drains on the main thread with {@link #runAll(Queue)}.
 */
public final class NetworkRouter {
    public static volatile ServerPlayer localPlayer;
    public static volatile Supplier<? extends Player> clientPlayer = () -> null;
    public static final Queue<Runnable> SERVER_WORK = new ConcurrentLinkedQueue<>();
    public static final Queue<Runnable> CLIENT_WORK = new ConcurrentLinkedQueue<>();
    public static volatile Executor serverThread = SERVER_WORK::add;
    public static volatile Executor clientThread = CLIENT_WORK::add;

    private record Registration(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler, String version) {}

    private static final Map<String, Registration> TO_CLIENT = new ConcurrentHashMap<>();
    private static final Map<String, Registration> TO_SERVER = new ConcurrentHashMap<>();

    private NetworkRouter() {}

    public static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec,
            IPayloadHandler<?> handler, boolean toClient, String version) {
        String id = type.id().toString();
        if ((toClient ? TO_CLIENT : TO_SERVER).putIfAbsent(id, new Registration(codec, handler, version)) != null)
            throw new IllegalStateException("Payload " + id + " registered twice");
    }

    /** Host hook: forgets every registered payload type. */
    public static void reset() {
        TO_CLIENT.clear();
        TO_SERVER.clear();
    }

    /** Runs every queued task on the calling thread; a failing task is reported and the rest still run. */
    public static void runAll(Queue<Runnable> queue) {
        for (Runnable r; (r = queue.poll()) != null; ) {
            try {
                r.run();
            } catch (RuntimeException e) {
                System.err.println("[network] enqueued work failed: " + e);
                e.printStackTrace();
            }
        }
    }

    /** Server to client: delivered to the local client's handler, or printed for a player without one. */
    public static void toClient(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload decoded = roundTrip(TO_CLIENT, payload, "clientbound");
        ServerPlayer local = localPlayer;
        if (local != null && local.getUUID().equals(player.getUUID())) {
            handle(TO_CLIENT, decoded, new Context(clientPlayer.get(), false));
        } else {
            System.out.println("[packet " + player.getName().getString() + "] " + decoded);
        }
    }

    /** Client to server, sent by {@code sender}'s client. */
    public static void toServer(ServerPlayer sender, CustomPacketPayload payload) {
        if (sender == null) throw new IllegalStateException("No client is connected to send " + payload.type().id());
        handle(TO_SERVER, roundTrip(TO_SERVER, payload, "serverbound"), new Context(sender, true));
    }

    @SuppressWarnings("unchecked")
    private static CustomPacketPayload roundTrip(Map<String, Registration> table, CustomPacketPayload payload, String flow) {
        Registration reg = table.get(payload.type().id().toString());
        if (reg == null) throw new IllegalStateException("No " + flow + " payload registered for " + payload.type().id());
        StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec = (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) reg.codec;
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer());
        try {
            codec.encode(buf, payload);
            CustomPacketPayload decoded = codec.decode(buf);
            if (buf.readableBytes() > 0) throw new IllegalStateException(buf.readableBytes() + " bytes left after decoding " + payload.type().id());
            return decoded;
        } finally {
            buf.release();
        }
    }

    @SuppressWarnings("unchecked")
    private static void handle(Map<String, Registration> table, CustomPacketPayload payload, IPayloadContext ctx) {
        ((IPayloadHandler<CustomPacketPayload>) table.get(payload.type().id().toString()).handler).handle(payload, ctx);
    }

    private record Context(Player player, boolean serverSide) implements IPayloadContext {
        @Override
        public void reply(CustomPacketPayload payload) {
            if (serverSide) toClient((ServerPlayer) player, payload); else toServer(localPlayer, payload);
        }

        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            return enqueue(serverSide ? serverThread : clientThread, task);
        }
    }

    /** Hands the task to the executor; the future completes with it, and a failure also propagates to whoever runs it. */
    public static CompletableFuture<Void> enqueue(Executor executor, Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        executor.execute(() -> {
            try {
                task.run();
                done.complete(null);
            } catch (RuntimeException | Error e) {
                done.completeExceptionally(e);
                throw e;
            }
        });
        return done;
    }
}
