package world.leviathan.netty;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import world.leviathan.Leviathan;
import world.leviathan.config.LeviathanConfig;
import world.leviathan.fingerprint.SocketFingerprint;

/**
 * Netty-level gate run when the channel becomes active. Channels without an
 * ingress identity are closed; direct (non-forwarded) connections may be
 * rejected by socket fingerprinting. Otherwise the gate removes itself and
 * lets the connection proceed.
 */
@ChannelHandler.Sharable
public final class LeviathanChannelGate extends ChannelInboundHandlerAdapter {

    public static final String NAME = "leviathan-gate";

    public static final LeviathanChannelGate INSTANCE = new LeviathanChannelGate();

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        var core = Leviathan.get();
        if (core == null) {
            // No core available; let the connection through.
            ctx.pipeline().remove(this);
            super.channelActive(ctx);
            return;
        }
        var identity = ctx.channel().attr(ConnectionIdentity.ATTRIBUTE).get();
        // A channel without ingress identity is closed before channelActive propagates.
        if (identity == null) { ctx.close(); return; }
        var addr = identity.player().getAddress();
        if (addr == null) {
            ctx.pipeline().remove(this);
            super.channelActive(ctx);
            return;
        }
        // Socket fingerprinting applies only to direct (non-forwarded) connections.
        LeviathanConfig cfg = core.config();
        // Forwarded connections skip fingerprinting, since the socket belongs to the upstream.
        if (!identity.forwarded()
                && cfg.fingerprintEnabled
                && (!cfg.fingerprintOnlyDuringAttack || core.attack().isUnderAttack())) {
            var verdict = SocketFingerprint.check(ctx.channel(), cfg);
            if (verdict == SocketFingerprint.Verdict.SUSPICIOUS_MSS) {
                core.gate().recordFingerprintReject(addr.getHostAddress());
                // Closing without calling super keeps later handlers from seeing the channel as
                // active.
                ctx.close();
                return;
            }
        }
        // Removing itself first means the gate runs once per channel.
        ctx.pipeline().remove(this);
        super.channelActive(ctx);
    }
}
