/*
 * Maps a duration to the integer slider position through a TimeSlider.Type, which sets the range
 * and converts in both directions. setType must run before setTime or getTime, because both read
 * type.
 */
package tiny.lib.ui.preference.meta;

import android.content.Context;
import android.util.AttributeSet;

import tiny.lib.ui.preference.widgets.TimeSlider;

/**
 * Slider preference for a duration: its type sets the range and the milliseconds per step.
 */
public class MetaTimeSliderPreference extends MetaSliderPreference {

    private TimeSlider.Type type;

    public MetaTimeSliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setType(TimeSlider.Type type) {
        this.type = type;
        setMin(type.min);
        setMax(type.max);
    }

    public void setTime(long time) {
        // Only whole steps count: with MinToHour, 90,000 ms becomes position 1.
        setPosition(type.toPosition(time));
    }

    public long getTime() {
        return type.toTime(getPosition());
    }
}
