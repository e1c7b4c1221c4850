/*
 * Launcher entry point; all behaviour comes unchanged from LauncherActivity.
 */
package fennevio.apps.blacklist.ui;

import fennevio.apps.blacklist.ui.base.LauncherActivity;

public class StartActivity extends LauncherActivity {
}
