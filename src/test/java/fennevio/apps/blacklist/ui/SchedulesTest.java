/*
 * Drives the schedules screens and the alarm path that switches profiles. setUp leaves an empty
 * database with one profile named Work. schedule writes a row for that profile with a start and a
 * duration in minutes and a day mask. save and setTime act on the setup screen's rows, and fire
 * moves the host clock to the next alarm and delivers it. The tests check the validation dialogs,
 * the stored rows, the service intents sent on each change and the active profile after each
 * alarm.
 */
package fennevio.apps.blacklist.ui;

import static fennevio.apps.blacklist.ui.ScreenDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.os.SystemClock;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.widget.ListView;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.cache.Schedule;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.phone.PhoneManager;
import fennevio.apps.blacklist.phone.StartedServices;
import tiny.lib.misc.app.ItemListAdapter;

@RunWith(RobolectricTestRunner.class)
public class SchedulesTest {
    private BlacklistDb db;
    private ProfileListManager work;

    @Before
    public void setUp() {
        db = emptyDatabase();
        work = db.profiles.create();
        work.profile.name = "Work";
        work.profile.save();
    }

    /**
     * start counts minutes after midnight and duration counts minutes, so 8 * 60 with 60 runs
     * 08:00 to 09:00; days goes straight into daysMask.
     */
    private Schedule schedule(int start, int duration, int days) {
        Schedule schedule = db.schedules.create();
        schedule.schedule.profileId = work.profile._id;
        schedule.schedule.startTime = start;
        schedule.schedule.duration = duration;
        schedule.schedule.daysMask = days;
        schedule.schedule.save();
        return schedule;
    }

    /**
     * A null message means the save must go through with no dialog; idle lets the save finish
     * first.
     */
    private void save(Activity setup, String message) {
        setup.findViewById(R.id.btn_save).performClick();
        idle();
        if (message != null)
            assertEquals(message, shadowOf(dialog()).getMessage());
    }

    /**
     * Rows 1 and 2 of the setup list are the start and end times; a tap opens a TimePickerDialog,
     * and its positive button stores the time.
     */
    private void setTime(ScheduleSetupActivity setup, int row, int hour, int minute) {
        tapRow(setup.getListView(), row);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void scheduleIsAddedOnlyWithProfileDaysAndNoOverlap() throws Exception {
        // Mask 1 and 08:00 to 09:00; the new schedule must not overlap it.
        Schedule early = schedule(8 * 60, 60, 1);
        SchedulesActivity screen = (SchedulesActivity) fromMain(R.id.btn_schedules);
        awaitRows(screen.getListView(), 1);
        clickAction(screen, R.id.btn_add);
        ScheduleSetupActivity setup = next(screen);

        // The checks fail one at a time, profile first and then days.
        save(setup, setup.getString(R.string.msg_invalid_profile));
        // Row 0 opens ProfilesActivity for a result, and its single row is Work.
        tapRow(setup.getListView(), 0);
        ProfilesActivity picker = next(setup);
        tapRow(awaitRows(picker.getListView(), 1), 0);
        answer(setup, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        save(setup, setup.getString(R.string.msg_invalid_dow));

        // Row 3 opens the days dialog; choosing item 0 gives the stored daysMask of 1 asserted
        // below.
        tapRow(setup.getListView(), 3);
        shadowOf(dialog()).clickOnItem(0);
        dialog().dismiss();
        setTime(setup, 1, 8, 30);
        setTime(setup, 2, 10, 0);
        // 08:30 to 10:00 overlaps 08:00 to 09:00, so the dialog names Work and early's summary,
        // and no row is added.
        save(setup, setup.getString(R.string.msg_overlaps, "Work", Schedule.summaryText(early)));
        assertEquals(1, db.schedules.getAll().size());

        // A start of 09:00 with the end still 10:00 only meets early's end, so the save succeeds
        // with a duration of 60.
        setTime(setup, 1, 9, 0);
        // Clearing lets the next started service checked be one sent by this save, the alarm
        // action.
        shadowOf(setup).clearStartedServices();
        save(setup, null);
        assertTrue(setup.isFinishing());
        assertEquals("ACTION_ALARM_ACTION", shadowOf(setup).getNextStartedService().getAction());
        BlacklistDb.resetInstance();
        Schedule added = null;
        // The new row is picked out by its 09:00 start instead of by its place in getAll.
        for (Schedule s : BlacklistDb.getInstance().schedules.getAll())
            if (s.schedule.startTime == 9 * 60)
                added = s;
        assertEquals(60, added.schedule.duration);
        assertEquals(1, added.schedule.daysMask);
        assertEquals(work.profile._id, added.schedule.profileId);
    }

    @Test
    public void scheduleIsEditedDisabledAndDeleted() throws Exception {
        schedule(8 * 60, 60, 1);
        SchedulesActivity screen = (SchedulesActivity) fromMain(R.id.btn_schedules);
        ListView rows = awaitRows(screen.getListView(), 1);
        assertTrue(awaitShown(rows, 0, R.id.tv_subtitle_1).contains("Work"));
        tapRow(rows, 0);
        ScheduleSetupActivity setup = next(screen);
        // End 12:00 against start 08:00 gives a duration of 4 * 60 = 240.
        setTime(setup, 2, 12, 0);
        save(setup, null);
        assertEquals(4 * 60, db.schedules.getAll().get(0).schedule.duration);

        shadowOf(screen).clearStartedServices();
        // The row's advanced button disables the schedule and sends the alarm action.
        clickInRow(rows, 0, R.id.btn_advanced1);
        assertTrue(db.schedules.getAll().get(0).schedule.disabled);
        assertEquals("ACTION_ALARM_ACTION", shadowOf(screen).getNextStartedService().getAction());

        boolean enabled = AppSettings.isSchedulesEnabled();
        // enableBtn flips the global schedules setting and sends config_changed.
        screen.findViewById(R.id.enableBtn).performClick();
        assertEquals(!enabled, AppSettings.isSchedulesEnabled());
        assertEquals("config_changed", shadowOf(screen).getNextStartedService().getAction());

        // A nonzero override time, which menu_activate clears to 0 while sending the alarm action.
        AppSettings.setScheduleOverrideTime(1L);
        contextItem(screen, rows, 0, R.id.menu_activate);
        assertEquals(0L, AppSettings.getScheduleOverrideTime());
        assertEquals("ACTION_ALARM_ACTION", shadowOf(screen).getNextStartedService().getAction());
        contextItem(screen, rows, 0, R.id.menu_remove);
        BlacklistDb.resetInstance();
        assertTrue(BlacklistDb.getInstance().schedules.getAll().isEmpty());
    }

    /** Checks that PhoneManager's alarm is set for the time, moves the clock there and lets the alarm go off. */
    private void fire(StartedServices services, long at) {
        // The next alarm must be due exactly at the given time; starting the intent saved in its
        // PendingIntent after moving the clock stands for the alarm going off.
        ScheduledAlarm alarm = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(at, alarm.triggerAtTime);
        SystemClock.setCurrentTimeMillis(at);
        RuntimeEnvironment.getApplication().startService(shadowOf(alarm.operation).getSavedIntent());
        services.run();
    }

    /** The app's own clock is the host's, moved by the test. */
    @Test
    @Config(instrumentedPackages = "fennevio.apps.blacklist")
    public void alarmSwitchesProfileAtStartAndEndAndManualSwitchOverrides() throws Exception {
        ProfileListManager home = db.profiles.create();
        home.profile.save();
        AppSettings.init(RuntimeEnvironment.getApplication());
        AppSettings.setActiveProfileId(home.profile._id, false);
        AppSettings.setSchedulesEnabled(true);
        // ten is 10:00:00.000 on the day after the host clock's current day.
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(System.currentTimeMillis());
        day.add(Calendar.DAY_OF_YEAR, 1);
        day.set(Calendar.HOUR_OF_DAY, 10);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long ten = day.getTimeInMillis(), minute = 60000L;
        // 10:30 to 11:00; 0x7F sets the seven low bits of daysMask, and the schedule fires on both
        // days below.
        schedule(10 * 60 + 30, 30, 0x7F);
        SystemClock.setCurrentTimeMillis(ten);
        StartedServices services = new StartedServices();
        // At 10:00 the schedule has not begun, so the alarm action leaves Home active and the next
        // alarm is due at 10:30.
        RuntimeEnvironment.getApplication().startService(PhoneManager.createActionIntent("ACTION_ALARM_ACTION"));
        services.run();
        assertEquals(home.profile._id, AppSettings.getActiveProfileId());

        final ListView profiles = Robolectric.buildActivity(ProfilesActivity.class).setup().get().getListView();
        // The 10:30 start switches to Work.
        fire(services, ten + 30 * minute);
        assertEquals(work.profile._id, AppSettings.getActiveProfileId());
        // an open Profiles screen shows the profile that the schedule made active
        await(new Callable<Boolean>() {
            @Override
            @SuppressWarnings("unchecked")
            public Boolean call() {
                List<ProfileListManager> checked = ((ItemListAdapter<ProfileListManager>) profiles.getAdapter()).getCheckedItems();
                return checked.size() == 1 && checked.get(0).profile._id == work.profile._id;
            }
        });
        // The 11:00 end switches back to Home.
        fire(services, ten + 60 * minute);
        assertEquals(home.profile._id, AppSettings.getActiveProfileId());

        // next is ten one day later, so its start alarm is due at 10:30 that day.
        long next = ten + 24 * 60 * minute;
        fire(services, next + 30 * minute);
        assertEquals(work.profile._id, AppSettings.getActiveProfileId());
        // At 10:40, inside the window, Home is chosen by hand; the alarm action that follows keeps
        // Home instead of forcing Work back.
        SystemClock.setCurrentTimeMillis(next + 40 * minute);
        AppSettings.setActiveProfileId(home.profile._id, false);
        RuntimeEnvironment.getApplication().startService(PhoneManager.createActionIntent("ACTION_ALARM_ACTION"));
        services.run();
        assertEquals(home.profile._id, AppSettings.getActiveProfileId());
    }
}
