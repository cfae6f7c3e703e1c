package world.leviathan.cluster.policy;

import java.io.IOException;
import java.nio.file.Path;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PolicyFileReloader implements AutoCloseable {
    private final ScheduledThreadPoolExecutor worker = new ScheduledThreadPoolExecutor(1, r -> {
        Thread t = new Thread(r, "leviathan-policy");
        t.setDaemon(true);
        return t;
    });
    private final AtomicBoolean queued = new AtomicBoolean();
    private final Path file;
    private final PolicyStore store;
    private final Runnable changed;
    private volatile boolean closed;

    public PolicyFileReloader(Path file, PolicyStore store, Runnable changed) {
        this.file = file; this.store = store; this.changed = changed;
        worker.setRemoveOnCancelPolicy(true);
    }

    public void start() {
        worker.scheduleWithFixedDelay(this::reload, 0, 5, TimeUnit.SECONDS);
    }

    public void reload() {
        // A call that finds a reload already pending returns without doing anything; that pending
        // task will read the latest file anyway.
        if (closed || !queued.compareAndSet(false, true)) return;
        try {
            worker.execute(() -> {
                try {
                    store.apply(PolicyStore.readBounded(file));
                } catch (IOException ignored) {
                } finally {
                    try {
                        if (!closed) changed.run();
                    } finally {
                        // Cleared in an inner finally so a throwing callback cannot leave the flag
                        // set and block every later reload.
                        queued.set(false);
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            // The executor refuses work after close, so the flag is reset here instead of by the
            // task that never ran.
            queued.set(false);
        }
    }

    @Override public void close() { closed = true; worker.shutdownNow(); }
}
