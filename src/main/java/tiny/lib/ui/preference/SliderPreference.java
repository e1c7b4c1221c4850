/*
 * Integer preference edited in a dialog whose seek bar and text field stay in step, plus a reset
 * button. value is the saved number, while pendingValue tracks edits in the open dialog.
 * pendingValue becomes value only when the dialog closes positively and the change listener
 * accepts it. The seek bar runs from 0 to maxValue - minValue, so progress is offset by minValue:
 * with the defaults 1 and 199, progress 0 is 1 and progress 198 is 199. The row's widget shows
 * value between the optional prefix and suffix.
 */
package tiny.lib.ui.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import tiny.lib.ui.ResourceIds.IdIds;
import tiny.lib.ui.ResourceIds.LayoutIds;
import tiny.lib.ui.ResourceIds.StyleableIds;
import tiny.lib.ui.widget.AttributeReader;

public class SliderPreference extends DialogPreference
		implements View.OnClickListener, View.OnKeyListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * The value restored by the reset button and used by onSetInitialValue when no other default
	 * is given.
	 */
	private int defaultValue;
	private int minValue;
	private int maxValue;

	private SeekBar seekBar;
	private EditText valueEditor;

	private int value;
	private int pendingValue;

	private String prefix;
	private String suffix;

	public SliderPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public SliderPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		setDialogLayoutResource(LayoutIds.preference_slider_dialog);
		setWidgetLayoutResource(LayoutIds.preference_slider_widget);

		int internalDefault;
		// The default comes from a resource reference via getInteger if present, else from a
		// literal int, else 100; the styleable default_value attribute overrides both.
		int defResId = AttributeReader.getResourceId(attrs, "defaultValue", 0);
		if (defResId != 0) {
			internalDefault = context.getResources().getInteger(defResId);
		} else {
			internalDefault = AttributeReader.getInt(attrs, "defaultValue", 100);
		}

		TypedArray arr = context.obtainStyledAttributes(attrs, StyleableIds.SliderPreference);
		defaultValue = arr.getInteger(StyleableIds.SliderPreference_default_value, internalDefault);
		minValue = arr.getInteger(StyleableIds.SliderPreference_min_value, 1);
		maxValue = arr.getInteger(StyleableIds.SliderPreference_max_value, 199);
		prefix = arr.getString(StyleableIds.SliderPreference_widget_prefix);
		suffix = arr.getString(StyleableIds.SliderPreference_widget_suffix);
		// Both start at the default until onSetInitialValue runs.
		value = pendingValue = defaultValue;
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		super.setDefaultValue(defaultValue);
		if (defaultValue == null) {
			// A null default becomes 0; a value that is not an Integer throws.
			this.defaultValue = 0;
		} else if (defaultValue instanceof Integer) {
			this.defaultValue = (Integer) defaultValue;
		} else {
			throw new ClassCastException("default value must be integer");
		}
	}

	/**
	 * The seek bar range is set only in onBindDialogView, so a new bound takes effect the next
	 * time the dialog opens.
	 */
	public void setMaxValue(int value) {
		maxValue = value;
	}

	public void setMinValue(int value) {
		minValue = value;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// The dialog shows the stored value, so an edit cancelled earlier is dropped here.
		pendingValue = value;

		seekBar = (SeekBar) view.findViewById(IdIds.library_seek_value);
		seekBar.setMax(maxValue - minValue);
		seekBar.setProgress(value - minValue);
		seekBar.setOnSeekBarChangeListener(this);

		valueEditor = (EditText) view.findViewById(IdIds.library_edit_value);
		valueEditor.setText(Integer.toString(value));
		valueEditor.setOnKeyListener(this);

		TextView prefixView = (TextView) view.findViewById(IdIds.library_widget_prefix);
		if (prefix == null) {
			prefixView.setVisibility(View.GONE);
		} else {
			prefixView.setText(prefix);
		}
		TextView suffixView = (TextView) view.findViewById(IdIds.library_widget_suffix);
		if (suffix == null) {
			suffixView.setVisibility(View.GONE);
		} else {
			suffixView.setText(suffix);
		}

		View resetButton = view.findViewById(IdIds.library_btn_reset);
		resetButton.setOnClickListener(this);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		TextView tvValue = (TextView) view.findViewById(IdIds.library_widget_value);

		StringBuilder builder = new StringBuilder();
		if (prefix != null)
			builder.append(prefix);
		builder.append(value);
		if (suffix != null)
			builder.append(suffix);

		tvValue.setText(builder.toString());
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult && callChangeListener(pendingValue)) {
			value = pendingValue;
			if (isPersistent()) {
				persistInt(value);
			}
			notifyChanged();
		}
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		int i = this.defaultValue;
		if (defaultValue != null) {
			i = (Integer) defaultValue;
		}
		if (restorePersistedValue) {
			i = getPersistedInt(i);
		}
		value = i;
		pendingValue = i;
	}


	/**
	 * Reset changes only pendingValue and the controls; nothing is saved until the dialog is
	 * confirmed.
	 */
	public void onClick(View view) {
		if (view.getId() == IdIds.library_btn_reset) {
			pendingValue = defaultValue;
			int leftSteps = minValue;
			seekBar.setProgress(pendingValue - leftSteps);
			valueEditor.setText(Integer.toString(pendingValue));
		}
	}

	/**
	 * Parses the field's text on each key event and clamps it into minValue to maxValue, e.g. 250
	 * with max 199 becomes 199 for pendingValue and the seek bar, while the field's text is not
	 * rewritten. Text that does not parse, such as an empty field, leaves pendingValue unchanged.
	 */
	public boolean onKey(View view, int i, KeyEvent keyEvent) {
		if (view.getId() == IdIds.library_edit_value) {
			try {
				int leftSteps = minValue;
				pendingValue = Integer.parseInt(valueEditor.getText().toString());
				if (pendingValue < minValue) {
					pendingValue = minValue;
				}
				if (pendingValue > maxValue) {
					pendingValue = maxValue;
				}
				seekBar.setProgress(pendingValue - leftSteps);
			} catch (NumberFormatException ignored) {
			}
		}

		// Returning false leaves the key unconsumed, so the field still receives it.
		return false;
	}

	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// fromUser is false when the code calls setProgress (bind, reset, onKey), so those calls
		// do not rewrite the text field; the editor is null before the dialog binds.
		if (!fromUser || valueEditor == null) {
			return;
		}

		// For example, progress 49 with minValue 1 gives 50.
		pendingValue = minValue + progress;
		valueEditor.setText(Integer.toString(pendingValue));
	}

	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
