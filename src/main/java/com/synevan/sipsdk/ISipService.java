/*
 * Declares the calling service's remote interface and the Binder plumbing that carries each call
 * between processes. A client gets an ISipService from asInterface: the local object itself when
 * the binder lives in the same process, otherwise a proxy that packs the method's single argument
 * into a Parcel under the interface token and sends it with a numbered transaction. On the service
 * side Stub.onTransact checks that token, reads the argument back in the same encoding, calls the
 * matching method and answers with an exception header followed by one int. Proxy and Stub must
 * therefore agree on both the transaction numbers and how each argument is encoded.
 */
package com.synevan.sipsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ISipService extends IInterface {
    void setListener(SipCallListener listener) throws RemoteException;

    void startSession() throws RemoteException;

    void stopSession() throws RemoteException;

    void hangUp() throws RemoteException;

    void makeCall(String number) throws RemoteException;

    void stopRecording() throws RemoteException;

    boolean sendDtmf(String digits) throws RemoteException;

    boolean isOnCall() throws RemoteException;

    boolean isReady() throws RemoteException;

    boolean isSpeakerOn() throws RemoteException;

    void release() throws RemoteException;

    void setMicMuted(boolean muted) throws RemoteException;

    void setSpeakerOn(boolean on) throws RemoteException;

    void adjustVolume(boolean raise) throws RemoteException;

    boolean startRecording(String filePath) throws RemoteException;


    /**
     * Service-side base: a subclass supplies the fifteen interface methods, and incoming
     * transactions are dispatched to them by number.
     */
    abstract class Stub extends Binder implements ISipService {
        /**
         * Interface token: the proxy writes it at the head of every request, onTransact checks it
         * with enforceInterface, and queryLocalInterface finds the local object by it.
         */
        static final String DESCRIPTOR = "com.synevan.sipsdk.ISipService";

        /**
         * The codes run from 1 to 15 without gaps, and onTransact's range check hands anything
         * outside them to Binder's default handling, so a new method needs the next number and
         * that check's upper bound moved to it.
         */
        static final int TRANSACTION_setListener = 1;
        static final int TRANSACTION_startSession = 2;
        static final int TRANSACTION_stopSession = 3;
        static final int TRANSACTION_hangUp = 4;
        static final int TRANSACTION_makeCall = 5;
        static final int TRANSACTION_stopRecording = 6;
        static final int TRANSACTION_sendDtmf = 7;
        static final int TRANSACTION_isOnCall = 8;
        static final int TRANSACTION_isReady = 9;
        static final int TRANSACTION_isSpeakerOn = 10;
        static final int TRANSACTION_release = 11;
        static final int TRANSACTION_setMicMuted = 12;
        static final int TRANSACTION_setSpeakerOn = 13;
        static final int TRANSACTION_adjustVolume = 14;
        static final int TRANSACTION_startRecording = 15;

        public Stub() {
            // Registering this object under the descriptor is what makes queryLocalInterface on
            // its own binder return it, letting asInterface skip the proxy within the process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a binder of this process gives the implementation itself with
         * no parceling; any other binder gets a new proxy on each call.
         */
        public static ISipService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ISipService) {
                return (ISipService) iin;
            }
            return new ISipServiceProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Every reply carries the result as an int after the exception header; 0 for void methods.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // For example, code 0 or 16 is not one of ours and goes to Binder's default handling
            // without the token check.
            if (code < TRANSACTION_setListener || code > TRANSACTION_startRecording) {
                return super.onTransact(code, data, reply, flags);
            }

            // Rejects a request whose leading token is not this descriptor, which also moves the
            // read position past the token to the argument.
            data.enforceInterface(DESCRIPTOR);
            // Stays false for the void methods, so their reply int is 0.
            boolean result = false;
            switch (code) {
                // The listener arrives as a raw binder and is wrapped back into a SipCallListener,
                // which may be a proxy to the caller's process.
                case TRANSACTION_setListener: this.setListener(SipCallListener.SipCallListenerStub.asInterface(data.readStrongBinder())); break;
                case TRANSACTION_startSession: this.startSession(); break;
                case TRANSACTION_stopSession: this.stopSession(); break;
                case TRANSACTION_hangUp: this.hangUp(); break;
                case TRANSACTION_makeCall: this.makeCall(data.readString()); break;
                case TRANSACTION_stopRecording: this.stopRecording(); break;
                case TRANSACTION_sendDtmf: result = this.sendDtmf(data.readString()); break;
                case TRANSACTION_isOnCall: result = this.isOnCall(); break;
                case TRANSACTION_isReady: result = this.isReady(); break;
                case TRANSACTION_isSpeakerOn: result = this.isSpeakerOn(); break;
                case TRANSACTION_release: this.release(); break;
                // Booleans travel as ints; the proxy writes 1 or 0 and any non-zero value reads as
                // true.
                case TRANSACTION_setMicMuted: this.setMicMuted(data.readInt() != 0); break;
                case TRANSACTION_setSpeakerOn: this.setSpeakerOn(data.readInt() != 0); break;
                case TRANSACTION_adjustVolume: this.adjustVolume(data.readInt() != 0); break;
                case TRANSACTION_startRecording: result = this.startRecording(data.readString()); break;
            }
            // The proxy calls readException before readInt, so the header has to come first.
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
        }

        private static class ISipServiceProxy implements ISipService {
            private IBinder remote;

            ISipServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than this proxy, so handing this object on
                // through Binder passes the service's own binder.
                return this.remote;
            }

            /**
             * Writes the one argument (String, boolean or listener) if there is one.
             */
            private boolean transact(int code, Object arg) throws RemoteException {
                // Both parcels come from the shared pool and are recycled in the finally block
                // even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // A null argument writes nothing after the token, which is what the
                    // no-argument transactions expect.
                    if (arg instanceof String) {
                        data.writeString((String) arg);
                    } else if (arg instanceof Boolean) {
                        // The boolean methods pass their value boxed as a Boolean, which lands
                        // here and is written as 1 or 0 to match the stub's non-zero test.
                        data.writeInt((Boolean) arg ? 1 : 0);
                    } else if (arg instanceof IInterface) {
                        // A listener is sent as its binder; the stub rebuilds an interface around
                        // it on the other side.
                        data.writeStrongBinder(((IInterface) arg).asBinder());
                    }
                    // Flags 0 make this a two-way call that waits until the service has written
                    // its reply.
                    this.remote.transact(code, data, reply, 0);
                    // Rethrows an exception the service side recorded in the reply header before
                    // the result int is read.
                    reply.readException();
                    // Void methods call this too and simply ignore the returned value.
                    return reply.readInt() != 0;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setListener(SipCallListener listener) throws RemoteException {
                transact(TRANSACTION_setListener, listener);
            }

            @Override
            public void startSession() throws RemoteException {
                transact(TRANSACTION_startSession, null);
            }

            @Override
            public void stopSession() throws RemoteException {
                transact(TRANSACTION_stopSession, null);
            }

            @Override
            public void hangUp() throws RemoteException {
                transact(TRANSACTION_hangUp, null);
            }

            @Override
            public void makeCall(String number) throws RemoteException {
                transact(TRANSACTION_makeCall, number);
            }

            @Override
            public void stopRecording() throws RemoteException {
                transact(TRANSACTION_stopRecording, null);
            }

            @Override
            public boolean sendDtmf(String digits) throws RemoteException {
                return transact(TRANSACTION_sendDtmf, digits);
            }

            @Override
            public boolean isOnCall() throws RemoteException {
                return transact(TRANSACTION_isOnCall, null);
            }

            @Override
            public boolean isReady() throws RemoteException {
                return transact(TRANSACTION_isReady, null);
            }

            @Override
            public boolean isSpeakerOn() throws RemoteException {
                return transact(TRANSACTION_isSpeakerOn, null);
            }

            @Override
            public void release() throws RemoteException {
                transact(TRANSACTION_release, null);
            }

            @Override
            public void setMicMuted(boolean muted) throws RemoteException {
                // The boolean is boxed to a Boolean here, so transact writes it as an int.
                transact(TRANSACTION_setMicMuted, muted);
            }

            @Override
            public void setSpeakerOn(boolean on) throws RemoteException {
                transact(TRANSACTION_setSpeakerOn, on);
            }

            @Override
            public void adjustVolume(boolean raise) throws RemoteException {
                transact(TRANSACTION_adjustVolume, raise);
            }

            @Override
            public boolean startRecording(String filePath) throws RemoteException {
                return transact(TRANSACTION_startRecording, filePath);
            }
        }
    }
}
