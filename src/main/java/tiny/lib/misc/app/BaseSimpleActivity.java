/*
 * Preference screen base. onCreate registers with ContextTracker and sets the layout and action
 * bar as BaseActivity does. It then loads the annotated preference XML into the named shared
 * preferences and binds every PreferenceField of the class hierarchy to its preference, wiring
 * this activity as the click or change listener. The default listener methods leave clicks
 * unhandled and accept every change, so subclasses override them as needed. removePreference
 * searches nested groups because a preference may sit inside a category rather than on the screen
 * itself.
 */
package tiny.lib.misc.app;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.view.View;

import java.lang.reflect.Field;

import tiny.lib.misc.actionbar.ActionBarView;
import tiny.lib.misc.annotations.PreferenceField;
import tiny.lib.misc.annotations.PreferencesXml;

/**
 * A preference screen. It sets the layout its class names with InjectLayout (holding the list
 * android.R.id.list), stores into the shared preferences and shows the preference XML that
 * PreferencesXml names, and fills the fields marked with InjectView and PreferenceField. Clicks
 * and changes of preferences marked with clickListener and changeListener reach
 * onPreferenceClick and onPreferenceChange; buttons and views marked with click reach onClick.
 */
public class BaseSimpleActivity extends PreferenceActivity
        implements View.OnClickListener, Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
    /** The action bar in the layout, or null. */
    protected ActionBarView actionBar;
    /** The root of the layout, or null without one. */
    protected View contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContextTracker.setCurrent(this);
        contentView = Injector.setContent(this);
        actionBar = Injector.findActionBar(contentView);

        final PreferencesXml xml = getClass().getAnnotation(PreferencesXml.class);
        if (xml != null) {
            // only one of the two names is given
            getPreferenceManager().setSharedPreferencesName(xml.sharedPreferences() + xml.storeName());
            addPreferencesFromResource(Injector.resolve(this, xml.xml(), xml.resId()));
        }

        // Walks from the concrete class up through its superclasses and stops at the first
        // framework class, so annotated fields of app-level base classes are bound as well. For a
        // subclass of BaseSimpleActivity it scans that subclass and BaseSimpleActivity, then stops
        // at PreferenceActivity.
        for (Class<?> c = getClass(); !c.getName().startsWith("android."); c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                final PreferenceField a = field.getAnnotation(PreferenceField.class);
                if (a == null)
                    continue;
                // Runs after the XML is loaded so the preference exists; an unknown key leaves the
                // field null and attaches no listeners.
                final Preference preference = findPreference(getString(Injector.resolve(this, a.key(), a.resId())));
                Injector.set(field, this, preference);
                if (preference != null && a.clickListener())
                    preference.setOnPreferenceClickListener(this);
                if (preference != null && a.changeListener())
                    preference.setOnPreferenceChangeListener(this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ContextTracker.setCurrent(this);
    }

    @Override
    protected void onPause() {
        ContextTracker.clear(this);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Not handled here: the preference does what it does by itself.
     */
    @Override
    public boolean onPreferenceClick(Preference preference) {
        return false;
    }

    /**
     * Accepts the new value.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        return true;
    }

    /**
     * Takes the preference off the screen, from whichever group holds it.
     */
    public void removePreference(Preference preference) {
        removePreference(getPreferenceScreen(), preference);
    }

    private static boolean removePreference(PreferenceGroup group, Preference preference) {
        // Tries the direct children first, then descends into nested groups depth first, stopping
        // at the first group that removes it; false means it was found nowhere.
        if (group.removePreference(preference))
            return true;
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            final Preference child = group.getPreference(i);
            if (child instanceof PreferenceGroup && removePreference((PreferenceGroup) child, preference))
                return true;
        }
        return false;
    }

    public int getIntExtra(String name, int defaultValue) {
        return getIntent().getIntExtra(name, defaultValue);
    }
}
