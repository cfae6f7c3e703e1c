/*
 * Detects connection floods by counting connections per second and switching an under-attack flag
 * on and off. record() bumps a shared counter from any thread, and tick(), called about once a
 * second, swaps it to zero to get the rate. It enters attack mode when the rate reaches the
 * trigger, and leaves once the rate has stayed below the trigger for the cooldown. Registered
 * callbacks run on the ticking thread and can read the peak rate and duration.
 */
package world.leviathan.attack;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import world.leviathan.config.LeviathanConfig;

/**
 * Tracks inbound connection rate to detect bot floods. When the per-second connection rate
 * reaches a threshold, the proxy is considered "under attack" and stricter verification
 * kicks in.
 */
public final class AttackDetector {

    private final LeviathanConfig config;
    private volatile Supplier<LeviathanConfig> configSource;

    /** Bind a live config source — detection thresholds then follow hot reloads. */
    public void useConfig(Supplier<LeviathanConfig> source) {
        this.configSource = Objects.requireNonNull(source);
    }

    /**
     * Connections counted since the last tick.
     */
    private final AtomicInteger currentSecond = new AtomicInteger();
    private volatile int lastCps = 0;
    private volatile boolean underAttack = false;
    /**
     * Wall-clock time of the first below-trigger tick in the current attack; 0 means no cooldown
     * is running.
     */
    private final AtomicLong belowSince = new AtomicLong(0);

    private volatile int attackPeakCps = 0;
    private volatile long attackStartedAt = 0;

    /**
     * Plain fields read by tick(); they are invoked on whatever thread calls tick().
     */
    private Consumer<AttackDetector> onStart;
    private Consumer<AttackDetector> onEnd;

    public AttackDetector(LeviathanConfig config) {
        this.config = config;
    }

    public void onAttackStart(Consumer<AttackDetector> cb) {
        this.onStart = cb;
    }

    public void onAttackEnd(Consumer<AttackDetector> cb) {
        this.onEnd = cb;
    }

    /** Record one inbound connection. Cheap; call from any thread. */
    public void record() {
        currentSecond.incrementAndGet();
    }

    /** Call once per second from the scheduler. */
    public void tick() {
        LeviathanConfig c = configSource == null ? config : configSource.get();
        // getAndSet takes the count and resets it in one atomic step, so a concurrent record()
        // lands in this second or the next and is never lost.
        int cps = currentSecond.getAndSet(0);
        lastCps = cps;

        if (!underAttack) {
            if (cps >= c.attackTriggerCps) {
                underAttack = true;
                attackStartedAt = System.currentTimeMillis();
                attackPeakCps = cps;
                belowSince.set(0);
                // Start time and peak are already set here, so the callback can read them.
                if (onStart != null) onStart.accept(this);
            }
        } else {
            if (cps > attackPeakCps) attackPeakCps = cps;
            if (cps < c.attackTriggerCps) {
                long bs = belowSince.get();
                // Example: trigger 500, cooldown 10 s. The first tick below 500 sets the mark, and
                // the attack ends on the first later low tick at least 10 s after it. Any tick at
                // 500 or more in between clears the mark (see the else branch).
                if (bs == 0) {
                    belowSince.set(System.currentTimeMillis());
                } else if (System.currentTimeMillis() - bs >= c.attackCooldownSeconds * 1000L) {
                    underAttack = false;
                    // onEnd runs before peak and start time are reset, so the callback still sees
                    // the final peak and duration.
                    if (onEnd != null) onEnd.accept(this);
                    attackPeakCps = 0;
                    attackStartedAt = 0;
                }
            } else {
                belowSince.set(0);
            }
        }
    }

    public boolean isUnderAttack() {
        return underAttack;
    }


    public int currentCps() {
        return lastCps;
    }


    public int attackPeakCps() {
        return attackPeakCps;
    }


    public long attackDurationMs() {
        // Reads 0 outside an attack because the start time is reset to 0 when an attack ends.
        return attackStartedAt == 0 ? 0 : System.currentTimeMillis() - attackStartedAt;
    }

    /**
     * Whether stricter verification is active right now.
     */
    public boolean hardened() {
        LeviathanConfig c = configSource == null ? config : configSource.get();
        return underAttack && c.hardenOnAttack;
    }
}
