/*
 * Lists every profile with the active one checked, and either returns a picked profile to the
 * caller or makes the tapped profile active. Loading happens in run() on a background thread. It
 * starts from onCreate, and again whenever ConfigChangeReceiver, registered between onStart and
 * onStop, receives ACTION_CONFIG_CHANGED; each load replaces the adapter on the UI thread.
 * Activating a profile checks the current schedule first and may ask before switching; each switch
 * stores the active id and sends config_changed to PhoneManager. Profiles are added from the
 * action bar and renamed or deleted from the context menu, and row buttons open their lists or
 * action chain.
 */
package fennevio.apps.blacklist.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.cache.Schedule;
import fennevio.apps.blacklist.cache.ScheduleCache;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.phone.PhoneManager;
import fennevio.apps.blacklist.ui.base.DialogHelper;
import fennevio.apps.blacklist.ui.base.PasswordListActivity;
import fennevio.apps.blacklist.ui.base.ViewHolders;
import fennevio.apps.blacklist.ui.renderers.ProfileRenderer;

import tiny.lib.log.AppLog;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.app.DialogUtils;
import tiny.lib.misc.app.ItemListAdapter;
import tiny.lib.misc.utils.ThreadUtils;
import tiny.lib.misc.utils.ItemList;
import tiny.lib.misc.utils.StringUtils;

@InjectLayout(layout = "R.layout.generic_list_activity")
public class ProfilesActivity extends PasswordListActivity implements ViewHolders.ItemClickListener<ProfileListManager>, Runnable, DialogUtils.InputListener
{
    private ItemListAdapter<ProfileListManager> adapter;
    /**
     * Shared by every adapter that run() builds, so it outlives reloads; it is released in onStop.
     */
    private ProfileRenderer renderer;

    /**
     * Read from "pick_mode" in onCreate before the first load starts, because getLayoutMode
     * depends on it.
     */
    private boolean pickMode;

    /**
     * Non-null exactly while registered; onStart and onStop keep the field and the registration in
     * step.
     */
    private ConfigChangeReceiver configReceiver;

    /**
     * Reloads the profiles when the config-changed broadcast arrives; the action test repeats the
     * filter's check and also rejects a null intent.
     */
    private class ConfigChangeReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            AppLog.info("ProfilesActivity.ConfigChangeReceiver.onReceive(%s)", intent);
            if (intent != null && ACTION_CONFIG_CHANGED.equals(intent.getAction()))
            {
                startLoading();
            }
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Registering only when no receiver exists keeps a second onStart without an onStop from
        // registering twice.
        if (configReceiver == null)
        {
            configReceiver = new ConfigChangeReceiver();
            registerReceiver(configReceiver, new IntentFilter(ACTION_CONFIG_CHANGED));
        }
    }

    @Override
    protected void onStop()
    {
        // Clearing the field after unregistering lets the next onStart register again.
        if (configReceiver != null)
        {
            unregisterReceiver(configReceiver);
            configReceiver = null;
        }

        renderer.release();
        super.onStop();
    }

    /**
     * Reload entry point for the receiver; it runs run() on a background thread.
     */
    private void startLoading()
    {
        ThreadUtils.runInBackground(this);
    }

    /**
     * The same action serves the receiver's filter and createConfigChangedIntent.
     */
    private static final String ACTION_CONFIG_CHANGED = "ProfilesActivity.ACTION_CONFIG_CHANGED";

    /**
     * Intent with only the action set; broadcasting it makes a started instance of this screen
     * reload its profiles.
     */
    public static Intent createConfigChangedIntent()
    {
        return new Intent(ACTION_CONFIG_CHANGED);
    }

    /**
     * Common utility method to launch this activity
     */
    public static Intent createIntent(Context context)
    {
        return new Intent(context, BackgroundExecutor.resolveClass(ProfilesActivity.class));
    }

    /**
     * Launch intent that also carries a password in the "password_ex" extra.
     */
    public static Intent createIntentWithPassword(Context context, String password)
    {
        Intent i = new Intent(context, BackgroundExecutor.resolveClass(ProfilesActivity.class));
        i.putExtra("password_ex", password);
        return i;
    }

    /**
     * pickMode is stored as pick_mode, so createPickIntent(ctx, false) opens the normal list, not
     * pick mode.
     */
    public static Intent createPickIntent(Context context, boolean pickMode)
    {
        Intent i = createIntent(context);
        i.putExtra("pick_mode", pickMode);
        return i;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The password check comes before any of the content is set up.
        checkPassword();

        getActionBarView().setMenu(R.menu.menu_default);
        getActionBarView().setTitle(R.string.profiles);

        // Long presses on rows build the rename and delete menu in onCreateContextMenu.
        getListView().setOnCreateContextMenuListener(this);

        // The renderer must exist before the background load starts, because run() passes it to
        // the adapter.
        this.renderer = new ProfileRenderer();
        this.renderer.setViewHolderListener(this);

        pickMode = getBooleanExtra("pick_mode", false);

        ThreadUtils.runInBackground(this);
    }

    /**
     * Chooses the adapter's layout mode from pickMode, so pickMode must be read before run()
     * builds the adapter.
     */
    private int getLayoutMode() {
        return pickMode ? 2 : 5;
    }

    @Override
    public void run()
    {
        // Finds the active profile's position in the freshly loaded list on the background thread,
        // so the UI step only has to check that row.
        ItemList profiles = BlacklistDb.getInstance().profiles.getAll();
        final int position = profiles.indexOf(AppSettings.getActiveProfile());
        // The adapter is built off the UI thread, and each reload replaces it entirely on the UI
        // thread, together with its selection. Handlers check it for null until the first load
        // has finished.
        final ItemListAdapter<ProfileListManager> loaded = new ItemListAdapter<ProfileListManager>(this, profiles, getLayoutMode(), renderer);

        runOnUiThread(new Runnable()
        {
            public void run()
            {
                adapter = loaded;
                getListView().setAdapter(adapter);
                // Checks are cleared first, so only the active row stays checked after a reload.
                adapter.clearChecked();

                adapter.setItemChecked(position, true);
            }
        });
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Child screens may have changed profiles, so the renderer redraws once a result comes
        // back.
        if (adapter != null)
            ((ProfileRenderer) adapter.getRenderer()).refresh();

        super.onActivityResult(requestCode, resultCode, data);
    };

    @SuppressWarnings("deprecation")
    @Override
    protected void onResume()
    {
        super.onResume();
        if (adapter != null)
            ((ProfileRenderer) adapter.getRenderer()).refresh();
    }

    @Override
    public void onActionItemClick(MenuItem item)
    {
        switch (item.getItemId())
        {
            case R.id.btn_add:
            {
                // The dialog reports to this class's onClick(dialog, which, input), which creates
                // the profile.
                DialogHelper.createInputDialog(R.string.add_profile, 0, null, R.string.add_profile_hint,
                    true, this, new int[] { R.string.add, R.string.cancel }).show();
            }
            break;

            default:
                super.onActionItemClick(item);
                break;
        }
    }

    /**
     * Hands the profile id back in "profile_id" with RESULT_OK; a null profile gives
     * RESULT_CANCELED.
     */
    private void setPickResult(ProfileListManager profile)
    {
        if (profile != null)
        {
            final Intent result = new Intent();
            result.putExtra("profile_id", profile.profile._id);
            setResult(RESULT_OK, result);
        }
        else
        {
            setResult(RESULT_CANCELED);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        if (adapter != null)
        {
            // Pick mode ends the screen with the tapped profile as its result; otherwise the tap
            // activates that profile.
            if (pickMode)
            {
                setPickResult(adapter.getItem(position));
                finish();
            }
            else
            {
                selectProfile(adapter.getItem(position));
            }
        }
    }

    /**
     * Makes the profile active, unless a schedule in effect makes the user decide first.
     */
    private void selectProfile(final ProfileListManager profile)
    {
        if (profile != null)
        {
            if (AppSettings.isSchedulesEnabled())
            {
                if (AppSettings.isSchedulesEnabled())
                {
                    // The schedule for the current time, and whether the stored override time
                    // suspends it, decide whether switching would conflict.
                    final Schedule s = BlacklistDb.getInstance().schedules.getCurrentSchedule(System.currentTimeMillis());
                    final boolean inactive = ScheduleCache.isInactiveNow(s, AppSettings.getScheduleOverrideTime(), System.currentTimeMillis());

                    // A schedule exists and is in effect, so switching needs confirmation.
                    if (s != null && !inactive)
                    {
                        DialogHelper.createAlert(0, R.string.msg_schedule_running, true,
                            new DialogInterface.OnClickListener()
                            {

                                public void onClick(DialogInterface dialog, int which)
                                {
                                    switch (which)
                                    {
                                        // Turns scheduling off and then falls through into the
                                        // neutral case, so both answers switch the profile; any
                                        // other answer switches nothing.
                                        case DialogInterface.BUTTON_POSITIVE:
                                            AppSettings.setSchedulesEnabled(false);

                                        case DialogInterface.BUTTON_NEUTRAL:
                                            adapter.clearChecked();
                                            adapter.setItemChecked(profile, true);
                                            AppSettings.setActiveProfileId(profile.profile._id, false);
                                            BackgroundExecutor.sendIntent(PhoneManager.createActionIntent("config_changed"));
                                            break;
                                    }
                                }
                            }, new int[] { R.string.btn_disable_all_scheduling,
                                R.string.btn_dont_switch, R.string.btn_disable_current_scheduling })
                            .show();
                    }
                    else
                    {
                        // No schedule is in effect, so the switch is direct; the stored override
                        // time is cleared only when a schedule exists for now.
                        adapter.clearChecked();
                        adapter.setItemChecked(profile, true);
                        if (s != null)
                            AppSettings.setScheduleOverrideTime(0L);
                        AppSettings.setActiveProfileId(profile.profile._id, false);
                        BackgroundExecutor.sendIntent(PhoneManager.createActionIntent("config_changed"));
                    }
                }
                else
                {
                    adapter.clearChecked();
                    adapter.setItemChecked(profile, true);
                    AppSettings.setScheduleOverrideTime(0L);
                    AppSettings.setActiveProfileId(profile.profile._id, false);
                    BackgroundExecutor.sendIntent(PhoneManager.createActionIntent("config_changed"));
                }
            }
            else
            {
                // Scheduling is off, so the override time is always cleared and the profile
                // switched: check its row, store its id, send config_changed.
                adapter.clearChecked();
                adapter.setItemChecked(profile, true);
                AppSettings.setScheduleOverrideTime(0L);
                AppSettings.setActiveProfileId(profile.profile._id, false);
                BackgroundExecutor.sendIntent(PhoneManager.createActionIntent("config_changed"));
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        final MenuInflater inflater = new MenuInflater(this);
        // The inflated menu holds the rename and delete items handled in onContextItemSelected.
        inflater.inflate(R.menu.menu_generic_entry, menu);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if (item != null && item.getMenuInfo() != null && item.getMenuInfo() instanceof AdapterView.AdapterContextMenuInfo)
        {
            AdapterView.AdapterContextMenuInfo ai = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            switch (item.getItemId())
            {
                case R.id.menu_rename:
                    if (adapter != null)
                        renameProfile(adapter.getItem(ai.position));
                    break;

                case R.id.menu_delete:
                    if (adapter != null)
                        deleteProfile(adapter.getItem(ai.position));
                    break;
            }
        }

        return super.onContextItemSelected(item);
    }

    private void deleteProfile(final ProfileListManager profile)
    {
        if (profile != null)
        {
            // The active profile cannot be deleted; an error alert is shown instead.
            if (profile.profile._id == AppSettings.getActiveProfileId())
            {
                DialogHelper.createAlert(R.string.error, R.string.confirm_delete_act_profile,
                    true, null, new int[] { R.string.ok }).show();
            }
            else if (profile.getItems().size() > 0)
            {
                // A profile that still has lists needs confirmation; an empty one is deleted at
                // once.
                DialogHelper.createAlert(R.string.confirm, R.string.confirm_delete_profile, true,
                    new DialogInterface.OnClickListener()
                    {

                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (which == DialogInterface.BUTTON_POSITIVE)
                            {
                                // Deletion happens only on the positive button, through the
                                // profiles cache.
                                BlacklistDb.getInstance().profiles.delete(profile);
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                    }, new int[] { R.string.delete, R.string.cancel }).show();
            }
            else
            {
                BlacklistDb.getInstance().profiles.delete(profile);
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rename dialog prefilled with the current name; a positive answer with non-empty text saves
     * the new name and redraws.
     */
    private void renameProfile(final ProfileListManager profile)
    {
        if (profile != null)
        {
            DialogHelper.createInputDialog(R.string.rename_profile, 0, profile.profile.name,
                R.string.add_profile_hint, true, new DialogUtils.InputListener() {

                    public void onClick(DialogInterface dialog, int which, final String name)
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE)
                        {
                            if (!StringUtils.isEmpty(name))
                            {
                                profile.profile.name = name;
                                profile.profile.save();
                                if (adapter != null)
                                    adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }, new int[] { R.string.rename, R.string.cancel }).show();
        }
    }

    /**
     * Input listener for the add dialog: a positive answer with non-empty text creates a profile,
     * names it and saves it, while empty text creates nothing.
     */
    @Override
    public void onClick(DialogInterface dialog, int which, String input)
    {
        if (which == DialogInterface.BUTTON_POSITIVE)
        {
            if (!StringUtils.isEmpty(input))
            {
                final ProfileListManager profile = BlacklistDb.getInstance().profiles.create();
                profile.profile.name = input;
                profile.profile.save();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemButtonClick(View v, final ProfileListManager item)
    {
        switch (v.getId())
        {
            // The first row button opens the profile's lists in ProfileListActivity.
            case R.id.btn_advanced1:
            {
                final Intent i = ProfileListActivity.createIntent(ProfilesActivity.this,
                    item.profile._id);
                startActivityForResult(i, 0xff01);
            }
            break;

            case R.id.btn_advanced2:
            {
                // The second button opens the profile's own action chain, passing -1 where
                // ProfileListActivity passes a list id.
                startActivityForResult(ActionsChainActivity.createIntent(item.profile._id, -1,
                    item.profile.actionChainId, null), 0xff02);
            }
            break;
        }
    }
}
