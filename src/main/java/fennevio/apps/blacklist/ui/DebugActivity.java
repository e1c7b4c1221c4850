/*
 * Shows the debug preferences screen, built from debug_preferences XML and backed by the blacklist
 * shared preferences. Clicking the daemon control preference opens DaemonOptionsActivity.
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

@PreferencesXml(xml = "R.xml.debug_preferences", sharedPreferences = "blacklist")
@InjectLayout(layout = "R.layout.generic_list_activity")
public class DebugActivity extends PlainBaseActivity
{
    @PreferenceField(key = "R.string.cfgDaemonControl", clickListener = true)
    Preference cfgDaemonControl;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        actionBar.setTitle(R.string.pref_debug_title);
        actionBar.setMenu(R.menu.menu_help);
    }

    public static Intent createIntent()
    {
        return IntentUtils.createIntent(DebugActivity.class);
    }

    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        // Matches by reference against the injected field, since clickListener = true routes this
        // preference's clicks here.
        if (preference == cfgDaemonControl) startActivity(IntentUtils.createIntent(DaemonOptionsActivity.class));
        // The base class still sees every click, including the daemon one.
        return super.onPreferenceClick(preference);
    }
}
