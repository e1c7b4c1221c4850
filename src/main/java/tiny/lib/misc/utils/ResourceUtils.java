/*
 * Looks up resource ids by name in the app's own package.
 */
package tiny.lib.misc.utils;

import android.content.Context;

public final class ResourceUtils {
    private ResourceUtils() {
    }

    /** The id of the app's drawable of that name, 0 when there is none. */
    public static int getDrawableResId(Context context, String name) {
        // name has no extension: a file res/drawable/icon.png is found as "icon".
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
