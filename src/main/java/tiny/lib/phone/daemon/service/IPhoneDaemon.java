/*
 * Defines the binder contract between app processes and the root phone daemon, in the hand-written
 * shape of an AIDL interface. Callers turn an IBinder into an IPhoneDaemon through
 * Stub.asInterface. That returns the local object when caller and daemon share a process, and
 * otherwise a Proxy that flattens the arguments into a Parcel and calls transact. On the daemon
 * side, Stub.onTransact matches the transaction code, checks the interface token, reads the
 * arguments in the order the Proxy wrote them and calls the abstract method the service
 * implements. Proxy and Stub must therefore agree on the TRANSACTION_ constants, on the descriptor
 * string and on the order of every field in the Parcel.
 */
package tiny.lib.phone.daemon.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPhoneDaemon extends IInterface {
    public void kill() throws RemoteException;
    public int getVersion() throws RemoteException;
    public void sendIntentWithFlags(Intent intent, int intentFlags, int requestId) throws RemoteException;
    public void sendCommand(String action, Intent intent, int cmdFlags) throws RemoteException;
    public int getSimCount() throws RemoteException;
    public int getStatus() throws RemoteException;
    public void setSlotValue(int slot, int value) throws RemoteException;
    public int getSlotState(int slot) throws RemoteException;
    public void reset() throws RemoteException;

    /**
     * Server-side base class: a subclass supplies the nine operations and is registered as a
     * binder. The attachInterface call in the constructor is what lets queryLocalInterface hand
     * this same object back to in-process callers instead of a proxy.
     */
    abstract class Stub extends Binder implements IPhoneDaemon {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, and the local implementation when the binder lives in
         * this process with the same descriptor. Any other binder is wrapped in a new Proxy
         * without checking that the remote side really implements this interface. A mismatch only
         * shows later, when enforceInterface on the far side rejects the token.
         */
        public static IPhoneDaemon asInterface(IBinder obj) {

            if (obj == null)
                return null;

            final IInterface ii = obj.queryLocalInterface(DESCRIPTOR);

            if (ii != null && ii instanceof IPhoneDaemon)
                return (IPhoneDaemon) ii;

            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the standard descriptor query, so getInterfaceDescriptor on a remote
                // binder reports DESCRIPTOR; PhoneDaemonManager.toDaemonInterface relies on that
                // query to recognise daemons with another descriptor.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;

                // kill and reset return nothing, so their reply carries only the no-exception
                // header, which the Proxy still waits for and reads.
                case TRANSACTION_kill: {
                    data.enforceInterface(DESCRIPTOR);
                    kill();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getVersion: {
                    data.enforceInterface(DESCRIPTOR);
                    final int _result = getVersion();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_sendCommand: {
                    data.enforceInterface(DESCRIPTOR);
                    final String action = data.readString();
                    // A leading int works as a presence flag. A value of 0 means the caller passed
                    // a null Intent and no Intent body follows; any other value means a flattened
                    // Intent comes right after it.
                    final Intent intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    final int cmdFlags = data.readInt();
                    sendCommand(action, intent, cmdFlags);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_sendIntentWithFlags: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same presence-flag encoding as sendCommand, but here the Intent comes first
                    // and is followed by the flags and then the request id.
                    final Intent intent = data.readInt() != 0 ? Intent.CREATOR.createFromParcel(data) : null;
                    final int intentFlags = data.readInt();
                    final int requestId = data.readInt();
                    sendIntentWithFlags(intent, intentFlags, requestId);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getSimCount: {
                    data.enforceInterface(DESCRIPTOR);
                    final int _result = getSimCount();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_getStatus: {
                    data.enforceInterface(DESCRIPTOR);
                    final int _result = getStatus();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_setSlotValue: {
                    data.enforceInterface(DESCRIPTOR);
                    final int slot = data.readInt();
                    final int value = data.readInt();
                    setSlotValue(slot, value);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_getSlotState: {
                    data.enforceInterface(DESCRIPTOR);
                    final int slot = data.readInt();
                    final int _result = getSlotState(slot);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }

                case TRANSACTION_reset: {
                    data.enforceInterface(DESCRIPTOR);
                    reset();
                    reply.writeNoException();
                    return true;
                }
            }

            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements IPhoneDaemon {
            private IBinder remote;

            Proxy(final IBinder binder) {
                remote = binder;
            }

            /**
             * Returns the remote binder rather than this, so the proxy can be handed on or checked
             * for liveness through the same binder it talks to.
             */
            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void kill() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_kill, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getVersion() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                // _result is assigned only after readException succeeds; if the daemon reported an
                // error, the exception escapes before the read and the finally block still
                // recycles both Parcels.
                int _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getVersion, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public int getSimCount() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                int _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getSimCount, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public int getStatus() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                int _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_getStatus, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public void setSlotValue(int slot, int value) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // slot is written before value, and onTransact reads them in that same order;
                    // swapping either side would silently exchange the two numbers.
                    _data.writeInt(slot);
                    _data.writeInt(value);
                    remote.transact(TRANSACTION_setSlotValue, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public int getSlotState(int slot) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();
                int _result;

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(slot);
                    remote.transact(TRANSACTION_getSlotState, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }

                return _result;
            }

            @Override
            public void reset() throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_reset, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendIntentWithFlags(Intent intent, int intentFlags, int requestId) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);

                    // The 1/0 flag lets onTransact tell a null Intent apart from a present one;
                    // the 0 passed to writeToParcel requests no special write options.
                    if (intent != null) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }

                    _data.writeInt(intentFlags);
                    _data.writeInt(requestId);

                    remote.transact(TRANSACTION_sendIntentWithFlags, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void sendCommand(String action, Intent intent, int flags) throws RemoteException {
                final Parcel _data = Parcel.obtain();
                final Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // action is written before the Intent flag, matching the read order in the
                    // sendCommand case of onTransact; a null action is written as null and read
                    // back as null.
                    _data.writeString(action);

                    if (intent != null) {
                        _data.writeInt(1);
                        intent.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }

                    _data.writeInt(flags);

                    remote.transact(TRANSACTION_sendCommand, _data, _reply, 0);
                    _reply.readException();

                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Interface token that every Proxy call writes and every onTransact case checks; a daemon
         * built with a different descriptor rejects the call.
         */
        private static final String DESCRIPTOR = "tiny.lib.phone.daemon.service.IPhoneDaemon";
        /**
         * Codes start at FIRST_CALL_TRANSACTION and do not follow the order of the interface
         * methods. Stub and Proxy work together only because both read these same constants.
         * Renumbering one makes a daemon built with the old numbering run a different method for
         * the same call.
         */
        static final int TRANSACTION_getVersion = (IBinder.FIRST_CALL_TRANSACTION);
        static final int TRANSACTION_kill = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_sendCommand = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_sendIntentWithFlags = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_setSlotValue = (IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_reset = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_getSimCount = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_getStatus = (IBinder.FIRST_CALL_TRANSACTION + 7);
        static final int TRANSACTION_getSlotState = (IBinder.FIRST_CALL_TRANSACTION + 8);
    }
}
