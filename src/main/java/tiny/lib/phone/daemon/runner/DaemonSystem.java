/*
 * Writes a number to the calling process's oom_adj file. It reports success as a boolean and logs
 * any failure.
 */
package tiny.lib.phone.daemon.runner;

import java.io.FileWriter;
import java.io.IOException;

import tiny.lib.phone.device.StandInPhone;

/**
 * The daemon process's own settings in the kernel.
 */
public class DaemonSystem {

    /**
     * Writes the process's oom_adj; -17 keeps the low memory killer away from it.
     */
    public static boolean adjustOomScore(final int score) {
        try {
            // The path goes through StandInPhone.file before it is opened. /proc/self is whichever
            // process calls this method.
            final FileWriter out = new FileWriter(StandInPhone.file("/proc/self/oom_adj"));
            try {
                out.write(Integer.toString(score));
            }
            finally {
                out.close();
            }
            return true;
        }
        catch (IOException e) {
            // A write error is logged together with the score and returned as false; it is never
            // thrown.
            DaemonLog.error("PhoneDaemon", "adjustOomScore(%s)", e, score);
            return false;
        }
    }
}
