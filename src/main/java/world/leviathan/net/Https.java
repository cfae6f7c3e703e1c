/*
 * Wraps one shared JDK HttpClient for blocking GET and JSON POST calls that return the status and
 * body text. Both public methods build a request and hand it to send(), which adds the caller's
 * headers and a 10-second request timeout; the client limits connecting to 5 seconds.
 */
package world.leviathan.net;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Map;

/** Small blocking HTTPS helper for the provider lookups and the webhook. */
public final class Https {
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(10);

    private Https() {}

    /** Status code and body text of one exchange. */
    public static final class Response {
        public final int status;
        public final String body;

        Response(int status, String body) {
            this.status = status;
            this.body = body;
        }

        /**
         * Only 2xx counts, so 204 is ok and 301 is not.
         */
        public boolean ok() {
            return status >= 200 && status < 300;
        }
    }

    public static Response get(String url, Map<String, String> headers) throws IOException, InterruptedException {
        return send(HttpRequest.newBuilder(URI.create(url)).GET(), headers);
    }

    public static Response postJson(String url, String json, Map<String, String> headers)
            throws IOException, InterruptedException {
        return send(HttpRequest.newBuilder(URI.create(url))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(json)), headers);
    }

    private static Response send(HttpRequest.Builder request, Map<String, String> headers)
            throws IOException, InterruptedException {
        // Headers are added, not replaced, so a caller's Content-Type becomes a second value; the
        // map must not be null.
        headers.forEach(request::header);
        // Blocks the caller; a timeout or network failure throws IOException, while a non-2xx
        // status is returned normally.
        HttpResponse<String> response = CLIENT.send(request.timeout(REQUEST_TIMEOUT).build(),
                HttpResponse.BodyHandlers.ofString());
        return new Response(response.statusCode(), response.body());
    }
}
