/*
 * Activity base whose onCreate registers it with ContextTracker, sets the annotated layout through
 * Injector and then looks up the action bar in it. onResume and onPause keep ContextTracker
 * pointing at the activity in front.
 */
package tiny.lib.misc.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import tiny.lib.misc.actionbar.ActionBarView;

/**
 * An activity that sets the layout its class names with InjectLayout and fills the fields marked
 * with InjectView. Buttons and views marked with click reach onClick.
 */
public class BaseActivity extends Activity implements View.OnClickListener {
    /** The action bar in the layout, or null. */
    protected ActionBarView actionBar;
    /** The root of the layout, or null without one. */
    protected View contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered before the layout is set, so code run during setContent already sees this
        // activity as current.
        ContextTracker.setCurrent(this);
        contentView = Injector.setContent(this);
        actionBar = Injector.findActionBar(contentView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ContextTracker.setCurrent(this);
    }

    @Override
    protected void onPause() {
        // Cleared before super.onPause; clear leaves the tracker alone when another activity has
        // already taken its place.
        ContextTracker.clear(this);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
    }

    public View findView(int id) {
        return findViewById(id);
    }

    public String getExtraString(String name) {
        return getIntent().getStringExtra(name);
    }

    public int getIntExtra(String name, int defaultValue) {
        return getIntent().getIntExtra(name, defaultValue);
    }
}
