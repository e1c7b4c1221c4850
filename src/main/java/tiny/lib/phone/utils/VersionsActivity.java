/*
 * Hosts VersionsWarningFragment under the versions title and ignores back presses, so the screen
 * closes only through its own finish or the fragment's buttons.
 */
package tiny.lib.phone.utils;

import android.os.Bundle;

import tiny.lib.misc.annotations.InjectLayout;
import tiny.lib.misc.app.ExActivity;
import tiny.lib.phone.daemon.R;

@InjectLayout(value = "R.layout.versions_activity")
public class VersionsActivity extends ExActivity {
    //---------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.versions_dlg_title);
        // replace puts a fresh fragment into R.id.content on every onCreate, leaving at most one
        // fragment in that container.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, new VersionsWarningFragment())
                .commit();
    }
    //---------------------------------------------------------------------------------------------
    @Override
    public void onBackPressed() {
        // Back navigation is blocked; the screen closes itself once no outdated apps remain
    }
    //---------------------------------------------------------------------------------------------
}
