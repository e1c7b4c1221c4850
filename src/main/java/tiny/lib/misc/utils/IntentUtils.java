/*
 * Builds and starts intents from the application context that BackgroundExecutor provides, for the
 * app's own components, its store page and its system settings page.
 */
package tiny.lib.misc.utils;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import tiny.lib.misc.BackgroundExecutor;

public final class IntentUtils {
    private IntentUtils() {
    }

    /** An explicit intent for the activity, service or receiver cls of this app. */
    public static Intent createIntent(Class<?> cls) {
        return new Intent(BackgroundExecutor.getContext(), cls);
    }

    /** Opens the store page of the package. */
    public static void openMarket(String pkg) {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)));
    }

    /** Opens the system settings page of the installed package. */
    public static void showAppDetails(String pkg) {
        start(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + pkg)));
    }

    /** Starts the activity of intent from outside an activity, in a new task. */
    public static void start(Intent intent) {
        // The context is not an Activity, so the new task flag is needed for startActivity to
        // launch from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BackgroundExecutor.getContext().startActivity(intent);
    }
}
