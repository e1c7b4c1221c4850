/*
 * A preference screen for choosing which launcher alias, an icon and label pair, the app shows.
 * refreshLauncherPref reads the stored alias index from AppSettings, shows that alias's icon on
 * launcherPref, and disables the preference while the launcher is hidden. It runs in onCreate and
 * again in onResume. Clicking the preference opens a dialog that lists
 * LauncherActivity.getAliases(). Because this activity is the dialog's click listener, the picked
 * position becomes the stored index and the only enabled alias, and a reboot notice follows.
 */
package fennevio.apps.blacklist.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.ui.base.DialogHelper;
import fennevio.apps.blacklist.ui.base.LauncherActivity;
import fennevio.apps.blacklist.ui.base.PlainBaseActivity;
import fennevio.apps.blacklist.ui.base.ViewHolders;

import tiny.lib.misc.annotations.PreferenceField;
import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.annotations.PreferencesXml;
import tiny.lib.misc.app.ItemListAdapter;
import tiny.lib.misc.app.RenderContext;
import tiny.lib.misc.app.ItemRenderer;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.ui.preference.ImagePreference;

@InjectLayout(layout="R.layout.generic_list_activity")
@PreferencesXml(xml = "R.xml.obfuscation_preferences", storeName = "blacklist")
public class ObfuscationSetupActivity extends PlainBaseActivity implements DialogInterface.OnClickListener {

	@PreferenceField(key="R.string.virt_cfg_obfuscation_launcher", clickListener=true)
	ImagePreference launcherPref;	
	
	/**
	 * The adapter is created on the first dialog and reused after that. It is built over
	 * getAliases(), so a dialog position equals the index into the same list that
	 * refreshLauncherPref reads.
	 */
	private ItemListAdapter<LauncherActivity.AppAlias> dialogAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        actionBar.setMenu(R.menu.menu_help);
        actionBar.setTitle(R.string.title_obfuscation);
	
		refreshLauncherPref();
	}
	
	public static Intent createIntent() { return IntentUtils.createIntent(ObfuscationSetupActivity.class); }

	@Override
	protected void onResume() {
		super.onResume();
		refreshLauncherPref();
	}

	private void showObfuscationDialog() {
		
		if (dialogAdapter == null) {
			dialogAdapter = new ItemListAdapter<LauncherActivity.AppAlias>( 
					this, LauncherActivity.getAliases(), 1, new LauncherIconRenderer());
		}
		
		new AlertDialog.Builder(this)
			.setAdapter(dialogAdapter, this)
		.create()
		.show();		
	}
	
	
	private void refreshLauncherPref() {
		// The stored index must be a valid position in getAliases(); List.get throws for anything
		// outside it.
		LauncherActivity.AppAlias alias = LauncherActivity.getAliases().get(AppSettings.getLauncherAliasIndex());		
		launcherPref.setImageResource(alias.iconRes);
		launcherPref.setEnabled(!AppSettings.isLauncherHidden());
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The index is saved before enableOnlyAlias and refreshLauncherPref, so the preview icon
		// matches the alias just enabled. Picking position 2, for example, stores 2, enables only
		// alias 2 and shows that alias's icon.
		AppSettings.setLauncherAliasIndex(which);
		LauncherActivity.enableOnlyAlias(which);
		refreshLauncherPref();		
		// The reboot-required message goes through DialogHelper.showDontShowDialog, with
		// cfg_show_dialog_hide_launcher passed as its third argument.
		DialogHelper.showDontShowDialog(R.string.information, 
										R.string.message_reboot_required, 
										R.string.cfg_show_dialog_hide_launcher, 
										null);
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		boolean handled = false;
		
		if (pref == launcherPref) {
			handled = true;
			showObfuscationDialog();
		}
	
		// The base class is consulted only when the click was not handled here.
		return handled || super.onPreferenceClick(pref);
	}
	
	/**
	 * There is a single view type. createView builds the row through SimpleIconLayoutViewHolder,
	 * and bindView recovers that holder from the view to set the alias icon and label.
	 */
	private static class LauncherIconRenderer implements ItemRenderer<LauncherActivity.AppAlias>  {

		@Override
		public View createView(RenderContext<LauncherActivity.AppAlias> rc, LauncherActivity.AppAlias item, ViewGroup parent, int flags) {
			return ViewHolders.SimpleIconLayoutViewHolder.create(rc.getInflater(), parent)
					.rootView;
		}

		@Override
		public void bindView(RenderContext<LauncherActivity.AppAlias> rc, LauncherActivity.AppAlias item, int position, View convertView, int state, int flags) {
			ViewHolders.SimpleIconLayoutViewHolder holder = (ViewHolders.SimpleIconLayoutViewHolder) ViewHolders.SimpleIconLayoutViewHolder.fromView(convertView);
			holder.iconView.setImageResource(item.iconRes);
			holder.textView.setText(item.labelRes);
		}

		@Override
		public int getItemViewType(RenderContext<LauncherActivity.AppAlias> rc, LauncherActivity.AppAlias item, int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount(RenderContext<LauncherActivity.AppAlias> rc) {
			return 1;
		}
		
	}			
}
