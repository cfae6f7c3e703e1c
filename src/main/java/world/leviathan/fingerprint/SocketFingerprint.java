package world.leviathan.fingerprint;

import io.netty.channel.Channel;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.epoll.EpollTcpInfo;

import world.leviathan.config.LeviathanConfig;

/**
 * Socket-level fingerprint check (Linux epoll only, degrades gracefully elsewhere).
 *
 * <p>Reads TCP_INFO from an accepted epoll channel and flags connections whose MSS
 * (Maximum Segment Size) lies outside the configured band between
 * {@code fingerprintMinMss} and {@code fingerprintMaxMss}.
 *
 * <p>Channels on other transports, or where TCP_INFO cannot be read, always pass.
 */
public final class SocketFingerprint {

    private SocketFingerprint() {}

    public enum Verdict {
        /** MSS within the configured band, or TCP_INFO unavailable. Pass through. */
        OK,
        /** Socket has implausible MSS; treat as suspicious. */
        SUSPICIOUS_MSS
    }

    /** Per-connection MSS check via TCP_INFO. */
    public static Verdict check(Channel channel, LeviathanConfig cfg) {
        if (!cfg.fingerprintEnabled) return Verdict.OK;

        if (channel instanceof EpollSocketChannel epoll) {
            try {
                EpollTcpInfo info = epoll.tcpInfo();
                if (info == null) return Verdict.OK;
                if (cfg.fingerprintDetectSuspiciousMss) {
                    // Prefer the send MSS, which the kernel takes from the MSS option of the
                    // client's SYN; the receive MSS holds only the kernel's 536 default until
                    // data arrives. A value of 0 is never judged.
                    long mss = info.sndMss();
                    // Fallback only when the send MSS is zero or negative.
                    if (mss <= 0) mss = info.rcvMss();
                    // Bounds are inclusive; with min 536 and max 1460, 536 and 1460 pass while 535
                    // is flagged.
                    if (mss > 0 && (mss < cfg.fingerprintMinMss || mss > cfg.fingerprintMaxMss)) {
                        return Verdict.SUSPICIOUS_MSS;
                    }
                }
            } catch (Throwable ignored) {
                // TCP_INFO not supported on this kernel / Netty build -- skip silently
            }
            return Verdict.OK;
        }
        return Verdict.OK;
    }
}
