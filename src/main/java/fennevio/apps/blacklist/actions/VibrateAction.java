/*
 * Vibrates with a pattern stored as an encoded VibrateConfig string in slot 3. The settings view
 * edits that config with its enable toggle hidden, and saving encodes it back into slot 3 and
 * plays it once. The action has no preview and never runs a chain.
 */
package fennevio.apps.blacklist.actions;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.cache.ActionChain;
import fennevio.apps.blacklist.db.raw.RawActionChainItem;

import java.util.ArrayList;
import java.util.List;

import tiny.lib.misc.vibrate.VibrateConfig;
import tiny.lib.ui.preference.VibrateSettingsView;

public class VibrateAction extends AbstractConditionalAction {
	@Override
	protected boolean checkCondition(Reason reason, ActionParams parms) {
		// Decodes slot 3 on every run and reports success once vibration has started.
		final VibrateConfig cfg = new VibrateConfig(parms.getString(3));
		cfg.vibrate();
		return true;
	}

	@Override
	protected View createPreviewDetail(Context ctx, ActionParams parms, View view, ViewGroup parent) {
		return null;
	}

	@Override
	protected View createSettingsDetail(Context ctx, ActionParams parms, View view, ViewGroup parent) {
		// A recycled view is reused as it is, so it must already be a VibrateSettingsView for the
		// cast below.
		if (view == null) {
			view = new VibrateSettingsView(ctx);
		}

		VibrateSettingsView settings = (VibrateSettingsView) view;
		final VibrateConfig cfg = new VibrateConfig(parms.getString(3));
		// Forced on while the enable toggle is hidden, so only the pattern settings can be edited.
		cfg.enabled = true;

		settings.setEnabledVisible(false);
		settings.setValue(cfg);
		settings.setPreviewOnChange(true);

		return view;
	}

	@Override
	protected boolean isDetailValid(ActionParams parms, View view) {
		final VibrateSettingsView settings = (VibrateSettingsView) view;
		final VibrateConfig cfg = settings.getValue();
		parms.setString(3, cfg.encode());
		// Saving always succeeds and plays the chosen pattern once.
		cfg.vibrate();
		return true;
	}

	@Override
	public boolean runChain(Reason reason, ActionParams parms, List<RawActionChainItem> items, ActionChain.Visitor visitor) {
		return false;
	}

	@Override
	public void addIconIds(ActionParams parms, ArrayList<Integer> list) {
		addIconId(R.drawable.ic_action_stat_vibrate, list);
	}
}
