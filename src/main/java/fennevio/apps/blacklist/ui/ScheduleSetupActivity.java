/*
 * Edits one schedule rule: the profile it switches to, its start and end times and its days of the
 * week. When done it stores the rule and sends PhoneManager an "ACTION_ALARM_ACTION" intent.
 * onCreate loads the rule named by the "schedule_id" extra, or starts from an empty RawSchedule
 * when that id is -1 or is not found. Each picker writes straight into schedule.schedule and then
 * calls updateSummaries, so the in-memory object is the only edit buffer. Saving validates the
 * rule and checks it for overlaps before it persists anything, while cancel and back reload the
 * stored row to drop the edits.
 */
package fennevio.apps.blacklist.ui;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.cache.Schedule;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.db.raw.RawSchedule;
import fennevio.apps.blacklist.phone.PhoneManager;
import fennevio.apps.blacklist.ui.base.DialogHelper;
import fennevio.apps.blacklist.ui.base.PlainBaseActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import tiny.lib.log.AppLog;
import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.annotations.PreferenceField;
import tiny.lib.misc.annotations.PreferencesXml;
import tiny.lib.misc.annotations.InjectView;

@InjectLayout(value = "R.layout.schedule_setup_activity")
@PreferencesXml(xml = "R.xml.schedule_preferences", sharedPreferences = "blacklist")
public class ScheduleSetupActivity extends PlainBaseActivity {
    @PreferenceField(key = "R.string.pref_schedule_profile", clickListener = true)
    Preference profilePref;
    @PreferenceField(key = "R.string.pref_schedule_start_time", clickListener = true)
    Preference startTimePref;
    @PreferenceField(key = "R.string.pref_schedule_end_time", clickListener = true)
    Preference endTimePref;
    @PreferenceField(key = "R.string.pref_schedule_dow", clickListener = true)
    Preference dowPref;

    @InjectView(id = "R.id.btn_save")
    Button btnSave;
    @InjectView(id = "R.id.btn_cancel")
    Button btnCancel;
    @InjectView(id = "R.id.btn_delete")
    Button btnDelete;

    private Schedule schedule;
    private boolean newSchedule = false;

    /**
     * Passing -1 as scheduleId opens the screen for a new rule, because onCreate treats -1 as "no
     * stored schedule".
     */
    public static Intent createIntent(final Context context, final int scheduleId) {
        final Intent intent = new Intent(context, ScheduleSetupActivity.class);
        intent.putExtra("schedule_id", scheduleId);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActionBarView().setMenu(R.menu.menu_help);
        getActionBarView().setTitle(getResources().getString(R.string.schedule_rule));

        // A missing extra also yields -1 and so takes the new-schedule path below.
        final int id = getIntExtra("schedule_id", -1);

        if (id != -1) {
            schedule = BlacklistDb.getInstance().schedules.get(id);
        }

        // This check also covers an id that is no longer in the database, which then opens as a
        // blank new rule rather than failing.
        if (schedule == null) {
            schedule = new Schedule(new RawSchedule());
            newSchedule = true;
        }

        refreshState();
    }

    /**
     * A new rule has nothing stored to delete, so the delete button is hidden and the save button
     * is relabelled as an add action.
     */
    private void refreshState() {
        if (newSchedule) {
            btnDelete.setVisibility(View.GONE);
            btnSave.setText(R.string.add);
        }

        updateSummaries();
    }

    private void updateSummaries() {
        schedule.nextStartFromNow();

        // The lookup uses the rule's current profileId, so a new rule with profileId -1 normally
        // finds nothing and the title falls back to the "none" text.
        final ProfileListManager p = BlacklistDb.getInstance().profiles.get(schedule.schedule.profileId);

        profilePref.setTitle(getString(R.string.fmt_schedule_profile, p != null ? p.profile.name : getString(R.string.none)));
        profilePref.setSummary(R.string.summary_schedule_profile);

        startTimePref.setSummary(getString(R.string.summary_schedule_start_time, Schedule.formatTime(schedule.schedule.startTime)));

        endTimePref.setSummary(getString(R.string.summary_schedule_end_time, Schedule.formatTime(schedule.getEndTime())));

        dowPref.setSummary(getString(R.string.summary_schedule_dow, schedule.getDays().describe(this, true)));
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            // Save runs validation first and the overlap check second, and it persists nothing
            // unless both pass; each failure shows one dialog and keeps the screen open.
            case R.id.btn_save: {
                String msg = getValidationError();

                if (msg != null) {
                    DialogHelper.buildDialog(null, msg, true, null, new int[]{R.string.ok}).show();
                } else {
                    if (checkOverlaps()) {
                        // A new rule is only an unstored RawSchedule, so the database creates a
                        // record, the edited fields are copied into it, and schedule is switched
                        // to that record before save() is called on it.
                        if (schedule.schedule.isNew()) {
                            final Schedule merge = BlacklistDb.getInstance().schedules.create();

                            schedule.schedule.copyTo(merge.schedule);

                            schedule = merge;
                        }
                        schedule.schedule.save();

                        setResult(RESULT_OK);
                        // The alarm action is sent after the save so the service works from the
                        // stored rule.
                        startService(PhoneManager.createActionIntent("ACTION_ALARM_ACTION"));
                        finish();
                    }
                }
            }
            break;

            case R.id.btn_cancel:
                // The edits live on the schedule object itself, so cancelling has to reload the
                // stored values instead of just closing.
                cancelEdits();
                setResult(RESULT_CANCELED);
                finish();
                break;

            case R.id.btn_delete:
                // A rule that was never stored only needs the screen closed, yet RESULT_OK is
                // still returned so the list reloads.
                if (!schedule.schedule.isNew()) {
                    BlacklistDb.getInstance().schedules.delete(schedule);
                }
                setResult(RESULT_OK);
                finish();
                break;

            default:
                super.onClick(view);
        }
    }

    /**
     * Returns null when the rule is valid. The profile is checked first, so a rule with profileId
     * -1 and daysMask 0 reports only the profile message. A daysMask of 0 means no day is ticked.
     */
    private String getValidationError() {
        String error = null;

        if (schedule.schedule.profileId == -1) {
            error = getString(R.string.msg_invalid_profile);
        } else if (schedule.schedule.daysMask == 0) {
            error = getString(R.string.msg_invalid_dow);
        }

        return error;
    }

    /**
     * Every stored schedule except this one, compared by equals, is tested with overlaps. The
     * first clash shows a message naming the other rule and stops the loop, so at most one dialog
     * appears.
     */
    private boolean checkOverlaps() {
        boolean ok = true;

        for (final Schedule s : BlacklistDb.getInstance().schedules.getAll()) {
            if (!schedule.equals(s)) {
                if (schedule.overlaps(s)) {
                    final String errMsg = getString(R.string.msg_overlaps, BlacklistDb.getInstance().profiles.get(s.schedule.profileId), Schedule
                            .summaryText(s));
                    DialogHelper.buildDialog(null, errMsg, true, null, new int[]{R.string.ok}).show();
                    ok = false;
                    break;
                }
            }
        }

        return ok;
    }

    @Override
    public void onBackPressed() {
        // Back reverts the edits just as the cancel button does, and any exception is logged
        // instead of being thrown.
        try {
            cancelEdits();
            super.onBackPressed();
        } catch (Exception e) {
            AppLog.error("SSA.onBackPressed()", e);
        }
    }

    /**
     * Only the profile picker started from onPreferenceClick uses request code 65281. A missing
     * result or a profile_id of -1 leaves the current profile as it was.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (65281 == requestCode) {
            if (RESULT_OK == resultCode) {
                if (data != null) {
                    int profileId = data.getIntExtra("profile_id", -1);
                    if (profileId != -1) {
                        schedule.schedule.profileId = profileId;
                        updateSummaries();
                    }
                }
            }
        }
    }

    /**
     * A click on the profile row returns true without calling super. Every other row first opens
     * its own picker and then passes the click to super.
     */
    @Override
    public boolean onPreferenceClick(final Preference preference) {
        boolean result = true;

        if (profilePref.getKey().equals(preference.getKey())) {
            startActivityForResult(ProfilesActivity.createPickIntent(this, true), 65281);
        } else {
            if (startTimePref.getKey().equals(preference.getKey())) {
                DialogHelper.createTimePicker(0,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
                                // Times are minutes since midnight. The end time is read before
                                // the start moves and is set again afterwards, so the end clock
                                // time stays the same. For example, picking 21:30 stores 21 * 60 +
                                // 30 = 1290 as startTime.
                                final int endTime = schedule.getEndTime();

                                schedule.schedule.startTime = hourOfDay * 60 + minute;

                                schedule.setEndTime(endTime);

                                updateSummaries();
                            }
                        },
                        Schedule.toHours(schedule.schedule.startTime),
                        Schedule.minuteOfHour(schedule.schedule.startTime)).show();
            }
            // These checks are separate ifs, not else-ifs, but the keys differ, so at most one
            // picker opens per click.
            if (endTimePref.getKey().equals(preference.getKey())) {
                DialogHelper.createTimePicker(0,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {

                                // The end picker starts at the current end time, split into hours
                                // and minutes the same way the start picker splits startTime.
                                schedule.setEndTime(hourOfDay * 60 + minute);

                                updateSummaries();
                            }
                        },
                        Schedule.toHours(schedule.getEndTime()),
                        Schedule.minuteOfHour(schedule.getEndTime())).show();
            }
            if (dowPref.getKey().equals(preference.getKey())) {
                showDayPicker();
            }

            result = super.onPreferenceClick(preference);
        }

        return result;
    }

    /**
     * The stored row is reloaded by its _id. A rule that was never saved has no row, and its
     * in-memory edits are simply dropped with the activity.
     */
    private void cancelEdits() {
        if (!schedule.schedule.isNew()) {
            schedule.schedule.load(schedule.schedule._id);
        }
    }

    private void showDayPicker() {
        final List<String> days = new ArrayList<String>();

        // Week starts on Monday in the picker
        days.add(getDayName(Calendar.MONDAY));
        days.add(getDayName(Calendar.TUESDAY));
        days.add(getDayName(Calendar.WEDNESDAY));
        days.add(getDayName(Calendar.THURSDAY));
        days.add(getDayName(Calendar.FRIDAY));
        days.add(getDayName(Calendar.SATURDAY));
        days.add(getDayName(Calendar.SUNDAY));

        // The checked states come from schedule.getDays().toArray(), and each tick passes its list
        // index to setDay. Index 0 is the Monday entry and 6 the Sunday entry, in the order the
        // list is built above.
        final AlertDialog alertDialog = DialogHelper.createMultiChoice("",
                days.toArray(new String[days.size()]),
                schedule.getDays().toArray(),
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
                        schedule.getDays().setDay(which, isChecked);
                    }
                },
                null,
                new int[0]);

        // Ticks change the days at once, but the summary is only rebuilt when the dialog closes.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                updateSummaries();
            }
        });

        alertDialog.show();
    }

    /**
     * The current date's day of week is moved to calDay and then formatted with the "EEEE"
     * pattern, which gives the full day name in the device locale. calDay takes Calendar constants
     * such as Calendar.MONDAY.
     */
    public static String getDayName(final int calDay) {
        final Calendar calendar = GregorianCalendar.getInstance();
        calendar.set(Calendar.DAY_OF_WEEK, calDay);
        return android.text.format.DateFormat.format("EEEE", calendar).toString();
    }
}
