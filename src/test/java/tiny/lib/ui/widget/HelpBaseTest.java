package tiny.lib.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fennevio.apps.blacklist.ui.HelpActivity;

@RunWith(RobolectricTestRunner.class)
public class HelpBaseTest {

    private String open(String uri) {
        // setup() runs the activity through its lifecycle, so the page has been requested by the
        // time mContent is read.
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class,
                HelpBase.createIntent(Uri.parse(uri))).setup().get();
        return shadowOf((WebView) activity.mContent).getLastLoadedUrl();
    }

    @Test
    public void helpUriOpensTheScreensPage() {
        assertEquals("file:///android_res/raw/lists_activity_select.html", open("help://ListsActivity_select"));
        // "StartActivity" maps to main_activity rather than start_activity, so the page is not
        // derived from the name alone.
        assertEquals("file:///android_res/raw/main_activity.html", open("help://StartActivity"));
        // The settings key resolves to a section of a shared page: actions_chain_activity.html
        // with the fragment #led.
        assertEquals("file:///android_res/raw/actions_chain_activity.html#led", open("help://action_settings_lednotification"));
        for (String page : new String[]{"lists_activity_select", "main_activity", "actions_chain_activity", "about"})
            assertNotEquals(page, 0, RuntimeEnvironment.getApplication().getResources().getIdentifier(page, "raw", RuntimeEnvironment.getApplication().getPackageName()));
    }
}
