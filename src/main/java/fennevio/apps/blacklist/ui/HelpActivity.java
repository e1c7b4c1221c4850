/*
 * Help screen built on HelpBase. It paints the content background in the app's default colour and
 * notifies LifecycleStubs on every start. The static block adds three entries to HelpBase's
 * redirects map, each sending a help key to another page; two of the targets name a section after
 * '#'.
 */
package fennevio.apps.blacklist.ui;

import android.os.Bundle;

import fennevio.apps.blacklist.R;
import fennevio.apps.blacklist.utils.LifecycleStubs;

import tiny.lib.ui.widget.HelpBase;

public class HelpActivity extends HelpBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContent.setBackgroundColor(getResources().getColor(R.color.background_default));
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleStubs.onStart(this);
    }

    static {
        redirects.put("start_activity", "main_activity");
        redirects.put("action_settings_lednotification", "actions_chain_activity#led");
        redirects.put("action_settings_privateconversation", "actions_chain_activity#private");
    }
}
