/*
 * Counters for AbyssLink events, kept in LongAdders so concurrent increments stay cheap and
 * rendered as Prometheus text lines.
 */
package world.leviathan.abysslink;

import java.util.concurrent.atomic.LongAdder;

public final class AbyssLinkMetrics {
    public final LongAdder accepted = new LongAdder();
    public final LongAdder rejected = new LongAdder();
    public final LongAdder frames = new LongAdder();
    public final LongAdder timeouts = new LongAdder();
    public final LongAdder backpressure = new LongAdder();
    public final LongAdder threats = new LongAdder();

    /**
     * The caller supplies the session gauge, since these counters do not track live sessions. Each
     * sum is read separately, so the lines are not one consistent snapshot under concurrent
     * updates. Example line: leviathan_abysslink_accepted_total 3.
     */
    public String prometheus(int active) {
        return "leviathan_abysslink_sessions " + active + "\n"
                + "leviathan_abysslink_accepted_total " + accepted.sum() + "\n"
                + "leviathan_abysslink_rejected_total " + rejected.sum() + "\n"
                + "leviathan_abysslink_frames_total " + frames.sum() + "\n"
                + "leviathan_abysslink_timeouts_total " + timeouts.sum() + "\n"
                + "leviathan_abysslink_backpressure_total " + backpressure.sum() + "\n"
                + "leviathan_abysslink_advisory_threats_total " + threats.sum() + "\n";
    }
}
