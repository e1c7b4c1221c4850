/*
 * Static tracker of one activity, written by the base activities through setCurrent and clear, and
 * read through getCurrent.
 */
package tiny.lib.misc.app;

import android.app.Activity;
import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * The activity in front, as the base activities report it when they are created and resumed;
 * dialogs are built on it.
 */
public class ContextTracker {
    /**
     * Held weakly, so tracking never keeps a destroyed activity from being collected; getCurrent
     * then returns null.
     */
    private static WeakReference<Activity> current = new WeakReference<Activity>(null);

    static void setCurrent(Activity activity) {
        current = new WeakReference<Activity>(activity);
        DialogUtils.attach(activity);
    }

    static void clear(Activity activity) {
        // Compared by identity, so a late pause of an older activity does not erase a newer one
        // that is already set.
        if (current.get() == activity)
            current = new WeakReference<Activity>(null);
    }

    /**
     * The resumed activity, or null when none is.
     */
    public static Context getCurrent() {
        return current.get();
    }

    /**
     * Closes the app the context belongs to: a current activity finishes with every activity of
     * its task below it.
     */
    public static void close(Context context) {
        // Other contexts, such as the application context, are ignored.
        if (context instanceof Activity)
            ((Activity) context).finishAffinity();
    }
}
