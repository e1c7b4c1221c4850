/*
 * Carries one call state between the daemon and the app as Bundle extras. toBundle writes the
 * fields under type "call", and fromBundle reads the same keys back. DaemonService builds these
 * events when the radio reports a call. fromNumber builds a bare event for checks made when there
 * is no live call.
 */
package tiny.lib.phone.calls;

import android.os.Bundle;

import tiny.lib.phone.calltype.CallType;

/**
 * One state of a call as the daemon reports it. The daemon sends it as the extras of the call
 * event intent; key and requestId go back with the verdict.
 */
public class CallEvent {
    public String key;
    public int requestId;
    public String number;
    public boolean isNew;
    public boolean callAlive;
    public boolean ringing;
    public CallType direction = CallType.Unknown;

    /**
     * Null when the extras are missing or are not a call event.
     */
    public static CallEvent fromBundle(final Bundle extras) {
        // The type check keeps a message bundle, which ByteCodec marks "sms", from being read as a
        // call.
        if (extras == null || !"call".equals(extras.getString("type")))
            return null;

        final CallEvent call = new CallEvent();
        call.key = extras.getString("key");
        // A missing key reads as the Bundle default: 0, false or null.
        call.requestId = extras.getInt("requestId");
        call.number = extras.getString("number");
        call.isNew = extras.getBoolean("isNew");
        call.callAlive = extras.getBoolean("callAlive");
        call.ringing = extras.getBoolean("ringing");

        // direction travels as CallType's int code, the same value toBundle writes.
        call.direction = CallType.fromCode(extras.getInt("direction"));

        return call;
    }

    /**
     * A finished incoming call from the number, for matching outside a live call.
     */
    public static CallEvent fromNumber(final String number) {
        // key stays null and requestId stays 0, so the event names no call that a verdict could be
        // sent for.
        final CallEvent call = new CallEvent();
        call.number = number;
        call.direction = CallType.Incoming;
        return call;
    }

    public Bundle toBundle() {
        final Bundle extras = new Bundle();
        extras.putString("type", "call");
        extras.putString("key", key);
        extras.putInt("requestId", requestId);
        extras.putString("number", number);
        extras.putBoolean("isNew", isNew);
        extras.putBoolean("callAlive", callAlive);
        extras.putBoolean("ringing", ringing);
        extras.putInt("direction", direction.code);
        return extras;
    }

    @Override
    public String toString() {
        return "CallEvent{key=" + key + ", n=" + number + ", new=" + isNew + ", alive=" + callAlive + ", ringing=" + ringing + ", " + direction + "}";
    }
}
