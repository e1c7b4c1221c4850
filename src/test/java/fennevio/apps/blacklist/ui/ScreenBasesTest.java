package fennevio.apps.blacklist.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.phone.PhoneManager;
import fennevio.apps.blacklist.ui.fragments.CallTestFragment;

import tiny.lib.misc.actionbar.ActionBarView;
import tiny.lib.misc.app.ContextTracker;
import tiny.lib.phone.utils.VersionsActivity;

/**
 * A screen on each base opens with its layout, injected views and action bar, and its action
 * items and injected buttons reach its handlers.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenBasesTest {

    @Before
    public void setUp() {
        AppSettings.init(RuntimeEnvironment.getApplication());
    }

    private static ActionBarView actionBar(View view) {
        if (view instanceof ActionBarView)
            return (ActionBarView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ActionBarView bar = actionBar(((ViewGroup) view).getChildAt(i));
                if (bar != null)
                    return bar;
            }
        return null;
    }

    private static String nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void activityScreenInjectsButtonsAndActionItems() throws Exception {
        // the start screen is built once the permissions are granted and root was seen
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        AppSettings.setRootChecked(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertSame(main, ContextTracker.getCurrent());
        assertSame(main.findViewById(R.id.btn_logs), main.logsBtn);
        assertNotNull(main.tooltipView);

        ActionBarView bar = actionBar(main.getWindow().getDecorView());
        bar.findItemView(R.id.btn_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStarted(main));
    }

    @Test
    public void libraryFragmentScreenGetsItsViews() {
        // the warning's buttons are injected before onViewCreated uses them; with no outdated app
        // the screen closes itself
        Activity versions = Robolectric.buildActivity(VersionsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNotNull(versions.findViewById(R.id.btnLeft));
        assertTrue(versions.isFinishing());
    }

    @Test
    public void subMenuItemReachesTheScreen() {
        // the filter item ticks the shown kinds, its sub menu's "calls" item clears bit 2
        LogActivity log = Robolectric.buildActivity(LogActivity.class).setup().get();
        int filter = AppSettings.getLogFilter();
        actionBar(log.getWindow().getDecorView()).findItemView(R.id.menu_log_filter).performClick();
        ListPopupWindow popup = ShadowListPopupWindow.getLatestListPopupWindow();
        assertEquals((filter & 2) != 0, popup.getListView().isItemChecked(0));
        popup.performItemClick(0);
        assertEquals(filter ^ 2, AppSettings.getLogFilter());
    }

    @Test
    public void preferenceScreenBindsPreferencesAndHelpItem() {
        DebugActivity debug = Robolectric.buildActivity(DebugActivity.class).setup().get();
        assertTrue(debug.findViewById(android.R.id.list) instanceof ListView);
        assertEquals(debug.getString(R.string.cfgDaemonControl), debug.cfgDaemonControl.getKey());
        assertEquals("blacklist", debug.getPreferenceManager().getSharedPreferencesName());

        Preference pref = debug.cfgDaemonControl;
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        assertEquals(DaemonOptionsActivity.class.getName(), nextStarted(debug));

        actionBar(debug.getWindow().getDecorView()).findItemView(R.id.menu_help).performClick();
        assertEquals("help://DebugActivity", shadowOf(debug).getNextStartedActivity().getDataString());
    }

    @Test
    public void fragmentScreenInjectsTheFragmentsButtons() {
        NumberTestActivity test = Robolectric.buildActivity(NumberTestActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Fragment page = test.pagerAdapter.findFragment(0);
        assertTrue(page instanceof CallTestFragment);
        assertNotNull(actionBar(test.getWindow().getDecorView()));

        page.getView().findViewById(R.id.btn_select_source).performClick();
        assertEquals(ContactsPickerActivity.class.getName(), nextStarted(test));
    }

    @Test
    public void serviceAnswersWithTheModeItAskedFor() {
        Service manager = Robolectric.buildService(PhoneManager.class).create().get();
        assertEquals(Service.START_STICKY, manager.onStartCommand(new Intent("unknown"), 0, 1));
    }
}
