package fennevio.apps.blacklist.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.cache.ProfileListManager;
import fennevio.apps.blacklist.db.BlacklistDb;
import fennevio.apps.blacklist.ui.base.LauncherActivity;
import fennevio.apps.blacklist.ui.hidden.FakeActivity2;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity launch(final Class<? extends Activity> alias, final String data) {
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, alias.getName())
                .setData(data == null ? null : Uri.parse(data));
        final Activity activity = Robolectric.buildActivity(alias, intent).setup().get();
        assertTrue(activity.isFinishing());
        return activity;
    }

    @Test
    public void disguiseIsTheLauncherAndStartsTheAppAsStartActivityDoes() {
        LauncherActivity.enableOnlyAlias(2);
        final List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0);
        assertEquals(1, launchers.size());
        assertEquals(FakeActivity2.class.getName(), launchers.get(0).activityInfo.name);

        final Activity disguise = launch(FakeActivity2.class, null);
        assertEquals(MainActivity.class.getName(), shadowOf(disguise).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void launcherWithAProfilesNameSwitchesToIt() {
        final ProfileListManager night = BlacklistDb.getInstance().actionChains.create();
        night.profile.name = "Night";
        night.profile.save();
        AppSettings.setActiveProfileId(AppSettings.getDefaultProfileId(), false);

        final Activity start = launch(StartActivity.class, "night");
        assertEquals(night.profile._id, AppSettings.getActiveProfileId());
        assertNull(shadowOf(start).getNextStartedActivity());
        assertEquals("config_changed", shadowOf(app).getNextStartedService().getAction());
    }
}
