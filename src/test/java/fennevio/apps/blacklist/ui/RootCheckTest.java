package fennevio.apps.blacklist.ui;

import android.app.AlertDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.phone.StartedServices;
import tiny.lib.phone.daemon.service.PhoneDaemonManager;
import tiny.lib.phone.device.StandInPhone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartedServices.HostClock.class)
public class RootCheckTest {
    @After
    public void tearDown() {
        // rootGranted is static and outlives the test, so it is restored even when the test fails.
        StandInPhone.rootGranted = true;
        if (PhoneDaemonManager.isServiceAlive())
            PhoneDaemonManager.getInstance().killService();
    }

    @Test
    public void refusedRootShowsTheNoRootDialog() throws Exception {
        StandInPhone.rootGranted = false;
        ScreenDriver.grantPermissions();
        // Built directly rather than through ScreenDriver.startMain, which marks root as already
        // checked.
        Robolectric.buildActivity(MainActivity.class).setup();

        new StartedServices().await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_error_root_not_allowed),
                shadowOf(dialog).getMessage().toString());
    }
}
