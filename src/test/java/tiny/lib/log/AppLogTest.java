package tiny.lib.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {
    @Test
    public void sendDebugLogOffersTheLoggedLinesToSend() {
        AppLog.warn("Tag", "blocked %s", "555-0100");
        AppLog.error("failed", new IllegalStateException("boom"));
        // a format with one String argument, not a tag and a message
        AppLog.info("found: %s", "Work");

        Application app = RuntimeEnvironment.getApplication();
        AppLog.sendAction(app, "SEND_DEBUG_LOG", new Object[0]);

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("W/Tag: blocked 555-0100"));
        assertTrue(text, text.contains("IllegalStateException: boom"));
        assertTrue(text, text.contains("I/" + AppLog.defaultTag + ": found: Work"));
    }
}
