/*
 * Defines the callbacks that report SIP registration and call events across processes over Binder,
 * plus the stub and proxy that carry them. A caller holding an IBinder goes through
 * SipCallListenerStub.asInterface: in the same process this yields the implementing object,
 * otherwise a proxy. Each proxy method packs an interface token and its argument into a Parcel and
 * sends it with a numbered transaction. The stub's onTransact checks that token, reads the
 * argument back in the same order and invokes the matching method on the implementation. Both
 * sides must agree on the descriptor string, the transaction numbers and the argument layout, or
 * calls are rejected or misrouted.
 */
package com.synevan.sipsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because, when called through the proxy, it becomes a
 * Binder transaction that can fail in transport or in the remote process.
 */
public interface SipCallListener extends IInterface {
    void onCallConnected() throws RemoteException;

    void onRegistered() throws RemoteException;

    void onRegistrationFailed(String message) throws RemoteException;

    void onCallStateChanged(int state) throws RemoteException;

    void onCodeReceived(int code) throws RemoteException;

    void onStatusChanged(String msg)  throws RemoteException;

    void onCallAnswered() throws RemoteException;

    void onCallFailed(int code) throws RemoteException;

    void onIncomingCall(String callId) throws RemoteException;

    void onRinging() throws RemoteException;

    void onCallStatus(int status) throws RemoteException;


    /**
     * Receiving side: a subclass implements the callbacks, and the instance itself is the Binder
     * object handed to the other process.
     */
    abstract class SipCallListenerStub extends Binder implements SipCallListener {

        /**
         * Transaction codes identify each callback on the wire, independent of the order the
         * methods are declared in the interface. Numbering starts at 1, the value of
         * IBinder.FIRST_CALL_TRANSACTION. The proxy sends and the stub switches on these same
         * constants, so renumbering one breaks any peer built with the old value.
         */
        static final int TRANSACTION_onCallConnected = 1;
        static final int TRANSACTION_onRegistered = 2;
        static final int TRANSACTION_onRegistrationFailed = 3;
        static final int TRANSACTION_onStatusChanged = 4;
        static final int TRANSACTION_onIncomingCall = 5;
        static final int TRANSACTION_onCallAnswered = 6;
        static final int TRANSACTION_onCallStateChanged = 7;
        static final int TRANSACTION_onCodeReceived = 8;
        static final int TRANSACTION_onRinging = 9;
        static final int TRANSACTION_onCallFailed = 10;
        static final int TRANSACTION_onCallStatus = 11;

        /**
         * Registering this object under the descriptor is what lets queryLocalInterface in
         * asInterface find it, so callers in the same process get the object itself rather than a
         * proxy.
         */
        public SipCallListenerStub(){
            this.attachInterface(this, "com.synevan.sipsdk.ISipCallListener");
        }

        /**
         * Returns null for a null binder. If the binder lives in this process and was registered
         * under the descriptor, the object is returned directly and calls are plain Java calls
         * without parceling. Otherwise the binder is wrapped in a new SipCallListenerProxy on
         * every call.
         */
        public static SipCallListener asInterface(IBinder obj){
            if((obj == null)){
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.synevan.sipsdk.ISipCallListener");
            if(((iin!=null)&&(iin instanceof SipCallListener))){
                return ((SipCallListener)iin);
            }
            return new SipCallListenerProxy(obj);
        }

        @Override

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code){
                // Framework-defined query for the interface descriptor; it carries no token, so
                // none is checked.
                case INTERFACE_TRANSACTION:{
                    reply.writeString("com.synevan.sipsdk.ISipCallListener");
                    return true;
                }

                case TRANSACTION_onCallConnected:{
                    // enforceInterface rejects a parcel whose leading token is not this
                    // descriptor, so a transaction meant for another interface is not read as this
                    // one.
                    data.enforceInterface("com.synevan.sipsdk.ISipCallListener");
                    this.onCallConnected();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onRegistered:{
                    data.enforceInterface("com.synevan.sipsdk.ISipCallListener");
                    this.onRegistered();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onRegistrationFailed:{
                    data.enforceInterface("com.synevan.sipsdk.ISipCallListener");
                    // Reads the single String the proxy wrote after the token; a null written by
                    // the proxy comes back as null.
                    this.onRegistrationFailed(data.readString());
                    reply.writeNoException();

                    return true;
                }
                case TRANSACTION_onStatusChanged:{
                    data.enforceInterface("com.synevan.sipsdk.ISipCallListener");
                    this.onStatusChanged(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onIncomingCall:{
                    data.enforceInterface("com.synevan.sipsdk.ISipCallListener");
                    this.onIncomingCall(data.readString());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onCallAnswered:{
                    data.enforceInterface("com.synevan.sipsdk.ISipCallListener");
                    this.onCallAnswered();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onCallStateChanged:{
                    data.enforceInterface("com.synevan.sipsdk.ISipCallListener");
                    // The int is read in the position where onCallStateChanged in the proxy wrote
                    // it with writeInt.
                    this.onCallStateChanged(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onCodeReceived:{
                    data.enforceInterface("com.synevan.sipsdk.ISipCallListener");
                    this.onCodeReceived(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onRinging:{
                    data.enforceInterface("com.synevan.sipsdk.ISipCallListener");
                    this.onRinging();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onCallFailed:{
                    data.enforceInterface("com.synevan.sipsdk.ISipCallListener");
                    this.onCallFailed(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onCallStatus:{
                    data.enforceInterface("com.synevan.sipsdk.ISipCallListener");
                    this.onCallStatus(data.readInt());
                    reply.writeNoException();
                    return true;
                }

                // Codes not listed here go to Binder's default handling.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder(){
            return this;
        }

        /**
         * Calling side: wraps a binder from another process, and each method turns its call into
         * one synchronous transaction.
         */
        private static class SipCallListenerProxy implements SipCallListener{
            /**
             * The binder of the process that holds the real implementation; every method transacts
             * on it.
             */
            private IBinder remote;

            SipCallListenerProxy(IBinder remote){
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped binder, so passing this proxy back over Binder hands over
                // the original remote object rather than a new one.
                return this.remote;
            }

            @Override
            public void onCallConnected() throws RemoteException {
                // Both parcels come from the framework pool and are recycled in finally, so they
                // are returned even when transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.synevan.sipsdk.ISipCallListener");
                    // Flag 0 makes this a two-way call: the thread blocks until the remote
                    // onTransact finishes. readException then rethrows an exception recorded in
                    // the reply, or consumes the no-exception header.
                    this.remote.transact(SipCallListener.SipCallListenerStub.TRANSACTION_onCallConnected, data, reply, 0);
                    reply.readException();
                }
                finally{
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onRegistered() throws RemoteException{
                Parcel data=Parcel.obtain();
                Parcel reply=Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.synevan.sipsdk.ISipCallListener");
                    this.remote.transact(SipCallListener.SipCallListenerStub.TRANSACTION_onRegistered, data, reply, 0);
                    reply.readException();
                }
                finally{
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onRegistrationFailed(String msg) throws RemoteException{
                Parcel data=Parcel.obtain();
                Parcel reply=Parcel.obtain();

                try{
                    data.writeInterfaceToken("com.synevan.sipsdk.ISipCallListener");
                    // writeString accepts null, so a null message reaches the remote
                    // onRegistrationFailed as null.
                    data.writeString(msg);
                    this.remote.transact(SipCallListener.SipCallListenerStub.TRANSACTION_onRegistrationFailed, data, reply, 0);
                    reply.readException();
                }
                finally{
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onStatusChanged(String msg) throws RemoteException{
                Parcel data=Parcel.obtain();
                Parcel reply=Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.synevan.sipsdk.ISipCallListener");
                    data.writeString(msg);
                    this.remote.transact(SipCallListener.SipCallListenerStub.TRANSACTION_onStatusChanged, data, reply, 0);
                    reply.readException();
                }
                finally{
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onIncomingCall(String callId) throws RemoteException{
                Parcel data=Parcel.obtain();
                Parcel reply=Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.synevan.sipsdk.ISipCallListener");
                    data.writeString(callId);
                    this.remote.transact(SipCallListener.SipCallListenerStub.TRANSACTION_onIncomingCall, data, reply, 0);
                    reply.readException();
                }
                finally{
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onCallAnswered() throws RemoteException{
                Parcel data=Parcel.obtain();
                Parcel reply=Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.synevan.sipsdk.ISipCallListener");
                    this.remote.transact(SipCallListener.SipCallListenerStub.TRANSACTION_onCallAnswered, data, reply, 0);
                    reply.readException();
                }
                finally{
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onCallStateChanged(int state) throws RemoteException{
                Parcel data=Parcel.obtain();
                Parcel reply=Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.synevan.sipsdk.ISipCallListener");
                    // Argument goes after the token, matching the readInt in the stub's
                    // TRANSACTION_onCallStateChanged case.
                    data.writeInt(state);
                    this.remote.transact(SipCallListener.SipCallListenerStub.TRANSACTION_onCallStateChanged, data, reply, 0);
                    reply.readException();
                }
                finally{
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onCodeReceived(int code) throws RemoteException{
                Parcel data=Parcel.obtain();
                Parcel reply=Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.synevan.sipsdk.ISipCallListener");
                    data.writeInt(code);
                    this.remote.transact(SipCallListener.SipCallListenerStub.TRANSACTION_onCodeReceived, data, reply, 0);
                    reply.readException();
                }
                finally{
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onRinging() throws RemoteException{
                Parcel data=Parcel.obtain();
                Parcel reply=Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.synevan.sipsdk.ISipCallListener");
                    this.remote.transact(SipCallListener.SipCallListenerStub.TRANSACTION_onRinging, data, reply, 0);
                    reply.readException();
                }
                finally{
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onCallFailed(int code) throws RemoteException{
                Parcel data=Parcel.obtain();
                Parcel reply=Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.synevan.sipsdk.ISipCallListener");
                    data.writeInt(code);
                    this.remote.transact(SipCallListener.SipCallListenerStub.TRANSACTION_onCallFailed, data, reply, 0);
                    reply.readException();
                }
                finally{
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onCallStatus(int status) throws RemoteException {
                Parcel data=Parcel.obtain();
                Parcel reply=Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.synevan.sipsdk.ISipCallListener");
                    data.writeInt(status);
                    this.remote.transact(SipCallListener.SipCallListenerStub.TRANSACTION_onCallStatus, data, reply, 0);
                    reply.readException();
                }
                finally{
                    reply.recycle();
                    data.recycle();
                }
            }
        }

    }

}
