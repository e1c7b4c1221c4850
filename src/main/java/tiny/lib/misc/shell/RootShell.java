/*
 * Drives one long-lived su process through its input and output streams. run writes a command
 * followed by an echo of a marker and $?, then reads lines until the marker line, which carries
 * the exit code. All commands share the same streams, so run is synchronized to keep two callers'
 * markers from interleaving. When the shell dies, reading ends and run falls back to the process's
 * own exit code. close asks the shell to exit and then destroys it.
 */
package tiny.lib.misc.shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;

import tiny.lib.phone.device.StandInPhone;

/**
 * A root shell: one su process that runs commands one after another and reports their exit
 * codes. Every call blocks, so it is used off the main thread.
 */
public class RootShell {
    /**
     * The trailing space separates the marker from the exit code that follows it.
     */
    private static final String END_MARK = "__rootshell_exit ";

    private final Process process;
    private final Writer in;
    private final BufferedReader out;

    public static class Result {
        public final int exitCode;
        public final String output;

        Result(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }

        public boolean isSuccess() {
            return exitCode == 0;
        }
    }

    private RootShell(Process process) {
        this.process = process;
        this.in = new OutputStreamWriter(process.getOutputStream());
        this.out = new BufferedReader(new InputStreamReader(process.getInputStream()));
    }

    /** Starts the root shell, the device's su; throws when su can't be started. */
    public static RootShell obtain() {
        try {
            return new RootShell(StandInPhone.su());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Runs cmd and waits for it. When the shell ends first (root refused, for example) the exit
     * code is that of the shell, or -1 while it can't be had.
     */
    public synchronized Result run(String cmd) {
        StringBuilder output = new StringBuilder();
        try {
            // The echo runs after cmd finishes, so $? is cmd's own exit code.
            in.write(cmd + "\necho " + END_MARK + "$?\n");
            in.flush();
            String line;
            while ((line = out.readLine()) != null) {
                int at = line.indexOf(END_MARK);
                if (at >= 0) {
                    // The marker may share a line with cmd's last output when that output lacks a
                    // line end: "done__rootshell_exit 0" keeps "done" and gives code 0.
                    output.append(line, 0, at);
                    return new Result(Integer.parseInt(line.substring(at + END_MARK.length()).trim()), output.toString());
                }
                // readLine strips line ends, so each one is put back as '\n'.
                output.append(line).append('\n');
            }
        } catch (IOException e) {
            // the shell has ended: its exit code below
        }
        int code = -1;
        try {
            // Blocks until the shell ends; on interrupt the flag is set again and the code stays
            // -1.
            code = process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return new Result(code, output.toString());
    }

    /** True when the shell runs as uid 0. */
    public boolean hasRoot() {
        // id prints uid=0 only when the shell runs as root.
        return run("id").output.contains("uid=0");
    }

    public boolean isAlive() {
        try {
            // exitValue throws IllegalThreadStateException while the process is still running.
            process.exitValue();
            return false;
        } catch (IllegalThreadStateException e) {
            return true;
        }
    }

    public void close() {
        try {
            // Asks the shell to end on its own before destroy stops it.
            in.write("exit\n");
            in.flush();
        } catch (IOException e) {
            // the shell has already ended
        }
        process.destroy();
    }
}
