/*
 * Binds ColorPickerPreference to its inflated dialog layout, picks a colour by touching the hue
 * and value views, and checks the change listener. The listener gets nothing when the dialog is
 * cancelled and an opaque blue int when OK is pressed. The view is measured and laid out first so
 * the touch coordinates have real sizes.
 */
package tiny.lib.ui.preference;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tiny.lib.ui.ResourceIds.IdIds;
import tiny.lib.ui.ResourceIds.LayoutIds;

@RunWith(RobolectricTestRunner.class)
public class ColorPickerPreferenceTest {

    /**
     * Stays null until the preference's change listener fires; the listener accepts every value.
     */
    private Object changed;

    private static void touch(View view, float x, float y) {
        // Sends only ACTION_DOWN at (x, y), with no move or up event, and with zero times and meta
        // state.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    @Test
    public void pickedColorReachesThePreferenceOnOk() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ColorPickerPreference pref = new ColorPickerPreference(activity, Robolectric.buildAttributeSet().build());
        pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                changed = newValue;
                return true;
            }
        });
        View view = LayoutInflater.from(activity).inflate(LayoutIds.preference_color_picker_dialog, null);
        // Measuring and laying out at 480 by 480 gives the hue and value views non-zero sizes.
        // Without it, getHeight and getWidth would be 0 and both touches would land at the origin.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 480);
        pref.onBindDialogView(view);

        View hue = view.findViewById(IdIds.library_color_hsv_hue);
        View value = view.findViewById(IdIds.library_color_hsv_value);
        touch(hue, 0, hue.getHeight() / 3f);             // hue 240: blue
        touch(value, value.getWidth(), 0);               // full saturation and value
        pref.onDialogClosed(false);
        // Closing without a positive result must not call the listener.
        assertEquals(null, changed);
        pref.onDialogClosed(true);
        // 0xff0000ff is opaque blue in ARGB. The literal autoboxes to Integer, so the new value
        // must be an Integer of that value.
        assertEquals(0xff0000ff, changed);
    }
}
