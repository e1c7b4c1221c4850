/*
 * Keeps a fixed table of package names with minimum version codes and checks installed packages
 * against it through the package manager. getOutdatedPackages and hasOutdatedPackages apply the
 * same test. showWarningIfOutdated uses the boolean check to open VersionsActivity, whose fragment
 * then lists the packages from getOutdatedPackages.
 */
package tiny.lib.phone.utils;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.utils.IntentUtils;

public class VersionChecker {
    //---------------------------------------------------------------------------------------------
    private static Map<String, Integer> minimumVersions = new HashMap<String, Integer>();
    //---------------------------------------------------------------------------------------------
    static {
        minimumVersions.put("fennevio.apps.rootcallblocker.pro", encodeVersion(2, 2, 0, 0));
        minimumVersions.put("fennevio.apps.rootcallblocker.beta", encodeVersion(2, 2, 0, 0));
        minimumVersions.put("fennevio.apps.ussd.widget.lite", encodeVersion(1, 4, 0, 0));
        minimumVersions.put("fennevio.apps.ussd.widget.pro", encodeVersion(1, 4, 0, 0));
        minimumVersions.put("fennevio.apps.vibralert.lite", encodeVersion(1, 6, 0, 0));
        minimumVersions.put("fennevio.apps.vibralert.pro", encodeVersion(1, 6, 0, 0));
        minimumVersions.put("fennevio.apps.security.firewall", encodeVersion(1, 2, 0, 0));
        minimumVersions.put("fennevio.apps.blacklist", encodeVersion(1, 7, 0, 0));
    }
    //---------------------------------------------------------------------------------------------
    private static int encodeVersion(int major, int minor, int build, int app) {
        // Example: 2, 2, 0, 0 gives 20,000,000 + 20,000 = 20,020,000, and 1, 4, 0, 0 gives
        // 10,040,000. An installed versionCode below that value counts as outdated.
        return major * 10000000 + minor * 10000 + build * 1000 + app;
    }
    //---------------------------------------------------------------------------------------------
    public static List<PackageInfo> getOutdatedPackages() {
        // The list is created only on the first hit. When nothing is outdated, an immutable empty
        // list is returned, never null.
        List<PackageInfo> result = null;
        for (String p : minimumVersions.keySet()) {
            try {
                // A package that is not installed makes getPackageInfo throw, and the empty catch
                // skips it, so only installed packages can be listed. Order follows HashMap key
                // order, which is unspecified.
                PackageInfo info = BackgroundExecutor.getPackageManager().getPackageInfo(p, 0);
                if (info != null && info.versionCode < minimumVersions.get(p) && info.applicationInfo != null) {
                    if (result == null)
                        result = new ArrayList<PackageInfo>();
                    result.add(info);
                }
            } catch (Exception e) {
            }
        }
        if (result == null)
            result = Collections.emptyList();
        return result;
    }
    //---------------------------------------------------------------------------------------------
    public static boolean hasOutdatedPackages() {
        boolean hasOutdated = false;
        // Same test as getOutdatedPackages, but it stops at the first outdated package without
        // building a list.
        for (String p : minimumVersions.keySet()) {
            try {
                PackageInfo info = BackgroundExecutor.getPackageManager().getPackageInfo(p, 0);
                if (info != null && info.versionCode < minimumVersions.get(p) && info.applicationInfo != null) {
                    hasOutdated = true;
                    break;
                }
            } catch (Exception e) {
            }
        }
        return hasOutdated;
    }
    //---------------------------------------------------------------------------------------------
    public static void showWarningIfOutdated(Context ctx) {
        if (hasOutdatedPackages()) {
            ctx.startActivity(IntentUtils.createIntent(VersionsActivity.class));
        }
    }
}
