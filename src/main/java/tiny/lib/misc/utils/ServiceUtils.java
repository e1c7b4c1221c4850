/*
 * Tells whether a given service component appears among the running services that ActivityManager
 * reports.
 */
package tiny.lib.misc.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

public final class ServiceUtils {
    private ServiceUtils() {
    }

    public static boolean isServiceRunning(Context context, ComponentName service) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every entry; a match needs both the package and the class of
        // the ComponentName to be equal.
        for (ActivityManager.RunningServiceInfo info : am.getRunningServices(Integer.MAX_VALUE)) {
            if (service.equals(info.service))
                return true;
        }
        return false;
    }
}
