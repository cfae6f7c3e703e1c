/*
 * Screens a channel's raw byte frames until the channel's PASSED attribute is TRUE, and closes the
 * channel when a configured limit is broken. The configuration is fetched from the supplier on
 * each read and each deadline check. A null configuration or a set PASSED flag makes the handler
 * remove itself and let traffic through unchanged. A task started in handlerAdded reschedules
 * itself and closes the channel once the login deadline has run out. channelRead applies the same
 * deadline, then limits on frame size, total bytes, bytes and packets per tick, and average rate.
 * All counters are plain instance fields, so each channel needs its own instance.
 */
package world.leviathan.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import world.leviathan.Leviathan;
import world.leviathan.config.LeviathanConfig;

public final class LeviathanFrameGuard extends ChannelInboundHandlerAdapter {
    public static final String NAME = "leviathan-frameguard";

    /**
     * Only read here: once TRUE, the next read or deadline check removes the guard.
     */
    public static final AttributeKey<Boolean> PASSED = AttributeKey.valueOf("leviathan:passed");

    /**
     * Fixed at construction rather than at handlerAdded, and used by both the deadline and the
     * average-rate check.
     */
    private final long startNanos = System.nanoTime();

    private long packetCount;
    private long byteCount;

    /**
     * Wall-clock start of the current tick window, reset lazily by channelRead once frameTickMs
     * has passed.
     */
    private long tickStart = System.currentTimeMillis();
    private int tickPackets;
    private int tickBytes;

    private ScheduledFuture<?> deadlineTask;
    private final Supplier<LeviathanConfig> configuration;
    /**
     * Long.MAX_VALUE means no deadline. The budget only shrinks, so a later configuration with a
     * longer or zero deadline cannot extend it.
     */
    private long deadlineBudgetNanos = Long.MAX_VALUE;

    /**
     * The default supplier yields null before Leviathan has booted, which makes the guard detach.
     */
    public LeviathanFrameGuard() {
        this(() -> Leviathan.get() == null ? null : Leviathan.get().config());
    }

    public LeviathanFrameGuard(Supplier<LeviathanConfig> configuration) {
        this.configuration = configuration;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        monitorDeadline(ctx);
    }

    /**
     * Tightens the budget from the current configuration, then closes the channel if the elapsed
     * time has reached it. Returns false after closing so callers stop handling.
     */
    private boolean deadlineAllows(ChannelHandlerContext ctx, LeviathanConfig cfg) {
        if (cfg.packetGuardEnabled && cfg.loginDeadlineMs > 0L) {
            deadlineBudgetNanos = Math.min(deadlineBudgetNanos, TimeUnit.MILLISECONDS.toNanos(cfg.loginDeadlineMs));
        }
        if (cfg.packetGuardEnabled && System.nanoTime() - startNanos >= deadlineBudgetNanos) {
            ctx.close();
            return false;
        }
        return true;
    }

    /**
     * The field is cleared first because the task being run is the one stored there, so nothing is
     * left to cancel. The next check normally runs in 100 ms, or sooner when the deadline is near.
     * For example, with a 5000 ms budget and 4950 ms elapsed, the delay is min(100, 50) = 50.
     * Under 1 ms remaining converts to 0 and is raised to 1.
     */
    private void monitorDeadline(ChannelHandlerContext ctx) {
        deadlineTask = null;
        if (passed(ctx)) { detach(ctx); return; }
        LeviathanConfig cfg = configuration.get();
        if (cfg == null) { detach(ctx); return; }
        if (!deadlineAllows(ctx, cfg)) return;
        long delay = 100L;
        if (cfg.packetGuardEnabled && deadlineBudgetNanos != Long.MAX_VALUE) {
            delay = Math.max(1L, Math.min(delay, TimeUnit.NANOSECONDS.toMillis(deadlineBudgetNanos - (System.nanoTime() - startNanos))));
        }
        deadlineTask = ctx.executor().schedule(() -> monitorDeadline(ctx), delay, TimeUnit.MILLISECONDS);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (passed(ctx)) { detach(ctx); ctx.fireChannelRead(msg); return; }
        LeviathanConfig cfg = configuration.get();
        if (cfg == null) { detach(ctx); ctx.fireChannelRead(msg); return; }
        // The frame is dropped after the close, so it is released here.
        if (!deadlineAllows(ctx, cfg)) { ReferenceCountUtil.release(msg); return; }

        // Messages that are not ByteBuf skip every check and are forwarded.
        if (msg instanceof ByteBuf buf) {
            int size = buf.readableBytes();
            // Counted even while the guard is disabled, so a later enable includes earlier
            // traffic.
            packetCount++;
            byteCount += size;

            if (!cfg.packetGuardEnabled) {
                ctx.fireChannelRead(msg);
                return;
            }

            // A limit of zero or less switches its check off, here and below.
            if (cfg.maxFrameBytes > 0 && size > cfg.maxFrameBytes) {
                buf.release();
                ctx.close();
                return;
            }
            if (cfg.maxLoginBytes > 0 && byteCount > cfg.maxLoginBytes) {
                buf.release();
                ctx.close();
                return;
            }

            // Uses fixed windows. For example, with frameTickMs 50 and maxPacketsPerTick 20, the
            // 21st frame within 50 ms of the window start closes the channel.
            if (cfg.frameTickMs > 0) {
                long now = System.currentTimeMillis();
                if (now - tickStart >= cfg.frameTickMs) {
                    tickStart = now;
                    tickPackets = 0;
                    tickBytes = 0;
                }
                tickPackets++;
                tickBytes += size;
                if ((cfg.maxPacketsPerTick > 0 && tickPackets > cfg.maxPacketsPerTick)
                        || (cfg.maxBytesPerTick > 0 && tickBytes > cfg.maxBytesPerTick)) {
                    buf.release();
                    ctx.close();
                    return;
                }
            }

            if (cfg.maxPacketsPerSecond > 0) {
                // The rate is averaged over the whole lifetime, with a 1 ms floor so the division
                // never uses zero. The first 8 packets are exempt, so one early burst does not
                // trip it. For example, 9 packets in 0.05 s give 180 per second, which closes the
                // channel when the limit is 100.
                double seconds = Math.max((System.nanoTime() - startNanos) / 1_000_000_000.0D, 0.001D);
                double pps = packetCount / seconds;
                if (packetCount > 8 && pps > cfg.maxPacketsPerSecond) {
                    buf.release();
                    ctx.close();
                    return;
                }
            }
        }

        ctx.fireChannelRead(msg);
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        // Stops the deadline task however the handler leaves the pipeline.
        cancelDeadline();
    }

    private boolean passed(ChannelHandlerContext ctx) {
        return Boolean.TRUE.equals(ctx.channel().attr(PASSED).get());
    }

    private void detach(ChannelHandlerContext ctx) {
        cancelDeadline();
        // Checked first because pipeline.remove throws when the handler is no longer present.
        if (ctx.pipeline().context(this) != null) ctx.pipeline().remove(this);
    }

    private void cancelDeadline() {
        if (deadlineTask != null) {
            deadlineTask.cancel(false);
            deadlineTask = null;
        }
    }
}
