// Stand-in for NeoForge's mod loader (the host, not served here): a lifecycle event whose queued work runs on the main thread after it.
package net.neoforged.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import net.neoforged.bus.api.Event;

public abstract class ParallelDispatchEvent extends Event {
    /**
     * Runs the work at once on this thread; NeoForge queues it for the main thread after the
     * event.
     */
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }
}
