package fennevio.apps.blacklist.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.phone.StartedServices;
import tiny.lib.phone.daemon.service.PhoneDaemonManager;
import tiny.lib.phone.device.StandInPhone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartedServices.HostClock.class)
public class RootCheckTest {
    private final StartedServices services = new StartedServices();

    @After
    public void tearDown() {
        StandInPhone.rootGranted = true;
        if (PhoneDaemonManager.isServiceAlive())
            PhoneDaemonManager.getInstance().killService();
    }

    @Test
    public void grantedRootStartsTheDaemonThroughTheWizardUpToTheMainScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Robolectric.buildActivity(MainActivity.class).setup();

        final String started = RuntimeEnvironment.getApplication().getString(R.string.wizardPageDaemonDetectSuccess);
        services.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && started.equals(String.valueOf(shadowOf(dialog).getMessage()));
            }
        });
        assertEquals(1, PhoneDaemonManager.getInstance().getSlotState(0));
        assertTrue(AppSettings.isRootChecked());

        // OK leads to the main screen, which tells the blocking service to load its configuration
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("config_changed", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
    }

    @Test
    public void refusedRootShowsTheNoRootDialog() throws Exception {
        StandInPhone.rootGranted = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RuntimeEnvironment.getApplication().getPackageManager()
                .getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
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
