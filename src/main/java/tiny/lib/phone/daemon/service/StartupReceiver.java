/*
 * Decides through an ordered broadcast which installed package starts the shared daemon.
 * requestStartup sends the request once, seeded with this package's name and daemon version 143.
 * Each receiver in the chain overwrites the result extras in handleStartRequest when its version
 * is newer, or when versions tie and its name sorts higher. The final StartupResultReceiver starts
 * PhoneService only if the winning name is this package. The static requested flag suppresses
 * repeat requests until the result arrives, the daemon reports stopped, or PhoneService finishes a
 * start.
 */
package tiny.lib.phone.daemon.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import tiny.lib.data.bundle.BundleBuilder;
import tiny.lib.log.AppLog;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.utils.StringUtils;

public class StartupReceiver extends BroadcastReceiver {

    static void requestStartup() {
        if (!requested) {
            requested = true;
            // A null permission lets every receiver registered for the action take part; the
            // initial code RESULT_OK and the seeded extras are what the receivers read back
            // through getResultExtras.
            BackgroundExecutor.getContext().sendOrderedBroadcast(
                    new Intent("fennevio.phone.daemon.ACTION_REQUEST_STARTUP").putExtra("starter", BackgroundExecutor.getPackageName()),
                    null, new StartupResultReceiver(), null, Activity.RESULT_OK, null, buildExtras());
        }
        else {
            AppLog.info("PhoneDaemonBroadcastReceiver", "Startup already requested");
        }
    }

    private static Bundle buildExtras() {
        return BundleBuilder.create().putString("package_name", BackgroundExecutor.getPackageName()).putInt("daemon_version", 143).build();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null)
            return;

        if ("fennevio.phone.daemon.ACTION_REQUEST_STARTUP".equals(intent.getAction())) {
            handleStartRequest(intent);
        }
        else if ("fennevio.phone.daemon.ACTION_STARTED".equals(intent.getAction())) {
            onDaemonStarted(context);
        }
        else if ("fennevio.phone.daemon.ACTION_STOPPED".equals(intent.getAction())) {
            requested = false;
            onDaemonStopped(context);
        }
    }

    // The newest daemon version wins; on equal versions the package name decides
    private void handleStartRequest(final Intent intent) {
        final String starter = intent.getStringExtra("starter");
        final Bundle extras = getResultExtras(true);
        final String packageName = extras.getString("package_name");

        AppLog.debug("PhoneDaemonBroadcastReceiver", "Received start request: starter: %s", starter);

        final int daemonVer = extras.getInt("daemon_version", 0);
        // For example, if the incoming extras carry 143 and b.app, a receiver in a.app compares
        // a.app with b.app, gets a negative result and leaves the extras alone. A receiver in
        // c.app replaces them. A missing version reads as 0 and is always replaced.
        if (daemonVer < 143 || (daemonVer == 143 && BackgroundExecutor.getPackageName().compareTo(packageName) > 0)) {
            setResultExtras(buildExtras());
            // A winning receiver in another package also sends its own request, so its app gets a
            // result receiver of its own; the requested flag keeps this from repeating.
            if (!BackgroundExecutor.getPackageName().equals(starter)) {
                AppLog.debug("PhoneDaemonBroadcastReceiver", "Requesting own startup...");
                requestStartup();
            }
        }
    }

    protected void onDaemonStarted(Context context) {
        AppLog.debug("PhoneDaemonBroadcastReceiver", "onDaemonStarted()");
    }

    protected void onDaemonStopped(Context context) {
        AppLog.debug("PhoneDaemonBroadcastReceiver", "onDaemonStarted()");
    }

    static boolean requested = false;

    static final class StartupResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            AppLog.debug("ResultReceiver", "onReceive(%s)", intent);

            if (intent == null)
                return;

            if ("fennevio.phone.daemon.ACTION_REQUEST_STARTUP".equals(intent.getAction())) {

                final Bundle extras = getResultExtras(true);
                final String packageName = extras.getString("package_name");
                final int daemonVer = extras.getInt("daemon_version", 0);

                AppLog.debug("ResultReceiver", "onReceive(): got pkg :%s, ver: %s", packageName, daemonVer);

                // Needs a non-empty name and a non-zero version, so an unset result or one naming
                // another package never starts the service here.
                if (StringUtils.isNotEmpty(packageName) && daemonVer != 0 && packageName.equals(context.getPackageName())) {
                    AppLog.debug("ResultReceiver", "onReceive(): starting service...");
                    PhoneService.startDaemon(context);
                }

                // Cleared whatever the outcome, so a later executeService can request startup
                // again.
                requested = false;
            }
        }
    }

}
