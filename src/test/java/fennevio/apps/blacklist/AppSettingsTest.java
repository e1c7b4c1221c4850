/*
 * Checks AppSettings under Robolectric: tutorials are offered a limited number of times, and the
 * trial state follows the install age and the key package. setUp initialises AppSettings with the
 * test application before each test. The trial test moves firstInstallTime back in the shadow
 * package manager and registers a fake key package instead of waiting or installing anything.
 */
package fennevio.apps.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        AppSettings.init(context);
    }

    @Test
    public void tutorialsAreOfferedTwice() {
        // Each call counts as a prompt. After the first call the count is 1, the second call still
        // offers, and the third refuses.
        assertTrue(AppSettings.shouldShowTutorials());
        assertEquals(1, AppSettings.getTutorialPromptCount());
        assertTrue(AppSettings.shouldShowTutorials());
        assertFalse(AppSettings.shouldShowTutorials());
    }

    @Test
    public void withoutTheKeyTheTrialRunsFromTheInstallAndTheKeyMakesTheFullVersion() {
        installedDaysAgo(2);
        assertFalse(AppSettings.isTrialProposalDue());
        assertFalse(AppSettings.isTrialExpired());

        // One day past the proposal threshold, the proposal is due while the trial still runs.
        installedDaysAgo(AppSettings.TRIAL_PROPOSAL_DAYS + 1);
        assertTrue(AppSettings.isTrialProposalDue());
        assertFalse(AppSettings.isTrialExpired());

        // At TRIAL_DAYS the trial has expired and the proposal is no longer due.
        installedDaysAgo(AppSettings.TRIAL_DAYS);
        assertFalse(AppSettings.isTrialProposalDue());
        assertTrue(AppSettings.isTrialExpired());
        assertFalse(AppSettings.isKeyInstalled());
        assertFalse(AppSettings.isFullVersion());

        final PackageInfo key = new PackageInfo();
        key.packageName = AppSettings.KEY_PACKAGE;
        key.applicationInfo = new ApplicationInfo();
        key.applicationInfo.packageName = AppSettings.KEY_PACKAGE;
        // Registers a package named KEY_PACKAGE with the shadow package manager. The assertions
        // below show it makes the full version and clears both trial flags, even with the old
        // install time.
        shadowOf(context.getPackageManager()).installPackage(key);
        assertTrue(AppSettings.isKeyInstalled());
        assertTrue(AppSettings.isFullVersion());
        assertFalse(AppSettings.isTrialExpired());
        assertFalse(AppSettings.isTrialProposalDue());
    }

    private void installedDaysAgo(long days) {
        // Edits the package info Robolectric holds for this app, so later reads of the install
        // time see the change.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .firstInstallTime = System.currentTimeMillis() - days * DAY;
    }
}
