/*
 * Edits a VibrateConfig through an enable check box and three seek bars inflated into this layout.
 * setValue pushes the config's values into the controls. Every user change to the box or a seek
 * bar writes all the controls back into that same config object, so getValue returns the instance
 * being edited. When preview is on, releasing a seek bar plays the current config if it is
 * enabled.
 */
package tiny.lib.ui.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import tiny.lib.misc.vibrate.VibrateConfig;
import tiny.lib.misc.utils.ViewUtils;
import tiny.lib.ui.ResourceIds.IdIds;
import tiny.lib.ui.ResourceIds.LayoutIds;
import tiny.lib.ui.ResourceIds.StringIds;

public class VibrateSettingsView extends LinearLayout implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener {

	private CheckBox enableCheck;
	private SeekBar pulseSeek;
	private SeekBar pauseSeek;
	private SeekBar repeatSeek;
	private TextView pulseLabel;
	private TextView pauseLabel;
	private TextView repeatLabel;
	/**
	 * Starts as a fresh VibrateConfig. After setValue it is the caller's object, and writeToConfig
	 * changes that object's fields in place.
	 */
	private VibrateConfig config;
	private ViewGroup seeksGroup;
	private boolean previewOnChange;

	public VibrateSettingsView(Context context) {
		super(context);

		initViews(context, null);
	}

	private void initViews(Context context, AttributeSet attrs) {
		config = new VibrateConfig();

		// Inflates with attachToRoot true, so the layout's views become children of this
		// LinearLayout and the findViewById calls below can reach them.
		LayoutInflater.from(context).inflate(
				LayoutIds.vibratetype_settings, this, true);
		enableCheck = (CheckBox) findViewById(IdIds.check_enable);
		seeksGroup = (ViewGroup) findViewById(IdIds.seeks_group);
		pulseSeek = (SeekBar) findViewById(IdIds.seek_pulse_length);
		pauseSeek = (SeekBar) findViewById(IdIds.seek_pause_length);
		repeatSeek = (SeekBar) findViewById(IdIds.seek_repeat_count);
		pulseLabel = (TextView) findViewById(IdIds.text_pulse_length);
		pauseLabel = (TextView) findViewById(IdIds.text_pause_length);
		repeatLabel = (TextView) findViewById(IdIds.text_repeat_count);
		pulseSeek.setOnSeekBarChangeListener(this);
		pauseSeek.setOnSeekBarChangeListener(this);
		repeatSeek.setOnSeekBarChangeListener(this);
		enableCheck.setOnClickListener(this);
	}

	public VibrateConfig getValue() {
		return config;
	}

	public void setValue(VibrateConfig value) {
		this.config = value;
		refreshFromConfig();
	}

	public void setPreviewOnChange(boolean previewOnChange) {
		this.previewOnChange = previewOnChange;
	}

	public void setEnabledVisible(boolean visible) {
		this.enableCheck.setVisibility(visible ? VISIBLE : GONE);
	}

	/**
	 * Reverses the seek scales: a pulse of 50 gives progress 50/10-1 = 4, a pause of 100 gives
	 * 100/20-1 = 4, and a repeat of 3 gives 2. Integer division drops remainders, so a pulse of 55
	 * also lands on progress 4.
	 */
	private void refreshFromConfig() {
		pulseSeek.setProgress(config.pulseLength / 10 - 1);
		pauseSeek.setProgress(config.pauseLength / 20 - 1);
		repeatSeek.setProgress(config.repeatCount - 1);
		enableCheck.setChecked(config.enabled);
		// Reuses the click handler to enable or disable the seek group to match the box. It also
		// writes the controls back, so the config is set to Simple mode with values rounded to the
		// seek steps.
		onClick(enableCheck);
		// setProgress reports fromUser as false, so onProgressChanged skips the labels and they
		// are refreshed here instead.
		updateLabels();
	}

	/**
	 * Each seek step is 10 for pulse, 20 for pause and 1 for repeat, offset by one so that
	 * progress 0 still means 10, 20 and 1.
	 */
	private void writeToConfig() {
		config.mode = VibrateConfig.VibrateMode.Simple;
		config.enabled = enableCheck.isChecked();
		config.pulseLength = (pulseSeek.getProgress() + 1) * 10;
		config.pauseLength = (pauseSeek.getProgress() + 1) * 20;
		config.repeatCount = repeatSeek.getProgress() + 1;
	}

	private void updateLabels() {
		Context c = getContext();

		int pulseLength = (pulseSeek.getProgress() + 1) * 10;
		pulseLabel.setText(c.getString(StringIds.vibrate_type_label_pulse_length, pulseLength));

		int pauseLength = (pauseSeek.getProgress() + 1) * 20;
		pauseLabel.setText(c.getString(StringIds.vibrate_type_label_pause_length, pauseLength));

		int repeatCount = repeatSeek.getProgress() + 1;
		repeatLabel.setText(c.getString(StringIds.vibrate_type_label_repeat_count, repeatCount));
	}

	@Override
	public void onClick(View v) {
		if (v == enableCheck) {
			boolean checked = enableCheck.isChecked();
			// The seek bars are disabled while vibration is off, but their values are still
			// written to the config.
			ViewUtils.setEnabled(seeksGroup, checked);

			writeToConfig();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Only user drags update the labels and the config; programmatic setProgress calls from
		// refreshFromConfig are skipped here.
		if (fromUser) {
			updateLabels();
			writeToConfig();
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// nothing to do.
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// Seek changes are already in the config; while preview is on they are played here.
		if (previewOnChange) {
			// A disabled config is not previewed, even with preview on.
			if (config.enabled) {
				config.vibrate();
			}
		}
	}

}
