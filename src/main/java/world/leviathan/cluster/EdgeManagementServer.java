/*
 * Serves GET /metrics, /livez and /readyz over the JDK HttpServer bound to a private address.
 * start() creates the server with a backlog of 32 and a fixed pool of two daemon threads fed by a
 * 32-slot queue, and stores them only on success. The handler answers the liveness and readiness
 * probes from the readiness snapshot with 200 or 503, returns metrics text, 404 for other paths
 * and 405 for other methods. close() stops both and clears them, so start() can run again.
 */
package world.leviathan.cluster;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Loopback-by-default bounded HTTP endpoints for orchestrator probes and scraping.
 */
public final class EdgeManagementServer implements AutoCloseable {
    private final InetSocketAddress bind;
    private final Supplier<EdgeReadiness.Snapshot> state;
    private final Supplier<String> metrics;
    private HttpServer server; private ThreadPoolExecutor workers;

    /**
     * Creates a new {@code EdgeManagementServer}.
     *
     * @param bind    the bind value
     * @param state   the state value
     * @param metrics the metrics value
     */
    public EdgeManagementServer(InetSocketAddress bind, Supplier<EdgeReadiness.Snapshot> state, Supplier<String> metrics) {
        // isUnresolved is checked first because an unresolved address has no InetAddress to test.
        if (bind.isUnresolved() || !ClusterConfig.privateAddress(bind.getAddress())) throw new IllegalArgumentException("Private management bind required");
        this.bind = bind; this.state = state; this.metrics = metrics;
    }

    /**
     * Starts the HTTP server.
     *
     * @return true when the operation succeeds; false otherwise
     */
    public synchronized boolean start() {
        if (server != null) return true;
        HttpServer created = null; ThreadPoolExecutor pool = null;
        try {
            created = HttpServer.create(bind, 32);
            // Two fixed threads and a bounded queue of 32; AbortPolicy rejects tasks once the
            // queue is full rather than growing it.
            pool = new ThreadPoolExecutor(2,2,0,TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(32),
                    r -> { Thread t=new Thread(r,"leviathan-edge-management"); t.setDaemon(true); return t; }, new ThreadPoolExecutor.AbortPolicy());
            created.setExecutor(pool);
            created.createContext("/", this::handle);
            created.start();
            // Fields are set only after the server starts, so a failed start leaves server null
            // and a later start() can retry.
            server = created; workers = pool; return true;
        } catch (IOException | RuntimeException e) {
            // Tears down whatever was created before the failure so no socket or threads are left
            // behind.
            if (created != null) created.stop(0);
            if (pool != null) pool.shutdownNow();
            return false;
        }
    }
    /**
     * Gets the port.
     *
     * @return the port value
     */
    public synchronized int port() { return server == null ? -1 : server.getAddress().getPort(); }
    private void handle(HttpExchange e) {
        // Try-with-resources closes the exchange on every path, including the early returns.
        try (HttpExchange exchange = e) {
            // Length -1 sends headers with no response body.
            if (!e.getRequestMethod().equals("GET")) { e.getResponseHeaders().set("Allow","GET"); e.sendResponseHeaders(405,-1); return; }
            String path = e.getRequestURI().getPath(); int code = 200; String body;
            if (path.equals("/metrics")) { body = metrics.get(); e.getResponseHeaders().set("Content-Type", "text/plain; version=0.0.4; charset=utf-8"); }
            else if (path.equals("/livez") || path.equals("/readyz")) {
                // /livez reflects only the live flag, while /readyz needs configured, not draining
                // and origin reachable too.
                EdgeReadiness.Snapshot s = state.get(); boolean good = path.equals("/livez") ? s.live() : s.ready();
                code = good?200:503; body = "{\"status\":\"" + (good?"ok":"unavailable") + "\",\"reason\":\"" + s.reason() + "\"}\n";
                e.getResponseHeaders().set("Content-Type", "application/json");
            } else { e.sendResponseHeaders(404,-1); return; }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Bodies over 1 MiB are refused with an empty 503 instead of being sent.
            if (bytes.length > 1_048_576) { e.sendResponseHeaders(503,-1); return; }
            // The exact length is declared before writing, so the body goes out with a fixed
            // Content-Length.
            e.sendResponseHeaders(code, bytes.length); e.getResponseBody().write(bytes);
        } catch (IOException | RuntimeException ignored) {}
    }
    /**
     * stop(0) closes without waiting for open exchanges; nulling the fields allows a later
     * start().
     */
    @Override public synchronized void close() { if (server != null) { server.stop(0); server=null; } if (workers != null) { workers.shutdownNow(); workers=null; } }
}
