/*
 * Caches Schedule objects by row id through the inherited keyed cache, following the same load,
 * load-all, create and delete flow as the other caches. It adds queries over every cached
 * schedule: the first enabled schedule active at a given time, whether a saved instant still falls
 * in the same window as now, and the earliest upcoming start or end across enabled schedules.
 */
package fennevio.apps.blacklist.cache;

import fennevio.apps.blacklist.db.raw.RawSchedule;
import fennevio.apps.blacklist.utils.NumberUtils2;

import java.util.ArrayList;
import java.util.Calendar;

import tiny.lib.log.AppLog;
import tiny.lib.sorm.Database;
import tiny.lib.sorm.DatabaseProvider;
import tiny.lib.sorm.KeyedCache;
import tiny.lib.sorm.PersistentQueries;

public class ScheduleCache extends KeyedCache<Schedule> {
    @Override
    public Schedule load(Database database, int id) {
        return loadSchedule(database, id);
    }

    @Override
    public Schedule create(Database database) {
        return createSchedule(database);
    }

    /**
     * On a cache miss it reads the row by id, using DatabaseProvider's database when the argument
     * is null. A failed load returns null and caches nothing.
     */
    public Schedule loadSchedule(Database database, int id) {
        Schedule schedule = cache.get(id);
        if (schedule == null) {
            RawSchedule row = new RawSchedule();
            if (!row.load((database != null) ? database : DatabaseProvider.getDatabase(), id)) {
                return null;
            }
            schedule = new Schedule(row);
            put(row._id, schedule);
        }

        return schedule;
    }

    @Override
    protected void loadAll(Database database) {
        ArrayList<RawSchedule> res = PersistentQueries.findAll(RawSchedule.class, database, 0, -1, null, null,
                new String[0]);
        for (int i = 0, itemsCount = res.size(); i < itemsCount; ++i) {
            RawSchedule row = res.get(i);
            // Already cached schedules are skipped, so existing instances keep their identity.
            if (cache.indexOfKey(row._id) < 0) {
                put(row._id, new Schedule(row));
            }
        }
    }

    public Schedule createSchedule(Database database) {
        RawSchedule schedule = new RawSchedule();
        // The blank row is saved first so it has an _id to use as the cache key. All of its fields
        // keep their defaults.
        schedule.save(database);
        Schedule ret = new Schedule(schedule);
        put(schedule._id, ret);
        return ret;
    }

    @Override
    public boolean deleteAt(Database database, int idx) {
        // idx is a cache position. The removal uses the schedule's _id, and the result comes only
        // from the row delete.
        Schedule schedule = cache.valueAt(idx);

        if (schedule == null)
            return false;

        cache.remove(schedule.schedule._id);

        return schedule.schedule.delete(database);
    }

    public Schedule getCurrentSchedule(long time) {
        AppLog.verbose("Schedules.getCurrentSchedule()");
        Schedule active = null;
        // Disabled schedules are skipped even when active. When several are active, the first one
        // getAll yields is returned.
        for (Schedule schedule : getAll()) {
            if (schedule.isActiveAt(time) && !schedule.schedule.disabled) {
                active = schedule;
                AppLog.debug("Schedules.getCurrentSchedule(): found: %s", Schedule.summaryText(active));
                break;
            }
        }
        if (active == null) {
            AppLog.verbose("Schedules.getCurrentSchedule(): none exists");
        }

        return active;
    }

    /**
     * True only when now and savedUntil fall after the same start of schedule, meaning no new
     * window has begun since savedUntil. False for a null mask or when either time has no previous
     * start.
     */
    public static boolean isInactiveNow(Schedule schedule, long savedUntil, long now) {
        boolean res = false;
        if (schedule != null) {
            AppLog.verbose("Schedules.isInactiveNow(%s)", schedule);
            long calcCurrent = 0;
            long calcSaved = 0;
            // The do/while(false) block exists so that break can leave early. A null previous
            // start for now leaves res false. Example: a window from 22:00 to 01:00 with Monday
            // enabled, savedUntil Monday 23:00 and now Tuesday 00:30. Both previous starts come
            // out as Monday 22:00, so the result is true.
            do {
                Calendar cal = schedule.previousStart(now);
                if (cal == null) {
                    break;
                }
                calcCurrent = cal.getTimeInMillis();
                cal = schedule.previousStart(savedUntil);
                if (cal != null) {
                    calcSaved = cal.getTimeInMillis();
                    AppLog.debug("Schedules.isInactiveNow(): calcCurrent: %s", NumberUtils2.formatMillis(calcCurrent));
                    AppLog.debug("Schedules.isInactiveNow(): calcSaved: %s", NumberUtils2.formatMillis(calcSaved));
                    if (calcCurrent == calcSaved) {
                        res = true;
                    }
                }
            } while (false);
        }
        return res;
    }

    /**
     * Long.MAX_VALUE means no enabled schedule has an upcoming event.
     */
    public long getNextEventTime() {
        long result = Long.MAX_VALUE;
        long now = System.currentTimeMillis();

        for (Schedule schedule : getAll()) {
            if (!schedule.schedule.disabled) {
                Calendar c = schedule.nextStart(now);
                // Only instants strictly after now count, and the earliest one found is kept.
                if (c != null && now < c.getTimeInMillis()) {
                    if (result > c.getTimeInMillis()) {
                        result = c.getTimeInMillis();
                    }
                }

                // The end belonging to the latest start counts as an event while it still lies
                // ahead, which covers a window that is running now.
                c = schedule.previousEnd(now);
                if (c != null && now < c.getTimeInMillis()) {
                    if (result > c.getTimeInMillis()) {
                        result = c.getTimeInMillis();
                    }
                }
            }
        }

        AppLog.debug("Schedules.getNextEventTime(): Next event at: %s", NumberUtils2.formatMillis(result));

        return result;
    }
}
