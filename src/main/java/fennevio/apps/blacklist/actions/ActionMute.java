/*
 * Silences or vibrates the ringer for incoming calls and SMS, then restores the ringer mode saved
 * before muting. Parameter keys: 1 holds the saved ringer mode; 2 and 6 switch muting on for calls
 * and SMS; 3 chooses silent over vibrate; 5 enables a timed restore for calls; 7 and 4 give the
 * call and SMS delays in seconds. The static muting flag is shared by all instances. While it is
 * set, a new event does not overwrite the saved mode with the already muted one. Restores happen
 * either in a delayed runnable or when a call stops ringing. The settings view reads and writes
 * every key except 1.
 */
package fennevio.apps.blacklist.actions;

import android.content.Context;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.ActionChain;
import fennevio.apps.blacklist.db.raw.RawActionChainItem;

import java.util.ArrayList;
import java.util.List;

import tiny.lib.misc.app.ViewHolderBase;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.ui.preference.meta.MetaCheckBoxPreference;
import tiny.lib.ui.preference.meta.MetaPreference;
import tiny.lib.ui.preference.meta.MetaSliderPreference;

public class ActionMute extends BaseAction {
	// true while the ringer mode is changed by this action
	private static boolean muting = false;
	private AudioManager audioManager;

	public ActionMute() {
		// Fetched once, and reused by the delayed restore runnables.
		audioManager = (AudioManager) BackgroundExecutor.getSystemService(Context.AUDIO_SERVICE);
	}

	@Override
	public boolean runChain(Reason reason, ActionParams actionParams, List<RawActionChainItem> previousElems, ActionChain.Visitor visitor) {
		return false;
	}
	
	@Override
	public boolean execute(Reason reason, ActionParams actionParams) {
		// Only Call and Sms reasons change the ringer. Either way, execute reports false.
		if (reason.type == ReasonType.Call) {
			muteForCall(reason, actionParams);
		} else if (reason.type.equals(ReasonType.Sms)) {
			muteForSms(reason, actionParams);
		}
		return false;
	}

	private void muteForSms(Reason reason, final ActionParams actionParams) {
		// Saves the current mode only for the first event. For example, with the ringer NORMAL,
		// the first SMS saves NORMAL and sets SILENT. A second SMS inside the delay sees muting
		// set and does not save SILENT as the mode to restore.
		if (!muting) {
			saveRingerMode(actionParams);
		}
		
		if (actionParams.getBoolean(6, true)) {
			muting = true;

			// Key 3 true (the default) means silent; false means vibrate only.
			final int mode = actionParams.getBoolean(3, true) ? AudioManager.RINGER_MODE_SILENT : AudioManager.RINGER_MODE_VIBRATE;
			audioManager.setRingerMode(mode);

			// The delay is key 4 in seconds, so the default 10 gives 10000 ms. Each SMS posts its
			// own restore, so the first one to fire restores the mode and clears muting.
			BackgroundExecutor.postDelayed( new Runnable() {				
				@Override
				public void run() {
					audioManager.setRingerMode( getRestoreRingerMode(actionParams) );
					muting = false;
				}				
			}, actionParams.getInt(4, 10) * 1000 );
		}

	}

	private void saveRingerMode(ActionParams actionParams) {
		actionParams.setInt(1, audioManager.getRingerMode());
	}

	private void muteForCall(Reason reason, final ActionParams actionParams) {
		if (!muting) {
			saveRingerMode(actionParams);
		}

		// A reason whose call is no longer ringing is taken as the end of the call, and triggers
		// the restore below.
		if (reason.call.ringing) {
			if (!reason.silent) {
				// muting is set even when call muting (key 2) is off. The ringer is then left
				// alone, and the later restore writes back the mode just saved.
				muting = true;

				if (actionParams.getBoolean(2, true)) {
					final int mode = actionParams.getBoolean(3, true) ? AudioManager.RINGER_MODE_SILENT : AudioManager.RINGER_MODE_VIBRATE;
					audioManager.setRingerMode(mode);

					// Without the timed restore (key 5 off by default), the mode stays muted until
					// a non-ringing call reason arrives.
					if (actionParams.getBoolean(5, false)) {
						BackgroundExecutor.postDelayed( new Runnable() {				
							@Override
							public void run() {
								audioManager.setRingerMode( getRestoreRingerMode(actionParams) );
								muting = false;
							}				
						}, actionParams.getInt(7, 10) * 1000 );
					}
				}
			}
		} else {
			// Writes back the saved mode, or RINGER_MODE_NORMAL if key 1 was never saved.
			audioManager.setRingerMode( getRestoreRingerMode(actionParams) );
			muting = false;
		}
	}

	private int getRestoreRingerMode(ActionParams actionParams) {
		return actionParams.getInt(1, AudioManager.RINGER_MODE_NORMAL);
	}

	@Override
	public void addIconIds(ActionParams actionParams, ArrayList<Integer> list) {
		addIconId(R.drawable.ic_action_stat_mute, list);
	}

	private static class PreviewHolder extends ViewHolderBase {
		TextView callsText;
		TextView smsText;
		
		public PreviewHolder(View v) {
			super(v);
			
			callsText = findView(R.id.mute_calls);
			smsText = findView(R.id.mute_sms);			
		}

		/**
		 * Maps a flag to the localized yes or no string for the preview lines.
		 */
		String toYesNo(boolean value) {
			return rootView.getContext().getString( value ? R.string.yes : R.string.no );
		}

	}
	
	@Override
	public View createPreview(Context context, ActionParams actionParams, View view, ViewGroup group) {
		final PreviewHolder h = ViewHolderBase.obtain(PreviewHolder.class, view, context, group, R.layout.action_mute_preview);
		h.callsText.setText( h.getString(R.string.mute_calls, new Object[]{ h.toYesNo( actionParams.getBoolean(2, true) ) } ) );
		h.smsText.setText( h.getString(R.string.mute_sms, new Object[]{ h.toYesNo( actionParams.getBoolean(6, true) ) } ) );
		return h.rootView;
	}

	private static class SettingsHolder extends ViewHolderBase {
		
		MetaCheckBoxPreference	callCheckBox;		
		MetaCheckBoxPreference	vibrateCheckBox;
		MetaCheckBoxPreference	callIntervalEnabled;
		MetaSliderPreference	callIntervalSlider;
				
		MetaCheckBoxPreference	smsCheckBox;						
		MetaSliderPreference	smsIntervalSlider;
		
		public SettingsHolder(View view) {
			super(view);

			callCheckBox = findView(R.id.mute_call);
			vibrateCheckBox = findView(R.id.suppress_call_vibrate);
			callIntervalEnabled = findView(R.id.mute_call_interval_enabled);
			callIntervalSlider = findView(R.id.mute_call_interval);
			
			smsCheckBox = findView(R.id.mute_sms);
			smsIntervalSlider = findView(R.id.mute_sms_interval);
		}
	}
	
	@Override
	public View createViewWithIds(Context context, final ActionParams actionParams, View view, ViewGroup group, int[] excludedActions) {
		final SettingsHolder h = ViewHolderBase.obtain(SettingsHolder.class, view, context, group, R.layout.action_mute_settings);

		h.callCheckBox.setChecked(actionParams.getBoolean(2, true));
		h.smsCheckBox.setChecked(actionParams.getBoolean(6, true));
		h.callIntervalEnabled.setChecked(actionParams.getBoolean(5, false));
		h.vibrateCheckBox.setChecked(actionParams.getBoolean(3, true));

		// Both delay sliders allow 1 to 120 seconds and default to 10, matching the defaults read
		// in muteForCall and muteForSms.
		h.callIntervalSlider.setMax(120);
		h.callIntervalSlider.setMin(1);
		h.callIntervalSlider.setPosition( actionParams.getInt(7, 10));

		h.smsIntervalSlider.setMax(120);
		h.smsIntervalSlider.setMin(1);
		h.smsIntervalSlider.setPosition( actionParams.getInt(4, 10) );
		
		// Dependent controls start out enabled only when the options they depend on are on. The
		// vibrate choice applies if either calls or SMS are muted.
		h.callIntervalEnabled.setEnabled( h.callCheckBox.isChecked() );
		h.vibrateCheckBox.setEnabled( h.callCheckBox.isChecked() || h.smsCheckBox.isChecked() );
		// The call delay slider needs its checkbox both enabled (calls muted) and checked.
		h.callIntervalSlider.setEnabled( h.callIntervalEnabled.isEnabled() && h.callIntervalEnabled.isChecked() );
		h.smsIntervalSlider.setEnabled( h.smsCheckBox.isChecked() );

		// Each listener recomputes the same dependencies, so toggling one option keeps the
		// dependent controls consistent.
		h.callCheckBox.setOnPreferenceChangedListener( new MetaPreference.PreferenceChangedListener() {							
			@Override
			public void onChanged(MetaPreference metaPreference) {
				h.callIntervalEnabled.setEnabled( h.callCheckBox.isChecked() );
				h.smsIntervalSlider.setEnabled( h.smsCheckBox.isChecked() );

				h.vibrateCheckBox.setEnabled( h.callCheckBox.isChecked() || h.smsCheckBox.isChecked() );
				h.callIntervalSlider.setEnabled( h.callIntervalEnabled.isEnabled() && h.callIntervalEnabled.isChecked() );
			}
		});

		h.smsCheckBox.setOnPreferenceChangedListener( new MetaPreference.PreferenceChangedListener() {							
			@Override
			public void onChanged(MetaPreference metaPreference) {
				h.callIntervalEnabled.setEnabled( h.callCheckBox.isChecked() );

				h.vibrateCheckBox.setEnabled( h.callCheckBox.isChecked() || h.smsCheckBox.isChecked() );				
				h.smsIntervalSlider.setEnabled( h.smsCheckBox.isChecked() );

				h.callIntervalSlider.setEnabled( h.callIntervalEnabled.isEnabled() && h.callIntervalEnabled.isChecked() );
			}
		});

		// Only the call delay slider depends on this checkbox.
		h.callIntervalEnabled.setOnPreferenceChangedListener( new MetaPreference.PreferenceChangedListener() {							
			@Override
			public void onChanged(MetaPreference metaPreference) {
				h.callIntervalSlider.setEnabled( h.callIntervalEnabled.isEnabled() && h.callIntervalEnabled.isChecked() );
			}
		});

		return h.rootView;
	}

	@Override
	public boolean saveSettingsWithIds(ActionParams actionParams, View view, int[] excludedActions) {
		final SettingsHolder h = ViewHolderBase.fromView(view);
		// Key 1 is not written here; muteForCall and muteForSms set it at run time.
		actionParams.setBoolean(2, h.callCheckBox.isChecked());
		actionParams.setBoolean(6, h.smsCheckBox.isChecked());
		actionParams.setBoolean(5, h.callIntervalEnabled.isChecked());
		actionParams.setBoolean(3, h.vibrateCheckBox.isChecked());
		actionParams.setInt(7, h.callIntervalSlider.getPosition());
		actionParams.setInt(4, h.smsIntervalSlider.getPosition());
		return true;
	}
}
