/*
 * Start screen of the app. onCreate requests a set of runtime permissions, and the success
 * callback does not look at the granted value. It runs checkRoot if AppSettings has not yet
 * recorded a root check, and otherwise posts initScreen. checkRoot probes for root on a background
 * thread, then posts dialogs back through BackgroundExecutor. It records the root-checked flag
 * when the phone daemon is alive or the start wizard ends, and clears it when the wizard fails.
 * initScreen sets up the action bar and password check, notifies the phone service, shows beta,
 * tutorial and trial dialogs, and starts the message refresh. Buttons and action-bar items open
 * the other activities.
 */
package fennevio.apps.blacklist.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.phone.PhoneManager;
import fennevio.apps.blacklist.ui.base.DialogHelper;
import fennevio.apps.blacklist.ui.base.PasswordBaseActivity;
import fennevio.apps.blacklist.utils.NumberUtils2;

import permissions.request.runtime.PermissionRequester;
import reactive.callbacks.functions.ResultCallback;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.annotations.InjectView;
import tiny.lib.misc.app.DialogUtils;
import tiny.lib.misc.shell.RootShell;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.misc.utils.SafeRunnable;
import tiny.lib.misc.utils.ThreadUtils;
import tiny.lib.phone.daemon.service.PhoneDaemonManager;
import tiny.lib.phone.utils.DaemonStartWizard;
import tiny.lib.phone.utils.VersionChecker;
import tiny.lib.root.SeLinuxContext;
import tiny.lib.ui.widget.ExActionScreen;
import tiny.lib.ui.widget.TooltipView;
import tiny.lib.wmsg.WMsgService;
import tiny.lib.wmsg.WebMessages;

@InjectLayout(value = "R.layout.start_screen")
public class MainActivity extends PasswordBaseActivity {

    //----------------------------------------------

    @InjectView(value = "R.id.btn_quick_add")    Button quickAddBtn;
    @InjectView(value = "R.id.btn_logs")    Button logsBtn;
    @InjectView(value = "R.id.btn_profiles")    Button profilesBtn;
    @InjectView(value = "R.id.btn_lists") Button listsBtn;
    @InjectView(value = "R.id.btn_schedules") Button schedulesBtn;
    @InjectView(value = "R.id.btn_settings")   Button settingsBtn;

    @InjectView(value = "R.id.tooltip_view")
    TooltipView tooltipView;

    @InjectView(value = "R.id.actionScreen")
    ExActionScreen exActionScreen;

    //----------------------------------------------

    private boolean tutorialsShown = false;

    //----------------------------------------------

    @Override
    public  void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        // SEND_SMS appears twice in this list; the requester receives both entries as given.
        new PermissionRequester(this)

        .request(
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.CALL_PHONE,
            android.Manifest.permission.CHANGE_NETWORK_STATE,
            android.Manifest.permission.GET_ACCOUNTS,
            android.Manifest.permission.MODIFY_AUDIO_SETTINGS,
            android.Manifest.permission.PROCESS_OUTGOING_CALLS,
            android.Manifest.permission.READ_CALL_LOG,
            android.Manifest.permission.READ_CONTACTS,
            android.Manifest.permission.READ_LOGS,
            android.Manifest.permission.READ_PHONE_STATE,
            android.Manifest.permission.READ_SMS,
            android.Manifest.permission.SEND_SMS,
            android.Manifest.permission.RECEIVE_BOOT_COMPLETED,
            android.Manifest.permission.VIBRATE,
            android.Manifest.permission.WRITE_CALL_LOG,
            android.Manifest.permission.WRITE_CONTACTS,
            android.Manifest.permission.SEND_SMS

        )
        .subscribe(new ResultCallback<Boolean>() {
            @Override
            public void call(Boolean granted) {

                // The root-checked flag persists in AppSettings, so later launches skip the root
                // probe and wizard and go straight to initScreen.
                if(!AppSettings.isRootChecked())
                    checkRoot();
                else
                    BackgroundExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            initScreen();
                        }

                    });
            }
        }, new ResultCallback<Throwable>() {
            // A failed permission request is swallowed, so on that path neither checkRoot nor
            // initScreen runs.
            @Override
            public void call(Throwable ignored) {
            }
        });

    }

    /**
     * Can run more than once: the Retry button calls checkRoot again, each time with a new
     * progress dialog and a new wizard.
     */
    private void checkRoot(){

        // One listener serves both the root-denied alert and the wizard-failure dialog. Retry is
        // the first button in both, so it is expected to report as BUTTON_POSITIVE.
        final DialogInterface.OnClickListener retry = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The positive button is the Retry choice. Any other button closes the activity.
                if(DialogInterface.BUTTON_POSITIVE == which)
                    checkRoot();
                else
                    finish();
            }
        };

        // The progress dialog is shown before the background probe starts, so it covers the whole
        // check. In the wizard branch it is passed to the wizard listener instead of being
        // dismissed here.
        final ProgressDialog progress = DialogUtils.createProgressDialog(R.string.daemonWorkingTitle, R.string.wizardPageRootServiceTestingText, false,false);
        progress.setProgressStyle( ProgressDialog.STYLE_HORIZONTAL);
        final DaemonStartWizard wizard = new DaemonStartWizard();

        progress.setIndeterminate(true);
        progress.show();

        ThreadUtils.runInBackground(new SafeRunnable() {

            @Override
            public void run() {

                boolean isRoot = false;

                // Any exception while obtaining or probing the shell leaves isRoot false, so
                // errors are treated the same as no root.
                try{
                    final RootShell rootShell = RootShell.obtain();
                    isRoot = rootShell.hasRoot();
                    rootShell.close();
                }catch (Exception ignored){}

                // Three outcomes follow: no root shows the error with Retry or Close; a running
                // daemon skips the wizard; otherwise the daemon start wizard is run.
                if(!isRoot){

                    BackgroundExecutor.post( new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                            DialogUtils.createAlert(R.string.app_name, R.string.msg_error_root_not_allowed, true, retry, new int[]{R.string.retry, R.string.close}).show();
                        }
                    });

                } else if(PhoneDaemonManager.isServiceAlive()){
                    // The flag is stored from the background thread before initScreen is posted.
                    AppSettings.setRootChecked(true);
                    BackgroundExecutor.post( new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                            initScreen();
                        }
                    });
                }else{
                    BackgroundExecutor.post( new Runnable() {
                        @Override
                        public void run() {
                            // ProgressWizardListener is built around the same progress dialog, so
                            // the wizard drives that dialog from here on.
                            wizard.start(new DaemonStartWizard.ProgressWizardListener(progress){

                                @Override
                                protected void onFailed(final DaemonStartWizard wizard, Exception e) {

                                    // The SELinux warning is appended only when SELinux is both
                                    // enabled and enforcing.
                                    StringBuilder msg = new StringBuilder();
                                    msg.append(getString(R.string.wizardPageRootServiceFailedText)).append("\n");

                                    if (SeLinuxContext.isEnabled() && SeLinuxContext.isEnforced())
                                        msg.append(getString(R.string.wizardPageRootServiceFailedSeLinuxWarning));

                                    DialogUtils.buildDialog(getString(R.string.error), msg.toString(), false, retry,
                                            new int[]{R.string.retry, R.string.close}).show();

                                    // Cleared so that the next launch runs the root check again.
                                    AppSettings.setRootChecked(false);
                                }

                                @Override
                                protected void onFinished(DaemonStartWizard wizard) {

                                    // Even when detection fails the screen still opens: OK or
                                    // cancel both post initScreen, and the root check is marked
                                    // done.
                                    final AlertDialog dialog = DialogUtils.createAlert(R.string.app_name, R.string.wizardPageDaemonDetectFailed, true,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    BackgroundExecutor.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            initScreen();
                                                        }
                                                    });
                                                }
                                            }, new int[]{R.string.ok});

                                    // Without this cancel listener, dismissing the alert with back
                                    // would never reach initScreen, because the dialog is
                                    // cancelable.
                                    dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            BackgroundExecutor.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    initScreen();
                                                }
                                            });
                                        }
                                    });

                                    dialog.show();

                                    AppSettings.setRootChecked(true);
                                }

                                @Override
                                protected void onSlotsReady(int[] slots, DaemonStartWizard wizard) {
                                    // Same flow as onFinished, but with the success text; the
                                    // slots array is not used here.
                                    final AlertDialog dialog = DialogUtils.createAlert(R.string.app_name, R.string.wizardPageDaemonDetectSuccess, true, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            BackgroundExecutor.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    initScreen();
                                                }
                                            });

                                        }
                                    }, new int[]{R.string.ok});

                                    dialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            BackgroundExecutor.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    initScreen();
                                                }
                                            });
                                        }
                                    });

                                    dialog.show();
                                    AppSettings.setRootChecked(true);
                                }
                            });
                        }
                    });
                }
            }
        });
    }

    /**
     * Can be reached from the permission callback, the daemon-alive branch or either wizard
     * dialog.
     */
    private void initScreen(){

        setupActionBar();

        // The password check runs before the menu and any dialogs are set up.
        checkPassword();

        getActionBarView().setMenu(R.menu.start_screen);

        // Tells PhoneManager's service that the configuration may have changed, through the
        // "config_changed" action intent.
        startService(PhoneManager.createActionIntent("config_changed"));

        // This alert cannot be cancelled; OK opens the store page for this package and finishes.
        // initScreen does not return here, so the dialogs below can still be shown.
        if(NumberUtils2.isBetaExpired()) {
            DialogHelper.createAlert(0, R.string.msg_beta_expired,
                    false, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    IntentUtils.openMarket( MainActivity.this.getPackageName() );
                    finish();
                }
            }, new int[]{R.string.ok}).show();
        }

        // tutorialsShown limits the prompt to once per activity instance, even if initScreen runs
        // again.
        if( !tutorialsShown && AppSettings.shouldShowTutorials() ) {

            tutorialsShown = true;

            // With a prompt count of 0 or 1, the second button reads "delay" and the first-time
            // text is used. From 2 onward it reads "dismiss" with the last-prompt text.
            final int cancelText = (AppSettings.getTutorialPromptCount() <= 1)
                    ? R.string.delay
                    : R.string.dismiss;

            final int txtId = (AppSettings.getTutorialPromptCount() <= 1)
                    ? R.string.msg_show_tutorials
                    : R.string.msg_show_tutorials_last;

            // Tooltips stay off unless the user accepts the prompt below.
            AppSettings.setTooltipsEnabled(false);

            DialogUtils.createAlert(0, txtId, true, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        AppSettings.setTooltipsEnabled(true);
                        AppSettings.shouldShowTutorials();

                        // Two tooltips are queued: a welcome anchored to the top of the tooltip
                        // view itself, then one pointing at the lists button.
                        tooltipView.show(R.string.tooltip_popup_welcome, tooltipView,
                                TooltipView.Direction.UpFloating, TooltipView.Anchor.Top);

                        tooltipView.show(R.string.tooltip_lists_button, listsBtn,
                                TooltipView.Direction.UpRight);
                    } else {
                        AppSettings.setTooltipsEnabled(false);
                        tooltipView.dismissAll();
                    }
                }
            }, new int[]{R.string.ok, cancelText}).show();
        }else
            AppSettings.setTooltipsEnabled(false);

        VersionChecker.showWarningIfOutdated(this);

        WebMessages.getInstance().scheduleRefresh();
        startService(WMsgService.preloadIntent());

        // The expired-trial alert cannot be cancelled, and either button finishes the activity.
        // Buy first opens the store page of the separate key package.
        if(AppSettings.isTrialExpired()){
            DialogUtils.createAlert(R.string.trial_expired_title, R.string.trial_expired_pessage, false,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(DialogInterface.BUTTON_POSITIVE == which)
                                IntentUtils.openMarket( "fennevio.apps.blacklist.key" );

                            MainActivity.this.finish();
                        }
            }, new int[]{R.string.trial_expired_buy, R.string.trial_expired_exit}).show();
        }else if(AppSettings.isTrialProposalDue()){
            // Only reached when the trial has not expired. This alert can be cancelled and never
            // closes the activity.
            DialogUtils.createAlert(R.string.trial_proposal_title, R.string.trial_proposal_message, true,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(DialogInterface.BUTTON_POSITIVE == which)
                                IntentUtils.openMarket( "fennevio.apps.blacklist.key" );
                        }
                    }, new int[]{R.string.trial_proposal_buy, R.string.trial_proposal_cancel}).show();

        }

    }

    /********************************************/
    /********** ACTION BAR EVENT HANDLERS *******/

    @Override
    public void onActionItemClick(MenuItem item) {

        // Settings and rate are handled here; every other item goes to the base class.
        switch ( item.getItemId() ){

            case R.id.btn_settings:

                startActivity( SettingsActivity.createIntent() );

                break;

            case R.id.btn_rate:
                IntentUtils.openMarket( getPackageName() );
                break;

            default:
                super.onActionItemClick(item);
        }
    }

    /********************************************/
    /********** ACTION BAR EVENT HANDLERS END ***/

    /** CONTROL EVENT HANDLERS **/

    @Override
    public void onClick(View v) {
        // Quick add returns straight away and skips super.onClick; every other case breaks and
        // then reaches super.onClick.
        switch (v.getId())
        {
            case R.id.btn_quick_add:
                // The two -1 arguments are passed to createProfileListIntent unchanged.
                startActivity(QuickAddActivity.createProfileListIntent(this, -1, -1));
                return;
            case R.id.btn_logs:
                // The stored password from AppSettings is passed on to the logs and profiles
                // screens.
                startActivity(LogActivity.createIntent(this, AppSettings.getPassword()));
                break;
            case R.id.btn_profiles:
                startActivity(ProfilesActivity.createIntentWithPassword(this, AppSettings.getPassword()));
                break;
            case R.id.btn_lists:
                startActivity(ListsActivity.createIntent(this, -1));
                break;
            case R.id.btn_schedules:
                startActivity(SchedulesActivity.createIntent(this));
                break;
            case R.id.btn_settings:
                startActivity(SettingsActivity.createIntent());
                break;
        }
        super.onClick(v);
    }

    /** CONTROL EVENT HANDLERS END **/

    public static Intent newIntent()
    {
        return IntentUtils.createIntent(MainActivity.class);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // When an existing instance is brought forward with a new intent, the password is checked
        // again.
        checkPassword();
    }

    public static Intent createPasswordIntent(String pass){

        Intent intent = newIntent();
        // The password goes under the "password_ex" extra of a plain newIntent intent.
        intent.putExtra("password_ex", pass);
        return intent;

    }

    @Override
    protected void onStart() {
        // These three overrides only delegate to the base class.
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
