/*
 * Robolectric tests of the daemon options screen, opened from DebugActivity's first row after the
 * daemon has been started. A StartedServices instance runs the services the app starts, and its
 * await lets background threads work until a condition holds. The HostClock shadow lets threads
 * that sleep give the main looper time to run. The first test waits for a connected status,
 * restarts the daemon, and checks that the old binder is dead and that a ringing call is answered
 * by the new daemon. The second test refuses root and expects the no-root screen and the
 * communication error.
 */
package fennevio.apps.blacklist.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.IBinder;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.phone.StartedServices;
import tiny.lib.phone.daemon.service.PhoneDaemonManager;
import tiny.lib.phone.device.StandInPhone;
import tiny.lib.root.SystemServices;
import tiny.lib.ui.preference.meta.MetaPreference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartedServices.HostClock.class)
public class DaemonOptionsTest {
    private final StartedServices services = new StartedServices();

    @After
    public void tearDown() {
        // Root is granted again and any running daemon is killed, so the next test starts without
        // one.
        StandInPhone.rootGranted = true;
        if (PhoneDaemonManager.isServiceAlive())
            PhoneDaemonManager.getInstance().killService();
    }

    @Test
    public void showsTheDaemonStatusAndRestartsTheDaemon() throws Exception {
        final Activity options = open();
        final MetaPreference status = (MetaPreference) options.findViewById(R.id.prefDaemonStatus);
        final String connected = RuntimeEnvironment.getApplication().getString(R.string.daemonSlotStatusConnected);
        services.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // String.valueOf turns a null summary into "null", so the check never throws
                // before a summary is set.
                return String.valueOf(status.getSummary()).contains(connected);
            }
        });

        // The binder is taken before the restart; afterwards it must be dead while a service is
        // alive again, which shows a new daemon replaced it.
        final IBinder before = SystemServices.getService("user.kjrnlfb");
        final Dialog restarting = restart(options);
        assertFalse(before.isBinderAlive());
        assertTrue(PhoneDaemonManager.isServiceAlive());
        // no error follows the restart, and the app takes the new daemon's calls
        assertSame(restarting, ShadowDialog.getLatestDialog());
        // ring returns the call's handle; callAnswer gives non-null once the app has answered that
        // call.
        final String call = StandInPhone.ring("+4930123456");
        services.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return StandInPhone.callAnswer(call) != null;
            }
        });
    }

    @Test
    public void restartWithRootRefusedSaysSo() throws Exception {
        final Activity options = open();
        // With root refused, the restart leaves no daemon alive, starts NoRooAllowedAlertDialog
        // and shows daemonErrorCommunicating.
        StandInPhone.rootGranted = false;
        restart(options);
        assertFalse(PhoneDaemonManager.isServiceAlive());
        assertEquals(NoRooAllowedAlertDialog.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.daemonErrorCommunicating), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /** The daemon runs; DebugActivity's daemon row opens the options. */
    private Activity open() throws Exception {
        // services.run delivers the start intents that ensureRunning queued before any screen is
        // built.
        PhoneDaemonManager.getInstance().ensureRunning();
        services.run();
        final DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        shadowOf(debug.getListView()).performItemClick(0);
        return Robolectric.buildActivity(DaemonOptionsActivity.class, shadowOf(debug).getNextStartedActivity()).setup().get();
    }

    /** Taps "Restart daemon" and waits until the restart ends. */
    private Dialog restart(final Activity options) throws Exception {
        ((ViewGroup) options.findViewById(R.id.prefRestartDaemon)).getChildAt(0).performClick();
        // The dialog opened by the click is taken as the latest dialog, and the wait lasts until
        // it closes.
        final Dialog restarting = ShadowDialog.getLatestDialog();
        services.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !restarting.isShowing();
            }
        });
        return restarting;
    }
}
