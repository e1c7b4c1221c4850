/*
 * Launcher activity whose onCreate only calls the superclass, so it behaves as LauncherActivity
 * does.
 */
package fennevio.apps.blacklist.ui.hidden;

import android.os.Bundle;

import fennevio.apps.blacklist.ui.base.LauncherActivity;

public class FakeActivity1 extends LauncherActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
