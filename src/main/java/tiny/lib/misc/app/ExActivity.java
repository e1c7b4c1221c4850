/*
 * Registers itself with ContextTracker when it is created or resumed and clears that registration
 * on pause; in onCreate it also sets the annotated layout and injects its views.
 */
package tiny.lib.misc.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * A fragment activity that sets the layout its class names with InjectLayout and fills the
 * fields marked with InjectView.
 */
public class ExActivity extends FragmentActivity {
    /** The root of the layout, or null without one. */
    protected View contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ContextTracker.setCurrent(this);
        // Null when the class names no layout, in which case the subclass sets its own content.
        contentView = Injector.setContent(this);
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
}
