/*
 * Tries a fixed list of daemon configurations one after another until one leaves at least one SIM
 * slot in state 1. start and nextStep post message 1 with a configuration index to a handler,
 * whose handleMessage runs startAttempt: apply the configuration, restart the service, poll slot
 * states, then report onSuccess or onRetry. The wizard never advances by itself; the listener must
 * call nextStep on onRetry, as ProgressWizardListener does, and an index past the list ends with
 * onFinish. The atomic progress counter holds the current index, and cancelled, when set, stops
 * further attempts and polling.
 */
package tiny.lib.phone.utils;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import tiny.lib.log.AppLog;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.app.DialogUtils;
import tiny.lib.misc.os.SystemProps;
import tiny.lib.misc.utils.ThreadUtils;
import tiny.lib.phone.daemon.R;
import tiny.lib.phone.daemon.runner.DaemonOptions;
import tiny.lib.phone.daemon.service.PhoneDaemonManager;
import tiny.lib.phone.utils.service.DaemonClient;
import tiny.lib.root.SystemServices;

public class DaemonStartWizard implements Handler.Callback {
    //region: Helper Classes
    //=============================================================================================
    public interface WizardListener {
        /**
         * Called at the beginning of every attempt, not just the first, before the configuration
         * is applied.
         */
        public void onStart(DaemonStartWizard wizard);
        /**
         * Progress values arrive as 5, 10, 20 and 25 during the restart, then from 26 upward while
         * slots are polled.
         */
        public void onSlotProgress(int[] slots, DaemonStartWizard wizard, int progress);
        public void onRetry(int[] slots, DaemonStartWizard wizard);
        public void onSuccess(int[] slots, DaemonStartWizard wizard);
        public void onFinish(DaemonStartWizard wizard);
        /**
         * Sent only when preparing or applying a configuration fails or times out. The wizard then
         * stops without trying the next configuration.
         */
        public void onError(DaemonStartWizard wizard, Exception e);
    }
    //=============================================================================================
    public static abstract class ProgressWizardListener implements WizardListener {
        /**
         * A single dialog is reused for every attempt; onStart shows it again if it has been
         * hidden.
         */
        private ProgressDialog dialog;
        //-----------------------------------------------------------------------------------------
        public ProgressWizardListener() {
            this(null);
        }
        //-----------------------------------------------------------------------------------------
        public ProgressWizardListener(ProgressDialog dialog) {
            // When null is passed, a dialog is built here. Either way it is set to horizontal
            // style with max 100, and stays indeterminate until the first onStart.
            if (dialog == null) {
                dialog = DialogUtils.createProgressDialog(R.string.daemonDetection, R.string.wizardPageRootServiceTestingText, false, false);
            }
            this.dialog = dialog;
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setIndeterminate(true);
            dialog.setMax(100);
        }
        //-----------------------------------------------------------------------------------------
        @Override
        public void onStart(final DaemonStartWizard wizard) {
            BackgroundExecutor.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!dialog.isShowing()) {
                            dialog.show();
                        }
                        // The message shows the attempt number one-based against the total; for
                        // example, index 0 of 9 configurations passes 1 and 9 to the format
                        // string. Secondary progress gets the raw index.
                        dialog.setIndeterminate(false);
                        dialog.setMessage(String.format("%s\n%s",
                                BackgroundExecutor.getString(R.string.wizardRunningDetection, wizard.getProgress() + 1, wizard.getConfigurationCount()),
                                BackgroundExecutor.getString(R.string.wizardRunningDetectionSubTitle)));
                        dialog.setSecondaryProgress(wizard.getProgress());
                    } catch (Exception e) {
                    }
                }
            });
        }
        //-----------------------------------------------------------------------------------------
        @Override
        public void onSlotProgress(int[] slots, DaemonStartWizard wizard, final int progress) {
            BackgroundExecutor.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        dialog.setProgress(progress);
                    } catch (Exception e) {
                    }
                }
            });
        }
        //-----------------------------------------------------------------------------------------
        @Override
        public void onRetry(int[] slots, final DaemonStartWizard wizard) {
            BackgroundExecutor.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The step to the next configuration happens only here. A subclass
                        // overriding onRetry without calling nextStep leaves the wizard idle.
                        wizard.nextStep();
                    } catch (Exception e) {
                    }
                }
            });
        }
        //-----------------------------------------------------------------------------------------
        @Override
        public void onSuccess(final int[] slots, final DaemonStartWizard wizard) {
            BackgroundExecutor.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The dialog is dismissed before the subclass hook runs. An exception from
                        // either is swallowed, so the hook may not run if dismiss throws.
                        dialog.dismiss();
                        onSlotsReady(slots, wizard);
                    } catch (Exception e) {
                    }
                }
            });
        }
        //-----------------------------------------------------------------------------------------
        protected abstract void onSlotsReady(int[] slots, DaemonStartWizard wizard);
        //-----------------------------------------------------------------------------------------
        @Override
        public void onFinish(final DaemonStartWizard wizard) {
            BackgroundExecutor.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        dialog.dismiss();
                        onFinished(wizard);
                    } catch (Exception e) {
                    }
                }
            });
        }
        //-----------------------------------------------------------------------------------------
        protected abstract void onFinished(DaemonStartWizard wizard);
        //-----------------------------------------------------------------------------------------
        @Override
        public void onError(final DaemonStartWizard wizard, final Exception e) {
            BackgroundExecutor.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        dialog.dismiss();
                        onFailed(wizard, e);
                    } catch (Exception ex) {
                    }
                }
            });
        }
        //-----------------------------------------------------------------------------------------
        protected abstract void onFailed(DaemonStartWizard wizard, Exception e);
        //-----------------------------------------------------------------------------------------
    }
    //endregion Helper Classes ====================================================================
    //---------------------------------------------------------------------------------------------
    private final AtomicInteger progress = new AtomicInteger(0);
    /**
     * Checked before each attempt, on every poll iteration and before the final slot read. Once
     * true, startAttempt returns without calling the listener.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Messages on this handler are delivered to handleMessage one at a time, so attempts never
     * overlap. The sleeps in startAttempt delay any queued nextStep message.
     */
    private Handler handler = ThreadUtils.createHandler("DaemonStartWizard" + Long.toString(SystemClock.elapsedRealtime()), this);
    /**
     * Replaced on each start and called from every attempt.
     */
    private WizardListener listener;
    //---------------------------------------------------------------------------------------------
    private List<DaemonOptions> configurations = new ArrayList<DaemonOptions>();
    //---------------------------------------------------------------------------------------------
    public DaemonStartWizard() {
        // When ro.board.platform contains "exynos", two identical kind-1 entries with busyboxMount
        // go first, so that setup is tried twice before the common list. The list then has 11
        // entries instead of 9.
        if (SystemProps.get("ro.board.platform").contains("exynos")) {
            AppLog.error("DaemonStartWizard", "Using exynos specific startup...");
            configurations.add(createConfiguration(1, true, true, false));
            configurations.add(createConfiguration(1, true, true, false));
        }
        //----------
        configurations.add(createConfiguration(0, false, true, false));
        // Within each kindOfEmulation group (0, then 2, then 1), the entries go from no
        // busyboxMount, to busyboxMount, to busyboxMount plus useVdc. useGoldfish is true in every
        // entry.
        configurations.add(createConfiguration(0, true, true, false));
        configurations.add(createConfiguration(0, true, true, true));
        //----------
        configurations.add(createConfiguration(2, false, true, false));
        configurations.add(createConfiguration(2, true, true, false));
        configurations.add(createConfiguration(2, true, true, true));
        //----------
        configurations.add(createConfiguration(1, false, true, false));
        configurations.add(createConfiguration(1, true, true, false));
        configurations.add(createConfiguration(1, true, true, true));
    }
    //---------------------------------------------------------------------------------------------
    private static DaemonOptions createConfiguration(int kindOfEmulation, boolean busyboxMount, boolean useGoldfish, boolean useVdc) {
        // Primary and secondary get identical values, so each configuration tests one setting for
        // both.
        DaemonOptions configuration = new DaemonOptions();
        configuration.enabled = true;
        configuration.primary.kindOfEmulation = kindOfEmulation;
        configuration.primary.busyboxMount = busyboxMount;
        configuration.primary.useGoldfish = useGoldfish;
        configuration.primary.useVdc = useVdc;
        //--------
        configuration.secondary.kindOfEmulation = kindOfEmulation;
        configuration.secondary.busyboxMount = busyboxMount;
        configuration.secondary.useGoldfish = useGoldfish;
        configuration.secondary.useVdc = useVdc;
        return configuration;
    }
    //---------------------------------------------------------------------------------------------
    //region: Public Methods
    //=============================================================================================
    public void start(WizardListener listener) {
        // Resetting the index lets the same wizard be started again from the first configuration
        // with a new listener.
        progress.set(0);
        this.listener = listener;
        // message 1 runs the configuration whose index is passed in arg1
        handler.obtainMessage(1, progress.get(), 0).sendToTarget();
    }
    //---------------------------------------------------------------------------------------------
    public void nextStep() {
        // The index is advanced before posting, so progress always equals the attempt being
        // queued. Once it reaches getConfigurationCount, the handler reports onFinish.
        handler.obtainMessage(1, progress.incrementAndGet(), 0).sendToTarget();
    }
    //---------------------------------------------------------------------------------------------
    public int getConfigurationCount() {
        // 9 configurations, or 11 on exynos boards; getProgress is compared against this to tell
        // when the list is exhausted.
        return configurations.size();
    }
    //---------------------------------------------------------------------------------------------
    public int getProgress() {
        return progress.get();
    }
    //endregion Public Methods ====================================================================
    //---------------------------------------------------------------------------------------------
    @Override
    public boolean handleMessage(Message msg) {
        // Only message 1 starts an attempt. Other messages are consumed without effect, since true
        // is always returned.
        switch (msg.what) {
            case 1:
                startAttempt(msg.arg1);
                break;
        }
        return true;
    }
    //---------------------------------------------------------------------------------------------
    private boolean isRootServiceAlive() {
        IBinder b = SystemServices.getService("user.kjrnlfb");
        // The looked-up binder counts as alive only when it exists, is alive and answers a ping.
        return b != null && b.isBinderAlive() && b.pingBinder();
    }
    //---------------------------------------------------------------------------------------------
    private void startAttempt(final int progress) {
        try {
            if (cancelled.get())
                return;
            // An index equal to the size ends the run with onFinish. Larger values, for example
            // from extra nextStep calls, also land there.
            if (progress < configurations.size()) { //launching
                listener.onStart(this);
                final DaemonOptions configuration = configurations.get(progress);
                try {
                    // Waits up to 30 seconds for prepare and applyOptions on a worker. A timeout,
                    // an exception inside the call or an interruption all reach onError and end
                    // the run with no further attempt.
                    ThreadUtils.submit(new Callable<Void>() {
                        @Override
                        public Void call() {
                            DaemonClient.getInstance().prepare();
                            DaemonClient.getInstance().applyOptions(configuration);
                            return null;
                        }
                    }).get(30, TimeUnit.SECONDS);
                } catch (Exception e) {
                    listener.onError(this, e);
                    return;
                }
                // Only a live service is killed, and it gets 5 seconds to go down before the
                // restart is started.
                if (isRootServiceAlive()) {
                    listener.onSlotProgress(new int[]{5}, this, 5);
                    PhoneDaemonManager.getInstance().killService();
                    SystemClock.sleep(5000L);
                }
                listener.onSlotProgress(new int[]{5}, this, 10);
                // prepare and getVersion run off the handler thread and their errors are only
                // logged, so a failed start shows up later in the slot states, not as an exception
                // here.
                ThreadUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            PhoneDaemonManager.getInstance().prepare();
                            PhoneDaemonManager.getInstance().getVersion();
                        } catch (Exception e) {
                            AppLog.debug("DaemonStartWizard", "run()", e);
                        }
                    }
                });
                listener.onSlotProgress(new int[]{5}, this, 20);
                SystemClock.sleep(5000L);
                listener.onSlotProgress(new int[]{5}, this, 25);
                //wait 5x15s
                int retries = 75;
                // With post-decrement and >= 0 there are up to 76 polls of about one second each.
                // Inside the body retries runs 74, 73 ... -1, so reported progress starts at 26,
                // right after the fixed 25, and rises by one per poll.
                while (retries-- >= 0 && !cancelled.get()) {
                    SystemClock.sleep(1000L);
                    int[] slots = readSlotStatuses();
                    listener.onSlotProgress(slots, this, 100 - retries);
                    // A connected slot, or every slot in state 7, shortens the wait. Example: a
                    // slot connects when retries is 60, so it becomes 10 and 11 more polls run.
                    // Polling continues rather than stopping, and the result is taken only from
                    // the read after the loop.
                    if (checkSlotStatus(slots, true) ||
                            allSlotsFailed(slots)) {
                        //shorten the remaining wait to 10s
                        retries = Math.min(10, retries);
                    }
                }
                //check slots
                if (!cancelled.get()) {
                    // Slots are read again after the wait instead of reusing the last poll.
                    // Success needs at least one slot in state 1; every other result, including
                    // the placeholder {5}, leads to onRetry.
                    int[] slots = readSlotStatuses();
                    if (hasConnectedSlot(slots)) {
                        listener.onSuccess(slots, this);
                    } else {
                        listener.onRetry(slots, this);
                    }
                }
            } else { //finished
                listener.onFinish(this);
            }
        } catch (Exception e) {
            AppLog.debug("DaemonStartWizard", "startRunning()", e);
            // Any other exception reports a retry with the slot array {-1}, so a listener that
            // retries keeps the wizard moving to the next configuration.
            listener.onRetry(new int[]{-1}, this);
        }
    }
    //---------------------------------------------------------------------------------------------
    private int[] readSlotStatuses() {
        // Returns one state per slot when the service is alive, running and reports at least one
        // slot. In every other case, including exceptions, it returns the single placeholder state
        // 5, so the result is never null or empty.
        int[] slots = null;
        try {
            if (PhoneDaemonManager.isServiceAlive() && PhoneDaemonManager.getInstance().isRunning()) {
                int slotCount = PhoneDaemonManager.getInstance().getSimSlotCount();
                if (slotCount > 0) {
                    slots = new int[slotCount];
                    for (int i = 0; i < slotCount; i++) {
                        slots[i] = PhoneDaemonManager.getInstance().getSlotState(i);
                    }
                } else {
                    slots = new int[]{5};
                }
            } else {
                slots = new int[]{5};
            }
        } catch (Exception e) {
            slots = new int[]{5};
        }
        return slots;
    }
    //---------------------------------------------------------------------------------------------
    private boolean hasConnectedSlot(int[] slots) {
        return checkSlotStatus(slots, true);
    }
    //---------------------------------------------------------------------------------------------
    private boolean checkSlotStatus(int[] slots, boolean any) {
        // With any true, returns true on the first 1 found. With any false, returns true only when
        // every entry is 1. Example: {0, 1} gives true for any and false otherwise; an empty array
        // gives false for any and true otherwise.
        for (int status : slots) {
            if (any && status == 1)
                return true;
            if (status != 1 && !any)
                return false;
        }
        return !any;
    }
    //---------------------------------------------------------------------------------------------
    private boolean allSlotsFailed(int[] slots) {
        // True only when every entry is 7. An empty array would also give true, but
        // readSlotStatuses always returns at least one entry.
        for (int status : slots) {
            if (status != 7)
                return false;
        }
        return true;
    }
    //---------------------------------------------------------------------------------------------
}
