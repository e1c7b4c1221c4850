/*
 * Adds a constructor that takes arguments and calls setArguments; the public no-argument one stays
 * so the framework can recreate the fragment.
 */
package tiny.lib.misc.app;

import android.os.Bundle;

/**
 * A fragment whose layout is a page of meta preferences, filled into its InjectView fields.
 */
public class ExMetaPreferenceFragment extends ExFragment {

    public ExMetaPreferenceFragment() {
    }

    public ExMetaPreferenceFragment(Bundle args) {
        setArguments(args);
    }
}
