/*
 * Catches resource and manifest mistakes without a device. One test inflates every layout under
 * the app theme and checks that the tooltips array pairs up. The other resolves the launcher, boot
 * and help intents and checks which component each one reaches.
 */
package fennevio.apps.blacklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The layouts inflate with the view classes they name, and the manifest declares the entry points.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        // Themed context, so attributes that refer to the app theme resolve during inflation.
        final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        final LayoutInflater inflater = LayoutInflater.from(context);
        // Every public field of R.layout is a layout id, so new layouts are covered without
        // editing the test.
        for (Field field : R.layout.class.getFields()) {
            try {
                // a parent, attached, so that <merge> layouts inflate too
                inflater.inflate(field.getInt(null), new FrameLayout(context), true);
            } catch (RuntimeException e) {
                // Wraps the failure with the layout's name, which the inflater's own exception may
                // not carry.
                throw new AssertionError("layout " + field.getName(), e);
            }
        }
        // The tooltips array must hold an even number of entries: 6 passes, 7 fails.
        assertTrue(context.getResources().getStringArray(R.array.tooltips).length % 2 == 0);
    }

    @Test
    public void manifestDeclaresEntryPoints() {
        final Context context = RuntimeEnvironment.getApplication();
        final PackageManager pm = context.getPackageManager();

        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        // the five disguises are launcher activities too, disabled until hidden mode picks one
        final List<ResolveInfo> launchers = pm.queryIntentActivities(launcher, 0);
        // Exactly one launcher activity may resolve; any other enabled launcher activity would
        // make this two.
        assertEquals(1, launchers.size());
        assertEquals("fennevio.apps.blacklist.ui.StartActivity", launchers.get(0).activityInfo.name);

        // setPackage limits the query to this app's own receivers.
        final List<ResolveInfo> boot = pm.queryBroadcastReceivers(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()), 0);
        assertEquals(1, boot.size());
        assertEquals("fennevio.apps.blacklist.phone.EventsReceiver", boot.get(0).activityInfo.name);

        // HelpBase opens its pages by the "help" scheme
        final Intent help = new Intent(Intent.ACTION_VIEW, Uri.parse("help://about")).setPackage(context.getPackageName());
        // The help URI must resolve to HelpActivity.
        assertEquals("fennevio.apps.blacklist.ui.HelpActivity", pm.resolveActivity(help, 0).activityInfo.name);
    }
}
