/*
 * Shows the daemon options screen. It titles the action bar, makes the back button finish the
 * activity, and on a fresh start places a DaemonOptionsFragment into the content container.
 */
package fennevio.apps.blacklist.ui;

import android.os.Bundle;
import android.view.View;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.ui.base.ActionBarBaseActivity;
import fennevio.apps.blacklist.ui.fragments.DaemonOptionsFragment;

import tiny.lib.misc.annotations.InjectLayout;

@InjectLayout(layout = "R.layout.daemon_options_activity")
public class DaemonOptionsActivity extends ActionBarBaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        actionBar.setTitle(R.string.daemonOptions);
        actionBar.setOnBackClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
        // A recreated screen keeps the fragment the system restored.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, new DaemonOptionsFragment())
                .commit();
    }
}
