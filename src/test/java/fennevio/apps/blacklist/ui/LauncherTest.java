/*
 * Starts StartActivity with a launcher intent whose data is a profile name and checks that it
 * switches the active profile instead of opening a screen. A profile named Night is created and
 * the default profile made active first, so a change of active id can only come from the launch;
 * the lowercase name in the Uri still finds it. The activity finishes without starting another
 * activity and starts a service with the config_changed action.
 */
package fennevio.apps.blacklist.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.db.BlacklistDb;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void launcherWithAProfilesNameSwitchesToIt() {
        final ProfileListManager night = BlacklistDb.getInstance().profiles.create();
        night.profile.name = "Night";
        night.profile.save();
        AppSettings.setActiveProfileId(AppSettings.getDefaultProfileId(), false);

        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, StartActivity.class.getName())
                .setData(Uri.parse("night"));
        final Activity start = Robolectric.buildActivity(StartActivity.class, intent).setup().get();
        assertTrue(start.isFinishing());
        assertEquals(night.profile._id, AppSettings.getActiveProfileId());
        assertNull(shadowOf(start).getNextStartedActivity());
        assertEquals("config_changed", shadowOf(app).getNextStartedService().getAction());
    }
}
