/*
 * Gets a root service for the app. getRunningInterface looks the service up by name and checks
 * that its binder answers. getInterface launches the service when it is missing or older than
 * getRequiredVersion, then polls for it. The launch builds a shell line that runs ServiceLauncher
 * under app_process, with the app's code on the classpath, and runs that line through su. When su
 * is missing or refuses, an alert activity is shown and -1 is returned.
 */
package tiny.lib.root;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.SystemClock;

import java.io.IOException;

import fennevio.apps.blacklist.ui.NoRooAllowedAlertDialog;
import fennevio.apps.blacklist.ui.NoRootExistsAlertDialog;

import tiny.lib.log.AppLog;
import tiny.lib.misc.BackgroundExecutor;
import tiny.lib.misc.shell.RootShell;

/**
 * The app's side of a root service: finds it by name, checks its version, launches it through su
 * when it is missing or too old, and waits for it.
 */
public abstract class RootServiceManager {
    /**
     * Built by prepare; each later call to prepare rebuilds it.
     */
    private String launchCommand;

    /**
     * The launch is the same on every system version.
     */
    public RootServiceManager(final boolean lowSysVer) {
    }

    /**
     * Used both on an already running service and after a launch. A service counts only when this
     * value reaches getRequiredVersion.
     */
    public abstract int queryVersion(IInterface binder);

    protected abstract IInterface wrapBinder(IBinder binder);

    protected abstract String getServiceName();

    protected abstract int getRequiredVersion();

    /**
     * The ServiceLauncher that app_process runs.
     */
    protected abstract Class<?> getServiceClass();

    /**
     * The running service, launched first when it is missing or too old; null when it doesn't come
     * up within 5 seconds.
     */
    protected IInterface getInterface() {
        IInterface service = getRunningInterface();
        // A running service that is too old is not used; the launch is expected to replace it.
        if (service != null && queryVersion(service) >= getRequiredVersion())
            return service;

        executeService();
        // PhoneDaemonManager's executeService only asks the apps of its family to start it, and
        // their answer comes on the main thread, which may be the one that waits here: the service
        // is launched through su as well. A second launch of the same version ends at once, and a
        // newer one that the request starts replaces it.
        launch();

        // onServiceStart runs only when the service comes up after a launch, not when it was
        // already running.
        for (int i = 0; i < 10; i++) {
            service = getRunningInterface();
            if (service != null && queryVersion(service) >= getRequiredVersion()) {
                onServiceStart();
                return service;
            }
            SystemClock.sleep(500);
        }

        return null;
    }

    /**
     * The registered service if it is alive, without launching it.
     */
    protected IInterface getRunningInterface() {
        // Both binder checks run before wrapping, so a dead binder still registered under the name
        // counts as absent.
        final IBinder binder = SystemServices.getService(getServiceName());
        return binder != null && binder.isBinderAlive() && binder.pingBinder() ? wrapBinder(binder) : null;
    }

    protected void onServiceStart() {
        AppLog.debug("RootServiceManager", "%s started", getServiceName());
    }

    protected boolean isCompatibilityIgnored() {
        return false;
    }

    /**
     * Builds the command that launches the service.
     */
    public void prepare() {
        // The trailing & puts the launcher in the background, so su returns at once with its
        // output discarded. The exit code therefore tells only whether the shell ran the line, not
        // whether the service came up. app_process passes the service class and the version to
        // ServiceLauncher.main as args[0] and args[1].
        launchCommand = "CLASSPATH=" + BackgroundExecutor.getContext().getPackageCodePath()
                + " app_process /system/bin " + ServiceLauncher.class.getName() + " " + getServiceClass().getName()
                + " " + getRequiredVersion() + " > /dev/null 2>&1 &";
    }

    /**
     * Launches the service as root: 0 when su ran the launch, -1 when su is missing or refused,
     * which the user is told.
     */
    protected int executeService() {
        return launch();
    }

    private int launch() {
        // Built lazily, so a launch works even without an earlier prepare.
        if (launchCommand == null)
            prepare();

        final RootShell shell;
        try {
            // A missing su shows the alert saying no root exists.
            shell = RootShell.obtain();
        }
        catch (java.io.UncheckedIOException e) {
            AppLog.debug("RootServiceManager", "su not found", e);
            showAlert(NoRootExistsAlertDialog.class);
            return -1;
        }

        try {
            // su is present but refused to grant root, so the user is told that access was denied.
            if (!shell.hasRoot()) {
                showAlert(NoRooAllowedAlertDialog.class);
                return -1;
            }
            return shell.run(launchCommand).exitCode;
        }
        catch (RuntimeException e) {
            AppLog.debug("RootServiceManager", "su failed", e);
            return -1;
        }
        finally {
            shell.close();
        }
    }

    /**
     * Waits 5 seconds at most for the launched service, without launching it again: a launch that
     * failed is not repeated.
     */
    public void connect() {
        // Stops as soon as the service is registered and alive. It returns nothing either way, so
        // callers check isRunning afterwards.
        for (int i = 0; i < 10 && getRunningInterface() == null; i++)
            SystemClock.sleep(500);
    }

    /**
     * The version of the service, launched if needed; 0 when it doesn't come up.
     */
    public int getVersion() {
        final IInterface service = getInterface();
        // This may launch the service, so it can block for about 5 seconds and show root alerts.
        return service == null ? 0 : queryVersion(service);
    }

    public boolean isRunning() {
        return getRunningInterface() != null;
    }

    /**
     * The new-task flag lets the alert start from a context that is not an activity.
     */
    private static void showAlert(final Class<?> activity) {
        final Context context = BackgroundExecutor.getContext();
        context.startActivity(new Intent(context, activity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
