/*
 * Settings screen for event notifications. The PreferencesXml annotation binds its preference XML
 * to the "blacklist" shared preferences, and PlainBaseActivity supplies the list layout, the
 * action bar and preference handling. onCreate only sets the title and the help menu.
 */
package fennevio.apps.blacklist.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.ui.base.PlainBaseActivity;

import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.annotations.PreferenceField;
import tiny.lib.misc.annotations.PreferencesXml;
import tiny.lib.misc.utils.IntentUtils;

@InjectLayout(value = "R.layout.generic_list_activity")
@PreferencesXml(xml = "R.xml.event_notifications_preferences", sharedPreferences = "blacklist")
public class EventNotifySettingsActivity extends PlainBaseActivity {
    /**
     * Injected by key with clickListener set, so a click listener is requested for this
     * preference.
     */
    @PreferenceField(key = "R.string.cfg_event_notify_click_action", clickListener = true)
    ListPreference eventNotifyPref;

    public static Intent createIntent() {
        return IntentUtils.createIntent(EventNotifySettingsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        actionBar.setTitle(R.string.title_notifications);
        actionBar.setMenu(R.menu.menu_help);
    }
}
