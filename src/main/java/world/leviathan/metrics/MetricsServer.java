/*
 * Serves the text from a supplied body supplier on the HTTP path /metrics, using the JDK's
 * built-in server. start binds the socket, registers the handler and runs it on a two-thread
 * daemon pool. stop shuts both down and clears the fields, so a later start can bind again. Each
 * request calls the supplier again, so the body shows what it returns at that moment. A supplier
 * exception gives a 500 with no body, and a null or empty result gives a 200 with no body.
 */
package world.leviathan.metrics;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Plain-text {@code /metrics} HTTP endpoint backed by the JDK's built-in
 * {@code com.sun.net.httpserver.HttpServer}. The endpoint exposes operational
 * counters without authentication, so it should be bound to loopback or a
 * private interface.
 */
public final class MetricsServer {

    /**
     * Set as the Content-Type header only on 200 responses; the 404 and 500 replies carry neither
     * a body nor a type.
     */
    private static final String CONTENT_TYPE = "text/plain; version=0.0.4";

    private final String bind;
    private final int port;
    private final Supplier<String> bodySupplier;
    private final Logger logger;

    /**
     * Volatile because start and stop may run on different threads; both fields stay null until
     * start succeeds, and stop sets them back to null.
     */
    private volatile HttpServer server;
    private volatile ExecutorService executor;

    public MetricsServer(String bind, int port, Supplier<String> bodySupplier, Logger logger) {
        this.bind = bind;
        this.port = port;
        this.bodySupplier = bodySupplier;
        this.logger = logger;
    }

    /** Binds and starts the endpoint. Bind failure is logged, never thrown. */
    public void start() {
        try {
            // A backlog of 0 tells the JDK to use its system default backlog.
            HttpServer httpServer = HttpServer.create(new InetSocketAddress(bind, port), 0);
            httpServer.createContext("/metrics", this::handle);
            // Daemon threads let the JVM exit even if stop is never called, and the fixed size of
            // two limits how many scrapes are handled at once.
            ExecutorService pool = Executors.newFixedThreadPool(2, new DaemonThreadFactory());
            httpServer.setExecutor(pool);
            httpServer.start();
            // These fields are assigned only after httpServer.start returns, so a failure anywhere
            // above leaves both null and stop finds nothing to stop.
            this.executor = pool;
            this.server = httpServer;
        } catch (Exception e) {
            // Failures from create, bind or start all end up here; the endpoint simply stays off
            // and the caller carries on.
            logger.warning("[Leviathan] metrics endpoint failed to start on " + bind + ":" + port
                    + ": " + e.getMessage());
        }
    }

    /** Stops the endpoint and releases the bound socket. Idempotent. */
    public void stop() {
        // Each volatile field is read once into a local, so a concurrent stop cannot null it
        // between the check and the call.
        HttpServer httpServer = this.server;
        if (httpServer != null) {
            // A delay of 0 closes the listener at once, without waiting for exchanges still in
            // flight.
            httpServer.stop(0);
            this.server = null;
        }
        ExecutorService pool = this.executor;
        if (pool != null) {
            // shutdownNow interrupts any handler thread that is still running.
            pool.shutdownNow();
            this.executor = null;
        }
    }

    private void handle(HttpExchange exchange) {
        try (HttpExchange closing = exchange) {
            // A context matches by path prefix, so a request such as /metrics/foo also reaches
            // this handler; only the exact path gets the body.
            if (!"/metrics".equals(exchange.getRequestURI().getPath())) {
                // A length of -1 tells the server that no response body follows.
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String snapshot;
            try {
                snapshot = bodySupplier.get();
            } catch (Exception e) {
                exchange.sendResponseHeaders(500, -1);
                return;
            }
            // A null snapshot is treated as an empty string, so it gets a 200 with no body rather
            // than a 500.
            byte[] body = (snapshot == null ? "" : snapshot).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", CONTENT_TYPE);
            // The JDK reads length 0 as chunked and -1 as no body, so an empty body is sent as -1;
            // for example "" gives 200 with -1 and nothing is written.
            exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
            if (body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        } catch (IOException | RuntimeException e) {
            try {
                // Best effort only: a failure here is swallowed, so the handler never throws back
                // into the server.
                exchange.sendResponseHeaders(500, -1);
            } catch (IOException | RuntimeException ignored) {
                // response already failed; nothing more to do
            }
        }
    }

    private static final class DaemonThreadFactory implements ThreadFactory {
        private final AtomicInteger counter = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            // Threads are numbered from 1 within each factory, so the fixed pool gets
            // leviathan-metrics-1 and leviathan-metrics-2.
            Thread t = new Thread(r, "leviathan-metrics-" + counter.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    }
}
