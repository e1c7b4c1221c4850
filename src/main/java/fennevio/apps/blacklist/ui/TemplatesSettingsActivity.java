/*
 * Settings hub with three entries that open the editors for action groups, notification types and
 * SMS templates. The layout comes from an XML resource tied to the "blacklist" shared preferences.
 * The annotated fields name each entry by key and ask for click callbacks, which arrive in
 * onPreferenceClick.
 */
package fennevio.apps.blacklist.ui;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.ui.base.PlainBaseActivity;

import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.annotations.PreferenceField;
import tiny.lib.misc.annotations.PreferencesXml;
import tiny.lib.misc.utils.IntentUtils;

@InjectLayout(layout = "R.layout.generic_list_activity")
@PreferencesXml(xml = "R.xml.templates_preferences", sharedPreferences = "blacklist")
public class TemplatesSettingsActivity extends PlainBaseActivity {

    @PreferenceField(key = "R.string.cfg_virt_actions_groups", clickListener = true)
    Preference actionsPref;

    @PreferenceField(key = "R.string.cfg_virt_sms_templates", clickListener = true)
    Preference smsPref;

    @PreferenceField(key = "R.string.cfg_virt_notification_types", clickListener = true)
    Preference notificationsPref;

    public static Intent createIntent() {
        return IntentUtils.createIntent(TemplatesSettingsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses the help menu instead of the default one, and sets the title.
        this.getActionBarView().setMenu(R.menu.menu_help);
        this.getActionBarView().setTitle(R.string.templates);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Matches by reference against the three bound fields. A matched click starts its screen
        // and returns true; anything else is left to the parent's handling.
        if (preference == actionsPref)
            startActivity(ActionsGroupsActivity.createIntent());
        else if (preference == notificationsPref)
            startActivity(NotificationTypesActivity.createIntent());
        else if (preference == smsPref)
            startActivity(SmsTemplatesActivity.newIntent());
        else
            return super.onPreferenceClick(preference);
        return true;
    }
}
