/*
 * Preference screen that shows, edits and applies a daemon's options through a DaemonController.
 * onViewCreated links the use-defaults checkbox to the RIL and phone option lists and asks the
 * controller to load options. Once loaded, loadOptions fills the preferences and a status poll
 * starts that repeats every second while the fragment is visible. Restart stops the poll, copies
 * the preference values back with saveOptions, restarts the daemon and resumes polling when the
 * restart reports it is stopping. onPause and onDestroyView stop the poll and onResume restarts
 * it, but only after options have loaded. Reboot asks for confirmation, then runs "reboot" through
 * a root shell with a progress dialog and offers a retry on failure.
 */
package fennevio.apps.blacklist.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import fennevio.apps.blacklist.R;

import tiny.lib.log.AppLog;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.annotations.InjectView;
import tiny.lib.misc.app.DialogUtils;
import tiny.lib.misc.app.ExMetaPreferenceFragment;
import tiny.lib.misc.utils.SafeRunnable;
import tiny.lib.misc.utils.ThreadUtils;
import tiny.lib.phone.daemon.runner.DaemonOptions;
import tiny.lib.phone.utils.DaemonController;
import tiny.lib.ui.preference.meta.MetaCheckBoxPreference;
import tiny.lib.ui.preference.meta.MetaListPreference;
import tiny.lib.ui.preference.meta.MetaMultiSelectListPreference;
import tiny.lib.ui.preference.meta.MetaPreference;

@InjectLayout(resId = R.layout.daemon_options_fragment)
public class DaemonOptionsFragment extends ExMetaPreferenceFragment implements MetaPreference.PreferenceChangedListener
{
    private static final String                          TAG                  = "DaemonOptionsFragment";
    /**
     * Acts only when the source is a checkbox. A hidden or disabled checkbox falls back to
     * visibilityBinder; otherwise the bound view is enabled only while the box is unchecked.
     * Example: checking prefUseDefaults disables the RIL and phone option views.
     */
    public static final MetaPreference.Binder CHECKED_TO_DISABLE = new MetaPreference.Binder() {
        @Override
        public void bind(final MetaPreference preference, final MetaPreference.Binding value)
        {
            if (preference instanceof MetaCheckBoxPreference) {
                if (preference.getVisibility() != View.VISIBLE || !preference.isEnabled()) {
                    MetaPreference.visibilityBinder.bind(preference, value);
                } else {
                    value.view.setEnabled(!((MetaCheckBoxPreference) preference).isChecked());
                }
            }

        }
    };

    @InjectView(resId = R.id.prefPhoneOptions)
    MetaMultiSelectListPreference prefPhoneOptions;

    @InjectView(resId = R.id.prefRebootDevice)
    MetaPreference prefRebootDevice;

    @InjectView(resId = R.id.prefDaemonStatus)
    MetaPreference prefDaemonStatus;

    @InjectView(resId = R.id.prefRilOptions)
    MetaListPreference prefRilOptions;

    @InjectView(resId = R.id.prefRestartDaemon)
    MetaPreference prefRestartDaemon;

    @InjectView(resId = R.id.prefUseDefaults)
    MetaCheckBoxPreference prefUseDefaults;


    /**
     * Gates startChecking, so an onResume before the daemon answers starts no poll. It is set only
     * in onDaemonLoaded.
     */
    private boolean optionsLoaded = false;

    /**
     * Read once in onViewCreated and passed to buildStatusText on each poll.
     */
    private int colorStatusGood, colorStatusWait, colorStatusBad;

    /**
     * Volatile because it is set on the calling thread and read inside checkStatusRunnable on the
     * BackgroundExecutor handler.
     */
    private volatile boolean      checkRunning = false;
    private DaemonController daemonController;

    public DaemonOptionsFragment()
    {
    }

    public DaemonOptionsFragment(Bundle args)
    {
        super(args);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        daemonController = new DaemonController();

        // While prefUseDefaults is checked, both option lists are disabled through
        // CHECKED_TO_DISABLE.
        prefUseDefaults.addBinding(prefRilOptions, CHECKED_TO_DISABLE);
        prefUseDefaults.addBinding(prefPhoneOptions, CHECKED_TO_DISABLE);

        colorStatusGood = getResources().getColor(R.color.daemonStatusGood);
        colorStatusWait = getResources().getColor(R.color.daemonStatusWait);
        colorStatusBad = getResources().getColor(R.color.daemonStatusBad);

        // Runs after the colors are read, because a successful load starts the poll that uses
        // them.
        readOptions();

        prefRestartDaemon.setOnPreferenceClickListener(new MetaPreference.PreferenceClickListener() {
            @Override
            public void onPreferenceClick(final MetaPreference preference)
            {
                restartDaemon();
            }
        });

        prefRebootDevice.setOnPreferenceClickListener(new MetaPreference.PreferenceClickListener() {
            @Override
            public void onPreferenceClick(final MetaPreference preference)
            {
                DialogUtils.createAlert(R.string.title_restart_device, R.string.confirmRestart, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        // Only the positive button reboots; any other choice just closes the
                        // dialog.
                        if (DialogInterface.BUTTON_POSITIVE == which) {
                            rebootDevice();
                        }
                    }
                }, R.string.yes, R.string.no).show();
            }
        });
    }

    private void rebootDevice()
    {
        DialogUtils.runWithProgress(R.string.daemonWorkingTitle, R.string.msgRebooting, true, new DialogUtils.Callback() {
            @Override
            public void doInBackground(final tiny.lib.misc.app.DialogUtils.Holder holder)
            {
                // A failed "reboot" command through the root shell is raised as an exception.
                if (!tiny.lib.misc.shell.RootShell.obtain().run("reboot").isSuccess()) {
                    throw new RuntimeException("Can't perform reboot!");
                }
            }

            @Override
            public void onFinished(final tiny.lib.misc.app.DialogUtils.Holder holder, final boolean success)
            {
                super.onFinished(holder, success);
                // When the run did not succeed, a retry dialog calls rebootDevice again on the
                // positive button.
                if (!success) {
                    DialogUtils.createAlert(R.string.error, R.string.reboot_failed, true, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            if (DialogInterface.BUTTON_POSITIVE == which) {
                                rebootDevice();
                            }
                        }
                    }, R.string.retry, R.string.cancel).show();
                }
            }
        }, 0, false);

    }


    private void readOptions()
    {
        daemonController.loadOptions(new DaemonController.OptionsCallback() {
            @Override
            public void onDaemonLoaded(final DaemonOptions options)
            {
                // The flag must be set before startChecking, because startChecking does nothing
                // while optionsLoaded is false.
                loadOptions(options);
                optionsLoaded = true;
                startChecking();
            }

            @Override
            public void onNoDaemon()
            {
                // With no daemon reachable, retry calls readOptions again, and the other button
                // finishes the whole activity.
                DialogUtils.createAlert(R.string.error, R.string.daemonErrorCommunicating, false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            readOptions();
                        } else {
                            getActivity().finish();
                        }
                    }
                }, R.string.retry, R.string.close).show();
            }
        });
    }

    private void loadOptions(DaemonOptions options)
    {
        // Listeners are removed while values are set from the daemon, so these changes do not
        // reach onChanged; the RIL and phone listeners are added again at the end.
        prefRilOptions.setOnPreferenceChangedListener(null);
        prefPhoneOptions.setOnPreferenceChangedListener(null);
        prefUseDefaults.setOnPreferenceChangedListener(null);

        prefUseDefaults.setChecked(options.useWizard);

        // Maps rilMode to a list index. saveOptions reverses it, but index 0 saves as 255. So
        // any rilMode outside 0 to 2, such as 7, is saved back as 255.
        switch (options.user.rilMode) {
        case 0:
            prefRilOptions.setIndex(3);
            break;

        case 1:
            prefRilOptions.setIndex(1);
            break;
        case 2:
            prefRilOptions.setIndex(2);
            break;

        default:
            prefRilOptions.setIndex(0);
            break;
        }

        // Only the first three selection flags are overwritten; the rest of the current array is
        // written back as it was.
        boolean[] state = prefPhoneOptions.getSelectedItems();

        state[0] = options.user.firstPhoneOption;
        state[1] = options.user.secondPhoneOption;
        state[2] = options.user.thirdPhoneOption;

        prefPhoneOptions.setSelectedItems(state);

        prefRilOptions.setOnPreferenceChangedListener(this);
        prefPhoneOptions.setOnPreferenceChangedListener(this);
    }

    private void restartDaemon()
    {
        // Polling stops first, and saveOptions runs before the restart request, so the
        // controller's options hold the values shown in the preferences.
        stopChecking();
        saveOptions();

        daemonController.restartDaemon(new DaemonController.RestartCallback() {
            @Override
            public void onRestarted()
            {
            }

            @Override
            public void onRestartFailed()
            {
                // Retry runs the whole restart again, including saveOptions. Cancel leaves polling
                // stopped until startChecking runs again, for example in onResume.
                DialogUtils.createAlert(R.string.error, R.string.daemonErrorCommunicating, true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which)
                    {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            restartDaemon();
                        }
                    }
                }, R.string.retry, R.string.cancel).show();
            }

            @Override
            public void onRestartStopping()
            {
                // Polling resumes only on this callback; onRestarted does nothing.
                startChecking();
            }
        });
    }

    @Override
    public void onChanged(final MetaPreference preference)
    {
    }

    private void saveOptions()
    {
        // Writes straight into the controller's options object. Example: index 3 saves rilMode 0,
        // index 1 saves 1, and index 0 saves 255.
        switch (prefRilOptions.getIndex()) {
        case 1:
            daemonController.getOptions().user.rilMode = 1;
            break;
        case 2:
            daemonController.getOptions().user.rilMode = 2;
            break;
        case 3:
            daemonController.getOptions().user.rilMode = 0;
            break;
        default:
            daemonController.getOptions().user.rilMode = 255;
            break;
        }

        boolean[] state = prefPhoneOptions.getSelectedItems();

        daemonController.getOptions().user.firstPhoneOption = state[0];
        daemonController.getOptions().user.secondPhoneOption = state[1];
        daemonController.getOptions().user.thirdPhoneOption = state[2];

        // useWizard mirrors the use-defaults checkbox, the reverse of loadOptions.
        daemonController.getOptions().useWizard = prefUseDefaults.isChecked();
    }


    private void checkDaemonStatus()
    {
        // The status text is built on a background thread and then posted through
        // BackgroundExecutor to update the summary. An exception from setSummary, for example
        // after the view is gone, is caught and ignored.
        ThreadUtils.runInBackground(new SafeRunnable() {
            @Override
            public void run()
            {
                final CharSequence status = daemonController.buildStatusText(colorStatusGood, colorStatusWait, colorStatusBad);

                BackgroundExecutor.post(new Runnable() {
                    @Override
                    public void run()
                    {
                        try {
                            prefDaemonStatus.setSummary(status);
                        } catch (Exception e) {
                        }
                    }
                });
            }
        });

    }

    @Override
    public void onPause()
    {
        super.onPause();
        stopChecking();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        startChecking();
    }

    @Override
    public void onDestroyView()
    {
        stopChecking();
        super.onDestroyView();
    }

    private final Runnable checkStatusRunnable = new Runnable() {
        @Override
        public void run()
        {
            AppLog.debug(TAG, "run(): running check...");

            // Any queued copy is removed first, so at most one check is pending at a time.
            BackgroundExecutor.getHandler().removeCallbacks(checkStatusRunnable);

            // When the fragment is not visible or checking has stopped, the chain ends and only
            // startChecking begins it again.
            if (checkRunning && isVisible()) {
                checkDaemonStatus();

                if (checkRunning && isVisible()) {
                    // Reschedules itself 1000 ms later, which makes the status refresh about once
                    // per second.
                    BackgroundExecutor.getHandler().postDelayed(checkStatusRunnable, 1000);
                }
            }
        }
    };

    private void startChecking()
    {
        if (optionsLoaded) {
            // Clearing before posting means repeated starts, such as onResume right after the
            // load, never queue two chains.
            BackgroundExecutor.getHandler().removeCallbacks(checkStatusRunnable);
            checkRunning = true;
            BackgroundExecutor.getHandler().post(checkStatusRunnable);
        }
    }

    private void stopChecking()
    {
        // The flag is cleared first, so a run already in progress sees false and does not
        // reschedule.
        checkRunning = false;
        BackgroundExecutor.getHandler().removeCallbacks(checkStatusRunnable);
    }
}
