/*
 * Reads and writes SELinux files under /sys and /proc. It tells whether SELinux is present and
 * whether it enforces, reads a process's current context, and sets this process's context
 * attributes. Reads return the first line with NUL bytes removed and surrounding blanks trimmed,
 * or null on any I/O error. Writes report success as a boolean.
 */
package tiny.lib.root;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import tiny.lib.phone.device.StandInPhone;

/**
 * SELinux state of the device and the security contexts of processes.
 */
public class SeLinuxContext {

    public static boolean isEnabled() {
        // Present means the selinuxfs enforce file exists, whether or not SELinux is enforcing.
        return StandInPhone.file("/sys/fs/selinux/enforce").exists();
    }

    public static boolean isEnforced() {
        // A failed read gives null, which counts as not enforced.
        return "1".equals(read(StandInPhone.file("/sys/fs/selinux/enforce")));
    }

    /**
     * The context the process runs in, or null when it can't be read.
     */
    public static String getContext(final int pid) {
        return read(StandInPhone.file("/proc/" + pid + "/attr/current"));
    }

    /**
     * Sets one of this process's context attributes, such as sockcreate for the sockets it creates.
     */
    public static boolean setContext(final String attr, final String context) {
        try {
            // Only /proc/self is written, so only the calling process's own attributes change.
            final FileWriter out = new FileWriter(StandInPhone.file("/proc/self/attr/" + attr));
            try {
                out.write(context);
            }
            finally {
                out.close();
            }
            return true;
        }
        catch (IOException e) {
            return false;
        }
    }

    private static String read(final File file) {
        try {
            final BufferedReader in = new BufferedReader(new FileReader(file));
            try {
                final String line = in.readLine();
                // NUL bytes are removed so that the result compares equal to a plain context
                // string.
                return line == null ? null : line.replace("\0", "").trim();
            }
            finally {
                in.close();
            }
        }
        catch (IOException e) {
            return null;
        }
    }
}
