// Stand-in for FML's FMLCommonSetupEvent: mod-bus setup event whose enqueued work the host runs on the main thread.
package net.neoforged.fml.event.lifecycle;

import java.util.Queue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.network.NetworkRouter;

public class FMLCommonSetupEvent extends Event implements IModBusEvent {
    private final Queue<Runnable> work = new ConcurrentLinkedQueue<>();

    public CompletableFuture<Void> enqueueWork(Runnable task) {
        return NetworkRouter.enqueue(work::add, task);
    }

    /** Host hook: runs the queued work in order on the calling (main) thread; a failure propagates. */
    public void runEnqueuedWork() {
        for (Runnable r; (r = work.poll()) != null; ) r.run();
    }
}
