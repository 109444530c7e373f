package com.synevan.sipsdk;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface SipCallListener extends IInterface {
    void onCallConnected() throws RemoteException;

    void onCallEnded() throws RemoteException;

    void onMessageReceived(String message) throws RemoteException;

    void onCallStateChanged(int state) throws RemoteException;

    void onCodeReceived(int code) throws RemoteException;

    void onStatusChanged(String msg)  throws RemoteException;

    void onRinging() throws RemoteException;

    void onProgress(int progress) throws RemoteException;

    void onErrorMessage(String message) throws RemoteException;

    void onHangUp() throws RemoteException;

    void onTimeout(int state) throws RemoteException;


    abstract class SipCallListenerStub extends Binder implements SipCallListener {

        static final int TRANSACTION_onCallConnected = 1;
        static final int TRANSACTION_onCallEnded = 2;
        static final int TRANSACTION_onMessageReceived = 3;
        static final int TRANSACTION_onStatusChanged = 4;
        static final int TRANSACTION_onErrorMessage = 5;
        static final int TRANSACTION_onRinging = 6;
        static final int TRANSACTION_onCallStateChanged = 7;
        static final int TRANSACTION_onCodeReceived = 8;
        static final int TRANSACTION_onHangUp = 9;
        static final int TRANSACTION_onProgress = 10;
        static final int TRANSACTION_onTimeout = 11;

        public SipCallListenerStub(){
            this.attachInterface(this, "com.synevan.sipsdk.ISipCallListener");
        }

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
                case INTERFACE_TRANSACTION:{
                    reply.writeString("com.synevan.sipsdk.ISipCallListener");
                    return true;
                }

                case TRANSACTION_onCallConnected:{
                    data.enforceInterface("com.synevan.sipsdk.ISipCallListener");
                    this.onCallConnected();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onCallEnded:{
                    data.enforceInterface("com.synevan.sipsdk.ISipCallListener");
                    this.onCallEnded();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onMessageReceived:{
                    data.enforceInterface("com.synevan.sipsdk.ISipCallListener");
                    this.onMessageReceived(data.readString());
                    reply.writeNoException();

                    return true;
                }
                case TRANSACTION_onStatusChanged:{
                    data.enforceInterface("com.synevan.sipsdk.ISipCallListener");
                    this.onStatusChanged(data.readString());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onErrorMessage:{
                    data.enforceInterface("com.synevan.sipsdk.ISipCallListener");
                    this.onErrorMessage(data.readString());
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onRinging:{
                    data.enforceInterface("com.synevan.sipsdk.ISipCallListener");
                    this.onRinging();
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_onCallStateChanged:{
                    data.enforceInterface("com.synevan.sipsdk.ISipCallListener");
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
                case TRANSACTION_onHangUp:{
                    data.enforceInterface("com.synevan.sipsdk.ISipCallListener");
                    this.onHangUp();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onProgress:{
                    data.enforceInterface("com.synevan.sipsdk.ISipCallListener");
                    this.onProgress(data.readInt());
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onTimeout:{
                    data.enforceInterface("com.synevan.sipsdk.ISipCallListener");
                    this.onTimeout(data.readInt());
                    reply.writeNoException();
                    return true;
                }

                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        @Override
        public IBinder asBinder(){
            return this;
        }

        private static class SipCallListenerProxy implements SipCallListener{
            private IBinder remote;

            SipCallListenerProxy(IBinder remote){
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onCallConnected() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.synevan.sipsdk.ISipCallListener");
                    this.remote.transact(SipCallListener.SipCallListenerStub.TRANSACTION_onCallConnected, data, reply, 0);
                    reply.readException();
                }
                finally{
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onCallEnded() throws RemoteException{
                Parcel data=Parcel.obtain();
                Parcel reply=Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.synevan.sipsdk.ISipCallListener");
                    this.remote.transact(SipCallListener.SipCallListenerStub.TRANSACTION_onCallEnded, data, reply, 0);
                    reply.readException();
                }
                finally{
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onMessageReceived(String msg) throws RemoteException{
                Parcel data=Parcel.obtain();
                Parcel reply=Parcel.obtain();

                try{
                    data.writeInterfaceToken("com.synevan.sipsdk.ISipCallListener");
                    data.writeString(msg);
                    this.remote.transact(SipCallListener.SipCallListenerStub.TRANSACTION_onMessageReceived, data, reply, 0);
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
            public void onErrorMessage(String message) throws RemoteException{
                Parcel data=Parcel.obtain();
                Parcel reply=Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.synevan.sipsdk.ISipCallListener");
                    data.writeString(message);
                    this.remote.transact(SipCallListener.SipCallListenerStub.TRANSACTION_onErrorMessage, data, reply, 0);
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
            public void onCallStateChanged(int state) throws RemoteException{
                Parcel data=Parcel.obtain();
                Parcel reply=Parcel.obtain();

                try {
                    data.writeInterfaceToken("com.synevan.sipsdk.ISipCallListener");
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
            public void onHangUp() throws RemoteException{
                Parcel data=Parcel.obtain();
                Parcel reply=Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.synevan.sipsdk.ISipCallListener");
                    this.remote.transact(SipCallListener.SipCallListenerStub.TRANSACTION_onHangUp, data, reply, 0);
                    reply.readException();
                }
                finally{
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onProgress(int progress) throws RemoteException{
                Parcel data=Parcel.obtain();
                Parcel reply=Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.synevan.sipsdk.ISipCallListener");
                    data.writeInt(progress);
                    this.remote.transact(SipCallListener.SipCallListenerStub.TRANSACTION_onProgress, data, reply, 0);
                    reply.readException();
                }
                finally{
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onTimeout(int state) throws RemoteException {
                Parcel data=Parcel.obtain();
                Parcel reply=Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.synevan.sipsdk.ISipCallListener");
                    data.writeInt(state);
                    this.remote.transact(SipCallListener.SipCallListenerStub.TRANSACTION_onTimeout, data, reply, 0);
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
