/*
 * The main settings screen of the app. Preferences come from R.xml.app_preferences stored in the
 * "blacklist" shared preferences, and each field is bound by its key. A change to a
 * service-related setting is passed to PhoneManager as a "config_changed" intent, and a theme or
 * locale change offers to restart the whole process. The rows of the sub-screen type open other
 * activities, and a few rows run one-off actions such as clearing frequent calls or deleting the
 * offer history. onResume starts PhoneManager again whenever the enabled preference is enabled and
 * the service is not running.
 */
package fennevio.apps.blacklist.ui;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.widget.Toast;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.NotifyNumber;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.phone.PhoneManager;
import fennevio.apps.blacklist.ui.base.DialogHelper;
import fennevio.apps.blacklist.ui.base.PlainBaseActivity;
import fennevio.apps.blacklist.ui.controls.TooltipView;
import fennevio.apps.blacklist.utils.NumberUtils2;

import java.util.List;

import tiny.lib.log.AppLog;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.annotations.PreferenceField;
import tiny.lib.misc.annotations.PreferencesXml;
import tiny.lib.misc.annotations.InjectView;
import tiny.lib.misc.app.AppCache;
import tiny.lib.misc.utils.ThreadUtils;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.misc.utils.ServiceUtils;
import tiny.lib.phone.utils.service.CallFilter;
import tiny.lib.phone.utils.service.DaemonClient;
import tiny.lib.ui.preference.SliderPreference;

@InjectLayout(value = "R.layout.generic_list_activity")
@PreferencesXml(xml = "R.xml.app_preferences", sharedPreferences = "blacklist")
public class SettingsActivity extends PlainBaseActivity {
    @PreferenceField(key = "R.string.cfg_send_debug_log", clickListener = true)
    Preference prefSendDebugLog;

    @PreferenceField(key = "R.string.cfg_service_enabled", changeListener = true)
    CheckBoxPreference prefEnabled;

    @PreferenceField(key = "R.string.cfg_schedules_enabled", changeListener = true)
    Preference prefSchedulesEnabled;

    @PreferenceField(key = "R.string.pref_privatize_logs", changeListener = true)
    CheckBoxPreference prefPrivatize;

    @PreferenceField(key = "R.string.cfg_fullscreen", changeListener = true)
    Preference prefFullscreen;

    @PreferenceField(key = "R.string.cfg_restart_device", clickListener = true)
    Preference prefDebug;

    @PreferenceField(key = "R.string.cfg_app_theme", changeListener = true)
    Preference themePref;

    @PreferenceField(key = "R.string.cfg_force_default_locale", changeListener = true)
    CheckBoxPreference forceLocalePref;

    @PreferenceField(key = "R.string.cfg_number_digit_comparison")
    SliderPreference comparisonPref;

    @PreferenceField(key = "R.string.cfg_clear_offer_history", clickListener = true)
    Preference clearOfferHistoryPref;

    @PreferenceField(key = "R.string.virt_cfg_buy_pro", clickListener = true)
    Preference buyKeyPref;

    @PreferenceField(key = "R.string.cfg_virt_hidden", clickListener = true)
    Preference hiddenPref;

    @PreferenceField(key = "R.string.cfg_virt_notifications", clickListener = true)
    Preference notificationsPref;

    @InjectView(id = "R.id.tooltip_view")
    TooltipView tooltipView;

    @PreferenceField(key = "R.string.cfg_virt_templates", clickListener = true)
    Preference templatesPref;

    @PreferenceField(key = "R.string.cfg_virt_backup_data", clickListener = true)
    Preference backupPref;

    @PreferenceField(key = "R.string.cfg_virt_clear_recent_calls", clickListener = true)
    Preference clearRecentPref;

    @PreferenceField(key = "R.string.cfg_widget_settings", clickListener = true)
    Preference widgetPref;

    public static Intent createIntent() {
        return IntentUtils.createIntent(SettingsActivity.class);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getActionBarView().setTitle(R.string.settings);
        getActionBarView().setMenu(R.menu.menu_help);

        // prefEnabled is also bound with changeListener = true and is registered again here
        // explicitly. Either way its changes reach onPreferenceChange.
        prefEnabled.setOnPreferenceChangeListener(this);

        // The digit-comparison slider is limited to values from 4 to 14.
        comparisonPref.setMaxValue(14);
        comparisonPref.setMinValue(4);

        tooltipView.dismiss();

        // Below API level 14 the clear-recent-calls row is removed, so its click branch never runs
        // there.
        if (android.os.Build.VERSION.SDK_INT < 14) {
            removePreference(clearRecentPref);
        }

        // A user with the full version never sees the buy-key row.
        if (AppSettings.isFullVersion()) {
            removePreference(buyKeyPref);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The check is on the preference's enabled state, not on whether it is ticked. If it
        // passes and PhoneManager is not running, the service is started with "config_changed".
        if (prefEnabled.isEnabled()) {
            // restart the service if it is not running
            if (!ServiceUtils.isServiceRunning(this, BackgroundExecutor.getComponentName(PhoneManager.class))) {
                startService(PhoneManager.createActionIntent("config_changed"));
            }
        }
    }

    /**
     * A handled preference returns true so that it stores the new value. Unhandled preferences are
     * passed to super, whose result decides instead. The theme and locale branches show the
     * restart dialog after a 200 ms delay, and the privatize branch sends "config_changed" after
     * 500 ms.
     */
    @Override
    public boolean onPreferenceChange(final Preference preference, final Object newValue) {
        if (preference == prefEnabled || preference == prefSchedulesEnabled) {
            startService(PhoneManager.createActionIntent("config_changed"));
        } else if (preference == prefFullscreen) {
            // The new value is cast to Boolean, so the fullscreen preference must be a two-state
            // preference.
            NumberUtils2.setFullscreen(this, (Boolean) newValue);
        } else if (preference == themePref) {
            BackgroundExecutor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showRestartDialog();
                }
            }, 200L);
        } else if (prefPrivatize == preference) {
            BackgroundExecutor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startService(PhoneManager.createActionIntent("config_changed"));
                }
            }, 500L);
        } else if (forceLocalePref == preference) {
            BackgroundExecutor.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showRestartDialog();
                }
            }, 200L);
        } else {
            return super.onPreferenceChange(preference, newValue);
        }

        return true;
    }

    private void showRestartDialog() {
        DialogHelper.createAlert(0, R.string.msg_app_restart_required, true,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button, "restart", acts; "postpone" just closes the
                        // dialog and leaves the new setting waiting for the next start.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            try {
                                // A failure while clearing the cache is ignored, so the restart
                                // still goes ahead.
                                AppCache.clear(AppCache.get());
                            } catch (Exception ignored) {
                            }

                            // Restart the application
                            Intent restartIntent = MainActivity.newIntent();
                            restartIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            PendingIntent pendingIntent = PendingIntent.getActivity(SettingsActivity.this, 0, restartIntent, 0);
                            AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                            // The relaunch alarm is set one second ahead on the elapsed-realtime
                            // clock before the process is killed. The alarm then fires after the
                            // process has gone and starts MainActivity in a new task.
                            mgr.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, pendingIntent);
                            finish();
                            android.os.Process.killProcess(android.os.Process.myPid());
                        }
                    }
                }, new int[]{R.string.restart, R.string.postpone}).show();
    }

    @Override
    public boolean onPreferenceClick(final Preference preference) {
        // Every branch, including a click on no known row, ends by passing the click to super.
        if (preference == prefSendDebugLog) {
            AppLog.sendAction(this, "SEND_DEBUG_LOG", new Object[0]);
        } else if (preference == templatesPref) {
            startActivity(TemplatesSettingsActivity.createIntent());
        } else if (preference == backupPref) {
            startActivity(BackupActivity.newIntent());
        } else if (preference == hiddenPref) {
            startActivity(HiddenModeSettingsActivity.createIntent());
        } else if (preference == notificationsPref) {
            startActivity(NotificationsSettingsActivity.createIntent());
        } else if (preference == widgetPref) {
            startActivity(WidgetSettingsActivity.createIntent());
        } else if (preference == prefDebug) {
            startActivity(DebugActivity.createIntent());
        } else if (preference == clearRecentPref) {
            clearRecentCalls();
        } else if (preference == clearOfferHistoryPref) {
            clearOfferHistory();
        } else if (preference == buyKeyPref) {
            IntentUtils.openMarket("fennevio.apps.blacklist.key");
        }

        return super.onPreferenceClick(preference);
    }

    private void clearRecentCalls() {
        try {
            // The filter accepts every call type, so all frequent-call entries are cleared. A
            // success toast or an error toast follows depending on whether the call throws.
            DaemonClient.getInstance().clearFrequentCalls(new CallFilter.Filter() {
                @Override
                public boolean accept(int type) {
                    return true;
                }
            });
            Toast.makeText(BackgroundExecutor.getContext(),
                    BackgroundExecutor.getString(R.string.msgFrequentCallsCleared),
                    Toast.LENGTH_SHORT).
                    show();
        } catch (Exception e) {
            AppLog.error("SettingsActivity", "clearRecentCalls()", e);
            Toast.makeText(BackgroundExecutor.getContext(),
                    BackgroundExecutor.getString(R.string.errorCLearingFrequentCalls),
                    Toast.LENGTH_SHORT).
                    show();
        }
    }

    /**
     * Asks for confirmation first. Only the positive answer deletes the stored NotifyNumber
     * entries, on a background thread.
     */
    private void clearOfferHistory() {
        final android.content.DialogInterface.OnClickListener listener =
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            ThreadUtils.runInBackground(new Runnable() {

                                @Override
                                public void run() {
                                    final BlacklistDb db = BlacklistDb.getInstance();
                                    List<NotifyNumber> numbers = db.notifyNumbers.getAll();

                                    if (numbers != null) {
                                        // The loop walks an array copy, so deleting entries does
                                        // not change the collection being iterated.
                                        for (NotifyNumber n : numbers.toArray(new NotifyNumber[numbers.size()])) {
                                            db.notifyNumbers.delete(n);
                                        }
                                    }

                                    // The confirmation toast is handed to BackgroundExecutor.post
                                    // instead of being shown from the background thread, and it
                                    // appears even when getAll returned null.
                                    BackgroundExecutor.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(SettingsActivity.this,
                                                    R.string.offer_history_cleared,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            });
                        }
                    }
                };

        DialogHelper.createAlert(R.string.app_name,
                R.string.msg_agree, true,
                listener,
                new int[]{R.string.yes, R.string.no}).show();
    }
}
