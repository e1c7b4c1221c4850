package tiny.lib.misc.app;

import android.app.IntentService;
import android.content.Intent;

/**
 * An intent service whose work goes to onHandleIntent. What onStartCommand returns is set in the
 * constructor as in BaseService: setMode gives the START_* value, setSticky asks for START_STICKY
 * and setRedeliver for START_REDELIVER_INTENT.
 */
public abstract class BaseIntentService extends IntentService {
    private int mode = START_NOT_STICKY;
    private boolean sticky;
    private boolean redeliver;

    public BaseIntentService() {
        super(BaseIntentService.class.getSimpleName());
    }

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
        super.onStartCommand(intent, flags, startId);
        return redeliver ? START_REDELIVER_INTENT : sticky ? START_STICKY : mode;
    }

    @Override
    protected abstract void onHandleIntent(Intent intent);
}
