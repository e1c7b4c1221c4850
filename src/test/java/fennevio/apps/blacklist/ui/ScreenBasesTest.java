package fennevio.apps.blacklist.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.phone.PhoneManager;
import fennevio.apps.blacklist.ui.fragments.CallTestFragment;

import tiny.lib.misc.actionbar.ActionBarView;
import tiny.lib.misc.app.ContextTracker;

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
    public void activityScreenInjectsButtonsAndActionItems() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertSame(main, ContextTracker.getCurrent());
        assertSame(main.findViewById(R.id.btn_logs), main.logsBtn);
        assertNotNull(main.tooltipView);

        main.logsBtn.performClick();
        assertEquals(LogActivity.class.getName(), nextStarted(main));

        ActionBarView bar = actionBar(main.getWindow().getDecorView());
        bar.findItemView(R.id.btn_settings).performClick();
        assertEquals(SettingsActivity.class.getName(), nextStarted(main));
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
        assertEquals(HelpActivity.class.getName(), nextStarted(debug));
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
