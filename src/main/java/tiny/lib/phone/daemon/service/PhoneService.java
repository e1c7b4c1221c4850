/*
 * Background intent service that, on the start-daemon action, makes sure a compatible daemon runs
 * and connects the manager to it. It then clears StartupReceiver's pending-request flag so that a
 * later startup can be requested again. startDaemon is the entry StartupResultReceiver uses once
 * this package wins the startup negotiation.
 */
package tiny.lib.phone.daemon.service;

import android.content.Context;
import android.content.Intent;

import tiny.lib.misc.app.BaseIntentService;
import tiny.lib.misc.utils.IntentUtils;

public class PhoneService extends BaseIntentService {

    public PhoneService() {
        super();
        setSticky(true);
        setRedeliver(false);
        setMode(START_NOT_STICKY);
    }

    public static Intent createIntent(final String action) {
        return IntentUtils.createIntent(PhoneService.class).setAction(action);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;

        if ("PhoneService.ACTION_START_DAEMON".equals(intent.getAction())) {
            PhoneDaemonManager.getInstance().ensureRunning();
            PhoneDaemonManager.getInstance().connect();
            StartupReceiver.requested = false;
        }
    }

    public static void startDaemon(final Context context) {
        context.startService(createIntent("PhoneService.ACTION_START_DAEMON"));
    }
}
