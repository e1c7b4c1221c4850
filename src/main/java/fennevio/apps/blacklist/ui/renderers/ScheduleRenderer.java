/*
 * Renders a schedule row: a title with an optional active or inactive suffix, a four-line subtitle
 * of days, profile, next start and next end, and a check button whose state shows whether the
 * schedule is disabled. prepareItem calls loadScheduleInfo, which reads the profile from
 * BlacklistDb, the settings and the current time, builds a ScheduleInfo and stores it with
 * putValue. bindViewHolder shows the stored info and calls loadItemState when nothing is stored
 * for the entry or isStale reports it.
 */
package fennevio.apps.blacklist.ui.renderers;

import android.view.View;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.ui.base.ViewHolders;

import java.util.Calendar;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.cache.Schedule;
import fennevio.apps.blacklist.cache.ScheduleCache;
import fennevio.apps.blacklist.db.BlacklistDb;

import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.app.RenderContext;

public class ScheduleRenderer extends BaseEntryRenderer<Schedule> {

    @Override
    protected void prepareItem(final Schedule item, final int position) {
        loadScheduleInfo(item);
        super.prepareItem(item, position);
    }

    public void loadScheduleInfo(final Schedule schedule) {

        final ProfileListManager profile = BlacklistDb.getInstance().profiles.get(schedule.schedule.profileId);
        final ScheduleInfo info = new ScheduleInfo();

        // A schedule whose profile is missing from the database shows the unknown string in place
        // of a name.
        info.profileName = BackgroundExecutor.getContext().getString(R.string.fmt_schedule_profile, (profile != null) ? profile.profile.name : BackgroundExecutor.getContext().getString(R.string.unknown));
        info.days = schedule.getDays().describe(BackgroundExecutor.getContext(), true);

        final Calendar start = schedule.nextStartFromNow();
        final Calendar end = schedule.nextEndFromNow();

        // Each flag takes its own clock reading; isActive asks the schedule alone, while
        // isInactive also weighs the override time from AppSettings.
        info.isActive = schedule.isActiveAt(System.currentTimeMillis());
        // isInactive selects the inactive suffix below.
        info.isInactive = ScheduleCache.isInactiveNow(schedule, AppSettings.getScheduleOverrideTime(), System.currentTimeMillis());
        info.nextStart = Schedule.formatStart(start);
        info.nextEnd = Schedule.formatEnd(end);

        // Suffixes are only added when schedules and active notifications are both enabled and the
        // schedule is not disabled; inactive wins when both flags are true.
        if (AppSettings.isSchedulesEnabled() && AppSettings.isActiveNotifyEnabled()) {
            if (schedule.schedule.disabled) {
                info.title = Schedule.briefText(schedule);
            } else {
                if (info.isInactive) {
                    info.title = BackgroundExecutor.getContext().getString(R.string.fmt_schedule_title, Schedule.briefText(schedule), BackgroundExecutor.getContext().getString(R.string.schedule_inactive));
                } else if (info.isActive) {
                    info.title = BackgroundExecutor.getContext().getString(R.string.fmt_schedule_title, Schedule.briefText(schedule), BackgroundExecutor.getContext().getString(R.string.schedule_active));
                } else {
                    info.title = Schedule.briefText(schedule);
                }
            }
        } else {
            info.title = Schedule.briefText(schedule);
        }

        putValue(schedule, info);
    }

    @Override
    protected void bindViewHolder(RenderContext<Schedule> context, Schedule entry, int itemIndex, View convertView, ViewHolders.GenericEntryViewHolder<Schedule> holder, int state, int flags) {
        // bit 2 marks a disabled entry
        if (entry.schedule.disabled)
            state |= 2;
        else
            state = (state & 2) != 0 ? state ^ 2 : state;

        // state was forced above so the button shows disabled from the schedule itself: with state
        // 1 a disabled schedule becomes 3, and with state 3 an enabled one becomes 1.
        holder.setButton1Icon(R.drawable.check_img_selector);
        holder.setState(state);

        // A key with no info shows the unknown title; an entry with no key always reloads.
        if (containsKey(entry)) {
            final ScheduleInfo info = (ScheduleInfo) lookup(entry);

            if (info != null) {
                holder.setTitle(info.title);
                // Four lines fit the four parts joined by newlines below.
                holder.subtitleView.setLines(4);
                holder.setSubtitle(String.format("%s\n%s\n%s\n%s", info.days, info.profileName, info.nextStart, info.nextEnd));
            } else {
                holder.setTitleResource(R.string.unknown);
            }

            if (isStale(entry)) {
                loadItemState(entry, itemIndex);
            }
        } else {
            loadItemState(entry, itemIndex);
        }
    }

    /**
     * Holds the formatted strings and flags from loadScheduleInfo, so binding only copies them
     * into the holder.
     */
    class ScheduleInfo {

        String profileName;
        String days;
        String nextStart;
        String nextEnd;
        public boolean isActive;
        public boolean isInactive;
        public String title;
    }
}
