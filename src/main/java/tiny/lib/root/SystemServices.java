/*
 * Looks up and registers binder services in the device's service registry by name; both calls pass
 * their arguments unchanged to StandInPhone.
 */
package tiny.lib.root;

import android.os.IBinder;

import tiny.lib.phone.device.StandInPhone;

/**
 * The system service registry of the device (servicemanager), where root services are found by
 * name.
 */
public class SystemServices {

    public static IBinder getService(final String name) {
        return StandInPhone.getService(name);
    }

    public static void addService(final String name, final IBinder service) {
        StandInPhone.addService(name, service);
    }
}
