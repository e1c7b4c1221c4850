/*
 * Runs as the root daemon. The radio side calls onCallState and onSms, which number each event,
 * wrap it in a Bundle and start the client service registered for that event through sendCommand.
 * The client's verdict comes back over the binder as sendIntentWithFlags and is applied by
 * applyVerdict. start attaches to the radio with the saved DaemonOptions; kill detaches, marks the
 * service dead and quits its looper. The subscriptions map is shared by binder threads and event
 * threads, so every access holds its lock.
 */
package tiny.lib.phone.daemon.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tiny.lib.phone.calls.CallAction;
import tiny.lib.phone.calls.CallEvent;
import tiny.lib.phone.calltype.CallType;
import tiny.lib.phone.daemon.commands.DaemonIntents;
import tiny.lib.phone.daemon.runner.DaemonOptions;
import tiny.lib.phone.device.StandInPhone;
import tiny.lib.phone.sms.ByteCodec;

/**
 * The daemon: it sits on the radio, sends each call and message event to the intent its client
 * subscribed with, and applies the verdict that comes back.
 */
public class DaemonService extends Service {
    /**
     * Reported by getVersion, so a client can tell whether a newer daemon must be launched.
     */
    private final int version;
    /**
     * This is the looper of the thread that built the service. kill quits it, so a Looper.loop
     * running on that thread returns.
     */
    private final Looper looper;
    /**
     * Maps an event action to the intent template a client subscribed with. A later subscription
     * for the same action replaces the earlier one.
     */
    private final Map<String, Intent> subscriptions = new HashMap<String, Intent>();
    /**
     * Holds one state per SIM slot, filled by attachRadio. It stays empty until start runs, so
     * getSimCount returns 0 before then.
     */
    private int[] slotStates = new int[0];
    /**
     * Only nextRequestId touches this, under the service's lock.
     */
    private int lastRequestId;
    /**
     * volatile because binder threads and event threads read it while kill sets it from another
     * thread.
     */
    private volatile boolean alive = true;

    private final IPhoneDaemon.Stub binder = new IPhoneDaemon.Stub() {
        @Override
        public void kill() {
            DaemonService.this.kill();
        }

        @Override
        public int getVersion() {
            return version;
        }

        @Override
        public void sendIntentWithFlags(final Intent intent, final int intentFlags, final int requestId) {
            // A message verdict is matched to its message by this binder requestId, not by an id
            // inside the intent.
            applyVerdict(intent, requestId);
        }

        @Override
        public void sendCommand(final String action, final Intent intent, final int cmdFlags) {
            synchronized (subscriptions) {
                // Subscribing is how a client receives events: until an action is put here, send
                // drops that action's events.
                subscriptions.put(action, intent);
            }
        }

        @Override
        public int getSimCount() {
            return slotStates.length;
        }

        @Override
        public int getStatus() {
            return alive ? 1 : 0;
        }

        @Override
        public void setSlotValue(final int slot, final int value) {
            slotStates[slot] = value;
        }

        @Override
        public int getSlotState(final int slot) {
            // Slots at or past the end of the array read as 0, so a client can ask before start
            // has run.
            return slot < slotStates.length ? slotStates[slot] : 0;
        }

        @Override
        public void reset() {
            synchronized (subscriptions) {
                // After a reset no events go out until clients subscribe again.
                subscriptions.clear();
            }
        }

        // The process of a killed daemon is gone
        @Override
        public boolean isBinderAlive() {
            return alive;
        }

        @Override
        public boolean pingBinder() {
            return alive;
        }
    };

    public DaemonService(final Context context, final int version) {
        // This service is built directly, not by the system, so its base context is attached by
        // hand. Without it, sendBroadcast and startService would have no context to work with.
        attachBaseContext(context);
        this.version = version;
        // Null when the constructing thread has no looper; kill then has nothing to quit.
        this.looper = Looper.myLooper();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return binder;
    }

    /**
     * Attaches to the radio as the saved options say and tells every client it started.
     */
    public void start() {
        // Options are read from the file at each start, so options saved afterwards take effect
        // only on the next start.
        slotStates = StandInPhone.attachRadio(this, DaemonOptions.load(this));
        sendBroadcast(new Intent("fennevio.phone.daemon.ACTION_STARTED"));
    }

    private void kill() {
        // Cleared first, so events that arrive during detach are dropped by send and status checks
        // already report the daemon as dead.
        alive = false;
        StandInPhone.detachRadio(this);
        sendBroadcast(new Intent("fennevio.phone.daemon.ACTION_STOPPED"));
        // Quitting the main looper throws, so only another thread's looper is quit.
        if (looper != null && looper != Looper.getMainLooper())
            looper.quit();
    }

    /**
     * A state of an incoming call, from the radio. False when no client takes call events.
     */
    public boolean onCallState(final String key, final String number, final boolean isNew, final boolean callAlive, final boolean ringing) {
        final CallEvent call = new CallEvent();
        call.key = key;
        // Every state of a call gets a fresh id, even repeated states with the same key.
        call.requestId = nextRequestId();
        call.number = number;
        call.isNew = isNew;
        call.callAlive = callAlive;
        call.ringing = ringing;
        call.direction = CallType.Incoming;
        // Goes to whatever intent subscribed under this action name. The call's verdict comes back
        // identified by key.
        return send("BaseCallHandler.ACTION_CALL_EVENT", call.toBundle());
    }

    /**
     * A new message, from the radio. Its request id, or -1 when no client takes messages.
     */
    public int onSms(final List<byte[]> pdus, final String format) {
        final ByteCodec codec = new ByteCodec();
        codec.requestId = nextRequestId();
        // More than one PDU marks the message as multipart. SmsEvent later gives each PDU of such
        // a message its own ByteCodec.
        codec.kind = pdus.size() > 1 ? ByteCodec.KIND_MULTIPART : ByteCodec.KIND_TEXT;
        codec.isNew = true;
        codec.format = format;
        codec.pdus.addAll(pdus);
        // The caller keeps this id. deliverSms later receives it back through the verdict's binder
        // call.
        return send("BaseCallHandler.ACTION_SMS_EVENT", codec.toBundle()) ? codec.requestId : -1;
    }

    /**
     * Synchronized on the service, so two concurrent events never share an id. Ids start at 1 and
     * count up by one.
     */
    private synchronized int nextRequestId() {
        return ++lastRequestId;
    }

    private boolean send(final String action, final Bundle extras) {
        final Intent template;
        // Only the lookup holds the lock, so a slow startService never blocks a subscriber.
        synchronized (subscriptions) {
            template = subscriptions.get(action);
        }

        if (!alive || template == null)
            return false;

        // A copy of the template is filled in, so the stored template never picks up one event's
        // extras.
        startService(new Intent(template).putExtras(extras));
        return true;
    }

    private void applyVerdict(final Intent intent, final int requestId) {
        // Call verdicts name their call by key, and message verdicts name theirs by requestId. An
        // intent with any other action is dropped.
        if (DaemonIntents.ACTION_CALL_RESULT.equals(intent.getAction()))
            StandInPhone.answerCall(intent.getStringExtra("key"), CallAction.fromValue(intent.getIntExtra("action", 0)));
        else if (DaemonIntents.ACTION_SMS_RESULT.equals(intent.getAction()))
            StandInPhone.deliverSms(requestId, intent.getBooleanExtra("block", false));
    }

    /**
     * Serves a daemon that is registered under another name.
     */
    public static class Forwarder extends IPhoneDaemon.Stub {
        /**
         * Every method hands its call straight to target, so a RemoteException from the target
         * reaches this stub's caller.
         */
        private final IPhoneDaemon target;

        public Forwarder(final IPhoneDaemon target) {
            this.target = target;
        }

        @Override
        public void kill() throws RemoteException {
            target.kill();
        }

        @Override
        public int getVersion() throws RemoteException {
            return target.getVersion();
        }

        @Override
        public void sendIntentWithFlags(final Intent intent, final int intentFlags, final int requestId) throws RemoteException {
            target.sendIntentWithFlags(intent, intentFlags, requestId);
        }

        @Override
        public void sendCommand(final String action, final Intent intent, final int cmdFlags) throws RemoteException {
            target.sendCommand(action, intent, cmdFlags);
        }

        @Override
        public int getSimCount() throws RemoteException {
            return target.getSimCount();
        }

        @Override
        public int getStatus() throws RemoteException {
            return target.getStatus();
        }

        @Override
        public void setSlotValue(final int slot, final int value) throws RemoteException {
            target.setSlotValue(slot, value);
        }

        @Override
        public int getSlotState(final int slot) throws RemoteException {
            return target.getSlotState(slot);
        }

        @Override
        public void reset() throws RemoteException {
            target.reset();
        }
    }
}
