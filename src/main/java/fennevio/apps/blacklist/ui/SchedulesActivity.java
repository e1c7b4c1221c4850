/*
 * Shows every stored schedule as a list, with a header row that switches the schedule feature on
 * or off. Row clicks and the add action open ScheduleSetupActivity, and any result from it makes
 * the activity reload the list through run(). Changes made from this screen are sent to
 * PhoneManager, either as "ACTION_ALARM_ACTION" for a single rule or as "config_changed" for the
 * global switch. While the activity is started, a broadcast receiver refreshes the header and the
 * rows whenever another part of the app sends createConfigChangedIntent().
 */
package fennevio.apps.blacklist.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.Schedule;
import fennevio.apps.blacklist.cache.ScheduleCache;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.phone.PhoneManager;
import fennevio.apps.blacklist.ui.base.PasswordListActivity;
import fennevio.apps.blacklist.ui.base.ViewHolders;
import fennevio.apps.blacklist.ui.renderers.ScheduleRenderer;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tiny.lib.log.AppLog;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.annotations.InjectView;
import tiny.lib.misc.app.ItemListAdapter;
import tiny.lib.misc.utils.ThreadUtils;
import tiny.lib.misc.utils.IntentUtils;

/**
 * Lists all schedules, sorted by their next start. run() is the loader: it is started through
 * ThreadUtils and hands the new adapter to the list via BackgroundExecutor.post. It runs again
 * after every change made from this screen.
 */
@InjectLayout(value = "R.layout.schedules_activity")
public class SchedulesActivity extends PasswordListActivity implements ViewHolders.ItemClickListener<Schedule>, Runnable {
    @InjectView(id = "R.id.enableBtn", click = true)
    LinearLayout enableBtn;
    @InjectView(id = "R.id.tv_title")
    TextView tvTitle;
    @InjectView(id = "R.id.tv_summary")
    TextView tvSummary;
    @InjectView(id = "R.id.stateBox")
    ImageView stateBox;

    /**
     * This is replaced on each reload by run(). Code that maps list positions to schedules reads
     * it, so it matches what the ListView shows once the post has run.
     */
    private ItemListAdapter<Schedule> listAdapter;
    private ScheduleRenderer renderer;

    private ConfigReceiver configReceiver;

    @Override
    public void onItemButtonClick(final View view, final Schedule schedule) {
        switch (view.getId()) {
            case R.id.btn_advanced1:
                schedule.schedule.disabled = !schedule.schedule.disabled;
                schedule.schedule.save();
                renderer.refresh();
                startService(PhoneManager.createActionIntent("ACTION_ALARM_ACTION"));
                break;
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.enableBtn:
                // This is the global schedules switch, separate from each rule's own disabled
                // flag, and the service is told through "config_changed".
                AppSettings.setSchedulesEnabled(!AppSettings.isSchedulesEnabled());
                refreshEnabledViews();
                startService(PhoneManager.createActionIntent("config_changed"));
                break;

            default:
                super.onClick(view);
        }
    }

    private void updateEnabledState() {
        refreshEnabledViews();
        renderer.refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The null check stops a second registration if onStart runs again before onStop. onStop
        // unregisters the receiver and clears the field, so the pair stays balanced.
        if (configReceiver == null) {
            configReceiver = new ConfigReceiver();
            registerReceiver(configReceiver, new IntentFilter("SchedulesActivity.ACTION_CONFIG_CHANGED"));
        }
    }

    @Override
    protected void onStop() {
        if (configReceiver != null) {
            unregisterReceiver(configReceiver);
            configReceiver = null;
        }

        // The renderer is released on every stop, while the receiver is registered again on the
        // next onStart.
        renderer.release();
        super.onStop();
    }

    /**
     * Reacts only to the action from createConfigChangedIntent(), refreshing both the header and
     * the rendered rows.
     */
    private class ConfigReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.debug("SchedulesActivity.ConfigReceiver.onReceive(%s)", intent);

            if (intent != null) {
                final String action = intent.getAction();

                if ("SchedulesActivity.ACTION_CONFIG_CHANGED".equals(action)) {
                    updateEnabledState();
                }
            }
        }
    }

    public static Intent createIntent(final Context context) {
        // The context argument is not used, since IntentUtils builds the intent from the class
        // alone.
        return IntentUtils.createIntent(SchedulesActivity.class);
    }

    public static Intent createConfigChangedIntent() {
        return new Intent("SchedulesActivity.ACTION_CONFIG_CHANGED");
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBarView().setMenu(R.menu.menu_default);
        getActionBarView().setTitle(R.string.as_schedules);

        renderer = new ScheduleRenderer();
        renderer.setViewHolderListener(this);

        refreshEnabledViews();

        getListView().setOnCreateContextMenuListener(this);

        // The first load runs off the main thread, and the list stays without an adapter until
        // run() posts one.
        ThreadUtils.runInBackground(this);
    }

    /**
     * The header is greyed out whenever the service itself is off, but its check image still shows
     * whether schedules are switched on.
     */
    private void refreshEnabledViews() {
        final boolean enabled = AppSettings.isServiceEnabled();

        enableBtn.setEnabled(enabled);
        tvTitle.setEnabled(enabled);
        tvSummary.setEnabled(enabled);
        stateBox.setEnabled(enabled);

        if (AppSettings.isSchedulesEnabled()) {
            stateBox.setImageState(new int[]{android.R.attr.state_checked}, true);
        } else {
            stateBox.setImageState(new int[]{}, true);
        }
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        getMenuInflater().inflate(R.menu.menu_schedules, menu);
        // The "activate" entry is shown only when ScheduleCache.isInactiveNow says this schedule
        // is inactive at the current time, given the stored override time.
        if (menuInfo != null && menuInfo instanceof AdapterView.AdapterContextMenuInfo) {

            AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            final Schedule schedule = listAdapter.getItem(adapterContextMenuInfo.position);

            if (schedule != null) {
                final MenuItem menuItem = menu.findItem(R.id.menu_activate);
                if (menuItem != null) {
                    menuItem.setVisible(ScheduleCache.isInactiveNow(schedule,
                            AppSettings.getScheduleOverrideTime(),
                            System.currentTimeMillis()));
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item != null && item.getMenuInfo() != null && (item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo)) {
            AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            final Schedule schedule = listAdapter.getItem(adapterContextMenuInfo.position);

            if (schedule != null) {
                switch (item.getItemId()) {
                    // Deleting a rule refreshes its rendered info and then rebuilds the whole list
                    // in the background through run().
                    case R.id.menu_remove:
                        if (listAdapter != null) {
                            BlacklistDb.getInstance().schedules.delete(schedule);
                            renderer.loadScheduleInfo(schedule);
                            ThreadUtils.runInBackground(this);
                        }
                        break;

                    case R.id.menu_activate: {
                        // Setting the override time to 0 clears the override that isInactiveNow
                        // checks, and the service is then asked to re-evaluate its alarms.
                        AppSettings.setScheduleOverrideTime(0L);
                        startService(PhoneManager.createActionIntent("ACTION_ALARM_ACTION"));
                        renderer.refresh();
                        getListView().invalidateViews();
                    }
                    break;
                }
            }
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
        // The row position is turned into a schedule through listAdapter, so the rule opened is
        // the one drawn at that position.
        startActivityForResult(ScheduleSetupActivity.createIntent(this, listAdapter.getItem(position).schedule._id),
                65281);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // The list is reloaded for every result code, so a cancelled edit also refreshes the rows.
        renderer.refresh();
        listAdapter.notifyDataSetChanged();
        ThreadUtils.runInBackground(this);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onActionItemClick(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.btn_add:
                // An id of -1 makes ScheduleSetupActivity create a new rule.
                startActivityForResult(ScheduleSetupActivity.createIntent(this, -1), 65281);
                break;

            default:
                super.onActionItemClick(item);
        }
    }

    /**
     * Runs on a background thread. It copies all schedules into a new list, sorts that list and
     * builds the adapter, and only the step that attaches the adapter is posted through
     * BackgroundExecutor.
     */
    public void run() {
        final List<Schedule> schedules = new ArrayList<Schedule>();
        schedules.addAll(BlacklistDb.getInstance().schedules.getAll());

        // Sort by next start time; schedules without one go last
        Collections.sort(schedules, new Comparator() {
            public int compare(Object o1, Object o2) {
                return compareSchedules((Schedule) o1, (Schedule) o2);
            }

            // Orders schedules by the time nextStartFromNow returns. For example, if s1 next
            // starts at 10:00 and s2 at 12:00, the result is -1 and s1 sorts first. If s1 has no
            // next start and s2 does, the result is 1 and s1 sorts after s2. Two schedules with no
            // next start, or a null schedule, compare as 0.
            public int compareSchedules(final Schedule s1, final Schedule s2) {
                int result = 0;

                if (s1 != null && s2 != null) {
                    final Calendar c1 = s1.nextStartFromNow();
                    final Calendar c2 = s2.nextStartFromNow();

                    result = -1;

                    if (c1 == null) result = c2 == null ? 0 : 1;
                    else if (c2 == null || c1.getTimeInMillis() < c2.getTimeInMillis()) result = -1;
                    else if (c1.getTimeInMillis() == c2.getTimeInMillis()) result = 0;
                    else if (c1.getTimeInMillis() > c2.getTimeInMillis()) result = 1;
                }

                return result;
            }
        });

        // The field is set with the shown list, because the context menu and item clicks resolve
        // its positions through listAdapter.
        final ItemListAdapter<Schedule> loaded = new ItemListAdapter<Schedule>(SchedulesActivity.this, schedules, 1, renderer);
        BackgroundExecutor.post(new Runnable() {
            @Override
            public void run() {
                listAdapter = loaded;
                setListAdapter(listAdapter);
            }
        });
    }
}
