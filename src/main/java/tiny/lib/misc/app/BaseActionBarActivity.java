/*
 * Activity base that adds the action bar lookup and intent extra helpers on top of ExActivity,
 * with an empty onClick for subclasses to override.
 */
package tiny.lib.misc.app;

import android.os.Bundle;
import android.view.View;

import tiny.lib.misc.actionbar.ActionBarView;

/**
 * A fragment activity with the action bar of its layout. Buttons and views marked with click
 * reach onClick.
 */
public class BaseActionBarActivity extends ExActivity implements View.OnClickListener {
    /** The action bar in the layout, or null. */
    protected ActionBarView actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate, so it searches whatever contentView that call left in place.
        actionBar = Injector.findActionBar(contentView);
    }

    @Override
    public void onClick(View v) {
    }

    public String getExtraString(String name) {
        return getIntent().getStringExtra(name);
    }

    public boolean getBooleanExtra(String name, boolean defaultValue) {
        return getIntent().getBooleanExtra(name, defaultValue);
    }
}
