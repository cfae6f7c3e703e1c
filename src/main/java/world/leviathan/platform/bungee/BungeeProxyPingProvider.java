/*
 * Answers ping queries by looking a player up by UUID and reading their ping on that player's
 * channel event loop. The returned future is completed on every path. It holds an absent sample
 * when the player is not a UserConnection, when the loop rejects the task, or when the player has
 * disconnected before the task runs. Otherwise it holds the ping and the current time.
 */
package world.leviathan.platform.bungee;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.RejectedExecutionException;

import net.md_5.bungee.UserConnection;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import world.leviathan.abysslink.ProxyPingProvider;

/** Queries a player's ping on that player's Netty event loop. */
public final class BungeeProxyPingProvider implements ProxyPingProvider {
    private final ProxyServer proxy;

    public BungeeProxyPingProvider(ProxyServer proxy) {
        this.proxy = proxy;
    }

    @Override
    public CompletionStage<Sample> query(UUID uuid) {
        CompletableFuture<Sample> result = new CompletableFuture<>();
        ProxiedPlayer player = proxy.getPlayer(uuid);
        // This test also covers an unknown UUID, since a null player is not an instance of
        // UserConnection.
        if (!(player instanceof UserConnection nativePlayer)) {
            result.complete(Sample.absent(uuid));
            return result;
        }
        try {
            // The ping is read inside the task so that it runs on the connection's own thread; the
            // caller gets the future back before the task runs.
            nativePlayer.getCh().getHandle().eventLoop().execute(() -> {
                if (!nativePlayer.isConnected()) {
                    result.complete(Sample.absent(uuid));
                } else {
                    result.complete(new Sample(uuid, nativePlayer.getPing(),
                        System.currentTimeMillis(), true));
                }
            });
        } catch (RejectedExecutionException stopped) {
            // execute throws this once the event loop has shut down, and the player is then
            // reported as absent.
            result.complete(Sample.absent(uuid));
        }
        return result;
    }
}
