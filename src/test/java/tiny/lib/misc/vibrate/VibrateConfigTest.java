/*
 * Round-trips a VibrateConfig through encode and the String constructor and checks that nothing is
 * lost. It then plays the decoded config and reads the pattern the shadow Vibrator received.
 */
package tiny.lib.misc.vibrate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tiny.lib.misc.BackgroundExecutor;

@RunWith(RobolectricTestRunner.class)
public class VibrateConfigTest {
    @Test
    public void encodedSettingsComeBackAndPlayAsPulsesAndPauses() {
        BackgroundExecutor.init(RuntimeEnvironment.getApplication());
        // Starts from an empty encoded string and then sets every field, so the round trip covers
        // non-default values.
        VibrateConfig cfg = new VibrateConfig("");
        cfg.enabled = false;
        cfg.pulseLength = 40;
        cfg.pauseLength = 60;
        cfg.repeatCount = 2;

        VibrateConfig back = new VibrateConfig(cfg.encode());
        assertFalse(back.enabled);
        assertEquals(VibrateConfig.VibrateMode.Simple, back.mode);
        assertEquals(cfg.encode(), back.encode());

        back.vibrate();
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // Leading 0 ms delay, then pulse 40 and pause 60 once per repeat, with repeatCount 2: {0,
        // 40, 60, 40, 60}. The pattern plays even though enabled is false.
        assertArrayEquals(new long[] { 0, 40, 60, 40, 60 }, shadowOf(vibrator).getPattern());
    }
}
