/*
 * Entry point the root process runs to become the phone daemon. runDaemon first tries to adopt an
 * instance registered only under an older service name, then hands control to
 * ServiceLauncher.runDaemon and lowers the process's OOM score. On SELinux systems it then copies
 * rild's security context into the sockcreate context, so sockets the daemon creates afterwards
 * carry that label. The other overrides give the launcher the service name, the binder wrapping,
 * the version query and the kill call. createService builds the DaemonService that runDaemon
 * starts at the end.
 */
package tiny.lib.phone.daemon.service;

import android.app.Service;
import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.Map;

import tiny.lib.log.AppLog;
import tiny.lib.misc.utils.StringUtils;
import tiny.lib.phone.daemon.runner.DaemonLog;
import tiny.lib.phone.daemon.runner.DaemonSystem;
import tiny.lib.root.SeLinuxContext;
import tiny.lib.root.ServiceLauncher;
import tiny.lib.root.SystemServices;
import tiny.lib.root.proc.ProcessFinder;

public class PhoneDaemonMain extends ServiceLauncher {


    @Override
    public boolean runDaemon(String[] args) {
        AppLog.defaultTag = "PhoneDaemon";

        try {
            final IBinder currentBinder = SystemServices.getService("user.kjrnlfb");
            final IBinder oldBinder = SystemServices.getService("kjrnlfb");

            // An instance registered only under the old name is re-registered under the new one
            if (currentBinder == null && oldBinder != null) {
                AppLog.info("PhoneDaemon", "Found old service, rebinding...");
                // Wraps the old binder in a Forwarder and publishes it under the current name,
                // then waits two seconds before looking the name up again to see whether the
                // registration took.
                SystemServices.addService("user.kjrnlfb", new DaemonService.Forwarder(IPhoneDaemon.Stub.asInterface(oldBinder)));
                SystemClock.sleep(2000);

                if (SystemServices.getService("user.kjrnlfb") != null)
                    AppLog.info("PhoneDaemon", "Rebind successful.");
                else {
                    AppLog.info("PhoneDaemon", "Rebind failed! Killing old service...");
                    try {
                        IPhoneDaemon.Stub.asInterface(oldBinder).kill();
                    }
                    catch (Throwable th) {
                        AppLog.debug("PhoneDaemon", "Error", th);
                    }
                }
            }
        }
        catch (Throwable th) {
            // Any failure in the adoption step is only logged, and the normal startup below runs
            // regardless.
            DaemonLog.error("PhoneDaemon", "Error", th);
        }

        super.runDaemon(args);
        DaemonLog.verbose("PhoneDaemon", "Starting...");
        DaemonLog.verbose("PhoneDaemon", "SELinux status: " + "%s, %s", SeLinuxContext.isEnabled() ? "Enabled" : "Disabled", SeLinuxContext.isEnforced() ? "Enforced" : "Permissive");
        DaemonLog.verbose("PhoneDaemon", "Adjusting OOM");
        DaemonSystem.adjustOomScore(-17);

        if (SeLinuxContext.isEnabled()) {
            String context = null;
            DaemonLog.verbose("PhoneDaemon", "Changing sockcreate context on selinux system...");
            Map<Integer, String> rildProcesses = ProcessFinder.findByName("rild");

            // First pass: takes the context of the first entry whose name ends with rild and stops
            // there, even if that context comes back empty; the emptiness check after the loop
            // handles that case.
            for (Map.Entry<Integer, String> entry : rildProcesses.entrySet()) {
                DaemonLog.verbose("PhoneDaemon", "Looking at %s", entry.getValue());
                if (entry.getValue() != null && entry.getValue().endsWith("rild")) {
                    context = SeLinuxContext.getContext(entry.getKey());
                    DaemonLog.verbose("PhoneDaemon", "Found context: %s", context);
                    break;
                }
            }

            if (StringUtils.isEmpty(context)) {
                DaemonLog.notice("Can't find socket context for rild, try to find any");
                // Second pass over the same map: accepts any named entry but stops only once
                // getContext returns a non-empty string, so entries whose context cannot be read
                // are skipped.
                for (Map.Entry<Integer, String> entry : rildProcesses.entrySet()) {
                    DaemonLog.verbose("PhoneDaemon", "Looking at %s", entry.getValue());
                    if (entry.getValue() != null) {
                        context = SeLinuxContext.getContext(entry.getKey());
                        if (StringUtils.isNotEmpty(context)) {
                            DaemonLog.verbose("PhoneDaemon", "Found context: %s", context);
                            break;
                        }
                    }
                }
            }

            if (StringUtils.isEmpty(context)) {
                DaemonLog.notice("Can't find any socket context, fallback to rild");
                context = "u:r:rild:s0";
            }

            // A failure to set the context is logged but does not keep the service from starting.
            if (!SeLinuxContext.setContext("sockcreate", context))
                DaemonLog.warn("PhoneDaemon", "Failed to change sock context!");
        }

        AppLog.defaultTag = "PhoneDaemon";
        // service is assigned only in createService; if that has not run by now, runDaemon returns
        // true without starting anything.
        if (service != null)
            service.start();

        return true;
    }

    @Override
    protected void releaseBinder(IInterface binder) {
        kill((IPhoneDaemon) binder);
    }

    @Override
    protected int queryVersion(IInterface binder) throws RemoteException {
        return readVersion((IPhoneDaemon) binder);
    }

    @Override
    protected IInterface wrapBinder(IBinder binder) {
        return toDaemonInterface(binder);
    }

    protected IPhoneDaemon toDaemonInterface(IBinder binder) {
        return IPhoneDaemon.Stub.asInterface(binder);
    }

    @Override
    public boolean runCommand(String command) {
        return super.runCommand(command);
    }

    protected int readVersion(IPhoneDaemon daemon) throws RemoteException {
        return daemon.getVersion();
    }

    @Override
    protected Service createService(Context context, int version) {
        return (service = new DaemonService(context, version));
    }

    /**
     * Swallows every Throwable, including a RemoteException from a daemon that has already died,
     * so releaseBinder never throws.
     */
    protected void kill(IPhoneDaemon daemon) {
        try {
            daemon.kill();
        }
        catch (Throwable ignore) {
        }
    }

    @Override
    protected String getServiceName() {
        // Must match the name runDaemon looks up and PhoneDaemonManager.getServiceName; otherwise
        // launcher and clients look for different registrations.
        return "user.kjrnlfb";
    }

    private DaemonService service;
}
