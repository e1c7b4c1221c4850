/*
 * A preference screen built from notifications_preferences in the "blacklist" store that serves as
 * a menu. Its two bound preferences carry click listeners, and each opens a separate settings
 * screen.
 */
package fennevio.apps.blacklist.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.ui.base.PlainBaseActivity;

import tiny.lib.misc.annotations.PreferenceField;
import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.annotations.PreferencesXml;
import tiny.lib.misc.utils.IntentUtils;

@InjectLayout(layout = "R.layout.generic_list_activity")
@PreferencesXml(xml = "R.xml.notifications_preferences", storeName = "blacklist")
public class NotificationsSettingsActivity extends PlainBaseActivity {

	@PreferenceField(key = "R.string.virt_cfg_hidden_persistent", clickListener = true)
	Preference persistPref;	
	@PreferenceField(key = "R.string.virt_cfg_event_notifications", clickListener = true)
	Preference eventNotifyPref;	
	
	@Override
	public boolean onPreferenceClick(Preference pref) {
		
		boolean handled;
		
		// The checks compare object references with the injected fields. Any preference other than
		// these two is left to the base class, and its result is returned.
		if (persistPref == pref) {
			handled = true;
			startActivity(PersistentNotificationSetupActivity.createIntent());
		}
		else if (eventNotifyPref == pref) {
			handled = true;
			startActivity(EventNotifySettingsActivity.createIntent());
		}
		else {
			handled = super.onPreferenceClick(pref);
		}
				
		return handled;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setTitle(R.string.title_notifications);
		actionBar.setMenu(R.menu.menu_help);		
	}
	
	public static Intent createIntent() { return IntentUtils.createIntent(NotificationsSettingsActivity.class); }
}
