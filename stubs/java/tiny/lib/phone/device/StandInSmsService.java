package tiny.lib.phone.device;

import android.os.Binder;
import android.os.IBinder;

import com.android.internal.telephony.ISms;

/**
 * STAND-IN for the stand-in phone's SMS service ("isms"), which SmsManager asks before it divides a
 * message into parts. The phone sends over its radio and has no IMS; the host registers the
 * service under "isms" as the phone's service registry would.
 */
public final class StandInSmsService extends ISms.Default {
    private final Binder binder = new Binder();

    @Override
    public boolean isImsSmsSupportedForSubscriber(final int subId) {
        // Fixed false, where the real service reports the subscription's IMS state.
        return false;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }
}
