/*
 * Empty subclass: every behavior comes from LauncherActivity, under a separate class name.
 */
package fennevio.apps.blacklist.ui.hidden;

import fennevio.apps.blacklist.ui.base.LauncherActivity;

public class FakeActivity4 extends LauncherActivity {}
