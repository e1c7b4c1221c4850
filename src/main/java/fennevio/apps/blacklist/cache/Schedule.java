/*
 * Wraps a RawSchedule: a daily start time and a duration, both in minutes from midnight, plus a
 * 7-bit day mask whose bit 0 is Monday. From these it finds the window start before or after a
 * given instant, the matching end, and whether an instant lies inside a window. It also checks
 * weekly overlap with another schedule and builds display text. ScheduleDays reads and edits the
 * mask. TimeSlot places one day's window on a week-long minute scale for the overlap test. All
 * strings come from BackgroundExecutor's context.
 */
package fennevio.apps.blacklist.cache;

import android.content.Context;
import android.text.format.DateFormat;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.db.raw.RawSchedule;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;

import tiny.lib.misc.BackgroundExecutor;

public class Schedule {

    /**
     * start is in minutes from midnight, duration is in minutes, and day is the mask bit index
     * from 0 to 6.
     */
    private class TimeSlot {
        int start;
        int duration;
        int day;

        public TimeSlot(int start, int duration, int day) {
            this.start = start;
            this.duration = duration;
            this.day = day;
        }

        /**
         * The minute within the week. For example, day 2 with start 90 gives 2*1440+90 = 2970.
         */
        public int getAbsoluteStart() {
            return (day * 24 * 60) + start;
        }

        public int getAbsoluteEnd() {
            return getAbsoluteStart() + duration;
        }

        /**
         * Intervals are half-open, so slots that only touch do not overlap. For example, 0–60
         * against 60–120: the end 60 is not past the other's start 60, so the result is false. A
         * window running past day 6's midnight is not wrapped back to day 0.
         */
        public boolean overlaps(TimeSlot other) {
            boolean ret;
            if (getAbsoluteStart() <= other.getAbsoluteStart()) {
                if (getAbsoluteEnd() <= other.getAbsoluteStart())
                    ret = false;
                else
                    ret = true;
            } else {
                if (getAbsoluteStart() >= other.getAbsoluteEnd())
                    ret = false;
                else
                    ret = true;
            }
            return ret;
        }
    }

    public static class ScheduleDays {
        /**
         * Maps mask bit index to Calendar day-of-week values: bit 0 gives 2 (Monday) and bit 6
         * gives 1 (Sunday). DateFormatSymbols weekday arrays are indexed by those same values.
         */
        private static int dayOrder[] = { 2, 3, 4, 5, 6, 7, 1 };

        private Schedule schedule;

        private ScheduleDays(Schedule schedule) {
            this.schedule = schedule;
        }

        public boolean[] toArray() {
            boolean[] ret = new boolean[7];
            for (int i = 0; i < 7; ++i) {
                ret[i] = isDayOn(i);
            }
            return ret;
        }

        /**
         * An empty mask gives the "never" string or an empty string, and 0x7F gives "every day".
         * Otherwise the set days are listed Monday first, separated by commas. Short names are
         * used when more than one day is set; for example, mask 5 gives the short names for Monday
         * and Wednesday.
         */
        public String describe(Context context, boolean showNever) {
            String ret;

            if (schedule.schedule.daysMask == 0) {
                if (showNever) {
                    ret = context.getString(R.string.never);
                } else {
                    ret = "";
                }
            } else if (schedule.schedule.daysMask == 0x7F) {
                ret = context.getString(R.string.every_day);
            } else {
                // The set-bit count serves two purposes: it chooses short or full names, and it
                // lets the loop below leave out the separator after the last day.
                int mask = schedule.schedule.daysMask;
                int bits = 0;
                while (mask > 0) {
                    if ((mask & 1) == 1) {
                        ++bits;
                    }
                    mask >>= 1;
                }

                DateFormatSymbols dfs = new DateFormatSymbols();
                String[] weekDays;
                StringBuilder sb = new StringBuilder();
                if (bits > 1) {
                    weekDays = dfs.getShortWeekdays();
                } else {
                    weekDays = dfs.getWeekdays();
                }

                for (int i = 0; i < 7; ++i) {
                    if ((schedule.schedule.daysMask & (1 << i)) != 0) {
                        sb.append(weekDays[ScheduleDays.dayOrder[i]]);
                        --bits;
                        if (bits > 0) {
                            sb.append(", ");
                        }
                    }
                }

                ret = sb.toString();
            }

            return ret;
        }

        public int nextDayOffset(Calendar calendar) {
            int offset;

            if (schedule.schedule.daysMask == 0) {
                offset = -1;
            } else {
                // Converts Calendar's day of week to a mask index: Monday (2) gives (2+5)%7 = 0
                // and Sunday (1) gives 6. The result is how many days ahead the next enabled day
                // lies, counting today as 0. An empty mask gives -1.
                int firstDay = (calendar.get(Calendar.DAY_OF_WEEK) + 5) %
                    7;
                offset = 0;
                while (offset < 7) {
                    if (isDayOn((firstDay + offset) % 7)) {
                        break;
                    }
                    ++offset;
                }
            }

            return offset;
        }

        // 0 = 0x1 ... 6 = 0x40
        private boolean isDayOn(int idx) {
            return (schedule.schedule.daysMask & (1 << idx)) > 0;
        }

        /**
         * idx must be 0 to 6. Only the in-memory row changes; nothing is saved here.
         */
        public void setDay(int idx, boolean value) {
            if (value) {
                schedule.schedule.daysMask |= (1 << idx);
            } else {
                schedule.schedule.daysMask &= ~(1 << idx);
            }
        }
    }

    private ScheduleDays days;

    public final RawSchedule schedule;

    public Schedule(RawSchedule schedule) {
        this.schedule = schedule;
        this.days = new ScheduleDays(this);
    }

    /**
     * Integer division. For example, 135 minutes gives hour 2, minuteOfHour 15 and formatTime
     * "02:15".
     */
    public static int toHours(int minutes) {
        return minutes / 60;
    }

    public static int minuteOfHour(int minutes) {
        return minutes - (toHours(minutes) * 60);
    }

    public static String formatTime(int minutes) {
        int hour = toHours(minutes);
        int minute = minuteOfHour(minutes);
        return String.format("%02d:%02d", hour, minute);
    }

    public ScheduleDays getDays() {
        return days;
    }

    /**
     * Wraps past midnight with a single subtraction. For example, start 1380 (23:00) plus 120
     * gives 1500, which becomes 60 (01:00).
     */
    public int getEndTime() {
        int result = schedule.startTime + schedule.duration;
        if (result >= (24 * 60)) {
            result -= (24 * 60);
        }
        return result;
    }

    public void setEndTime(int endTime) {
        // An end at or before the start means the window crosses midnight. For example, start 1320
        // with end 120 gives -1200, plus 1440 = 240. An end equal to the start gives a full 1440.
        int duration = endTime - schedule.startTime;
        if (duration <= 0) {
            duration += (24 * 60);
        }

        schedule.duration = duration;
    }

    /**
     * Moves to tomorrow only when the start minute is strictly earlier than the current minute,
     * then sets the start time and skips ahead to the first enabled day. For example, Monday 10:00
     * with start 08:00 and only Wednesday set gives Tuesday 08:00, then an offset of 1, so
     * Wednesday 08:00. An empty mask gives null.
     */
    public Calendar nextStart(long now) {
        Calendar ret = Calendar.getInstance();
        ret.setTimeInMillis(now);
        int nowMinutes = (ret.get(Calendar.HOUR_OF_DAY) * 60) + ret.get(Calendar.MINUTE);
        if (schedule.startTime < nowMinutes) {
            ret.add(Calendar.DAY_OF_YEAR, 1);
        }
        ret.set(Calendar.HOUR_OF_DAY, toHours(schedule.startTime));
        ret.set(Calendar.MINUTE, minuteOfHour(schedule.startTime));
        ret.set(Calendar.SECOND, 0);
        ret.set(Calendar.MILLISECOND, 0);

        int dayOffset = days.nextDayOffset(ret);
        if (dayOffset > 0) {
            ret.add(Calendar.DAY_OF_WEEK, dayOffset);
        }

        if (dayOffset < 0) {
            ret = null;
        }

        return ret;
    }

    /**
     * When today is enabled and now lies inside today's window, the result is today's start. When
     * today is enabled but now is outside the window, the result is yesterday's start if yesterday
     * is enabled, otherwise null. When today is not enabled, only a window crossing midnight can
     * match. Example: start 22:00, duration 180, now a disabled Tuesday at 01:00 with Monday
     * enabled. Since 1320 > 60, the date steps back to Monday and returns Monday 22:00.
     */
    public Calendar previousStart(long now) {
        Calendar ret = Calendar.getInstance();
        ret.setTimeInMillis(now);
        int nowMinutes = (ret.get(Calendar.HOUR_OF_DAY) * 60) + ret.get(Calendar.MINUTE);
        int dayOffset = days.nextDayOffset(ret);
        if (dayOffset == 0) {
            if ((nowMinutes >= schedule.startTime) &&
                (schedule.startTime + schedule.duration > nowMinutes)) {
                // Subtracting the minutes elapsed since the start lands on the start time on the
                // same date, and the seconds are then cleared.
                ret.add(Calendar.MINUTE, -(nowMinutes - schedule.startTime));
                ret.set(Calendar.SECOND, 0);
                ret.set(Calendar.MILLISECOND, 0);
            } else {
                ret.add(Calendar.DAY_OF_MONTH, -1);
                dayOffset = days.nextDayOffset(ret);
                if (dayOffset == 0) {
                    ret.add(Calendar.MINUTE, -(nowMinutes - schedule.startTime));
                    ret.set(Calendar.SECOND, 0);
                    ret.set(Calendar.MILLISECOND, 0);
                } else {
                    ret = null;
                }
            }
        } else {
            if (schedule.startTime > getEndTime()) {
                ret.add(Calendar.DAY_OF_MONTH, -1);
                dayOffset = days.nextDayOffset(ret);
                if (dayOffset == 0) {
                    nowMinutes = (ret.get(Calendar.HOUR_OF_DAY) * 60) + ret.get(Calendar.MINUTE);
                    if ((nowMinutes < schedule.startTime) &&
                            (schedule.startTime + schedule.duration > nowMinutes)) {
                        // Here nowMinutes is below the start, so the amount added is positive and
                        // moves yesterday's clock time forward to the start.
                        ret.add(Calendar.MINUTE, -(nowMinutes - schedule.startTime));
                        ret.set(Calendar.SECOND, 0);
                        ret.set(Calendar.MILLISECOND, 0);
                    } else {
                        ret = null;
                    }
                } else {
                    ret = null;
                }
            } else {
                ret = null;
            }
        }

        return ret;
    }

    public Calendar previousEnd(long now) {
        // Adds the duration to previousStart's result, so the returned end can still be in the
        // future.
        Calendar ret = previousStart(now);
        if (ret != null) {
            ret.add(Calendar.MINUTE, schedule.duration);
        }
        return ret;
    }

    public Calendar nextStartFromNow() {
        return nextStart(System.currentTimeMillis());
    }

    public Calendar nextEndFromNow() {
        Calendar ret = nextStartFromNow();
        if (ret != null) {
            ret.add(Calendar.MINUTE, schedule.duration);
        }
        return ret;
    }

    /**
     * True when previousStart ≤ time < previousEnd. Either result being null makes it false.
     */
    public boolean isActiveAt(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        Calendar start = previousStart(time);
        Calendar end = previousEnd(time);
        return (start != null) && (end != null) &&
                (start.before(c) || start.equals(c)) && end.after(c);
    }

    /**
     * One slot per enabled day, each with the same start and duration. An empty mask yields an
     * empty list, so overlaps returns false.
     */
    public ArrayList<TimeSlot> getTimeSlots() {
        ArrayList<TimeSlot> ret = new ArrayList<TimeSlot>();
        for (int i = 0; i < 7; ++i) {
            if (days.isDayOn(i)) {
                ret.add(new TimeSlot(schedule.startTime, schedule.duration, i));
            }
        }
        return ret;
    }

    /**
     * Every pair of slots is compared until the first hit ends both loops.
     */
    public boolean overlaps(Schedule other) {
        boolean ret = false;
        ArrayList<TimeSlot> thisSlots = getTimeSlots();
        ArrayList<TimeSlot> otherSlots = other.getTimeSlots();
        outerFor:
        for (TimeSlot otherSlot : otherSlots) {
            for (TimeSlot slot : thisSlots) {
                if (slot.overlaps(otherSlot)) {
                    ret = true;
                    break outerFor;
                }
            }
        }
        return ret;
    }

    public static String summaryText(Schedule schedule) {
        return BackgroundExecutor.getContext().getString(R.string.fmt_schedule_summary,
                toHours(schedule.schedule.startTime),
                minuteOfHour(schedule.schedule.startTime),
                toHours(schedule.getEndTime()),
                minuteOfHour(schedule.getEndTime()),
                schedule.getDays().describe(BackgroundExecutor.getContext(), true));
    }

    public static String formatStart(Calendar nextStart) {
        // A null calendar gives the schedule_start_never text; formatEnd below uses that same
        // string for null.
        return nextStart != null ? BackgroundExecutor.getContext().getString(R.string.fmt_schedule_start,
                formatDateTime(nextStart)) : BackgroundExecutor.getString(R.string.schedule_start_never);
    }

    /**
     * Date and time are each formatted with the device's medium-date and time formats, then joined
     * by the fmt_medium_date_time pattern.
     */
    public static String formatDateTime(Calendar calendar) {
        return BackgroundExecutor.getString(R.string.fmt_medium_date_time,
                DateFormat.getMediumDateFormat(BackgroundExecutor.getContext()).format(calendar.getTimeInMillis()),
                DateFormat.getTimeFormat(BackgroundExecutor.getContext()).format(calendar.getTimeInMillis()));
    }

    public static String briefText(Schedule schedule) {
        return BackgroundExecutor.getContext().getString(R.string.fmt_schedule_brief,
                toHours(schedule.schedule.startTime),
                minuteOfHour(schedule.schedule.startTime),
                toHours(schedule.getEndTime()),
                minuteOfHour(schedule.getEndTime()));
    }

    public static String formatEnd(Calendar nextEnd) {
        return nextEnd != null ? BackgroundExecutor.getContext().getString(R.string.fmt_schedule_end,
                formatDateTime(nextEnd)) : BackgroundExecutor.getString(R.string.schedule_start_never);
    }
}
