/*
 * Static helpers over the cache folder of the context stored in BackgroundExecutor, which must be
 * initialised first.
 */
package tiny.lib.misc.app;

import java.io.File;

import tiny.lib.misc.BackgroundExecutor;

/**
 * The app's cache folder on disk.
 */
public class AppCache {

    public static File get() {
        return BackgroundExecutor.getContext().getCacheDir();
    }

    /**
     * Deletes everything inside the folder; the folder itself stays.
     */
    public static void clear(File dir) {
        final File[] files = dir.listFiles();
        if (files == null)
            return;
        for (File file : files) {
            // Subfolders are emptied first because a directory can only be deleted once it is
            // empty; failed deletions are ignored.
            if (file.isDirectory())
                clear(file);
            file.delete();
        }
    }
}
