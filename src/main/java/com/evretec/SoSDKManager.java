/*
 * Defines a Binder interface for device-control calls and both ends of its transport: status bar,
 * hardware keys, power LEDs, K21 power and reset, device identifiers, and handles to further
 * services. A caller turns an IBinder into a SoSDKManager with Stub.asInterface. That returns the
 * local object when the binder lives in the same process and otherwise wraps it in a Proxy. Each
 * Proxy method writes the interface token and its arguments into a Parcel, sends them under a
 * fixed transaction code, and reads an exception header and then the result from the reply. On the
 * serving side Stub.onTransact matches the code, checks the token, calls the concrete subclass's
 * method and writes header and result in that same order. When the remote end does not handle a
 * code, a Proxy method hands the call to the default implementation registered through
 * setDefaultImpl, if there is one.
 */
package com.evretec;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.evretec.remote.aidl.MtdaPosService;
import com.evretec.remote.aidl.k21.PreferenceStore;
import com.evretec.aidl.command.CommandTransfer;
import com.evretec.aidl.pinpadservice.PinPad;

/**
 * Every method declares RemoteException because a Proxy call crosses a process boundary; an object
 * returned as local by asInterface is called directly with no parceling.
 */
public interface SoSDKManager extends IInterface {

    /**
     * The result travels through writeString and readString, so a null from the implementation
     * arrives at the caller as null.
     */
    String getSoSDKApiVersion() throws RemoteException;

    /**
     * Boolean results and arguments travel as an int in both directions, 1 for true and 0 for
     * false, and are decoded with != 0.
     */
    boolean getStatusbarState() throws RemoteException;

    void setStatusbarState(boolean enable) throws RemoteException;

    /**
     * Unlike the other setters this returns an int, which onTransact writes and the Proxy reads
     * unchanged; the parameter disable is sent as 1 for true and 0 for false.
     */
    int setK21UsingTP(boolean disable) throws RemoteException;

    boolean getK21UsingTPState() throws RemoteException;

    boolean getKeyRecentState() throws RemoteException;

    void setKeyRecentState(boolean enable) throws RemoteException;

    boolean getKeyHomeState() throws RemoteException;

    void setKeyHomeState(boolean enable) throws RemoteException;

    boolean getKeyPowerState() throws RemoteException;

    void setKeyPowerState(boolean enable) throws RemoteException;

    boolean getPowerLedRedState() throws RemoteException;

    void setPowerLedRedState(boolean enable) throws RemoteException;

    boolean getPowerLedGreenState() throws RemoteException;

    void setPowerLedGreenState(boolean enable) throws RemoteException;

    /**
     * getIMEI and getMEID pass the implementation's string through without any check on either
     * side.
     */
    String getIMEI() throws RemoteException;

    String getMEID() throws RemoteException;

    void setK21PowerUp(boolean powerOn) throws RemoteException;

    boolean getK21PowerUpState() throws RemoteException;

    boolean getK21SecurityStatus() throws RemoteException;

    boolean wakeUpK21() throws RemoteException;

    boolean resetSecIC() throws RemoteException;

    boolean resetSecICWithoutVoltage() throws RemoteException;

    /**
     * This and the next three methods return objects of other Binder interfaces. onTransact sends
     * each one as its binder, or as a null binder when the implementation returns null, and the
     * Proxy rebuilds the typed interface through that type's Stub.asInterface.
     */
    CommandTransfer getK21CommandService() throws RemoteException;

    PinPad getK21PinpadService() throws RemoteException;

    PreferenceStore getK21Operator() throws RemoteException;

    MtdaPosService getMtdaPosService() throws RemoteException;

    /**
     * Returns a bare IBinder with no typed wrapping on either side, so converting it to an
     * interface is left to the caller.
     */
    IBinder getSmartPosApi() throws RemoteException;


    /**
     * Abstract server-side base: a service subclasses it and implements the interface methods, and
     * onTransact routes each incoming request to one of them. It also hosts asInterface for
     * clients and the static default-implementation slot that Proxy falls back on.
     */
    public static abstract class Stub extends Binder implements SoSDKManager{
        /**
         * Interface token. It is attached in the constructor, written first into every Proxy
         * request, checked by enforceInterface in every handled case, and returned for the
         * interface query. A different value on one side makes every call fail the token check.
         */
        private static final String DESCRIPTOR = "com.evretec.SoSDKManager";

        /**
         * Transaction codes shared by Stub and Proxy, numbered 1 to 28 in declaration order. A
         * request carries only the number, so both ends must use identical values. A code the
         * serving side does not list falls to the default branch of onTransact.
         */
        static final int TRANSACTION_getSoSDKApiVersion = 1;
        static final int TRANSACTION_getStatusbarState = 2;
        static final int TRANSACTION_setStatusbarState = 3;
        static final int TRANSACTION_setK21UsingTP = 4;
        static final int TRANSACTION_getK21UsingTPState = 5;
        static final int TRANSACTION_getKeyRecentState = 6;
        static final int TRANSACTION_setKeyRecentState = 7;
        static final int TRANSACTION_getKeyHomeState = 8;
        static final int TRANSACTION_setKeyHomeState = 9;
        static final int TRANSACTION_getKeyPowerState = 10;
        static final int TRANSACTION_setKeyPowerState = 11;
        static final int TRANSACTION_getPowerLedRedState = 12;
        static final int TRANSACTION_setPowerLedRedState = 13;
        static final int TRANSACTION_getPowerLedGreenState = 14;
        static final int TRANSACTION_setPowerLedGreenState = 15;
        static final int TRANSACTION_getIMEI = 16;
        static final int TRANSACTION_getMEID = 17;
        static final int TRANSACTION_setK21PowerUp = 18;
        static final int TRANSACTION_getK21PowerUpState = 19;
        static final int TRANSACTION_getK21SecurityStatus = 20;
        static final int TRANSACTION_wakeUpK21 = 21;
        static final int TRANSACTION_resetSecIC = 22;
        static final int TRANSACTION_resetSecICWithoutVoltage = 23;
        static final int TRANSACTION_getK21CommandService = 24;
        static final int TRANSACTION_getK21PinpadService = 25;
        static final int TRANSACTION_getK21Operator = 26;
        static final int TRANSACTION_getMtdaPosService = 27;
        static final int TRANSACTION_getSmartPosApi = 28;

        /**
         * Registering this object under DESCRIPTOR lets queryLocalInterface find it, which is how
         * asInterface recognises a caller in the same process.
         */
        public Stub() {
            attachInterface(this,DESCRIPTOR);
        }

        /**
         * Null input gives null. If the binder is a local object registered under DESCRIPTOR that
         * implements SoSDKManager, that object is returned itself and calls skip parceling.
         * Otherwise a new Proxy is built on each call, so two calls with the same remote binder
         * yield two distinct wrappers.
         */
        public static SoSDKManager asInterface(IBinder obj){
            if(obj == null){
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test covers a local object registered under this descriptor that does
            // not implement SoSDKManager; such an object is wrapped in a Proxy instead of being
            // cast.
            if ((iInterface != null) && (iInterface instanceof SoSDKManager)) {
                return (SoSDKManager)iInterface;
            }
            return new SoSDKManager.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Runs in the serving process for each incoming request. Every handled case follows one
         * order: enforceInterface checks the token at the start of data, then the implementation
         * method is called with any argument read from data. Next writeNoException puts a success
         * header into reply, and the result is written last. The Proxy reads in exactly this
         * order, so changing the writes here without the matching Proxy method makes it misread
         * the reply.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flag) throws RemoteException {
            PinPad pinPad;
            PreferenceStore operator;
            MtdaPosService posService;
            // The locals are declared once for the whole switch because only one case runs per
            // request. binder starts null and is set only when a returned service object is
            // non-null, so a missing object reaches the client as a null binder.
            IBinder binder = null;
            CommandTransfer commandTransfer;
            String str;
            switch (code){
                // Placed first, but Java matches case labels regardless of their position, so this
                // branch takes only codes not listed below and leaves them to Binder.onTransact.
                // For a code Binder does not handle itself, that reports false, and the Proxy then
                // tries the default implementation.
                default:
                    return super.onTransact(code, data, reply, flag);
                // interface transaction: reply with the descriptor
                case 1598968902:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getSoSDKApiVersion:
                    // enforceInterface throws when the token at the start of data differs from
                    // DESCRIPTOR, so the implementation is never reached for a request aimed at
                    // another interface.
                    data.enforceInterface(DESCRIPTOR);
                    str = getSoSDKApiVersion();
                    // The success header must precede the value because every Proxy method calls
                    // readException before reading any result.
                    reply.writeNoException();
                    reply.writeString(str);
                    return true;
                case TRANSACTION_getStatusbarState:
                    data.enforceInterface(DESCRIPTOR);
                    boolean bool3 = getStatusbarState();
                    reply.writeNoException();
                    // true becomes 1 and false becomes 0; the Proxy treats any non-zero int as
                    // true.
                    reply.writeInt(bool3 ? 1 : 0);
                    return true;
                case TRANSACTION_setStatusbarState:
                    data.enforceInterface(DESCRIPTOR);
                    // The argument is decoded with != 0, so a sender writing 2 or -1 still passes
                    // true.
                    setStatusbarState(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_setK21UsingTP:
                    data.enforceInterface(DESCRIPTOR);
                    // The int is passed through as it is, with no mapping to a boolean; for
                    // example, 5 from the implementation reaches the caller as 5.
                    int int1 = setK21UsingTP(data.readInt() != 0);
                    reply.writeNoException();
                    reply.writeInt(int1);
                    return true;
                case TRANSACTION_getK21UsingTPState:
                    data.enforceInterface(DESCRIPTOR);
                    boolean bool6 = getK21UsingTPState();
                    reply.writeNoException();
                    int int5 = bool6 ? 1 : 0;
                    reply.writeInt(int5);
                    return true;
                case TRANSACTION_getKeyRecentState:
                    data.enforceInterface(DESCRIPTOR);
                    boolean bool7 = getKeyRecentState();
                    reply.writeNoException();
                    reply.writeInt(bool7 ? 1 : 0);
                    return true;
                case TRANSACTION_setKeyRecentState:
                    data.enforceInterface(DESCRIPTOR);
                    setKeyRecentState(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getKeyHomeState:
                    data.enforceInterface(DESCRIPTOR);
                    boolean bool8 = getKeyHomeState();
                    reply.writeNoException();
                    reply.writeInt(bool8 ? 1 : 0);
                    return true;
                case TRANSACTION_setKeyHomeState:
                    data.enforceInterface(DESCRIPTOR);
                    setKeyHomeState(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getKeyPowerState:
                    data.enforceInterface(DESCRIPTOR);
                    boolean bool9 = getKeyPowerState();
                    reply.writeNoException();
                    reply.writeInt(bool9 ? 1 : 0);
                    return true;
                case TRANSACTION_setKeyPowerState:
                    data.enforceInterface(DESCRIPTOR);
                    setKeyPowerState(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getPowerLedRedState:
                    data.enforceInterface(DESCRIPTOR);
                    boolean bool10 = getPowerLedRedState();
                    reply.writeNoException();
                    reply.writeInt(bool10 ? 1 : 0);
                    return true;
                case TRANSACTION_setPowerLedRedState:
                    data.enforceInterface(DESCRIPTOR);
                    setPowerLedRedState(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getPowerLedGreenState:
                    data.enforceInterface(DESCRIPTOR);
                    boolean bool11 = getPowerLedGreenState();
                    reply.writeNoException();
                    reply.writeInt(bool11 ? 1 : 0);
                    return true;
                case TRANSACTION_setPowerLedGreenState:
                    data.enforceInterface(DESCRIPTOR);
                    setPowerLedGreenState(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                // The string is written as returned, including null, which the Proxy's readString
                // gives back as null.
                case TRANSACTION_getIMEI:
                    data.enforceInterface(DESCRIPTOR);
                    str = getIMEI();
                    reply.writeNoException();
                    reply.writeString(str);
                    return true;
                case TRANSACTION_getMEID:
                    data.enforceInterface(DESCRIPTOR);
                    str = getMEID();
                    reply.writeNoException();
                    reply.writeString(str);
                    return true;
                // A void call still writes the success header, so the Proxy's readException can
                // tell success from a reported exception.
                case TRANSACTION_setK21PowerUp:
                    data.enforceInterface(DESCRIPTOR);
                    setK21PowerUp(data.readInt() != 0);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_getK21PowerUpState:
                    data.enforceInterface(DESCRIPTOR);
                    boolean bool12 = getK21PowerUpState();
                    reply.writeNoException();
                    reply.writeInt(bool12 ? 1 : 0);
                    return true;
                case TRANSACTION_getK21SecurityStatus:
                    data.enforceInterface(DESCRIPTOR);
                    boolean bool13 = getK21SecurityStatus();
                    reply.writeNoException();
                    reply.writeInt(bool13 ? 1 : 0);
                    return true;
                case TRANSACTION_wakeUpK21:
                    data.enforceInterface(DESCRIPTOR);
                    boolean bool14 = wakeUpK21();
                    reply.writeNoException();
                    reply.writeInt(bool14 ? 1 : 0);
                    return true;
                case TRANSACTION_resetSecIC:
                    data.enforceInterface(DESCRIPTOR);
                    boolean bool15 = resetSecIC();
                    reply.writeNoException();
                    reply.writeInt(bool15 ? 1 : 0);
                    return true;
                case TRANSACTION_resetSecICWithoutVoltage:
                    data.enforceInterface(DESCRIPTOR);
                    boolean bool16 = resetSecICWithoutVoltage();
                    reply.writeNoException();
                    reply.writeInt(bool16 ? 1 : 0);
                    return true;
                case TRANSACTION_getK21CommandService:
                    data.enforceInterface(DESCRIPTOR);
                    commandTransfer = getK21CommandService();
                    reply.writeNoException();
                    // Only a non-null object has a binder to take; otherwise binder keeps its
                    // initial null and a null binder is written.
                    if (commandTransfer != null)
                        binder = commandTransfer.asBinder();
                    reply.writeStrongBinder(binder);
                    return true;
                case TRANSACTION_getK21PinpadService:
                    data.enforceInterface(DESCRIPTOR);
                    pinPad = getK21PinpadService();
                    reply.writeNoException();
                    // Same null handling as the command service case: a missing pinpad object is
                    // sent as a null binder.
                    if (pinPad !=null)
                        binder = pinPad.asBinder();
                    reply.writeStrongBinder(binder);
                    return true;
                case TRANSACTION_getK21Operator:
                    data.enforceInterface(DESCRIPTOR);
                    operator = getK21Operator();
                    reply.writeNoException();
                    // A null operator object leaves binder null, so the client receives a null
                    // binder.
                    if (operator != null)
                        binder = operator.asBinder();
                    reply.writeStrongBinder(binder);
                    return true;
                case TRANSACTION_getMtdaPosService:
                    data.enforceInterface(DESCRIPTOR);
                    posService = getMtdaPosService();
                    reply.writeNoException();
                    // Like the three cases above, asBinder is called only on a non-null service
                    // object.
                    if (posService != null)
                        binder = posService.asBinder();
                    reply.writeStrongBinder(binder);
                    return true;
                case TRANSACTION_getSmartPosApi:
                    data.enforceInterface(DESCRIPTOR);
                    // The implementation already returns an IBinder, so it is written directly
                    // with no asBinder step, and null goes out as a null binder.
                    binder = getSmartPosApi();
                    reply.writeNoException();
                    reply.writeStrongBinder(binder);
                    return true;
            }
        }

        private static class Proxy  implements SoSDKManager {
            /**
             * The binder passed to asInterface; every request goes through its transact.
             */
            private IBinder mRemote;

            Proxy(IBinder obj){
                this.mRemote = obj;
            }

            @Override
            public IBinder asBinder() {
                // Returns the remote binder rather than this, so handing a Proxy onward passes
                // along the original service binder.
                return mRemote;
            }

            @Override
            public String getSoSDKApiVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String str = null;
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean bool = mRemote.transact(Stub.TRANSACTION_getSoSDKApiVersion, data, reply, 0);
                    // transact returns false when the serving onTransact did not handle the code.
                    // Only then, and only if a default implementation is registered, is the call
                    // redirected to it; with none registered the method carries on and reads the
                    // reply as usual.
                    if((!bool)&&(Stub.getDefaultImpl()!= null)){
                        return Stub.getDefaultImpl().getSoSDKApiVersion();
                    }
                    // readException must come first because onTransact writes the header before
                    // the value.
                    reply.readException();
                    str = reply.readString();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return str;
            }

            @Override
            public boolean getStatusbarState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean res =false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean bool = mRemote.transact(Stub.TRANSACTION_getStatusbarState, data, reply, 0);
                    if((!bool) &&(Stub.getDefaultImpl() != null)){
                        return Stub.getDefaultImpl().getStatusbarState();
                    }
                    reply.readException();
                    // res is reset to false after readException and raised only on a non-zero int;
                    // a reply int of 1 gives true and 0 gives false.
                    res = false;
                    if (reply.readInt() != 0) {
                        res = true;
                    }
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public void setStatusbarState(boolean enable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The flag is written as 1 or 0, matching the readInt() != 0 decode in
                    // onTransact.
                    data.writeInt((enable) ? 1 : 0);
                    boolean bool = mRemote.transact(Stub.TRANSACTION_setStatusbarState, data, reply, 0);
                    if ((!bool) && (Stub.getDefaultImpl() != null)) {
                        // The default implementation is called for its effect and the method
                        // returns, while the finally block still recycles both Parcels.
                        Stub.getDefaultImpl().setStatusbarState(enable);
                        return;
                    }
                    // Nothing else is read for a void call; readException only rethrows an
                    // exception reported by the service.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int setK21UsingTP(boolean disable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int res = 0 ;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt((disable)?1:0);
                    boolean bool = mRemote.transact(Stub.TRANSACTION_setK21UsingTP, data, reply,0);
                    if((!bool) && (Stub.getDefaultImpl() != null)){
                        return Stub.getDefaultImpl().setK21UsingTP(disable);
                    }
                    reply.readException();
                    // Read as a raw int exactly as the service wrote it, with no range check.
                    res = reply.readInt();

                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public boolean getK21UsingTPState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean res = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean bool = mRemote.transact(Stub.TRANSACTION_getK21UsingTPState, data, reply,0);
                    if((!bool) && (Stub.getDefaultImpl() != null)){
                        return Stub.getDefaultImpl().getK21UsingTPState();
                    }
                    reply.readException();
                    res =false;
                    // Same decode as the other boolean getters: any non-zero reply int gives true.
                    if (reply.readInt() != 0)
                        res = true;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public boolean getKeyRecentState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean res = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean bool = mRemote.transact(Stub.TRANSACTION_getKeyRecentState, data, reply,0);
                    if((!bool) && (Stub.getDefaultImpl() != null)){
                        return Stub.getDefaultImpl().getKeyRecentState();
                    }
                    // If the service reported an exception, readException throws before readInt
                    // runs, and the finally block still recycles both Parcels.
                    reply.readException();
                    res =false;
                    if (reply.readInt() != 0)
                        res = true;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public void setKeyRecentState(boolean enable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt((enable)?1:0);
                    boolean bool = mRemote.transact(Stub.TRANSACTION_setKeyRecentState, data, reply,0);
                    if((!bool) && (Stub.getDefaultImpl() != null)){
                        // The argument is passed unchanged to the default implementation, so the
                        // fallback sees the same flag the service would have received.
                        Stub.getDefaultImpl().setKeyRecentState(enable);
                        return;
                    }
                    reply.readException();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean getKeyHomeState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean res =false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean bool = mRemote.transact(Stub.TRANSACTION_getKeyHomeState, data, reply, 0);
                    if ((!bool) && (Stub.getDefaultImpl() != null)) {
                        // On this path the default implementation's result is returned directly
                        // and res is never used.
                        return Stub.getDefaultImpl().getKeyHomeState();
                    }
                    reply.readException();
                    res =false;
                    if (reply.readInt() != 0)
                        res =true;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;

            }

            @Override
            public void setKeyHomeState(boolean enable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // data holds the token followed by one int, and onTransact reads them in that
                    // same order.
                    data.writeInt((enable) ? 1 : 0);
                    boolean bool = mRemote.transact(Stub.TRANSACTION_setKeyHomeState, data, reply, 0);
                    if ((!bool) && (Stub.getDefaultImpl() != null)) {
                        Stub.getDefaultImpl().setKeyHomeState(enable);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean getKeyPowerState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean res =false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean bool = mRemote.transact(Stub.TRANSACTION_getKeyPowerState, data, reply, 0);
                    if ((!bool) && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().getKeyPowerState();
                    }
                    reply.readException();
                    res =false;
                    if (reply.readInt() != 0)
                        res =true;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public void setKeyPowerState(boolean enable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt((enable) ? 1 : 0);
                    boolean bool = mRemote.transact(Stub.TRANSACTION_setKeyPowerState, data, reply, 0);
                    if ((!bool) && (Stub.getDefaultImpl() != null)) {
                        Stub.getDefaultImpl().setKeyPowerState(enable);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean getPowerLedRedState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean res = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean bool = mRemote.transact(Stub.TRANSACTION_getPowerLedRedState, data, reply, 0);
                    if ((!bool) && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().getPowerLedRedState();
                    }
                    reply.readException();
                    res = false;
                    if (reply.readInt() != 0)
                        res = true;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public void setPowerLedRedState(boolean enable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt((enable) ? 1 : 0);
                    boolean bool = mRemote.transact(Stub.TRANSACTION_setPowerLedRedState, data, reply, 0);
                    if ((!bool) && (Stub.getDefaultImpl() != null)) {
                        Stub.getDefaultImpl().setPowerLedRedState(enable);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean getPowerLedGreenState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean res = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean bool = mRemote.transact(Stub.TRANSACTION_getPowerLedGreenState, data, reply, 0);
                    if ((!bool) && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().getPowerLedGreenState();
                    }
                    reply.readException();
                    res = false;
                    if (reply.readInt() != 0)
                        res = true;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public void setPowerLedGreenState(boolean enable) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt((enable) ? 1 : 0);
                    boolean bool = mRemote.transact(Stub.TRANSACTION_setPowerLedGreenState, data, reply, 0);
                    if ((!bool) && (Stub.getDefaultImpl() != null)) {
                        Stub.getDefaultImpl().setPowerLedGreenState(enable);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public String getIMEI() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String str= null;
                try{
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean bool = mRemote.transact(Stub.TRANSACTION_getIMEI, data, reply, 0);
                    if((!bool) && (Stub.getDefaultImpl() != null)){
                        return Stub.getDefaultImpl().getIMEI();
                    }
                    reply.readException();
                    // The reply string is returned as read, null included; no format check happens
                    // on this side.
                    str = reply.readString();

                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return str;
            }

            @Override
            public String getMEID() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String str = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean bool = mRemote.transact(Stub.TRANSACTION_getMEID, data, reply, 0);
                    if ((!bool) && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().getMEID();
                    }
                    reply.readException();
                    // Same string path as getIMEI, under code 17.
                    str = reply.readString();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return str;
            }

            @Override
            public void setK21PowerUp(boolean powerOn) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt((powerOn) ? 1 : 0);
                    boolean bool = mRemote.transact(Stub.TRANSACTION_setK21PowerUp, data, reply, 0);
                    if ((!bool) && (Stub.getDefaultImpl() != null)) {
                        Stub.getDefaultImpl().setK21PowerUp(powerOn);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean getK21PowerUpState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean res = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean bool = mRemote.transact(Stub.TRANSACTION_getK21PowerUpState, data, reply, 0);
                    if ((!bool) && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().getK21PowerUpState();
                    }
                    reply.readException();
                    res = false;
                    if (reply.readInt() != 0)
                        res = true;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public boolean getK21SecurityStatus() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean res = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean bool = mRemote.transact(Stub.TRANSACTION_getK21SecurityStatus, data, reply, 0);
                    if ((!bool) && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().getK21SecurityStatus();
                    }
                    reply.readException();
                    res = false;
                    if (reply.readInt() != 0)
                        res = true;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public boolean wakeUpK21() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean res = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean bool = mRemote.transact(Stub.TRANSACTION_wakeUpK21, data, reply, 0);
                    if ((!bool) && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().wakeUpK21();
                    }
                    reply.readException();
                    res = false;
                    if (reply.readInt() != 0)
                        res = true;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public boolean resetSecIC() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean res = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Uses code 22, distinct from resetSecICWithoutVoltage's 23, although both
                    // requests carry only the token.
                    boolean bool = mRemote.transact(Stub.TRANSACTION_resetSecIC, data, reply, 0);
                    if ((!bool) && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().resetSecIC();
                    }
                    reply.readException();
                    res = false;
                    if (reply.readInt() != 0)
                        res = true;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public boolean resetSecICWithoutVoltage() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                boolean res = false;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean bool = mRemote.transact(Stub.TRANSACTION_resetSecICWithoutVoltage, data, reply, 0);
                    if ((!bool) && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().resetSecICWithoutVoltage();
                    }
                    reply.readException();
                    res = false;
                    if (reply.readInt() != 0)
                        res = true;
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public CommandTransfer getK21CommandService() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                CommandTransfer res = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean bool = mRemote.transact(Stub.TRANSACTION_getK21CommandService, data, reply, 0);
                    if ((!bool) && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().getK21CommandService();
                    }
                    reply.readException();
                    // The reply carries a binder, which CommandTransfer.Stub.asInterface turns
                    // into the typed interface returned to the caller.
                    res = CommandTransfer.Stub.asInterface(reply.readStrongBinder());
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public PinPad getK21PinpadService() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                PinPad res = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean bool = mRemote.transact(Stub.TRANSACTION_getK21PinpadService, data, reply, 0);
                    if ((!bool) && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().getK21PinpadService();
                    }
                    reply.readException();
                    // Same pattern as getK21CommandService, converted through PinPad.Stub instead.
                    res = PinPad.Stub.asInterface(reply.readStrongBinder());
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public PreferenceStore getK21Operator() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                PreferenceStore res =null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean bool = mRemote.transact(Stub.TRANSACTION_getK21Operator, data, reply, 0);
                    if ((!bool) && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().getK21Operator();
                    }
                    reply.readException();
                    // Converted through PreferenceStore.Stub, the type the interface declares for
                    // this method.
                    res = PreferenceStore.Stub.asInterface(reply.readStrongBinder());
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public MtdaPosService getMtdaPosService() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                MtdaPosService res = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean bool = mRemote.transact(Stub.TRANSACTION_getMtdaPosService, data, reply, 0);
                    if ((!bool) && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().getMtdaPosService();
                    }
                    reply.readException();
                    // Converted through MtdaPosService.Stub after the exception header has been
                    // checked.
                    res = MtdaPosService.Stub.asInterface(reply.readStrongBinder());
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return res;
            }

            @Override
            public IBinder getSmartPosApi() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                IBinder binder = null;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    boolean bool = mRemote.transact(Stub.TRANSACTION_getSmartPosApi, data, reply, 0);
                    if ((!bool) && (Stub.getDefaultImpl() != null)) {
                        return Stub.getDefaultImpl().getSmartPosApi();
                    }
                    reply.readException();
                    // Returned with no wrapping, matching the raw binder write in onTransact.
                    binder = reply.readStrongBinder();
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
                return binder;
            }

            /**
             * Process-wide fallback shared by every Proxy instance; Stub.setDefaultImpl sets it
             * and Stub.getDefaultImpl reads it.
             */
            static public SoSDKManager sDefaultImpl;
        }

        /**
         * Allows a single registration. Once the slot is filled, any further call throws
         * IllegalStateException, even one passing null. A first call with null stores nothing and
         * returns false, so a later call can still register.
         */
        public static boolean setDefaultImpl(SoSDKManager paramSoSDKManager) {
            if (Proxy.sDefaultImpl != null)
                throw new IllegalStateException("setDefaultImpl() called twice");
            if (paramSoSDKManager != null) {
                Proxy.sDefaultImpl = paramSoSDKManager;
                return true;
            }
            return false;
        }

        /**
         * Returns null until a non-null implementation has been registered through setDefaultImpl.
         */
        public static SoSDKManager getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation: each getter returns null, false or 0, each setter does nothing, and
     * asBinder returns null because no Binder backs it. It can be passed to setDefaultImpl, in
     * which case a Proxy fallback yields these neutral values.
     */
    class Default implements SoSDKManager {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public String getIMEI() throws RemoteException {
            return null;
        }

        @Override
        public CommandTransfer getK21CommandService() throws RemoteException {
            return null;
        }

        @Override
        public PreferenceStore getK21Operator() throws RemoteException {
            return null;
        }

        @Override
        public PinPad getK21PinpadService() throws RemoteException {
            return null;
        }

        @Override
        public boolean getK21PowerUpState() throws RemoteException {
            return false;
        }

        @Override
        public boolean getK21SecurityStatus() throws RemoteException {
            return false;
        }

        @Override
        public boolean getK21UsingTPState() throws RemoteException {
            return false;
        }

        @Override
        public boolean getKeyHomeState() throws RemoteException {
            return false;
        }

        @Override
        public boolean getKeyPowerState() throws RemoteException {
            return false;
        }

        @Override
        public boolean getKeyRecentState() throws RemoteException {
            return false;
        }

        @Override
        public String getMEID() throws RemoteException {
            return null;
        }

        @Override
        public MtdaPosService getMtdaPosService() throws RemoteException {
            return null;
        }

        @Override
        public boolean getPowerLedGreenState() throws RemoteException {
            return false;
        }

        @Override
        public boolean getPowerLedRedState() throws RemoteException {
            return false;
        }

        @Override
        public IBinder getSmartPosApi() throws RemoteException {
            return null;
        }

        @Override
        public String getSoSDKApiVersion() throws RemoteException {
            return null;
        }

        @Override
        public boolean getStatusbarState() throws RemoteException {
            return false;
        }

        @Override
        public boolean resetSecIC() throws RemoteException {
            return false;
        }

        @Override
        public boolean resetSecICWithoutVoltage() throws RemoteException {
            return false;
        }

        @Override
        public void setK21PowerUp(boolean powerOn) throws RemoteException {}

        /**
         * Returns 0, the same value the Proxy yields when the service writes a zero reply int.
         */
        @Override
        public int setK21UsingTP(boolean disable) throws RemoteException {
            return 0;
        }

        @Override
        public void setKeyHomeState(boolean enable) throws RemoteException {}

        @Override
        public void setKeyPowerState(boolean enable) throws RemoteException {}

        @Override
        public void setKeyRecentState(boolean enable) throws RemoteException {}

        @Override
        public void setPowerLedGreenState(boolean enable) throws RemoteException {}

        @Override
        public void setPowerLedRedState(boolean enable) throws RemoteException {}

        @Override
        public void setStatusbarState(boolean enable) throws RemoteException {}

        @Override
        public boolean wakeUpK21() throws RemoteException {
            return false;
        }
    }
}
