/*
 * Exercises the shared updater thread: how series join and leave it, the externally cycled mode in
 * which only cycleNow runs an update, the timed mode, and the static helpers that pick the
 * thread's delay and the next period boundary. The Counter stub counts calls to
 * updatePeriodicAggregates and reports a fixed interval. Each test gets a fresh thread, because
 * halt ends the current one and instance then builds another.
 */
package com.valbevan.apm.metro.api;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class AggregateUpdaterThreadTest {

    private static class Counter implements IPeriodicallyUpdatable {
        final AtomicInteger updates = new AtomicInteger();
        final long interval;

        Counter(long interval) {
            this.interval = interval;
        }

        @Override
        public long getUpdateInterval() {
            return interval;
        }

        @Override
        public void updatePeriodicAggregates() {
            updates.incrementAndGet();
        }
    }

    /**
     * Clearing the property before halting keeps the externally cycled mode from carrying over
     * into the next test's thread.
     */
    @After
    public void haltTheThread() {
        System.clearProperty(IConstants.CONFIG_EXTERNAL_CYCLE);
        AggregateUpdaterThread.instance().halt();
    }

    @Test
    public void tracksASeriesThatUsesItUntilTheSeriesCloses() {
        NumericSeries series = new NumericSeries("updater.series", "n", "n", "", "");
        series.setUseUpdaterThread(true);
        series.enableNumericAggregators();
        assertTrue(AggregateUpdaterThread.instance().isTracked(series));
        series.close();
        assertFalse(AggregateUpdaterThread.instance().isTracked(series));
    }

    @Test
    public void externallyCycledThreadUpdatesOncePerCycleNowAndHaltEndsIt() throws Exception {
        System.setProperty(IConstants.CONFIG_EXTERNAL_CYCLE, "true");
        AggregateUpdaterThread thread = AggregateUpdaterThread.instance();
        Counter counter = new Counter(5);
        thread.addSeries(counter);
        // The pause shows that in this mode the thread does not update by itself: cycleNow adds
        // exactly one update, and a second pause adds none.
        Thread.sleep(100);
        int before = counter.updates.get();
        thread.cycleNow();
        assertEquals(before + 1, counter.updates.get());
        Thread.sleep(100);
        assertEquals(before + 1, counter.updates.get());

        thread.halt();
        assertFalse(thread.isAlive());
        assertFalse(thread.isTracked(counter));
        // After halt the thread is dead and has dropped its series, and instance hands out a new
        // thread.
        assertNotSame(thread, AggregateUpdaterThread.instance());
    }

    @Test
    public void cycleNowCalledByTwoThreadsReturnsInBoth() throws Exception {
        System.setProperty(IConstants.CONFIG_EXTERNAL_CYCLE, "true");
        final AggregateUpdaterThread thread = AggregateUpdaterThread.instance();
        thread.addSeries(new Counter(5) {
            @Override
            public void updatePeriodicAggregates() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        // The second caller starts while the first is inside a 100 ms update, and both must return
        // within the 2 s joins. Daemon threads keep a stuck caller from holding the JVM open.
        Thread first = new Thread(thread::cycleNow);
        Thread second = new Thread(thread::cycleNow);
        first.setDaemon(true);
        second.setDaemon(true);
        first.start();
        Thread.sleep(50);
        second.start();
        first.join(2000);
        second.join(2000);
        assertFalse(first.isAlive());
        assertFalse(second.isAlive());
    }

    @Test
    public void timedThreadUpdatesItsSeries() throws Exception {
        Counter counter = new Counter(5);
        AggregateUpdaterThread.instance().addSeries(counter);
        long end = System.currentTimeMillis() + 3000;
        // Polls for up to 3 s until two timed updates have happened, rather than sleeping for a
        // fixed time.
        while (counter.updates.get() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(counter.updates.get() >= 2);
    }

    @Test
    public void delayIsTheHighestCommonFactorOfTheIntervals() {
        // The delay is the highest common factor of the intervals, or 1000 when no series is
        // tracked. Worked: gcd(4000, 6000) = 2000 and gcd(2000, 3000, 5000) = 1000.
        assertEquals(1000, AggregateUpdaterThread.calculateHCFDelayTime(new HashSet<IPeriodicallyUpdatable>()));
        assertEquals(3000, AggregateUpdaterThread.calculateHCFDelayTime(set(3000)));
        assertEquals(2000, AggregateUpdaterThread.calculateHCFDelayTime(set(4000, 6000)));
        assertEquals(1000, AggregateUpdaterThread.calculateHCFDelayTime(set(2000, 3000, 5000)));
    }

    private static Set<IPeriodicallyUpdatable> set(long... intervals) {
        Set<IPeriodicallyUpdatable> set = new HashSet<>();
        for (long interval : intervals) {
            set.add(new Counter(interval));
        }
        return set;
    }

    @Test
    public void nextInvocationIsTheNextBoundaryOfThePeriod() {
        long before = System.currentTimeMillis();
        long next = AggregateUpdaterThread.getTimeOfNextInvocation(60000).getTime();
        // The next invocation lies after now, at most one period ahead, and falls on a whole
        // second.
        assertTrue(next > before && next <= System.currentTimeMillis() + 60000);
        assertEquals(0, next % 1000);
    }
}
