/*
 * Runs as the main class of a root process started by app_process. main builds the subclass named
 * in args[0]. It then either runs a command, or registers a new service under getServiceName and
 * loops on the thread's Looper so the process stays up. An older or unresponsive registered
 * service is released before the new one is added. A registered service of the same or a newer
 * version makes the launch end at once.
 */
package tiny.lib.root;

import android.app.ActivityThread;
import android.app.Service;
import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;

/**
 * Start of a root service in its own process, run by app_process as root: it creates the service
 * and registers it under its name, replacing an older one.
 */
public abstract class ServiceLauncher {
    private int version;
    private Service service;

    /**
     * args: the launcher class, the service version, and a command to run instead of the service.
     * The process lives until its service is killed.
     */
    public static void main(final String[] args) throws Exception {
        // args[0] must name a subclass with a public no-argument constructor; args[1] must be an
        // int version, or parseInt throws.
        final ServiceLauncher launcher = (ServiceLauncher) Class.forName(args[0]).newInstance();
        launcher.version = Integer.parseInt(args[1]);

        // A third argument makes the process run a one-shot command, and no service is created.
        if (args.length > 2) {
            launcher.runCommand(args[2]);
            return;
        }

        // The service needs a looper on this thread to serve from; an existing looper is reused.
        if (Looper.myLooper() == null)
            Looper.prepare();

        // Loops only when a service was registered; otherwise main returns and the process ends.
        if (launcher.runDaemon(args) && launcher.service != null)
            Looper.loop();
    }

    /**
     * False when a service of this version or newer is already registered.
     */
    public boolean runDaemon(final String[] args) {
        final IBinder running = SystemServices.getService(getServiceName());
        if (running != null) {
            final IInterface old = wrapBinder(running);
            try {
                // An equal version also counts, so a second launch of the same version does
                // nothing.
                if (old != null && queryVersion(old) >= version)
                    return false;
            }
            catch (RemoteException ignored) {
                // it doesn't answer: replace it
            }

            // The old service is released before its name is taken over.
            if (old != null)
                releaseBinder(old);
        }

        // Falls back to a system context when the process has no application.
        Context context = ActivityThread.currentApplication();
        if (context == null)
            context = ActivityThread.systemMain().getSystemContext();

        service = createService(context, version);
        // The binder comes from onBind(null), so the service must not depend on the intent.
        SystemServices.addService(getServiceName(), service.onBind(null));
        return true;
    }

    /**
     * "kill" stops the registered service.
     */
    public boolean runCommand(final String command) {
        final IBinder running = SystemServices.getService(getServiceName());
        // Any command other than "kill", or no registered service, does nothing and returns false.
        if (!"kill".equals(command) || running == null)
            return false;

        releaseBinder(wrapBinder(running));
        return true;
    }

    protected abstract void releaseBinder(IInterface binder);

    protected abstract int queryVersion(IInterface binder) throws RemoteException;

    protected abstract IInterface wrapBinder(IBinder binder);

    protected abstract Service createService(Context context, int version);

    protected abstract String getServiceName();
}
