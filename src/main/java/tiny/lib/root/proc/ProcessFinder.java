/*
 * Scans the numeric directories of /proc, reads each one's cmdline file and collects pid to
 * process name for every name containing the given text. No state is kept between calls.
 */
package tiny.lib.root.proc;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import tiny.lib.phone.device.StandInPhone;

/**
 * Finds the device's processes in /proc.
 */
public class ProcessFinder {

    /**
     * pid to process name (the first word of its command line) of each process whose name holds
     * the given name.
     */
    public static Map<Integer, String> findByName(final String name) {
        final Map<Integer, String> found = new HashMap<Integer, String>();
        // listFiles gives null when the directory can't be listed, and then the map comes back
        // empty.
        final File[] dirs = StandInPhone.file("/proc").listFiles();
        if (dirs == null)
            return found;

        for (final File dir : dirs) {
            // Only directories named by digits are processes, such as /proc/1234; others, like
            // /proc/self, are skipped.
            if (!dir.getName().matches("\\d+"))
                continue;

            try {
                final BufferedReader in = new BufferedReader(new FileReader(new File(dir, "cmdline")));
                try {
                    final String line = in.readLine();
                    // cmdline separates arguments with NUL bytes, so only the first argument is
                    // kept. An empty file makes readLine return null, and the process is skipped.
                    final String process = line == null ? null : line.split("\0")[0];
                    // This is a substring match: the name "phone" also matches
                    // "com.android.phone".
                    if (process != null && process.contains(name))
                        found.put(Integer.parseInt(dir.getName()), process);
                }
                finally {
                    in.close();
                }
            }
            catch (IOException ignored) {
                // the process ended meanwhile
            }
        }

        return found;
    }
}
