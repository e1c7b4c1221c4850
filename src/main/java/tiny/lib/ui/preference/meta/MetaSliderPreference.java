/*
 * Keeps an Integer value between min and max and mirrors it on a SeekBar added under the row. The
 * seek bar only runs from 0 to max - min. bindWidgetView subtracts min when it pushes the value
 * in, and onProgressChanged adds min back when the user drags. The range comes from readAttributes
 * during base construction and can change later through setMin and setMax.
 */
package tiny.lib.ui.preference.meta;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import tiny.lib.ui.widget.AttributeReader;

/**
 * Integer preference in [min, max] set by a seek bar under the row, its value shown as the
 * summary. The value is the Integer position; android:min and android:max give the range (0..100
 * when absent).
 */
public class MetaSliderPreference extends MetaPreference implements SeekBar.OnSeekBarChangeListener {

    /** No field initializers: readAttributes runs from the MetaPreference constructor. */
    private SeekBar slider;
    /**
     * Lower bound of the value; the seek bar's progress is measured from it.
     */
    private int min;
    private int max;

    public MetaSliderPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        addSlider();
    }

    private void addSlider() {
        slider = new SeekBar(getContext());
        slider.setOnSeekBarChangeListener(this);
        addView(slider, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setShowValueInSummary(true);
    }

    /**
     * The stored value must be an Integer; createDefaultValue supplies 0 so the cast holds before
     * anything is set.
     */
    public int getPosition() {
        return (Integer) getValue();
    }

    public void setPosition(int position) {
        setValue(position);
    }

    public void setMin(int min) {
        this.min = min;
        refresh();
    }

    public void setMax(int max) {
        this.max = max;
        refresh();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        slider.setEnabled(enabled);
    }

    @Override
    protected Object createDefaultValue() {
        return 0;
    }

    @Override
    protected void readAttributes(AttributeSet attrs, int defStyle) {
        min = 0;
        max = 100;
        // With no attribute set the array is null; an attribute that is absent from the set leaves
        // getInt at the default.
        TypedArray a = AttributeReader.obtainAttribute(getContext(), attrs, android.R.attr.min);
        if (a != null) {
            min = a.getInt(0, min);
            a.recycle();
        }
        a = AttributeReader.obtainAttribute(getContext(), attrs, android.R.attr.max);
        if (a != null) {
            max = a.getInt(0, max);
            a.recycle();
        }
    }

    @Override
    protected void bindWidgetView(View view) {
        // Also runs from the base constructor, before the slider exists.
        if (slider == null) return;
        // Example: min 1, max 60 and position 5 give a seek bar of 0..59 at progress 4.
        slider.setMax(max - min);
        slider.setProgress(getPosition() - min);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user become value changes, so setting progress from bindWidgetView
        // does not feed back. Progress 4 with min 1 requests 5.
        if (fromUser) requestValueChange(min + progress);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
