/*
 * Stores an ARGB color as an int preference and edits it in a dialog with hue, saturation/value
 * and alpha pickers, plus a hex text field. Each picker change and each valid hex entry goes
 * through updateViews, which sets currentColor and pushes it to the other controls. While it does
 * so, the updating flag stops the hex field's text listener from feeding the change back.
 * persistedColor holds the saved color and takes currentColor only when the dialog closes
 * positively and the change listener accepts it. The dialog views are null until onBindDialogView
 * runs, so updateViews skips any that are not yet bound.
 */
package tiny.lib.ui.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.IBinder;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import tiny.lib.log.AppLog;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.ui.ResourceIds.IdIds;
import tiny.lib.ui.ResourceIds.LayoutIds;
import tiny.lib.ui.widget.AttributeReader;
import tiny.lib.ui.preference.widgets.HsvAlphaSelectorView;
import tiny.lib.ui.preference.widgets.HsvColorValueView;
import tiny.lib.ui.preference.widgets.HsvHueSelectorView;

public class ColorPickerPreference extends DialogPreference implements TextWatcher,
		HsvAlphaSelectorView.OnAlphaChangedListener, HsvColorValueView.OnSaturationOrValueChangedListener,
		HsvHueSelectorView.OnHueChangedListener {

	private HsvAlphaSelectorView alphaSelector;
	private HsvHueSelectorView hueSelector;
	private HsvColorValueView valueView;
	private View colorPreview;
	private EditText hexInput;
	/**
	 * Red foreground span laid over the hex text while it does not parse as a color.
	 */
	private ForegroundColorSpan errorSpan;
	private boolean alphaSlider = true;
	/**
	 * True while updateViews writes to the controls; afterTextChanged ignores edits made during
	 * that time.
	 */
	private boolean updating = false;

	/**
	 * The saved color, shown in the preference row; currentColor is the color being edited in the
	 * open dialog.
	 */
	private int persistedColor = 0xff000000;
	private int defaultColor = 0xff000000;
	private int currentColor = 0xff000000;

	public ColorPickerPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public ColorPickerPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	/**
	 * Formats as #AARRGGBB with each channel padded to two lowercase hex digits, e.g. 0x80FF0A00
	 * gives alpha "80", red "ff", green "a" padded to "0a", blue "0" padded to "00", so
	 * "#80ff0a00".
	 */
	public static String toHexString(int color) {
		String alpha = Integer.toHexString(Color.alpha(color));
		String red = Integer.toHexString(Color.red(color));
		String green = Integer.toHexString(Color.green(color));
		String blue = Integer.toHexString(Color.blue(color));

		String builder = "#";
		builder += alpha.length() == 1 ? "0" + alpha : alpha;
		builder += red.length() == 1 ? "0" + red : red;
		builder += green.length() == 1 ? "0" + green : green;
		builder += blue.length() == 1 ? "0" + blue : blue;

		return builder;
	}

	/**
	 * Accepts AARRGGBB or RRGGBB, with or without a leading #; six digits take alpha 0xff, e.g.
	 * "#FF8000" gives alpha 255, red 255, green 128, blue 0.
	 */
	public static int parseColor(String color) {
		int alpha = -1;
		int red = -1;
		int green = -1;
		int blue = -1;

		if (color.startsWith("#")) {
			color = color.replace("#", "");
		}

		if (color.length() == 8) {
			alpha = Integer.parseInt(color.substring(0, 2), 16);
			red = Integer.parseInt(color.substring(2, 4), 16);
			green = Integer.parseInt(color.substring(4, 6), 16);
			blue = Integer.parseInt(color.substring(6, 8), 16);
		} else if (color.length() == 6) {
			alpha = 0xff;
			red = Integer.parseInt(color.substring(0, 2), 16);
			green = Integer.parseInt(color.substring(2, 4), 16);
			blue = Integer.parseInt(color.substring(4, 6), 16);
		}

		// A channel still at -1 means neither length matched, so any other length throws, just as
		// a non-hex digit does inside parseInt.
		if (alpha < 0 || red < 0 || green < 0 || blue < 0) {
			throw new NumberFormatException();
		}

		return Color.argb(alpha, red, green, blue);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		setDialogLayoutResource(LayoutIds.preference_color_picker_dialog);
		setWidgetLayoutResource(LayoutIds.preference_color_picker_widget);
		setDialogTitle("");

		errorSpan = new ForegroundColorSpan(0xffff0000);

		// A value starting with # is parsed as a color, falling back to opaque black if it is
		// malformed; any other value is looked up as an integer resource reference.
		String defaultColorHexString = AttributeReader.getString(attrs, "defaultValue", null);
		if (defaultColorHexString != null) {
			if (defaultColorHexString.startsWith("#")) {
				try {
					defaultColor = parseColor(defaultColorHexString);
				} catch (NumberFormatException exc) {
					Log.e("ColorPickerPreference", "Color format error: " + defaultColorHexString);
					defaultColor = parseColor("#FF000000");
				}
			} else {
				int defaultColorId = AttributeReader.getResourceId(attrs, "defaultValue", 0);
				if (defaultColorId != 0) {
					defaultColor = context.getResources().getInteger(defaultColorId);
				}
			}
		}

		alphaSlider = AttributeReader.getBoolean(attrs, "alphaSlider", true);

		// No dialog views exist yet, so this call only sets currentColor.
		persistedColor = defaultColor;
		updateViews(persistedColor, false, false, false, false);
	}

	@Override
	public void setDefaultValue(Object defaultValue) {
		super.setDefaultValue(defaultValue);
		if (defaultValue == null) {
			// A null default becomes 0, fully transparent black; a value that is not an Integer
			// throws.
			defaultColor = 0;
		} else if (defaultValue instanceof Integer) {
			defaultColor = (Integer) defaultValue;
		} else {
			throw new ClassCastException("default color must be color (integer)");
		}
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		alphaSelector = (HsvAlphaSelectorView) view.findViewById(IdIds.library_color_hsv_alpha);
		hueSelector = (HsvHueSelectorView) view.findViewById(IdIds.library_color_hsv_hue);
		valueView = (HsvColorValueView) view.findViewById(IdIds.library_color_hsv_value);
		colorPreview = view.findViewById(IdIds.library_color_value);
		hexInput = (EditText) view.findViewById(IdIds.library_color_hex);

		alphaSelector.setOnAlphaChangedListener(this);
		hueSelector.setOnHueChangedListener(this);
		valueView.setOnSaturationOrValueChanged(this);

		if (!alphaSlider) {
			alphaSelector.setVisibility(View.GONE);
		}

		// Resets the controls to the saved color, so an edit left unconfirmed in an earlier dialog
		// is dropped, and does so before the text listener is attached.
		updateViews(persistedColor, false, false, false, false);

		hexInput.addTextChangedListener(this);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		View currentColorView = view.findViewById(IdIds.library_color_value);
		FrameLayout widgetFrameLayout = (FrameLayout) view.findViewById(IdIds.library_widget_frame_outer);

		// A disabled row shows a fixed dark grey instead of the color.
		if (isEnabled()) {
			currentColorView.setBackgroundColor(persistedColor);
			widgetFrameLayout.setBackgroundColor(Color.rgb(123, 123, 123));
		} else {
			currentColorView.setBackgroundColor(Color.argb(255, 42, 45, 42));
			widgetFrameLayout.setBackgroundColor(Color.rgb(59, 59, 59));
		}
	}

	@Override
	protected void onDialogClosed(boolean z) {
		super.onDialogClosed(z);

		// The change listener can veto the new color; then the saved color and stored value stay
		// as they were, and the next bind resets the controls.
		if (z && callChangeListener(currentColor)) {
			persistedColor = currentColor;
			if (isPersistent()) {
				persistInt(persistedColor);
			}
			notifyChanged();
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);

		// hide the soft keyboard for the dialog and the color hex editor
		BackgroundExecutor.post(new Runnable() {
			public void run() {
				Dialog dialog = getDialog();
				if (dialog != null)
					dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

				InputMethodManager imm = (InputMethodManager) BackgroundExecutor.getSystemService(Context.INPUT_METHOD_SERVICE);
				IBinder windowToken = hexInput.getWindowToken();
				if (windowToken != null) imm.hideSoftInputFromWindow(windowToken, 0);
				AppLog.debug("imm.hideSoftInput()");
			}
		});
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// An explicit default overrides the attribute default; when restoring, getPersistedInt
		// returns the stored int, or that default if nothing is stored.
		int color = defaultColor;
		if (defaultValue != null) {
			color = (Integer) defaultValue;
		}
		persistedColor = restorePersistedValue ? getPersistedInt(color) : color;
		updateViews(persistedColor, false, false, false, false);
	}

	/**
	 * Each skip flag leaves one control untouched. The picker callbacks pass skipValue and skipHue
	 * so the control being dragged is not reset mid-gesture, and afterTextChanged skips the hex
	 * field so the text being typed is not rewritten.
	 */
	private void updateViews(int newColor, boolean skipAlpha, boolean skipValue, boolean skipHue, boolean skipHexInput) {
		currentColor = newColor;

		// hsv
		float hsv[] = new float[3];
		// colorToHSV drops alpha, so alpha is taken separately from currentColor for the alpha
		// selector.
		Color.colorToHSV(newColor, hsv);

		updating = true;

		if (alphaSelector != null && !skipAlpha) {
			alphaSelector.setColor(currentColor);
			alphaSelector.setAlphaValue(Color.alpha(currentColor));
		}

		if (valueView != null && !skipValue) {
			valueView.setHSV(hsv);
		}

		if (hueSelector != null && !skipHue) {
			hueSelector.setHue(hsv[0]);
		}

		if (hexInput != null && !skipHexInput) {
			hexInput.setText(toHexString(currentColor));
		}

		if (colorPreview != null) {
			colorPreview.setBackgroundColor(currentColor);
		}

		updating = false;
	}

	@Override
	public void onAlphaChanged(HsvAlphaSelectorView source, int alphaValue) {
		float hsv[] = new float[3];
		Color.colorToHSV(currentColor, hsv);
		// Keeps hue, saturation and value from the current color and swaps in the new alpha.
		updateViews(Color.HSVToColor(alphaValue, hsv), false, true, true, false);
	}

	@Override
	public void onHueChanged(HsvHueSelectorView source, float newHue) {
		float hsv[] = new float[3];
		Color.colorToHSV(currentColor, hsv);
		hsv[0] = newHue;

		updateViews(Color.HSVToColor(Color.alpha(currentColor), hsv), false, true, true, false);

		// updateViews skipped the value view, so it is given the new hue here to follow the hue
		// selector.
		valueView.setHue(newHue);
	}

	@Override
	public void onSaturationOrValueChanged(HsvColorValueView source, float saturation, float value, boolean touched) {
		float hsv[] = new float[3];
		Color.colorToHSV(currentColor, hsv);
		// Hue comes from the selector, not from currentColor, because a grey or black color
		// converts to hue 0; reading it back would reset the hue once saturation or value reaches
		// 0.
		hsv[0] = hueSelector.getHue();
		hsv[1] = saturation;
		hsv[2] = value;

		updateViews(Color.HSVToColor(Color.alpha(currentColor), hsv), false, true, true, false);
	}

	public void afterTextChanged(Editable newText) {
		// Text set by updateViews itself must not be parsed back.
		if (updating) {
			return;
		}

		String text = newText.toString();
		try {
			int color = parseColor(text);
			updateViews(color, false, false, false, true);
			// The text parsed, so any earlier error marking is removed.
			newText.removeSpan(errorSpan);
		} catch (NumberFormatException exc) {
			// Invalid text, such as "#ff00" with four digits, stays in the field marked red, while
			// currentColor keeps the last valid color.
			newText.setSpan(errorSpan, 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {

	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}
}
