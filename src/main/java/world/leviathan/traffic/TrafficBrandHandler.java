/*
 * Replaces each outbound brand message with a traffic label and keeps that label current. `write`
 * asks the subclass whether a message is a brand packet. If it is, the handler stores a cleaned
 * backend brand, writes a label built by `render` in its place, and releases the original. The
 * first replacement starts a two-second repeating task that samples `TrafficStats` and writes a
 * fresh label. The task stops when the channel is inactive, when the handler is removed, or when
 * the task itself finds the channel closed.
 */
package world.leviathan.traffic;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.util.ReferenceCountUtil;

import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Replaces outgoing brand packets with a Tx/Rx rate label (plus the backend brand, if any) and
 * refreshes it every two seconds while the channel is active.
 */
public abstract class TrafficBrandHandler extends ChannelDuplexHandler {
    public static final String NAME = "leviathan-traffic-brand";

    private String backend;
    private ScheduledFuture<?> refresh;

    /**
     * Returns the brand text carried by msg, or null when msg is not a brand packet; null makes
     * write forward the message untouched.
     */
    protected abstract String brand(Object msg);

    protected abstract Object packet(String value);

    /**
     * Uses binary units; 1536 is at least 1024 but below 1024*1024, so it prints "1.5 KiB/s".
     */
    public static String formatRate(double bytesPerSecond) {
        if (bytesPerSecond < 1024) return String.format(Locale.ROOT, "%.0f B/s", bytesPerSecond);
        if (bytesPerSecond < 1024 * 1024) return String.format(Locale.ROOT, "%.1f KiB/s", bytesPerSecond / 1024);
        if (bytesPerSecond < 1024 * 1024 * 1024) return String.format(Locale.ROOT, "%.1f MiB/s", bytesPerSecond / (1024 * 1024));
        return String.format(Locale.ROOT, "%.1f GiB/s", bytesPerSecond / (1024 * 1024 * 1024));
    }

    /**
     * Example: "BungeeCord <- Paper (Velocity)" loses everything through " <- " to give "Paper
     * (Velocity)", then the suffix, giving "Paper". A blank result becomes null.
     */
    public static String stripProxyLabel(String value) {
        if (value == null) return null;
        int arrow = value.indexOf(" <- ");
        if (arrow >= 0 && value.startsWith("BungeeCord")) value = value.substring(arrow + 4);
        int paren = value.lastIndexOf(" (Velocity)");
        if (paren >= 0) value = value.substring(0, paren);
        return value.trim().isEmpty() ? null : value.trim();
    }

    private String render(ChannelHandlerContext ctx) {
        TrafficStats stats = TrafficStats.get(ctx.channel());
        return "Leviathan Tx " + formatRate(stats.txPerSecond())
                + " Rx " + formatRate(stats.rxPerSecond())
                + (backend == null ? "" : " <- " + backend);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        String value = brand(msg);
        if (value == null) {
            super.write(ctx, msg, promise);
            return;
        }
        value = stripProxyLabel(value);
        if (value == null) {
            backend = null;
        } else {
            // Replace control characters and cap the backend label at 160 characters.
            backend = value.replaceAll("[\\p{Cntrl}]", " ");
            if (backend.length() > 160) backend = backend.substring(0, 160);
        }
        Object replacement = packet(render(ctx));
        // The original message is not forwarded, so it is released here; a reference-counted
        // buffer would otherwise never be freed.
        ReferenceCountUtil.release(msg);
        ctx.write(replacement, promise);
        // Only the first brand packet schedules the refresh; later ones just update backend for
        // the next render.
        if (refresh == null) resume(ctx);
    }

    private void resume(ChannelHandlerContext ctx) {
        // The task runs on the handler's executor, the same one that calls write, so backend and
        // refresh need no locking.
        refresh = ctx.executor().scheduleAtFixedRate(() -> {
            if (!ctx.channel().isActive()) {
                cancel();
                return;
            }
            // Sampling first makes the label show rates over the roughly two seconds since the
            // previous tick.
            TrafficStats.get(ctx.channel()).sample();
            ctx.writeAndFlush(packet(render(ctx)));
        }, 2, 2, TimeUnit.SECONDS);
    }

    private void cancel() {
        if (refresh != null) {
            refresh.cancel(false);
            refresh = null;
        }
    }

    @Override public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        cancel();
        super.channelInactive(ctx);
    }

    /**
     * Without this the task would keep writing labels through a context whose handler has left the
     * pipeline.
     */
    @Override public void handlerRemoved(ChannelHandlerContext ctx) { cancel(); }
}
