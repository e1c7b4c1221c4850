/*
 * Wraps daemon calls in progress-dialog tasks and turns the daemon's state into colored text.
 * loadOptions fetches options into the shared options field. restartDaemon pushes that same field
 * back, then kills and polls the service. buildStatusText queries running state, version and
 * per-slot states directly on the calling thread. Background results reach callers only through
 * the callback interfaces, from onFinished. Calling loadOptions first is what gives restartDaemon
 * something to apply, and getOptions exposes the same field.
 */
package tiny.lib.phone.utils;

import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;

import tiny.lib.log.AppLog;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.app.DialogUtils;
import tiny.lib.misc.utils.ThreadUtils;
import tiny.lib.phone.daemon.R;
import tiny.lib.phone.daemon.runner.DaemonOptions;
import tiny.lib.phone.daemon.service.PhoneDaemonManager;
import tiny.lib.phone.utils.service.DaemonClient;

/**
 * Loads, applies and restarts the phone daemon's options in background tasks behind progress
 * dialogs, and formats its status for display. The loaded options are kept and reused by
 * restartDaemon.
 */
public class DaemonController {
    //region: Public Interfaces
    //=============================================================================================
    public interface RestartCallback {
        /**
         * Posted once the wait-for-running loop ends, before the final 12-second check. Exactly
         * one of onRestarted or onRestartFailed then follows from onFinished.
         */
        public void onRestartStopping();
        public void onRestarted();
        public void onRestartFailed();
    }
    //=============================================================================================
    public interface OptionsCallback {
        /**
         * Receives the same object held in the controller's options field, so changes the caller
         * makes to it are what a later restartDaemon applies.
         */
        public void onDaemonLoaded(DaemonOptions options);
        public void onNoDaemon();
    }
    //endregion Public Interfaces =================================================================
    //-----------------------------------------------------------------------------------------
    private DaemonOptions options;
    //-----------------------------------------------------------------------------------------
    //region: Public Methods
    //=============================================================================================
    /**
     * Loads existing daemon service options
     */
    public void loadOptions(final OptionsCallback callback) {
        // The progress dialog is delayed by 200 ms. options is not cleared first, so if the client
        // is not connected or getOptions throws, options from an earlier load are reported again.
        DialogUtils.runWithProgress(R.string.daemonWorkingTitle, R.string.gettingDaemonOptions, true, new DialogUtils.Callback() {
            private boolean failed = false;

            @Override public void doInBackground(DialogUtils.Holder dialog) {
                try {
                    if (DaemonClient.getInstance().isConnected()) {
                        options = DaemonClient.getInstance().getOptions();
                    }
                } catch (Exception e) {
                    AppLog.debug("DaemonController", "run()", e);
                }
            }

            @Override public void onFinished(DialogUtils.Holder dialog, boolean success) {
                super.onFinished(dialog, success);
                // Null options here mean nothing has ever been loaded, which is reported as
                // onNoDaemon.
                if (options == null)
                    callback.onNoDaemon();
                else
                    callback.onDaemonLoaded(options);
            }
        }, 200L, false);
    }
    //---------------------------------------------------------------------------------------------
    /**
     * Function restarts daemon service
     */
    public void restartDaemon(final RestartCallback callback) {
        // Applies the options kept by loadOptions, kills the running service,
        // waits for it to report running again, then confirms after a fixed delay. Worst case is
        // about 2 + 2 + 25 + 12 = 41 seconds plus call time.
        DialogUtils.runWithProgress(R.string.title_restart, R.string.message_restart_daemon, true, new DialogUtils.Callback() {
            private boolean failed = false;

            @Override
            public void doInBackground(DialogUtils.Holder dialog) {
                try {
                    // The first 2-second pause comes before anything is changed, so the progress
                    // dialog is up before the service is touched.
                    SystemClock.sleep(2000L);
                    // Applies whatever options holds at this moment. Without an earlier successful
                    // loadOptions, this passes null.
                    DaemonClient.getInstance().applyOptions(options);
                    // The service is killed only when it answers as alive. Otherwise the steps
                    // still continue, and the loop below simply waits for it to run.
                    if (PhoneDaemonManager.isServiceAlive()) {
                        PhoneDaemonManager.getInstance().killService();
                    }
                    SystemClock.sleep(2000L);
                    ThreadUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            // getVersion runs on another thread, so this task goes on to the
                            // polling loop without waiting for that call to return.
                            PhoneDaemonManager.getInstance().getVersion();
                        }
                    });
                    int retries = 25;
                    // With post-decrement and > 0 there are at most 25 isRunning checks, each miss
                    // followed by a 1-second sleep. The first true ends the loop early.
                    while (retries-- > 0) {
                        if (PhoneDaemonManager.getInstance().isRunning())
                            break;
                        SystemClock.sleep(1000L);
                    }
                    // Runs even when the loop above ran out of checks. The outcome is decided only
                    // by the isRunning check after the 12-second sleep.
                    BackgroundExecutor.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onRestartStopping();
                        }
                    });
                    SystemClock.sleep(12000L);
                    failed = !PhoneDaemonManager.getInstance().isRunning();
                } catch (Exception e) {
                    AppLog.debug("DaemonController", "run()", e);
                    // Any exception in the steps above, including from applyOptions or
                    // killService, is logged and counts as a failed restart.
                    failed = true;
                }
            }

            @Override
            public void onFinished(DialogUtils.Holder dialog, boolean success) {
                super.onFinished(dialog, success);
                // The result comes from the failed field set in doInBackground, not from the
                // success flag passed in.
                if (failed) {
                    callback.onRestartFailed();
                } else {
                    callback.onRestarted();
                }
            }

        }, 0, false);
    }
    //---------------------------------------------------------------------------------------------
    private static SpannableStringBuilder appendSpan(SpannableStringBuilder builder, CharSequence text, Object what, int flags) {
        // The span covers only the text just appended, from the old length to the new one. With
        // SPAN_INCLUSIVE_EXCLUSIVE, text appended later lies past the span's end and does not take
        // its color.
        int start = builder.length();
        builder.append(text);
        builder.setSpan(what, start, builder.length(), flags);
        return builder;
    }
    //---------------------------------------------------------------------------------------------
    public CharSequence buildStatusText(int okColor, int warnColor, int errorColor) {
        // Lines are separated by "\n". The not-running branch produces a single colored line,
        // while the running branch adds version, slot count and one line per slot.
        SpannableStringBuilder sb = new SpannableStringBuilder();
        try {
            if (PhoneDaemonManager.getInstance().isRunning()) {
                appendSpan(sb, BackgroundExecutor.getString(R.string.daemonStatusServiceRunning), new ForegroundColorSpan(okColor), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                int version = PhoneDaemonManager.getInstance().getVersion();
                // A version of 0 is shown as a communication error instead of slot details.
                if (version != 0) {
                    sb.append("\n").append(BackgroundExecutor.getString(R.string.daemonVersion)).append(": ").append(Integer.toString(version));
                    int slots = PhoneDaemonManager.getInstance().getSimSlotCount();
                    sb.append("\n").append(BackgroundExecutor.getString(R.string.daemonSlotsCount)).append(": ").append(Integer.toString(slots));
                    // Slots are numbered from 1 in the text, so index 0 shows as "1". Example: two
                    // slots with states 1 and 3 give an okColor line, then a warnColor line.
                    for (int i = 0; i < slots; i++) {
                        int state = PhoneDaemonManager.getInstance().getSlotState(i);
                        sb.append("\n").append(BackgroundExecutor.getString(R.string.daemonSlot)).append(Integer.toString(i + 1)).append(": ");
                        switch (state) {
                            case 0:
                                appendSpan(sb, BackgroundExecutor.getString(R.string.daemonSlotStatusNotExists), new ForegroundColorSpan(errorColor), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            case 1:
                                appendSpan(sb, BackgroundExecutor.getString(R.string.daemonSlotStatusConnected), new ForegroundColorSpan(okColor), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            case 3:
                                appendSpan(sb, BackgroundExecutor.getString(R.string.daemonSlotStatusConnecting), new ForegroundColorSpan(warnColor), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            case 4:
                                appendSpan(sb, BackgroundExecutor.getString(R.string.daemonSlotStatusCreating), new ForegroundColorSpan(warnColor), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            case 5:
                                appendSpan(sb, BackgroundExecutor.getString(R.string.daemonSlotStatusInitializing), new ForegroundColorSpan(errorColor), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            default:
                                appendSpan(sb, BackgroundExecutor.getString(R.string.daemonSlotStatusError), new ForegroundColorSpan(errorColor), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                            // States 2 and 4 show the same creating text in warnColor. Placing
                            // case 2 after default does not change which branch runs, because a
                            // switch matches by value.
                            case 2:
                                appendSpan(sb, BackgroundExecutor.getString(R.string.daemonSlotStatusCreating), new ForegroundColorSpan(warnColor), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                                break;
                        }
                    }
                } else {
                    sb.append("\n");
                    appendSpan(sb, BackgroundExecutor.getString(R.string.daemonErrorCommunicating), new ForegroundColorSpan(errorColor), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                }
            } else {
                appendSpan(sb, BackgroundExecutor.getString(R.string.daemonStatusNotRunning), new ForegroundColorSpan(errorColor), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            }
        } catch (Throwable e) {
            // Any Throwable, even one thrown partway through, ends with a newline and a
            // not-running line added after whatever text was already built.
            AppLog.debug("DaemonController", "run()", e);
            sb.append("\n");
            appendSpan(sb, BackgroundExecutor.getString(R.string.daemonStatusNotRunning), new ForegroundColorSpan(errorColor), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }
    //---------------------------------------------------------------------------------------------
    public DaemonOptions getOptions() { return options; }
    //endregion Public Methods ====================================================================
}
