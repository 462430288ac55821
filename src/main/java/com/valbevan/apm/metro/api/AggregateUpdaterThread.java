package com.valbevan.apm.metro.api;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * A simple thread to update series and aggregates
 * <p>Once created it will sleep for period calculated
 * until either invoked or interrupted
 */
public final class AggregateUpdaterThread extends Thread {
    public static final String THREAD_NAME = "Intergral APM - Metro - Series Aggregate Updater Thread";
    private static final int HALT_SLEEP_DELAY = 2000;
    private static final int COUNTDOWN_LATCH_BARRIER_CHECK_DELAY = 20;
    private static final int DEFAULT_SLEEP_TIME = 1000;

    /**
     * Creates and starts the single daemon updater on first use. It locks the class, as halt()
     * does, so a halt and a new instance cannot interleave.
     */
    public static synchronized AggregateUpdaterThread instance() {
        if (getInstance() == null) {
            setInstance(new AggregateUpdaterThread());
            getInstance().start();
            setUpdaterThread(getInstance());
        }
        return getInstance();
    }

    private Set<IPeriodicallyUpdatable> updatableSeries = new HashSet<IPeriodicallyUpdatable>();
    private long sleepTime = DEFAULT_SLEEP_TIME;
    private static Thread updaterThread;
    /**
     * volatile so the run loop sees a halt requested from another thread.
     */
    private volatile boolean halt = false;

    private static AggregateUpdaterThread instance;
    private static boolean warningOutput = false;
    private CountDownLatch cdl;
    private final Object cycleLock = new Object();

    private AggregateUpdaterThread() {
        super();
        setName(THREAD_NAME);
        setDaemon(true);
    }

    /**
     * Once added a {@link com.valbevan.apm.metro.api.Series} will be updated periodically
     */
    public void addSeries(IPeriodicallyUpdatable series) {
        if (updatableSeries.contains(series)) {
            return;
        }
        // Waking the thread makes it update every series at once. In timed mode an interrupted
        // sleep falls through to updateSeries.
        synchronized (updatableSeries) {
            updatableSeries.add(series);

            //reset the sleep time
            sleepTime = DEFAULT_SLEEP_TIME;

            if (getUpdaterThread() != null) {
                getUpdaterThread().interrupt();
            }
        }
    }

    /**
     * Calculate the length of each period to be invoked in milliseconds.
     * <p>If active updatables is empty a default of 1 second will be returned, expected usage
     * would be to invoke on startup without any updatables.
     *
     * @param activeSeriesUpdatables a {@link java.util.Set Set} of <code>IPeriodicallyUpdateable</code> object
     * @return a positive number of milliseconds.
     */
    public static long calculateHCFDelayTime(Set<IPeriodicallyUpdatable>  activeSeriesUpdatables ) {
        // Picks the greatest common divisor of all intervals, so one tick lands on every series'
        // period. Example: 2000, 3000 and 5000 give 1000; 4000 and 6000 give 2000. An empty set
        // gives 1000.
        synchronized ( activeSeriesUpdatables ) {

            long nextWait = 0;

            IPeriodicallyUpdatable[]  seriesArr = activeSeriesUpdatables.toArray( new IPeriodicallyUpdatable[activeSeriesUpdatables.size()] );
            if (activeSeriesUpdatables.size() == 0) {
                nextWait = DEFAULT_SLEEP_TIME;
            } else if (activeSeriesUpdatables.size() == 1) {
                nextWait = seriesArr[0].getUpdateInterval();
            } else if (activeSeriesUpdatables.size() == 2) {
                nextWait = BigInteger.valueOf(seriesArr[0].getUpdateInterval()).gcd(
                    BigInteger.valueOf(seriesArr[1].getUpdateInterval())).longValue();
            } else {
                BigInteger currentGcd = BigInteger.valueOf(seriesArr[0].getUpdateInterval()).gcd(
                    BigInteger.valueOf(seriesArr[1].getUpdateInterval()));
                for (int i = 2; i < seriesArr.length; i++) {
                    currentGcd = BigInteger.valueOf(seriesArr[i].getUpdateInterval()).gcd(currentGcd);
                }
                nextWait = currentGcd.longValue();
            }

            return  nextWait;
        }
    }

    /**
     * Once removed the series is no longer periodically updated
     */
    public void removeSeries(IPeriodicallyUpdatable series) {
        synchronized (updatableSeries) {
            updatableSeries.remove(series);
        }
    }

    @Override
    public void run() {
        checkAndOutputCycleWarning();
        // Two modes. The external-cycle property is read on every pass, so switching it takes
        // effect on the next loop.
        while (!halt) {
            if (Boolean.getBoolean(IConstants.CONFIG_EXTERNAL_CYCLE)) {
                // Polls every 20 ms until cycleNow() installs a fresh latch. A count of 0 means
                // the last requested cycle has already run.
                while (cdl == null || cdl.getCount() == 0) {
                    try {
                        Thread.sleep(COUNTDOWN_LATCH_BARRIER_CHECK_DELAY);
                    } catch (InterruptedException e) {
                        if (halt) {
                            return;
                        }
                    }
                }
                updateSeries();
                // Releases the caller blocked in cycleNow() only after all series have been
                // updated.
                cdl.countDown();
            } else {
                long timeOfNextInvocation = AggregateUpdaterThread.getTimeOfNextInvocation(sleepTime).getTime();
                // Clamped at zero because the clock is read again after the boundary is computed,
                // and Thread.sleep rejects negative values.
                long dt = Math.max(0, timeOfNextInvocation - System.currentTimeMillis());
                try {
                    Thread.sleep(dt);
                } catch (InterruptedException e) {
                    // An interrupt without a halt is a request for an immediate update, not an
                    // exit.
                    if (halt) {
                        return;
                    }
                }
                updateSeries();
            }
        }
    }

    private void checkAndOutputCycleWarning() {
        if (!alreadyOutputWarning() && Boolean.getBoolean(IConstants.CONFIG_EXTERNAL_CYCLE)) {
            System.out.printf("[%s] %s\n", getName(),
                "Warning:  the updater thread must be cycled externally by calling cycleNow(). This message will not appear again.");
            setAlreadyOutputWarning(true);
        }
    }

    /**
     * Invoke each periodic update
     */
    private void updateSeries() {
        synchronized (updatableSeries) {
            for (IPeriodicallyUpdatable series : updatableSeries) {
                series.updatePeriodicAggregates();
            }
        }
    }

    public void cycleNow() {
        if (Boolean.getBoolean(IConstants.CONFIG_EXTERNAL_CYCLE)) {
            // Blocks the caller until the updater thread completes one cycle. Callers take turns,
            // so none replaces a latch another still waits on. An interrupt ends the wait early
            // and stays set.
            synchronized (cycleLock) {
                cdl = new CountDownLatch(1);
                try {
                    cdl.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        } else {
            if (getUpdaterThread() != null) {
                getUpdaterThread().interrupt();
            }
        }
    }

    /**
     * Stop the thread and recover all resources.
     * <p> Blocks a maximum of 2 seconds for the current interrupt to catch lock if needed
     */
    public void halt() {
        synchronized (AggregateUpdaterThread.class) {
            // Set before interrupting, so the woken thread exits instead of running another
            // update.
            halt = true;
            if (getUpdaterThread() != null) {
                getUpdaterThread().interrupt();

                try {
                    // Waits at most 2 seconds. Instance and thread are then cleared, so the next
                    // instance() call starts a new thread.
                    getUpdaterThread().join(HALT_SLEEP_DELAY);
                } catch (InterruptedException iex) {
                    //ignored
                }
            }
            updatableSeries.clear();
            setInstance(null);
            setUpdaterThread(null);
        }
    }

    public long getInterval() {
        return sleepTime;
    }

    /**
     * @param updatable the updatable to check
     * @return true if the updatable is periodically updated
     */
    public boolean isTracked(IPeriodicallyUpdatable updatable) {
        synchronized (updatableSeries) {
            return updatableSeries.contains(updatable);
        }
    }

    private static void setInstance(AggregateUpdaterThread instance) {
        AggregateUpdaterThread.instance = instance;
    }

    private static AggregateUpdaterThread getInstance() {
        return instance;
    }

    private static Thread getUpdaterThread() {
        return updaterThread;
    }

    private static boolean alreadyOutputWarning() {
        return warningOutput;
    }

    private static void setUpdaterThread(Thread updaterThread) {
        AggregateUpdaterThread.updaterThread = updaterThread;
    }

    private static void setAlreadyOutputWarning(boolean warningOutput) {
        AggregateUpdaterThread.warningOutput = warningOutput;
    }


    /**
     * This returns the date relative to {@code System.currentTimeMillis()} of the next invocation for series using the passed in period.
     * Effectively gets the closest timestamp at which a series that run every x mills should be calculated and published
     * <p/>
     * Mostly for internal utility used by this function, should not be externally required.
     *
     *
     * @param period a window size in milliseconds
     * @return a new {@link Date} indicating the next timestamp at which an aggregate for this period is due
     */
    public static Date getTimeOfNextInvocation(long period) {
        Calendar c = Calendar.getInstance();
        // Setting AM_PM and HOUR to 0 moves the calendar to local midnight, so periods line up
        // with the start of the day.
        c.set(Calendar.AM_PM, 0);
        c.set(Calendar.HOUR, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        long now = System.currentTimeMillis();

        long startOfDay = c.getTimeInMillis();

        long milliSecondsSinceTheStartOfToday = now - startOfDay;

        // Example: period 60000 and 45300 ms past a minute boundary give an offset of 45300 and a
        // next time 14700 ms away. A period of 0 throws ArithmeticException.
        long offsetIntoCurrentPeriod = milliSecondsSinceTheStartOfToday % period;

        // Always between 1 and period. Exactly on a boundary, this returns the next boundary,
        // never now.
        long millisecondsToNext = period - offsetIntoCurrentPeriod;

        long next = now + millisecondsToNext;

        return new Date(next);
    }
}
