/*
 * Stand-in for the proxycheck.io and IPHub reputation APIs, outside services this project cannot
 * reach: a small HTTPS server that answers both APIs' request shapes from a file of flagged
 * addresses (one per line) and refuses requests without the key it was given. The project's code
 * names the providers' hosts, so map proxycheck.io and v2.api.iphub.info to this machine with
 * -Djdk.net.hosts.file and trust the server's certificate.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ReputationApiServer {
    private static final Logger LOG = Logger.getLogger("ReputationApiServer");

    private final HttpsServer server;
    private final String key;
    private final Path flagged;

    private ReputationApiServer(HttpsServer server, String key, Path flagged) {
        this.server = server;
        this.key = key;
        this.flagged = flagged;
    }

    /** Starts on {@code bind} with the PKCS12 key store's certificate. */
    public static ReputationApiServer start(InetSocketAddress bind, Path keyStore, char[] password, String key, Path flagged)
            throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keyStore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(bind, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        ReputationApiServer api = new ReputationApiServer(server, key, flagged);
        server.createContext("/", api::answer);
        server.start();
        return api;
    }

    private void answer(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            int status;
            String body;
            if (path.startsWith("/v2/")) {
                String ip = path.substring(4);
                // Requests without the key get 401 here, though proxycheck.io also answers a
                // limited number of queries made with no key at all.
                boolean keyed = query != null && Arrays.asList(query.split("&")).contains("key=" + key);
                status = keyed ? 200 : 401;
                body = keyed ? "{\"status\":\"ok\",\"" + ip + "\":{\"proxy\":\"" + (flagged(ip) ? "yes" : "no") + "\"}}"
                        : "{\"status\":\"denied\",\"message\":\"Invalid API key.\"}";
            } else if (path.startsWith("/ip/")) {
                String ip = path.substring(4);
                boolean keyed = key.equals(exchange.getRequestHeaders().getFirst("X-Key"));
                status = keyed ? 200 : 403;
                // Replies carry only ip and block, and block is only 0 or 1; IPHub's replies also
                // include country, ASN and ISP fields and can give block 2.
                body = keyed ? "{\"ip\":\"" + ip + "\",\"block\":" + (flagged(ip) ? 1 : 0) + "}" : "{\"error\":\"Invalid API key\"}";
            } else {
                status = 404;
                body = "{}";
            }
            LOG.info("[stand-in api] GET " + path + " -> " + status + " " + body);
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    private boolean flagged(String ip) throws IOException {
        return Files.readAllLines(flagged).stream().map(String::trim).anyMatch(ip::equals);
    }

    public void stop() {
        server.stop(0);
    }

    /** {@code host:port key-store.p12 password api-key flagged.txt} */
    public static void main(String[] args) throws Exception {
        int colon = args[0].lastIndexOf(':');
        start(new InetSocketAddress(args[0].substring(0, colon), Integer.parseInt(args[0].substring(colon + 1))),
                Path.of(args[1]), args[2].toCharArray(), args[3], Path.of(args[4]));
        LOG.info("[stand-in api] listening on " + args[0]);
    }
}
