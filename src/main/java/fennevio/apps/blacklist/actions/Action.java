/*
 * Contract for every rule action: run it for a triggering Reason, optionally run a nested chain,
 * build preview and settings views, write settings back into ActionParams, and report icon ids and
 * whether it is enabled.
 */
package fennevio.apps.blacklist.actions;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import fennevio.apps.blacklist.cache.ActionChain;
import fennevio.apps.blacklist.db.raw.RawActionChainItem;

import java.util.ArrayList;
import java.util.List;

public interface Action {
	boolean execute(Reason reason, ActionParams parms);

	boolean runChain(Reason reason, ActionParams parms, List<RawActionChainItem> items, ActionChain.Visitor visitor);

	View createPreview(Context ctx, ActionParams parms, View view, ViewGroup parent);

	View createViewWithIds(Context ctx, ActionParams parms, View view, ViewGroup parent, int[] parmIds);

	boolean saveSettingsWithIds(ActionParams parms, View view, int[] parmIds);

	void addIconIds(ActionParams parms, ArrayList<Integer> list);

	boolean isEnabled();
}
