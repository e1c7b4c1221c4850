/*
 * Settings screen for the home-screen widget: two checkboxes, a click-action list and an icon
 * picker. A change to any of the three listened preferences posts a config_changed intent to the
 * phone service 500 ms later, and each pause sends another straight away. The icon picker lists
 * the launcher aliases in a dialog. The tapped position is used both as the alias index for the
 * preview image and as the stored widget icon index, so both rely on the same alias order.
 */
package fennevio.apps.blacklist.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.view.ViewGroup;

import fennevio.apps.blacklist.AppSettings;
import fennevio.apps.blacklist.phone.PhoneManager;
import fennevio.apps.blacklist.ui.base.LauncherActivity;
import fennevio.apps.blacklist.ui.base.PlainBaseActivity;
import fennevio.apps.blacklist.ui.base.ViewHolders;

import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.annotations.PreferenceField;
import tiny.lib.misc.annotations.PreferencesXml;
import tiny.lib.misc.app.ItemListAdapter;
import tiny.lib.misc.app.ItemRenderer;
import tiny.lib.misc.app.RenderContext;
import tiny.lib.misc.utils.IntentUtils;
import tiny.lib.ui.preference.ImagePreference;

@PreferencesXml(xml = "R.xml.widget_preferences", sharedPreferences = "blacklist")
public class WidgetSettingsActivity extends PlainBaseActivity
        implements DialogInterface.OnClickListener {

    @PreferenceField(key = "R.string.cfg_show_widget_text", changeListener = true)
    CheckBoxPreference showProfileNamePref;

    @PreferenceField(key = "R.string.cfg_widget_show_counter", changeListener = true)
    CheckBoxPreference showCounterPref;

    @PreferenceField(key = "R.string.cfg_widget_click_action", changeListener = true)
    ListPreference clickPref;

    @PreferenceField(key = "R.string.cfg_widget_icon", clickListener = true)
    ImagePreference iconPref;

    /**
     * Built on first use in showIconDialog and reused by later dialogs.
     */
    private ItemListAdapter<LauncherActivity.AppAlias> 	iconAdapter;

    public static Intent createIntent() {
        return IntentUtils.createIntent(WidgetSettingsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored icon index is used directly as a position in the alias list, so the preview
        // matches the saved choice.
        iconPref.setImageResource(LauncherActivity.getAliases()
                .get(AppSettings.getWidgetIconIndex()).iconRes);
    }

    private void showIconDialog() {
        // The adapter is made only once; each call builds a fresh dialog around it.
        if (iconAdapter == null)
            iconAdapter = new ItemListAdapter<LauncherActivity.AppAlias>(this, LauncherActivity.getAliases()
                    , 1, new WidgetIconRenderer());
        // The activity is the item listener, so a tap arrives in onClick with the row position.
        final AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setAdapter(iconAdapter, this);

        builder.create().show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // which is the tapped row's position in the alias list; tapping the third row shows that
        // alias's icon and stores index 2.
        iconPref.setImageResource(LauncherActivity.getAliases().get(which).iconRes);
        AppSettings.setWidgetIconIndex(which);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Returning true lets the new value be stored; the service notice is posted to run 500 ms
        // later rather than inside this callback.
        BackgroundExecutor.postDelayed(new Runnable() {
            @Override
            public void run() {
                startService(PhoneManager.createActionIntent("config_changed"));
            }
        }, 500L);

        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == iconPref)
            showIconDialog();
        else
            return super.onPreferenceClick(preference);
        return true;
    }

    @Override
    protected void onPause() {
        // Sent on every pause, whether or not anything changed.
        startService(PhoneManager.createActionIntent("config_changed"));
        super.onPause();
    }

    private static class WidgetIconRenderer implements ItemRenderer<LauncherActivity.AppAlias> {

        @Override
        public int getViewTypeCount(RenderContext<LauncherActivity.AppAlias> rc) {
            // All icon rows share one layout.
            return 1;
        }

        @Override
        public int getItemViewType(RenderContext<LauncherActivity.AppAlias> rc, LauncherActivity.AppAlias icon, int pos) {
            return 0;
        }

        @Override
        public View createView(RenderContext<LauncherActivity.AppAlias> rc, LauncherActivity.AppAlias icon,
                ViewGroup parent, int flags) {
            // Only the root view is returned; bindView recovers the holder from it with fromView.
            return ViewHolders.SimpleIconLayoutViewHolder.create(rc.getInflater(), parent).rootView;
        }

        @Override
        public void bindView(RenderContext<LauncherActivity.AppAlias> rc, LauncherActivity.AppAlias icon, int pos
                , View view, int state, int flags) {
            ViewHolders.SimpleIconLayoutViewHolder vh =
                    (ViewHolders.SimpleIconLayoutViewHolder) ViewHolders.SimpleIconLayoutViewHolder.fromView(view);
            vh.iconView.setImageResource(icon.iconRes);
        }
    }
}
