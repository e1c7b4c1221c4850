/*
 * Checks what EventsReceiver does for the boot broadcast and for the key check broadcast. The boot
 * test reuses BlockingEngineTest's setup and kills the daemon as if after a reboot. It then sends
 * ACTION_BOOT_COMPLETED, starts by hand the services the boot asked for, and looks for the alarms
 * they set and for a listed caller being blocked. The key check test sends the check once without
 * the key package installed and once with it.
 */
package fennevio.apps.blacklist.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.actions.ActionType;
import fennevio.apps.blacklist.ui.MainActivity;
import tiny.lib.phone.calls.CallAction;
import tiny.lib.phone.daemon.service.PhoneDaemonManager;
import tiny.lib.wmsg.WMsgService;

/**
 * The broadcasts that EventsReceiver answers: the boot and the key check.
 */
@RunWith(RobolectricTestRunner.class)
public class BootAndKeyCheckTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The alarm that starts this service action, at this delay from now. */
    private boolean alarmSet(String service, String action, long delay) {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (alarm.type == AlarmManager.ELAPSED_REALTIME && alarm.triggerAtTime == SystemClock.elapsedRealtime() + delay
                    && service.equals(intent.getComponent().getClassName()) && action.equals(intent.getAction()))
                return true;
        }
        return false;
    }

    @Test
    public void bootStartsTheServiceWhichConfiguresAgainLater() throws Exception {
        BlockingEngineTest engine = new BlockingEngineTest();
        engine.setUp();
        try {
            // the daemon's start is told to the user 10 s later
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            assertEquals(app.getString(R.string.app_name) + ": " + app.getString(R.string.serviceStarted), ShadowToast.getTextOfLatestToast());
            // as after a reboot, no daemon runs yet
            PhoneDaemonManager.getInstance().killService();
            engine.services.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return !PhoneDaemonManager.isServiceAlive();
                }
            });
            // The broadcast is only delivered once the main looper idles.
            app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
            ShadowLooper.idleMainLooper();
            Intent boot = null;
            Intent preload = null;
            // Drains the services that were started: the one flagged is_on_boot is the boot start,
            // and the WMsgService one is the preload.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; )
                if (started.getBooleanExtra("is_on_boot", false))
                    boot = started;
                else if (WMsgService.class.getName().equals(started.getComponent().getClassName()))
                    preload = started;

            // the service asks to be started again once the system has ended it
            assertEquals(Service.START_STICKY, Robolectric.buildService(PhoneManager.class, boot).create().get().onStartCommand(boot, 0, 1));
            // Idled again so that work posted by the start runs before the alarms are checked.
            ShadowLooper.idleMainLooper();
            Robolectric.buildService(WMsgService.class, preload).create().startCommand(0, 1);
            // The delays are in milliseconds from now: 45000 for PhoneManager's config_changed,
            // and 300000 for WMsgService's preload.
            assertTrue(alarmSet(PhoneManager.class.getName(), "config_changed", 45000L));
            assertTrue(alarmSet(WMsgService.class.getName(), "WMsgService.ACTION_PRELOAD", 5 * 60 * 1000L));
            // the boot started the daemon and subscribed: a listed caller is blocked
            engine.addAction(engine.listChain, ActionType.Block);
            assertEquals(CallAction.Hangup, engine.answerTo(BlockingEngineTest.BLOCKED));
        } finally {
            engine.tearDown();
        }
    }

    @Test
    public void keyCheckOpensTheStoreUntilTheKeyIsInstalledThenTheMainScreen() {
        AppSettings.init(app);
        // The same intent is sent twice, first without the key package and then with it.
        Intent check = new Intent("fennevio.apps.blacklist.ACTION_CHECK_PACKAGE");
        app.sendBroadcast(check);
        ShadowLooper.idleMainLooper();
        // Without the key, the check opens the store page of the key package.
        assertEquals("market://details?id=fennevio.apps.blacklist.key", shadowOf(app).getNextStartedActivity().getDataString());

        PackageInfo key = new PackageInfo();
        key.packageName = AppSettings.KEY_PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(key);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification with id 17 is posted before the second check, which has to remove it as
        // well as open the main screen.
        notifications.notify(17, new Notification());
        app.sendBroadcast(check);
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(notifications).getNotification(17));
    }
}
