package fennevio.apps.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fennevio.apps.blacklist.utils.NumberEntry;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppSettings.init(context);
    }

    @Test
    public void valuesTheScreensStoreReachTheCode() {
        // the settings screen's slider stores the digits the matcher compares
        context.getSharedPreferences("blacklist", Context.MODE_PRIVATE).edit()
                .putInt(context.getString(R.string.cfg_number_digit_comparison), 4)
                .putBoolean(context.getString(R.string.cfg_service_enabled), false).commit();
        assertEquals("6789", NumberEntry.normalizeNumber("0123456789"));
        assertFalse(AppSettings.isServiceEnabled());

        // the log screen's filter menu and the log lists
        AppSettings.disableFilter(1);
        assertEquals(2, AppSettings.getLogFilter());
        AppSettings.enableFilter(1);
        assertEquals(3, AppSettings.getLogFilter());

        // the dialogs' don't-show flag
        assertFalse(AppSettings.getPrefs().getBoolean(R.string.cfg_show_dialog_hide_launcher, R.bool.def_dialogs_dont_show));
        AppSettings.getPrefs().putBoolean(R.string.cfg_show_dialog_hide_launcher, true);
        assertTrue(AppSettings.getPrefs().getBoolean(R.string.cfg_show_dialog_hide_launcher, R.bool.def_dialogs_dont_show));
    }

    @Test
    public void tutorialsAreOfferedTwiceAndTurnTheTooltipsOnOrOff() {
        assertTrue(AppSettings.shouldShowTutorials());
        assertEquals(1, AppSettings.getTutorialPromptCount());
        assertTrue(AppSettings.shouldShowTutorials());
        assertFalse(AppSettings.shouldShowTutorials());

        AppSettings.setTooltipsEnabled(false);
        assertFalse(AppSettings.isTooltipsEnabled());
    }

    @Test
    public void restoreBringsBackTheSavedSettings() throws Exception {
        AppSettings.setPassword("secret");
        AppSettings.setWidgetIconIndex(3);
        AppSettings.setScheduleOverrideTime(42L);
        AppSettings.setEnabled(false);
        final ByteArrayOutputStream backup = new ByteArrayOutputStream();
        AppSettings.save(backup);

        AppSettings.setPassword("");
        AppSettings.setWidgetIconIndex(0);
        AppSettings.setScheduleOverrideTime(0L);
        AppSettings.setEnabled(true);
        AppSettings.load(new ByteArrayInputStream(backup.toByteArray()));

        assertEquals("secret", AppSettings.getPassword());
        assertEquals(3, AppSettings.getWidgetIconIndex());
        assertEquals(42L, AppSettings.getScheduleOverrideTime());
        assertFalse(AppSettings.isServiceEnabled());
        assertTrue(AppSettings.isConfigured());
    }

    @Test
    public void theKeyPackageMakesTheFullVersion() {
        installedDaysAgo(30);
        assertFalse(AppSettings.isKeyInstalled());
        assertFalse(AppSettings.isFullVersion());
        assertTrue(AppSettings.isTrialExpired());

        final PackageInfo key = new PackageInfo();
        key.packageName = AppSettings.KEY_PACKAGE;
        key.applicationInfo = new ApplicationInfo();
        key.applicationInfo.packageName = AppSettings.KEY_PACKAGE;
        shadowOf(context.getPackageManager()).installPackage(key);

        assertTrue(AppSettings.isKeyInstalled());
        assertTrue(AppSettings.isFullVersion());
        assertFalse(AppSettings.isTrialExpired());
        assertFalse(AppSettings.isTrialProposalDue());
    }

    @Test
    public void withoutTheKeyTheTrialRunsFromTheInstall() {
        installedDaysAgo(2);
        assertFalse(AppSettings.isTrialProposalDue());
        assertFalse(AppSettings.isTrialExpired());

        installedDaysAgo(AppSettings.TRIAL_PROPOSAL_DAYS + 1);
        assertTrue(AppSettings.isTrialProposalDue());
        assertFalse(AppSettings.isTrialExpired());

        installedDaysAgo(AppSettings.TRIAL_DAYS);
        assertFalse(AppSettings.isTrialProposalDue());
        assertTrue(AppSettings.isTrialExpired());
    }

    private void installedDaysAgo(long days) {
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .firstInstallTime = System.currentTimeMillis() - days * DAY;
    }
}
