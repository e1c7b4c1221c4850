/*
 * Boolean preference whose value is shown in a non-clickable CheckBox widget and toggled by clicks
 * on the preference row. When both the on and the off summaries are set, the summary follows the
 * checked state before each refresh. The checked flag is saved to and restored from instance
 * state. Two static binders let the checked state drive another view's visibility or enabled
 * state.
 */
package tiny.lib.ui.preference.meta;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;

import tiny.lib.misc.app.settable.ValueHolder;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.ui.widget.AttributeReader;

public class MetaCheckBoxPreference extends MetaPreference implements ValueHolder {
	private String summaryOff;
	private String summaryOn;
	private CheckBox checkBox;

	public MetaCheckBoxPreference(Context context) {
		super(context);
	}

	public MetaCheckBoxPreference(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public MetaCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean isChecked() {
		// The value is cast to Boolean. createDefaultValue supplies false, so an unset value reads
		// as unchecked.
		return (Boolean) super.getValue();
	}

	public void setChecked(boolean checked) {
		setValue(checked);
	}

	public void setSummaryOff(String summary) {
		summaryOff = summary;
		// Re-runs the summary logic so the new text shows at once if the other summary is already
		// set.
		onBeforeRefresh();
	}

	public void setSummaryOff(int summaryResId) {
		// A resource id of 0 clears the summary to null, which stops on/off summary switching.
		setSummaryOff(summaryResId != 0 ? getContext().getString(summaryResId) : null);
	}

	public void setSummaryOn(String summary) {
		summaryOn = summary;
		onBeforeRefresh();
	}

	public void setSummaryOn(int summaryResId) {
		setSummaryOn(summaryResId != 0 ? getContext().getString(summaryResId) : null);
	}

	@Override
	protected Object createDefaultValue() {
		return false;
	}

	@Override
	protected View createWidgetView() {
		return (View) getCheckBoxView();
	}

	/**
	 * Creates the CheckBox once and reuses it for every bind.
	 */
	protected Checkable getCheckBoxView() {
		if (checkBox == null) {
			checkBox = new CheckBox(getContext());
			// Not clickable, so the box does not consume taps; toggling goes through
			// onViewClicked.
			checkBox.setClickable(false);
			checkBox.setGravity(Gravity.CENTER);
			// A zero text size keeps any label text from taking space beside the box.
			checkBox.setTextSize(0);
		}
		return checkBox;
	}

	@Override
	protected void readAttributes(AttributeSet attrs, int defStyle) {
		TypedArray a = AttributeReader.obtainAttribute(getContext(), attrs,
				android.R.attr.defaultValue);
		if (a != null) {
			if (a.hasValue(0)) {
				// Applied only when the attribute is present; otherwise the false from
				// createDefaultValue stands.
				setValueDontListen(a.getBoolean(0, false));
			}
			a.recycle();
		}

		a = AttributeReader.obtainAttribute(getContext(), attrs, android.R.attr.summaryOff);
		if (a != null) {
			if (a.hasValue(0)) {
				setSummaryOff(a.getString(0));
			}
			a.recycle();
		}

		a = AttributeReader.obtainAttribute(getContext(), attrs, android.R.attr.summaryOn);
		if (a != null) {
			if (a.hasValue(0)) {
				setSummaryOn(a.getString(0));
			}
			a.recycle();
		}
	}

	@Override
	protected void onBeforeRefresh() {
		// Switching needs both texts non-empty. With only one set, the summary is left as it is.
		if (!StringUtils.isEmpty(summaryOn)
				&& !StringUtils.isEmpty(summaryOff)) {
			setSummary(isChecked() ? summaryOn : summaryOff);
		}
		super.onBeforeRefresh();
	}

	@Override
	protected void onViewClicked(View v) {
		// Requests the inverted state; the box itself is updated in bindWidgetView.
		requestValueChange(!isChecked());
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		// Uses an exact class match, so a subclass state or another preference's state goes to
		// super unchanged.
		if (state != null && state.getClass().equals(CheckBoxSavedState.class)) {
            CheckBoxSavedState savedState = (CheckBoxSavedState) state;
            super.onRestoreInstanceState(savedState.getSuperState());

            setChecked(savedState.checked);
        } else {
            super.onRestoreInstanceState(state);
        }
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Parcelable superState = super.onSaveInstanceState();
        final CheckBoxSavedState myState = new CheckBoxSavedState(superState);
        myState.checked = isChecked();
        
        return myState;
	}

	@Override
	protected void bindWidgetView(View view) {
		// Mirrors the stored value into the box on each bind.
		getCheckBoxView().setChecked(isChecked());
	}

	// ValueHolder impl
	@Override
	public boolean getBoolean() {
		return isChecked();
	}

	@Override
	public void setBoolean(boolean value) {
		setChecked(value);
	}

	/**
	 * Shows the bound view only while this preference is visible, enabled and checked. A hidden or
	 * disabled preference falls back to visibilityBinder. Preferences of other types are ignored.
	 */
	public static final Binder checkedVisibilityBinder = new Binder() {

		@Override
		public void bind(MetaPreference preference, Binding binding) {
			if (preference instanceof MetaCheckBoxPreference) {
				if (preference.getVisibility() == View.VISIBLE && preference.isEnabled()) {
					binding.view.setVisibility(((MetaCheckBoxPreference) preference).isChecked() ? View.VISIBLE : View.GONE);
				} else {
					visibilityBinder.bind(preference, binding);
				}
			}
		}
	};

	/**
	 * Enables the bound view while the box is checked. A hidden or disabled preference falls back
	 * to visibilityBinder instead of changing the enabled state.
	 */
	public static final Binder enabledBinder = new Binder() {

		@Override
		public void bind(MetaPreference preference, Binding binding) {
			if (preference instanceof MetaCheckBoxPreference) {
				if (preference.getVisibility() == View.VISIBLE && preference.isEnabled()) {
					binding.view.setEnabled(((MetaCheckBoxPreference) preference).isChecked());
				} else {
					visibilityBinder.bind(preference, binding);
				}
			}
		}
	};

	private static class CheckBoxSavedState extends BaseSavedState {
                boolean checked;

                public CheckBoxSavedState(Parcel source) {
                        super(source);
                        // Reads the flag after the super state, the same order writeToParcel uses;
                        // 1 means checked.
                        checked = source.readInt() == 1;
                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {
                        super.writeToParcel(dest, flags);
                        dest.writeInt(checked ? 1 : 0);
                }

                public CheckBoxSavedState(Parcelable superState) {
                        super(superState);
                }

                /**
                 * Required by Parcelable so the framework can rebuild this state from a Parcel.
                 */
                public static final Parcelable.Creator<CheckBoxSavedState> CREATOR = 
                	new Parcelable.Creator<CheckBoxSavedState>() {

					@Override
					public CheckBoxSavedState createFromParcel(Parcel source) {
						return new CheckBoxSavedState(source);
					}

					@Override
					public CheckBoxSavedState[] newArray(int size) {
						return new CheckBoxSavedState[size];
					}
                        };

	}
}
