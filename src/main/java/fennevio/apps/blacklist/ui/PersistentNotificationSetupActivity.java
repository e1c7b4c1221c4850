/*
 * A preference screen for the persistent notification, covering its on/off switch, title, subtext,
 * colour, icon, click action and custom-text options. These are bound by key from
 * persistent_notify_preferences in the "blacklist" store. Every bound field has a change listener,
 * and each change posts an intent to PhoneManager's service. The icon is picked from a dialog over
 * NotificationIcon.getAll(); the picked position is saved as the persistent icon index, the
 * preview is refreshed and a "config_changed" intent is sent. onStop sends "config_changed" too,
 * so leaving the screen also notifies the service.
 */
package fennevio.apps.blacklist.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.notifications.NotificationIcon;
import fennevio.apps.blacklist.phone.PhoneManager;
import fennevio.apps.blacklist.ui.base.PlainBaseActivity;

import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.annotations.PreferenceField;
import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.annotations.PreferencesXml;
import tiny.lib.misc.app.ItemListAdapter;
import tiny.lib.misc.app.ItemRenderer;
import tiny.lib.misc.app.RenderContext;
import tiny.lib.misc.app.ViewHolderBase;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.ui.preference.ColorPickerPreference;
import tiny.lib.ui.preference.ImagePreference;

@InjectLayout(layout = "R.layout.generic_list_activity")
@PreferencesXml(xml = "R.xml.persistent_notify_preferences", storeName = "blacklist")
public class PersistentNotificationSetupActivity extends PlainBaseActivity implements DialogInterface.OnClickListener {

	@PreferenceField(key = "R.string.cfg_hidden_persistent", changeListener=true)
	CheckBoxPreference persistentPref;
	@PreferenceField(key = "R.string.cfg_hidden_persistent_title", changeListener=true)
	EditTextPreference persistentTitlePref;
	@PreferenceField(key = "R.string.cfg_hidden_persistent_subtext", changeListener=true)
	EditTextPreference persistentSubTextPref;	
	@PreferenceField(key = "R.string.cgf_hidden_persistent_color", changeListener=true)
	ColorPickerPreference textColorPref;		
	@PreferenceField(key = "R.string.cfg_hidden_persistent_icon", changeListener=true)
	Preference showIconPref;	
	@PreferenceField(key = "R.string.cfg_persistent_click_action", changeListener=true)
	ListPreference clickActionPref;	
	@PreferenceField(key = "R.string.cfg_hidden_persistent_use_custom", changeListener=true)
	Preference customTextPref;		
	@PreferenceField(key = "R.string.virt_cfg_hidden_persistent_icon_res", clickListener = true, changeListener=true)
	ImagePreference iconPref;		
	
	ItemListAdapter<NotificationIcon> iconDialogAdapter;	
	
	/**
	 * which is the row position in the dialog, and the dialog is built over the same getAll() list
	 * that refreshIconPref indexes. Position 3 is stored as index 3 and shown as getAll().get(3).
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		AppSettings.setPersistentIconIndex(which);
		refreshIconPref();
		startService(PhoneManager.createActionIntent("config_changed"));
	}

	public static Intent createIntent() { return IntentUtils.createIntent(PersistentNotificationSetupActivity.class); }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setTitle(R.string.title_hidden_persistent);
		actionBar.setMenu(R.menu.menu_help);
		refreshIconPref();
	}
	
	/**
	 * The preview follows the stored index, and a null entry at that index falls back to
	 * NotificationIcon.getDefault().
	 */
	private void refreshIconPref() {
		NotificationIcon icon = NotificationIcon.getAll().get(AppSettings.getPersistentIconIndex()); 
		if (icon == null)
			icon = NotificationIcon.getDefault();
		iconPref.setImageResource(icon.resId);
	}

	/**
	 * Every change is accepted by returning true, whatever the preference or new value. The 200 ms
	 * delay is in milliseconds.
	 */
	@Override
	public boolean onPreferenceChange(Preference pref, Object newValue) {
		// Refresh the notification shortly after the new value has been stored
		BackgroundExecutor.postDelayed(new Runnable() {				
			@Override
			public void run() {
				startService(PhoneManager.createActionIntent("ACTION_UPDATE_NOFTIFICATION"));
			}
		}, 200L);
		
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {

		boolean handled = false;
		
		if (pref == iconPref) {
			handled = true;
			showIconPicker();
		}
	
		// The base class is consulted only when the click was not the icon preference.
		return handled || super.onPreferenceClick(pref);
	}
	
	private void showIconPicker() {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		
		// The adapter is created on the first picker and reused after that, and this activity
		// receives the selection through onClick.
		if (iconDialogAdapter == null)
			iconDialogAdapter = new ItemListAdapter<NotificationIcon>(
					this, NotificationIcon.getAll(), 1, new IconRenderer());
			
		b.setAdapter(iconDialogAdapter, this);		
		b.create().show();
	}

	@Override
	protected void onStop() {
		// The service intent is started before super.onStop().
		startService(PhoneManager.createActionIntent("config_changed"));
		super.onStop();
	}

	/**
	 * There is a single view type, and only the icon is bound, with no label. createView inflates
	 * simple_icon_layout and wraps it in ViewHolder; bindView expects that view and gets the
	 * holder back with fromView.
	 */
	private static class IconRenderer implements ItemRenderer<NotificationIcon>  {

		@Override
		public View createView(RenderContext<NotificationIcon> rc, NotificationIcon item, ViewGroup parent, int flags) {
			return new ViewHolder(rc.getInflater().inflate(R.layout.simple_icon_layout, parent, false)).rootView;
		}

		@Override
		public void bindView(RenderContext<NotificationIcon> rc, NotificationIcon item, int position, View convertView, int state, int flags) {
			ViewHolder holder = (ViewHolder) ViewHolder.fromView(convertView);
			holder.iconView.setImageResource(item.resId);
		}

		@Override
		public int getItemViewType(RenderContext<NotificationIcon> rc, NotificationIcon item, int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount(RenderContext<NotificationIcon> rc) {
			return 1;
		}
		
		/**
		 * This holder keeps the ImageView found by R.id.iconView in the inflated layout, so
		 * bindView can set the icon without looking it up again.
		 */
		private static class ViewHolder extends ViewHolderBase {

			ImageView iconView;
			
			public ViewHolder(View root) {
				super(root);
				
				iconView = (ImageView) findView(R.id.iconView);				
			}
		}		
	}	
}
