/*
 * Holds a vibration pattern and turns it into, and back from, a comma-separated text. It plays the
 * pattern once through the system Vibrator.
 */
package tiny.lib.misc.vibrate;

import android.content.Context;
import android.os.Vibrator;

import tiny.lib.misc.BackgroundExecutor;

/**
 * A vibration pattern: repeatCount pulses of pulseLength ms, each followed by a pause of
 * pauseLength ms. encode() gives the text that the String constructor reads back.
 */
public class VibrateConfig {
    public enum VibrateMode {
        Simple
    }

    public VibrateMode mode = VibrateMode.Simple;
    public boolean enabled = true;
    public int pulseLength = 300;
    public int pauseLength = 200;
    public int repeatCount = 1;

    public VibrateConfig() {
    }

    /** Reads encode()'s text; null or "" gives the defaults. */
    public VibrateConfig(String encoded) {
        if (encoded != null && encoded.length() > 0) {
            // Expects the five fields encode writes, in the same order. Fewer fields throw
            // ArrayIndexOutOfBoundsException, and an unknown mode name or a non-number throws
            // IllegalArgumentException.
            String[] parts = encoded.split(",");
            mode = VibrateMode.valueOf(parts[0]);
            // Any text other than "1", including "0", reads as disabled.
            enabled = "1".equals(parts[1]);
            pulseLength = Integer.parseInt(parts[2]);
            pauseLength = Integer.parseInt(parts[3]);
            repeatCount = Integer.parseInt(parts[4]);
        }
    }

    public String encode() {
        return mode.name() + "," + (enabled ? "1" : "0") + "," + pulseLength + "," + pauseLength + "," + repeatCount;
    }

    public void vibrate() {
        // Slot 0 is the delay before the first pulse and stays 0. Pulse and pause then alternate,
        // so repeatCount 2 with the defaults gives [0, 300, 200, 300, 200].
        long[] pattern = new long[repeatCount * 2 + 1];
        for (int i = 0; i < repeatCount; i++) {
            pattern[i * 2 + 1] = pulseLength;
            pattern[i * 2 + 2] = pauseLength;
        }
        Vibrator vibrator = (Vibrator) BackgroundExecutor.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // Repeat index -1 plays the pattern a single time.
        vibrator.vibrate(pattern, -1);
    }
}
