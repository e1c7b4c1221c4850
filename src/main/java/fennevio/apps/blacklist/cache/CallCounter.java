/*
 * Keeps a persisted call count and last-call time for each lowercased number, creating a zeroed
 * record on first lookup. It answers whether a number has reached a call limit within a time
 * window.
 */
package fennevio.apps.blacklist.cache;

import fennevio.apps.blacklist.db.raw.RawCallCounter;

import java.util.List;

import tiny.lib.sorm.PersistentQueries;

public class CallCounter
{
    public RawCallCounter counter;

    public CallCounter(final RawCallCounter counter)
    {
        this.counter = counter;
    }

    public static CallCounter forNumber(final String number)
    {
        final List<RawCallCounter> list = PersistentQueries.findAll(RawCallCounter.class, null, 0, -1, null, "number = ?", new String[] { number.toLowerCase() });
        // Only the first matching row is used when several exist.
        if (list.size() > 0)
        {
            return new CallCounter(list.get(0));
        }
        else
        {
            final RawCallCounter counter = new RawCallCounter();
            counter.number = number.toLowerCase();
            counter.count = 0;
            counter.time = 0;
            counter.save();
            return new CallCounter(counter);
        }
    }

    public boolean isLastCallWithin(final int maxTimeInMinutes)
    {
        // Elapsed milliseconds are truncated to whole minutes, so 119 seconds count as 1 minute
        // and pass a limit of 2.
        return (int) ((System.currentTimeMillis() - counter.time) / 1000L / 60L) < maxTimeInMinutes;
    }

    public boolean isLimitReached(final int maxTimeInMinutes, final int maxCalls)
    {
        // Both conditions must hold: a call within the window and at least maxCalls recorded.
        return isLastCallWithin(maxTimeInMinutes) && maxCalls <= counter.count;
    }

    public long recordCall()
    {
        counter.count += 1;
        counter.time = System.currentTimeMillis();
        counter.save();
        return counter.count;
    }

    public void reset()
    {
        counter.count = 0;
        counter.time = 0;
        counter.save();
    }
}
