/*
 * Admits at most budget calls per window of 1,000,000,000 clock units. The budget can afterwards
 * only be lowered, and the count is kept, so lowering it below spent refuses calls until the
 * window resets.
 */
package world.leviathan.cluster;

import java.util.function.LongSupplier;

public final class OriginAdmission {
    private final LongSupplier clock;
    private int budget;
    private int spent;
    private long start;
    public OriginAdmission(int budget,LongSupplier clock){if(budget<1)throw new IllegalArgumentException("Positive budget required");this.budget=budget;this.clock=clock;start=clock.getAsLong();}
    /**
     * The window restarts at the first call past its end rather than on a fixed grid. For example,
     * with budget 2, calls at 0, 5 and 9 admit two and refuse one.
     */
    public synchronized boolean tryAcquire(){long now=clock.getAsLong();if(now-start>=1_000_000_000L){start=now;spent=0;}if(spent>=budget)return false;spent++;return true;}
    public synchronized void updateBudget(int value){if(value<1||value>budget)throw new IllegalArgumentException("Budget increases require restart");budget=value;}
    public synchronized int budget(){return budget;}
}
