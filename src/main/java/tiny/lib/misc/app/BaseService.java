/*
 * Service base that routes onStartCommand through the public three-argument handleCommand. That
 * method calls the one-argument hook that subclasses override, then picks the return value from
 * the settings made in the constructor.
 */
package tiny.lib.misc.app;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A started service whose commands go to handleCommand. What onStartCommand returns is set in the
 * constructor: setMode gives the START_* value, setSticky asks for START_STICKY and setRedeliver
 * for START_REDELIVER_INTENT.
 */
public abstract class BaseService extends Service {
    private int mode = START_NOT_STICKY;
    private boolean sticky;
    private boolean redeliver;

    protected void setMode(int mode) {
        this.mode = mode;
    }

    protected void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    protected void setRedeliver(boolean redeliver) {
        this.redeliver = redeliver;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return handleCommand(intent, flags, startId);
    }

    /**
     * Hands the intent to handleCommand(Intent) and returns the mode set in the constructor.
     */
    public int handleCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        // redeliver outranks sticky, which outranks mode, so with both flags set the result is
        // START_REDELIVER_INTENT. After a START_STICKY restart the system passes a null intent, so
        // the hook must accept null.
        return redeliver ? START_REDELIVER_INTENT : sticky ? START_STICKY : mode;
    }

    protected void handleCommand(Intent intent) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients can only start the service.
        return null;
    }
}
