/*
 * Client-side manager the app uses to find, start and call the root phone daemon. It plugs into
 * RootServiceManager by supplying the service name, the required daemon version and the launcher
 * class. It also supplies the conversion from IBinder to IPhoneDaemon, which turns away daemons
 * with a legacy descriptor. Every public call goes through getDaemon, which refuses with a
 * RuntimeException when outdated packages are detected; the wrappers log a RemoteException and
 * return a default rather than passing it on. ensureRunning launches a new daemon only when none
 * runs or its version is below 143, while executeService defers to the StartupReceiver broadcast
 * negotiation.
 */
package tiny.lib.phone.daemon.service;

import android.content.Intent;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import tiny.lib.log.AppLog;
import tiny.lib.misc.os.SystemProps;
import tiny.lib.phone.utils.VersionChecker;
import tiny.lib.root.RootServiceManager;
import tiny.lib.root.SystemServices;

public class PhoneDaemonManager extends RootServiceManager {

    /**
     * Goes through getVersionSafe, so an unreachable daemon reports version 0, which is below the
     * required 143.
     */
    @Override
    public int queryVersion(final IInterface binder) {
        return getVersionSafe((IPhoneDaemon) binder);
    }

    @Override
    protected IInterface wrapBinder(IBinder binder) {
        return toDaemonInterface(binder);
    }

    @Override
    protected IInterface getInterface() {
        return getDaemon();
    }

    public PhoneDaemonManager(boolean lowSysVer) {
        super(lowSysVer);
    }

    /**
     * Holder idiom: the singleton, built with lowSysVer false, is created on the first call, and
     * class initialisation makes that creation thread-safe.
     */
    public static PhoneDaemonManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    @Override
    protected String getServiceName() {
        return "user.kjrnlfb";
    }

    @Override
    protected int getRequiredVersion() {
        // Minimum daemon version this code accepts; the same 143 is hard-coded in
        // StartupReceiver's extras and comparisons, so all of them must change together.
        return 143;
    }

    public int getVersionSafe(final IPhoneDaemon daemon) {
        int ver = 0;

        try {
            ver = daemon.getVersion();
        }
        catch (RemoteException e) {
            AppLog.debug("Error", e);
        }

        return ver;
    }

    /**
     * The compatibility check runs on every call, before the base class is asked for the
     * interface. Its RuntimeException is not caught by the wrappers below, which catch only
     * RemoteException.
     */
    protected IPhoneDaemon getDaemon() {

        if (!isCompatibilityIgnored() && VersionChecker.hasOutdatedPackages()) {
            throw new RuntimeException("Compatibility problems found!");
        }

        return (IPhoneDaemon) super.getInterface();
    }

    /**
     * The legacy-descriptor path returns null to the base class. If reading the descriptor or the
     * transact throws, the error is logged and the binder falls through to the ordinary wrapping
     * below.
     */
    protected IPhoneDaemon toDaemonInterface(IBinder binder) {
        try {
            // A daemon with the legacy descriptor is told to stop and not used
            if ("fennevio.apps.rootcallblocker.dtest.IPhoneDaemon".equals(binder.getInterfaceDescriptor())) {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                data.writeInterfaceToken("fennevio.apps.rootcallblocker.dtest.IPhoneDaemon");
                try {
                    binder.transact(2, data, reply, 0);
                } finally {
                    data.recycle();
                    reply.recycle();
                }
                return null;
            }
        }
        catch (Throwable th) {
            AppLog.debug("PhoneDaemonService", "getBinderImpl()", th);
        }

        return IPhoneDaemon.Stub.asInterface(binder);
    }

    @Override
    protected Class<?> getServiceClass() {
        return PhoneDaemonMain.class;
    }

    public void sendCommand(final String action, final Intent intent, final int flags) {
        try {
            getDaemon().sendCommand(action, intent, flags);
        }
        catch (RemoteException e) {
            AppLog.debug("Error", e);
        }
    }

    /**
     * The daemon is queried on every call even after the property is cached. For example, if the
     * daemon reports 2 and the property is unset, getInt returns the default 2, which is cached
     * and returned. If the property is 1, 1 is cached and returned although the daemon says 2. A
     * cached value of 0 or less falls back to the live count. A failed property read leaves -1 and
     * is retried next time, and a RemoteException yields 1.
     */
    public int getSimSlotCount() {
        try {
            final int simCount = getDaemon().getSimCount();

            // The system property is read once; a positive value overrides the daemon's count
            if (cachedSimCount == -1) {
                try {
                    cachedSimCount = SystemProps.getInt("persist.gemini.sim_num", simCount);
                }
                catch (Exception e) {
                    AppLog.debug("PhoneDaemonService", "getSimSlotsCount()", e);
                }
            }

            return cachedSimCount > 0 ? cachedSimCount : simCount;
        }
        catch (RemoteException e) {
            AppLog.debug("Error", e);
        }

        return 1;
    }

    /**
     * Returns 0 when the daemon call fails with a RemoteException.
     */
    public int getSlotState(final int slot) {
        try {
            return getDaemon().getSlotState(slot);
        }
        catch (RemoteException e) {
            AppLog.debug("Error", e);
        }

        return 0;
    }

    public void sendIntentWithFlags(final Intent intent, final int intentFlags, final int requestId) {
        try {
            getDaemon().sendIntentWithFlags(intent, intentFlags, requestId);
        }
        catch (RemoteException e) {
            AppLog.debug("Error", e);
        }
    }

    /**
     * Replaces the base implementation with a broadcast request, and skips even that when outdated
     * packages exist. ensureRunning calls super.executeService directly to reach the base
     * implementation. Always returns 0.
     */
    @Override
    protected int executeService() {
        AppLog.debug("PhoneDaemonService", "executeService(): requesting startup....");
        if (!VersionChecker.hasOutdatedPackages())
            StartupReceiver.requestStartup();

        return 0;
    }

    @Override
    protected void onServiceStart() {
        super.onServiceStart();
    }

    /**
     * Any Throwable while probing forces creation. For example, a running daemon reporting 142
     * gives shouldCreate true, while 143 or higher leaves it in place. getVersion is called a
     * second time only for the log line.
     */
    public void ensureRunning() {
        AppLog.debug("PhoneDaemonService", "Executing service...");
        boolean shouldCreate = false;

        try {
            final IPhoneDaemon daemon = (IPhoneDaemon) getRunningInterface();
            AppLog.debug("PhoneDaemonService", "Old service running: %s", daemon != null);
            shouldCreate = daemon == null || daemon.getVersion() < getRequiredVersion();
            if (daemon != null)
                AppLog.debug("PhoneDaemonService", "Old service version: %s", daemon.getVersion());
            AppLog.debug("PhoneDaemonService", "Should create: %s", shouldCreate);
        }
        catch (Throwable th) {
            AppLog.debug("PhoneDaemonService", "createService()", th);
            shouldCreate = true;
        }

        if (shouldCreate)
            super.executeService();
    }

    /**
     * Static, so it works without the singleton. It checks the registered name directly, needs
     * both isBinderAlive and a successful pingBinder, and returns false on any Exception.
     */
    public static boolean isServiceAlive() {
        boolean alive = false;

        try {
            final IBinder binder = SystemServices.getService("user.kjrnlfb");
            if (binder != null && binder.isBinderAlive() && binder.pingBinder())
                alive = true;
        }
        catch (Exception e) {
            AppLog.info("PhoneDaemonService", "checkServiceStatic()", e);
        }

        return alive;
    }

    public void killService() {
        try {
            getDaemon().kill();
        }
        catch (RemoteException e) {
            AppLog.debug("Error", e);
        }
    }

    /**
     * -1 means not read yet; the first successful property read in getSimSlotCount replaces it,
     * and the value is kept for the lifetime of this instance.
     */
    private int cachedSimCount = -1;

    private static class InstanceHolder {
        static PhoneDaemonManager INSTANCE = new PhoneDaemonManager(false);
    }
}
