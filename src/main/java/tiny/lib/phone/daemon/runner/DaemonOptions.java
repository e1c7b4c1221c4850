/*
 * Holds the daemon's radio settings for two SIM slots and the user's choices. They are saved with
 * Java serialization to a private app file. DaemonClient.applyOptions writes that file, and
 * DaemonService.start reads it with load each time the daemon starts.
 */
package tiny.lib.phone.daemon.runner;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * How the daemon sits on the radio. It is kept in a file of the app, which the daemon reads when it
 * starts.
 */
public class DaemonOptions implements Serializable {
    /**
     * No serialVersionUID is declared, so changing a field here or in Slot or User changes the
     * serial form. Files saved before the change then fail to read, and load returns defaults
     * instead.
     */
    private static final String FILE_NAME = "daemon_options";

    public boolean enabled;
    public boolean useWizard;
    public final Slot primary = new Slot();
    public final Slot secondary = new Slot();
    public final User user = new User();

    public static class Slot implements Serializable {
        public int kindOfEmulation;
        public boolean busyboxMount;
        public boolean useGoldfish;
        public boolean useVdc;
    }

    public static class User implements Serializable {
        /** 0, 1 or 2; 255 is the default */
        public int rilMode = 255;
        public boolean firstPhoneOption;
        public boolean secondPhoneOption;
        public boolean thirdPhoneOption;
    }

    /**
     * The saved options, or defaults when none were saved or the file can't be read.
     */
    public static DaemonOptions load(final Context context) {
        try {
            final ObjectInputStream in = new ObjectInputStream(context.openFileInput(FILE_NAME));
            try {
                // A file that holds some other class throws ClassCastException, and the catch
                // turns that into defaults as well.
                return (DaemonOptions) in.readObject();
            }
            finally {
                in.close();
            }
        }
        catch (Exception e) {
            // This also covers the first run, when openFileInput throws because no file exists
            // yet.
            return new DaemonOptions();
        }
    }

    public void save(final Context context) {
        try {
            // MODE_PRIVATE truncates the file, so each save replaces the previous one entirely.
            final ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE));
            try {
                out.writeObject(this);
            }
            finally {
                out.close();
            }
        }
        catch (Exception e) {
            // Unlike load, save does not hide a failure: it throws to the caller.
            throw new RuntimeException("Can't save daemon options", e);
        }
    }
}
