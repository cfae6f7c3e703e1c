/*
 * Builds the TLS server context for AbyssLink and decides whether a connected peer may claim a
 * given node name. serverContext is used once when the server starts. authenticate requires a
 * successful TLS handshake and compares the SHA-256 digest of the peer's leaf certificate with the
 * pin configured for that node. In plaintext development mode it instead accepts only loopback
 * peers whose pin is the development marker.
 */
package world.leviathan.abysslink;

import io.netty.channel.Channel;
import io.netty.handler.ssl.ClientAuth;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.SslHandler;
import io.netty.handler.ssl.SslProvider;

import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.HexFormat;

public final class AbyssLinkAuthenticator {
    private final AbyssLinkConfig config;

    public AbyssLinkAuthenticator(AbyssLinkConfig config) {
        this.config = config;
    }

    /**
     * Returns null in plaintext development mode, which AbyssLinkServer.start treats as no TLS
     * handler. Otherwise it requires a client certificate that chains to the configured trust
     * certificate, and it allows only TLS 1.3 and 1.2.
     */
    public SslContext serverContext() throws Exception {
        if (config.plaintextDevelopment()) {
            return null;
        }
        return SslContextBuilder
                .forServer(config.certificate().toFile(), config.privateKey().toFile())
                .sslProvider(SslProvider.JDK)
                .trustManager(config.trustCertificate().toFile())
                .clientAuth(ClientAuth.REQUIRE)
                .protocols("TLSv1.3", "TLSv1.2")
                .build();
    }

    public boolean authenticate(Channel channel, String node) {
        String pin = config.trustedIdentities().get(node);
        if (pin == null) {
            return false;
        }
        // Without TLS there is no certificate to pin. The node is accepted only from a loopback
        // address, and only when its pin is the literal marker that AbyssLinkConfig.parse permits
        // solely in plaintext mode.
        if (config.plaintextDevelopment()) {
            return channel.remoteAddress() instanceof InetSocketAddress remote
                    && remote.getAddress().isLoopbackAddress()
                    && pin.equals("loopback-development");
        }

        SslHandler ssl = channel.pipeline().get(SslHandler.class);
        // A missing SslHandler, or a handshake that has not completed successfully, yields false
        // before any session data is read.
        if (ssl == null || !ssl.handshakeFuture().isSuccess()) {
            return false;
        }
        try {
            // A valid pin is 64 hex characters, which decode to 32 bytes, the size of a SHA-256
            // digest of the certificate's encoded form. isEqual compares the two arrays in
            // constant time, and any parse or session failure ends in false.
            byte[] expected = HexFormat.of().parseHex(pin);
            byte[] actual = MessageDigest.getInstance("SHA-256")
                    .digest(ssl.engine().getSession().getPeerCertificates()[0].getEncoded());
            return MessageDigest.isEqual(expected, actual);
        } catch (Exception failure) {
            return false;
        }
    }
}
