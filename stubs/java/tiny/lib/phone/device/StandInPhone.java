/*
 * Runs su, the service registry, the radio and kernel files inside this JVM for the app's code
 * under test.
 */
package tiny.lib.phone.device;

import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tiny.lib.phone.calls.CallAction;
import tiny.lib.phone.daemon.runner.DaemonOptions;
import tiny.lib.phone.daemon.service.DaemonService;
import tiny.lib.root.ServiceLauncher;

/**
 * STAND-IN for the rooted phone the app runs on. The phone is a device and is not rebuilt; this
 * plays its parts that the app's code touches, in this process, and answers nothing of its own:
 * - su: missing (suInstalled false), refusing (rootGranted false) or granting root. As root it
 *   answers "id", records "reboot" instead of rebooting, and runs the daemon launch
 *   (app_process ... ServiceLauncher ...) as a process thread of this JVM. Nothing reaches this
 *   machine's own su.
 * - the system service registry (servicemanager): name to binder; a dead binder is forgotten.
 * - the radio: ring(number) and receiveSms(number, text) hand an incoming call or SMS to the daemon
 *   attached to it, as the radio interface would; the daemon's answer is recorded (callAnswer,
 *   smsDelivered). Without a daemon, calls ring and messages are delivered unanswered.
 * - the kernel's files (/proc, /sys/fs/selinux), kept in a temporary directory.
 */
public final class StandInPhone {
    public static volatile boolean suInstalled = true;
    public static volatile boolean rootGranted = true;
    public static volatile int reboots;
    /** Every command su ran as root. */
    public static final List<String> suCommands = new ArrayList<String>();

    private static final Map<String, IBinder> services = new HashMap<String, IBinder>();
    private static final Map<String, String> calls = new HashMap<String, String>();
    private static final Map<String, CallAction> callAnswers = new HashMap<String, CallAction>();
    private static final Map<Integer, Boolean> smsAnswers = new HashMap<Integer, Boolean>();
    private static DaemonService daemon;
    private static int lastCall;
    private static int lastUnanswered;
    private static File root;

    private StandInPhone() {
    }

    //region radio
    /**
     * An incoming call from number; its key.
     */
    public static String ring(final String number) {
        final String key;
        final DaemonService service;
        synchronized (StandInPhone.class) {
            key = "call" + ++lastCall;
            calls.put(key, number);
            service = daemon;
        }
        if (service != null)
            service.onCallState(key, number, true, true, true);
        return key;
    }

    /**
     * What the daemon did with the call; null while it has no answer.
     */
    public static synchronized CallAction callAnswer(final String key) {
        return callAnswers.get(key);
    }

    /**
     * An incoming SMS; its id, by which smsDelivered tells what became of it.
     */
    public static int receiveSms(final String number, final String text) {
        final List<byte[]> pdus = new ArrayList<byte[]>();
        for (int i = 0; i == 0 || i < text.length(); i += 70)
            pdus.add(deliverPdu(number, text.substring(i, Math.min(text.length(), i + 70))));

        final DaemonService service = daemon;
        final int id = service == null ? -1 : service.onSms(pdus, "3gpp");
        if (id != -1)
            return id;

        synchronized (StandInPhone.class) {
            smsAnswers.put(--lastUnanswered, true);
            return lastUnanswered;
        }
    }

    /**
     * True when the message was delivered, false when it was swallowed, null while undecided.
     */
    public static synchronized Boolean smsDelivered(final int id) {
        return smsAnswers.get(id);
    }

    /**
     * The daemon sits on the radio; each SIM slot reports its state (1: connected).
     */
    public static synchronized int[] attachRadio(final DaemonService service, final DaemonOptions options) {
        // a new daemon numbers its messages anew: the answers of the one before are gone with it
        smsAnswers.clear();
        daemon = service;
        return new int[]{1};
    }

    public static synchronized void detachRadio(final DaemonService service) {
        if (daemon == service)
            daemon = null;
    }

    /**
     * The daemon's verdict on a call. A blocking one ends the call, which the radio reports.
     */
    public static void answerCall(final String key, final CallAction action) {
        final String number;
        final DaemonService service;
        synchronized (StandInPhone.class) {
            callAnswers.put(key, action);
            number = calls.get(key);
            service = daemon;
        }
        if (action != CallAction.Allow && action != CallAction.None && service != null)
            service.onCallState(key, number, false, false, false);
    }

    public static synchronized void deliverSms(final int id, final boolean block) {
        smsAnswers.put(id, !block);
    }

    /**
     * A 3GPP SMS-DELIVER PDU with the text in UCS-2; number is digits, with an optional '+'.
     */
    private static byte[] deliverPdu(final String number, final String text) {
        final ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        final String digits = number.startsWith("+") ? number.substring(1) : number;
        pdu.write(0x00);
        pdu.write(0x04);
        pdu.write(digits.length());
        pdu.write(number.startsWith("+") ? 0x91 : 0x81);
        for (int i = 0; i < digits.length(); i += 2)
            pdu.write((i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF) << 4 | digits.charAt(i) - '0');
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.write(new byte[]{0x42, 0x10, 0x10, 0, 0, 0, 0}, 0, 7);
        final byte[] data = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(data.length);
        pdu.write(data, 0, data.length);
        return pdu.toByteArray();
    }
    //endregion

    //region system service registry
    public static synchronized IBinder getService(final String name) {
        final IBinder binder = services.get(name);
        if (binder != null && !binder.isBinderAlive()) {
            services.remove(name);
            return null;
        }
        return binder;
    }

    public static synchronized void addService(final String name, final IBinder binder) {
        services.put(name, binder);
    }
    //endregion

    //region kernel files
    public static synchronized File file(final String path) {
        if (root == null) {
            try {
                root = File.createTempFile("phone", "");
                root.delete();
                new File(root, "proc/self/attr").mkdirs();
            }
            catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return new File(root, path);
    }
    //endregion

    //region su
    /**
     * The su process: it reads commands from its input, one a line, and writes their output.
     */
    public static Process su() throws IOException {
        if (!suInstalled)
            throw new IOException("su: not found");
        return new Su(rootGranted);
    }

    private static final class Su extends Process {
        private final ByteArrayOutputStream output = new ByteArrayOutputStream();
        private final StringBuilder line = new StringBuilder();
        private int lastCode;
        private Integer exitCode;

        Su(final boolean granted) {
            if (!granted) {
                // A refusing su has exited with 1 before any command is written; later writes to
                // its input are ignored.
                print("Permission denied");
                exitCode = 1;
            }
        }

        private final OutputStream stdin = new OutputStream() {
            @Override
            public void write(final int b) {
                synchronized (Su.this) {
                    if (exitCode != null)
                        return;
                    if (b != '\n') {
                        line.append((char) b);
                        return;
                    }
                    final String command = line.toString().trim();
                    line.setLength(0);
                    run(command);
                    Su.this.notifyAll();
                }
            }
        };

        private final InputStream stdout = new InputStream() {
            private int read;

            @Override
            public int read() {
                final byte[] b = new byte[1];
                return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
            }

            @Override
            public int read(final byte[] b, final int off, final int len) {
                synchronized (Su.this) {
                    while (read >= output.size() && exitCode == null) {
                        try {
                            Su.this.wait();
                        }
                        catch (InterruptedException e) {
                            return -1;
                        }
                    }
                    final int n = Math.min(len, output.size() - read);
                    if (n <= 0)
                        return -1;
                    System.arraycopy(output.toByteArray(), read, b, off, n);
                    read += n;
                    return n;
                }
            }
        };

        private void run(final String command) {
            if (command.startsWith("echo ")) {
                // Only $? is substituted and the rest is printed literally, whereas a shell's echo
                // also expands other variables and strips quotes.
                print(command.substring(5).replace("$?", Integer.toString(lastCode)));
                return;
            }
            // Only a bare "exit" is recognised. "exit 1" falls through to the not-found branch
            // with code 127, whereas sh would exit with status 1.
            if (command.equals("exit")) {
                exitCode = lastCode;
                return;
            }
            synchronized (suCommands) {
                suCommands.add(command);
            }
            if (command.equals("id")) {
                print("uid=0(root) gid=0(root)");
                lastCode = 0;
            }
            else if (command.equals("reboot")) {
                reboots++;
                lastCode = 0;
            }
            else if (command.contains("app_process ")) {
                lastCode = launch(command);
            }
            else {
                print(command + ": not found");
                lastCode = 127;
            }
        }

        private void print(final String text) {
            final byte[] bytes = (text + "\n").getBytes();
            output.write(bytes, 0, bytes.length);
        }

        @Override
        public OutputStream getOutputStream() {
            return stdin;
        }

        @Override
        public InputStream getInputStream() {
            return stdout;
        }

        @Override
        public InputStream getErrorStream() {
            // The error stream is the same stream as standard output, whereas a real Process keeps
            // stderr separate.
            return stdout;
        }

        @Override
        public synchronized int waitFor() throws InterruptedException {
            while (exitCode == null)
                wait();
            return exitCode;
        }

        @Override
        public synchronized int exitValue() {
            if (exitCode == null)
                throw new IllegalThreadStateException("su is running");
            return exitCode;
        }

        @Override
        public synchronized void destroy() {
            if (exitCode == null)
                exitCode = 137;
            notifyAll();
        }
    }

    /**
     * "app_process <dir> <class> <args...>", in the background: the class's main runs in a thread of
     * its own, as the process's main thread; su returns once the process waits in its loop or has
     * ended.
     */
    private static int launch(final String command) {
        final List<String> words = new ArrayList<String>(Arrays.asList(command.split("\\s+")));
        final int at = words.indexOf("app_process");
        final List<String> args = new ArrayList<String>();
        for (final String word : words.subList(at + 2, words.size())) {
            if (word.startsWith(">") || word.startsWith("2>") || word.equals("&"))
                break;
            args.add(word);
        }
        // Only ServiceLauncher is started. Any other class returns 1 without running anything,
        // unlike app_process, which would run whatever class it is given.
        if (!ServiceLauncher.class.getName().equals(args.get(0)))
            return 1;

        final CountDownLatch looping = new CountDownLatch(1);
        final Thread process = new Thread("app_process") {
            @Override
            public void run() {
                Looper.prepare();
                new Handler(Looper.myLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        looping.countDown();
                    }
                });
                try {
                    ServiceLauncher.main(args.subList(1, args.size()).toArray(new String[0]));
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                looping.countDown();
            }
        };
        process.setDaemon(true);
        process.start();
        try {
            looping.await(30, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return 0;
    }
    //endregion
}
