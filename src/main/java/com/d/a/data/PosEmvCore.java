/*
 * Defines the remote-call contract for an EMV card-processing service, together with both ends of
 * its Binder wire protocol. A client turns an IBinder into a PosEmvCore with Stub.asInterface and
 * gets either a local implementation or a Proxy. The Proxy packs each call's arguments into a
 * Parcel, sends it under a numbered transaction code and unpacks the reply. On the service side,
 * Stub.onTransact reads the same layout back, calls the matching abstract method and writes the
 * result. Neither side tags its fields, so both must agree on every code number and on the exact
 * order of values. Bundle out-parameters travel only in the reply and are copied into the caller's
 * Bundle.
 */
package com.d.a.data;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Every method throws RemoteException because any call may cross a process boundary. The int
 * results are status codes whose meaning belongs to the implementing service, and getErrorText and
 * getDescription turn a code into text.
 */
public interface PosEmvCore extends IInterface {
    /**
     * Interface token written at the start of every request and checked by enforceInterface on
     * receipt, so client and service must hold the identical string or every call is rejected.
     * asInterface also uses it as the key when asking a binder for a local implementation.
     */
    static final String DESCRIPTOR = "com.pos.sdk.emvcore.IPosEmvCore";

    /**
     * Transaction code 1. The aid is marshalled through its own writeToParcel behind a null
     * marker, so a null aid reaches the service as null instead of failing on the client.
     */
    int loadAid(EmvAid2 aid) throws RemoteException;

    /**
     * Transaction code 2; input-only bundle, int status back.
     */
    int setParams(Bundle params) throws RemoteException;

    /**
     * Transaction code 3. Through the proxy the returned list is a new ArrayList rebuilt from the
     * reply, and it is null when the service returned null.
     */
    List<EmvAid2> listAids(Bundle options) throws RemoteException;

    /**
     * Transaction code 4; sends one EmvData by value and returns a status.
     */
    int loadCapk(EmvData capk) throws RemoteException;

    /**
     * Transaction code 5; input-only bundle, int status back.
     */
    int setTerminalConfig(Bundle params) throws RemoteException;

    /**
     * Transaction code 6; returns a list rebuilt on the client with EmvData.CREATOR.
     */
    List<EmvData> listCapks(Bundle options) throws RemoteException;

    /**
     * Transaction code 7; sends one ByteArrayPair by value.
     */
    int loadKey(ByteArrayPair key) throws RemoteException;

    /**
     * Transaction code 8; input-only bundle, int status back.
     */
    int processCard(Bundle params) throws RemoteException;

    /**
     * Transaction code 9; the list of ByteArrayPair comes back in the same typed-list layout as
     * listAids.
     */
    List<ByteArrayPair> listKeys(Bundle params) throws RemoteException;

    /**
     * Transaction code 10; sends one ByteArrayWithFlag by value.
     */
    int loadAppParam(ByteArrayWithFlag param) throws RemoteException;

    /**
     * Transaction code 11; input-only bundle, int status back.
     */
    int loadPinKey(Bundle params) throws RemoteException;

    /**
     * Transaction code 12; returns a list rebuilt on the client with ByteArrayWithFlag.CREATOR.
     */
    List<ByteArrayWithFlag> listAppParams(Bundle params) throws RemoteException;

    /**
     * Transaction code 13. The int is sent before the bundle, and both ends depend on that order.
     */
    int configure(int type, Bundle params) throws RemoteException;

    /**
     * Transaction code 14. outData is output-only: its current entries are never sent, and through
     * the proxy its contents are replaced by the bundle in the reply, so it must not be null.
     */
    int queryData(int key, Bundle outData) throws RemoteException;

    /**
     * Transaction code 15; same output-only bundle contract as queryData, keyed by option instead
     * of key.
     */
    int readCardData(int option, Bundle outData) throws RemoteException;

    /**
     * Transaction code 16. Here the bundle is input: it is sent in the request, and only a status
     * comes back.
     */
    int writeData(int option, Bundle data) throws RemoteException;

    /**
     * Transaction code 17. The bundle is output-only like queryData's, so changes the caller made
     * to it beforehand never reach the service.
     */
    int readData(int option, Bundle data) throws RemoteException;

    /**
     * Transaction code 18; input-only bundle, int status back.
     */
    int checkCard(Bundle options) throws RemoteException;

    /**
     * Transaction code 19; input-only bundle, int status back.
     */
    int selectApp(Bundle params) throws RemoteException;

    /**
     * Transaction code 20; input-only bundle, int status back.
     */
    int setAmount(Bundle params) throws RemoteException;

    /**
     * Transaction code 21; input-only bundle, int status back.
     */
    int setCurrency(Bundle params) throws RemoteException;

    /**
     * Transaction code 22; input-only bundle, int status back.
     */
    int setPin(Bundle params) throws RemoteException;

    /**
     * Transaction code 23; input-only bundle, int status back.
     */
    int verifyCert(Bundle params) throws RemoteException;

    /**
     * Transaction code 24; input-only bundle, int status back.
     */
    int generateArqc(Bundle params) throws RemoteException;

    /**
     * Transaction code 25. The request holds nothing but the token, and the result arrives as a
     * status plus the filled outParams.
     */
    int getTransactionResult(Bundle outParams) throws RemoteException;

    /**
     * Transaction code 26; the string may be null if the service wrote null.
     */
    String getErrorText(int errorCode) throws RemoteException;

    /**
     * Transaction code 27; same int-in, string-out shape as getErrorText.
     */
    String getDescription(int errNo) throws RemoteException;

    /**
     * Transaction code 28. The listener is sent as a binder reference, not copied, so the service
     * can call back into the client's process through it.
     */
    int startProcess(Bundle params, IPosEmvCoreListener listener) throws RemoteException;

    /**
     * Transaction code 29; sends no arguments at all.
     */
    int getVersion() throws RemoteException;

    /**
     * Transaction code 30. Although it returns nothing, it is sent as a blocking call, so the
     * caller waits for the service to finish and sees any exception it raises.
     */
    void abort(int reason) throws RemoteException;

    /**
     * Transaction code 31; input-only bundle, no return value, still a blocking call.
     */
    void setEmvParams(Bundle params) throws RemoteException;

    /**
     * Transaction code 32; input-only bundle, no return value.
     */
    void setLogLevel(Bundle params) throws RemoteException;

    /**
     * Transaction code 33; input-only bundle, no return value.
     */
    void reset(Bundle param) throws RemoteException;

    /**
     * Service-side base class. A service extends Stub, implements the abstract methods and hands
     * the Stub out as its IBinder, and each incoming call arrives in onTransact.
     */
    abstract class Stub extends Binder implements PosEmvCore {
        /**
         * Returns the fallback every Proxy method uses when transact reports that the remote side
         * did not handle a code; it is null until Proxy.sDefaultImpl is assigned, and while null
         * the proxy reads the reply as usual.
         */
        public static PosEmvCore getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        /**
         * Null in gives null out. A local PosEmvCore registered on the binder under DESCRIPTOR is
         * returned as is, with no parceling; anything else is wrapped in a new Proxy.
         */
        public static PosEmvCore asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface yields an object only when one was attached to this very binder
            // under DESCRIPTOR, which is the in-process case; a binder for another process yields
            // null here.
            IInterface iinterface = obj.queryLocalInterface(DESCRIPTOR);
            // A local object registered under the same descriptor that is not a PosEmvCore fails
            // the instanceof test and falls through to a Proxy rather than causing a
            // ClassCastException.
            if (iinterface != null && iinterface instanceof PosEmvCore) {
                return (PosEmvCore) iinterface;
            }
            // A new Proxy is made on each call. A proxy keeps only the binder, so several proxies
            // wrapping the same binder behave alike.
            return new Proxy(obj);
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1: {
                    // enforceInterface consumes the token the proxy wrote first and throws
                    // SecurityException on a mismatch, so a request meant for another interface is
                    // rejected before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    EmvAid2 arg0;
                    // A leading int tells whether a parcelable follows: 0 means the client passed
                    // null, any other value means the object's fields come next. Example:
                    // loadAid(aid) sends the token, 1, then aid's fields, while loadAid(null)
                    // sends only the token and 0.
                    if (data.readInt() != 0) {
                        arg0 = EmvAid2.CREATOR.createFromParcel(data);
                    } else {
                        arg0 = null;
                    }
                    int result = this.loadAid(arg0);
                    // writeNoException has to come before the result because the proxy calls
                    // readException before readInt. In the other order the client would read the
                    // status as an exception header.
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 2: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle arg0;
                    if (data.readInt() != 0) {
                        // Bundles use the same null-marker convention as the custom parcelables,
                        // so every implementation taking a Bundle can receive null.
                        arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        arg0 = null;
                    }
                    int result = this.setParams(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 3: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle arg0;
                    if (data.readInt() != 0) {
                        arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        arg0 = null;
                    }
                    // The service's list is written as it is returned, null included.
                    List<EmvAid2> aids = this.listAids(arg0);
                    reply.writeNoException();
                    // writeTypedList writes the element count and then each element behind its own
                    // null marker. A null list is written as a count of -1, which the proxy's
                    // createTypedArrayList turns back into null.
                    reply.writeTypedList(aids);
                    return true;
                }
                case 4: {
                    data.enforceInterface(DESCRIPTOR);
                    EmvData arg0;
                    if (data.readInt() != 0) {
                        arg0 = EmvData.CREATOR.createFromParcel(data);
                    } else {
                        arg0 = null;
                    }
                    // loadCapk follows the same single-parcelable, int-result shape as case 1.
                    int result = this.loadCapk(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 5: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle arg0;
                    if (data.readInt() != 0) {
                        arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        arg0 = null;
                    }
                    int result = this.setTerminalConfig(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 6: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle arg0;
                    if (data.readInt() != 0) {
                        arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        arg0 = null;
                    }
                    // Same typed-list reply layout as case 3; the client rebuilds the elements
                    // with EmvData.CREATOR.
                    List<EmvData> list = this.listCapks(arg0);
                    reply.writeNoException();
                    reply.writeTypedList(list);
                    return true;
                }
                case 7: {
                    data.enforceInterface(DESCRIPTOR);
                    ByteArrayPair arg0;
                    if (data.readInt() != 0) {
                        arg0 = ByteArrayPair.CREATOR.createFromParcel(data);
                    } else {
                        arg0 = null;
                    }
                    // The ByteArrayPair is rebuilt from its own CREATOR, so its field layout must
                    // match what its writeToParcel produced on the client.
                    int result = this.loadKey(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 8: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle arg0;
                    if (data.readInt() != 0) {
                        arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        arg0 = null;
                    }
                    int result = this.processCard(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 9: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle arg0;
                    if (data.readInt() != 0) {
                        arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        arg0 = null;
                    }
                    // Typed-list reply for ByteArrayPair elements, read by the proxy with
                    // ByteArrayPair.CREATOR.
                    List<ByteArrayPair> list = this.listKeys(arg0);
                    reply.writeNoException();
                    reply.writeTypedList(list);
                    return true;
                }
                case 10: {
                    data.enforceInterface(DESCRIPTOR);
                    ByteArrayWithFlag arg0;
                    if (data.readInt() != 0) {
                        arg0 = ByteArrayWithFlag.CREATOR.createFromParcel(data);
                    } else {
                        arg0 = null;
                    }
                    // Single ByteArrayWithFlag argument, int status back, like cases 1, 4 and 7.
                    int result = this.loadAppParam(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 11: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle arg0;
                    if (data.readInt() != 0) {
                        arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        arg0 = null;
                    }
                    int result = this.loadPinKey(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 12: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle arg0;
                    if (data.readInt() != 0) {
                        arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        arg0 = null;
                    }
                    // Typed-list reply for ByteArrayWithFlag elements.
                    List<ByteArrayWithFlag> list = this.listAppParams(arg0);
                    reply.writeNoException();
                    reply.writeTypedList(list);
                    return true;
                }
                case 13: {
                    data.enforceInterface(DESCRIPTOR);
                    // The plain int is read before the bundle marker because configure's proxy
                    // writes type first. Reading them in the other order would misalign every
                    // field that follows.
                    int arg0 = data.readInt();
                    Bundle arg1;
                    if (data.readInt() != 0) {
                        arg1 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        arg1 = null;
                    }
                    int result = this.configure(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 14: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    // No bundle is read from the request for this code because the proxy never
                    // sends outData. The service therefore always starts from a fresh, empty
                    // Bundle and fills it.
                    Bundle arg1 = new Bundle();
                    int result = this.queryData(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    // The reply holds the status, then a marker, then the bundle. The marker is
                    // always 1 here since arg1 is never null, but the proxy still checks it before
                    // reading.
                    reply.writeInt(1);
                    // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the bundle as a
                    // return value rather than an argument.
                    arg1.writeToParcel(reply, 1);
                    return true;
                }
                case 15: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    Bundle arg1 = new Bundle();
                    // Same out-bundle shape as code 14: an option comes in, and a status plus the
                    // filled bundle go out.
                    int result = this.readCardData(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeInt(1);
                    arg1.writeToParcel(reply, 1);
                    return true;
                }
                case 16: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    Bundle arg1;
                    // Unlike code 17, this code carries the bundle in the request and returns only
                    // a status, so changes the service makes to arg1 stay on the service side.
                    if (data.readInt() != 0) {
                        arg1 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        arg1 = null;
                    }
                    int result = this.writeData(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 17: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    // readData receives a fresh bundle exactly like queryData, whatever the
                    // client's bundle held.
                    Bundle arg1 = new Bundle();
                    int result = this.readData(arg0, arg1);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeInt(1);
                    // The bundle follows the status and a marker of 1, in the order the proxy's
                    // readData expects.
                    arg1.writeToParcel(reply, 1);
                    return true;
                }
                // This and the next six codes, 18 to 24, share one shape: one optional bundle in
                // and one int status out.
                case 18: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle arg0;
                    if (data.readInt() != 0) {
                        arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        arg0 = null;
                    }
                    int result = this.checkCard(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 19: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle arg0;
                    if (data.readInt() != 0) {
                        arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        arg0 = null;
                    }
                    // The bundle may be null when the client passed null, as in every case of this
                    // shape.
                    int result = this.selectApp(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 20: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle arg0;
                    if (data.readInt() != 0) {
                        arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        arg0 = null;
                    }
                    int result = this.setAmount(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 21: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle arg0;
                    if (data.readInt() != 0) {
                        arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        arg0 = null;
                    }
                    // Same bundle-in, status-out shape as codes 18 to 20.
                    int result = this.setCurrency(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 22: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle arg0;
                    if (data.readInt() != 0) {
                        arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        arg0 = null;
                    }
                    int result = this.setPin(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 23: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle arg0;
                    if (data.readInt() != 0) {
                        arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        arg0 = null;
                    }
                    // Same bundle-in, status-out shape.
                    int result = this.verifyCert(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 24: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle arg0;
                    if (data.readInt() != 0) {
                        arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        arg0 = null;
                    }
                    // Last code of the bundle-in, status-out group.
                    int result = this.generateArqc(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 25: {
                    data.enforceInterface(DESCRIPTOR);
                    // Code 25 reads nothing after the token, because getTransactionResult's proxy
                    // sends no arguments.
                    Bundle arg0 = new Bundle();
                    int result = this.getTransactionResult(arg0);
                    reply.writeNoException();
                    reply.writeInt(result);
                    reply.writeInt(1);
                    // The filled bundle is written with the return-value flag, after the status
                    // and the marker, for the proxy to copy into the caller's outParams.
                    arg0.writeToParcel(reply, 1);
                    return true;
                }
                case 26: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    String result = this.getErrorText(arg0);
                    reply.writeNoException();
                    // writeString accepts null, so a service with no text for a code passes null
                    // through to the client.
                    reply.writeString(result);
                    return true;
                }
                case 27: {
                    data.enforceInterface(DESCRIPTOR);
                    int arg0 = data.readInt();
                    // Same string-reply layout as code 26.
                    String result = this.getDescription(arg0);
                    reply.writeNoException();
                    reply.writeString(result);
                    return true;
                }
                case 28: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle arg0;
                    if (data.readInt() != 0) {
                        arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        arg0 = null;
                    }
                    // readStrongBinder yields the binder the client attached for its listener, or
                    // null if the client sent none. IPosEmvCoreListener.Stub.asInterface wraps it
                    // so the service can invoke the listener in the client's process.
                    int result = this.startProcess(arg0, IPosEmvCoreListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 29: {
                    data.enforceInterface(DESCRIPTOR);
                    // Code 29 has no arguments, so only the token is checked before the call.
                    int result = this.getVersion();
                    reply.writeNoException();
                    reply.writeInt(result);
                    return true;
                }
                case 30: {
                    data.enforceInterface(DESCRIPTOR);
                    // abort and the three codes after it return nothing, so the reply holds only
                    // the no-exception header. The client still waits for it because the proxy
                    // sends with flags 0.
                    int arg0 = data.readInt();
                    this.abort(arg0);
                    reply.writeNoException();
                    return true;
                }
                case 31: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle arg0;
                    if (data.readInt() != 0) {
                        arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        arg0 = null;
                    }
                    // The bundle may be null, as with every optional bundle in this switch.
                    this.setEmvParams(arg0);
                    reply.writeNoException();
                    return true;
                }
                case 32: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle arg0;
                    if (data.readInt() != 0) {
                        arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        arg0 = null;
                    }
                    // Same shape as code 31: optional bundle in, header-only reply.
                    this.setLogLevel(arg0);
                    reply.writeNoException();
                    return true;
                }
                case 33: {
                    data.enforceInterface(DESCRIPTOR);
                    Bundle arg0;
                    if (data.readInt() != 0) {
                        arg0 = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        arg0 = null;
                    }
                    // Same shape as codes 31 and 32.
                    this.reset(arg0);
                    reply.writeNoException();
                    return true;
                }
                // INTERFACE_TRANSACTION is Binder's standard query for a binder's descriptor.
                // Answering it lets a caller identify this service without sending a token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
            }
            // Codes this switch does not list go to Binder's default handling, which returns false
            // for codes it does not recognize; the client then sees transact return false.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client-side implementation that forwards every method over mRemote. Each method obtains
         * a request and a reply parcel, writes the token and its arguments, transacts with its
         * code, and falls back to the default implementation if transact returned false. Otherwise
         * it reads the exception header and the result, and it recycles both parcels in finally.
         */
        private static class Proxy implements PosEmvCore {
            /**
             * Static, so one fallback value applies to every proxy of this interface.
             */
            public static PosEmvCore sDefaultImpl;
            /**
             * The binder every call is sent through; it is set once at construction and returned
             * by asBinder.
             */
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returning the remote binder lets this proxy be written with writeStrongBinder
                // and still reach the same service.
                return mRemote;
            }

            @Override
            public int loadAid(EmvAid2 aid) throws RemoteException {
                // Parcels come from a shared pool. Both are handed back in finally, including on
                // the early fallback return and when an exception propagates, so neither may be
                // kept or read after the method ends.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    // The token goes first because onTransact's enforceInterface reads it before
                    // anything else.
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (aid != null) {
                        data.writeInt(1);
                        // Flag 0 marks an ordinary argument write, as opposed to the return-value
                        // flag the stub uses for out-bundles.
                        aid.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags 0 make this a blocking two-way call: the thread waits until the
                    // service has run loadAid and written its reply. A false status means the
                    // service's onTransact did not handle code 1.
                    boolean status = mRemote.transact(1, data, reply, 0);
                    // If the remote did not handle the code and a default implementation exists,
                    // the call goes there with the original argument; the reply parcel is then
                    // left unread.
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().loadAid(aid);
                    }
                    // readException rethrows any exception the service side wrote into the reply,
                    // so the result is read only after a successful call.
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int setParams(Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 2 must match case 2 in onTransact; renumbering only one side would
                    // route the call to a different method.
                    boolean status = mRemote.transact(2, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().setParams(params);
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public List<EmvAid2> listAids(Bundle options) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (options != null) {
                        data.writeInt(1);
                        options.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 3 pairs with the typed-list branch in onTransact.
                    boolean status = mRemote.transact(3, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().listAids(options);
                    }
                    reply.readException();
                    // createTypedArrayList builds a new ArrayList from the reply with
                    // EmvAid2.CREATOR and returns null if the service sent a null list. The return
                    // sits inside try, so the list is fully read before finally recycles the
                    // reply.
                    return reply.createTypedArrayList(EmvAid2.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int loadCapk(EmvData capk) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (capk != null) {
                        data.writeInt(1);
                        // The EmvData writes its own fields after the marker, and case 4 rebuilds
                        // it with EmvData.CREATOR.
                        capk.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean status = mRemote.transact(4, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().loadCapk(capk);
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int setTerminalConfig(Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 5 pairs with setTerminalConfig's case in onTransact.
                    boolean status = mRemote.transact(5, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().setTerminalConfig(params);
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public List<EmvData> listCapks(Bundle options) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (options != null) {
                        data.writeInt(1);
                        options.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean status = mRemote.transact(6, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().listCapks(options);
                    }
                    reply.readException();
                    // Same typed-list read as listAids, with EmvData elements.
                    return reply.createTypedArrayList(EmvData.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int loadKey(ByteArrayPair key) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (key != null) {
                        data.writeInt(1);
                        // The key's fields are written by ByteArrayPair itself, so their order is
                        // fixed by that class and its CREATOR.
                        key.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean status = mRemote.transact(7, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().loadKey(key);
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int processCard(Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 8 pairs with processCard's case in onTransact.
                    boolean status = mRemote.transact(8, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().processCard(params);
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public List<ByteArrayPair> listKeys(Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean status = mRemote.transact(9, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().listKeys(params);
                    }
                    reply.readException();
                    // Elements are rebuilt with ByteArrayPair.CREATOR, so the list holds new
                    // objects, not the service's instances.
                    return reply.createTypedArrayList(ByteArrayPair.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int loadAppParam(ByteArrayWithFlag param) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (param != null) {
                        data.writeInt(1);
                        param.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 10 pairs with loadAppParam's case in onTransact.
                    boolean status = mRemote.transact(10, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().loadAppParam(param);
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int loadPinKey(Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 11 pairs with loadPinKey's case in onTransact.
                    boolean status = mRemote.transact(11, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().loadPinKey(params);
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public List<ByteArrayWithFlag> listAppParams(Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean status = mRemote.transact(12, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().listAppParams(params);
                    }
                    reply.readException();
                    // Same typed-list read, with ByteArrayWithFlag elements.
                    return reply.createTypedArrayList(ByteArrayWithFlag.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int configure(int type, Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // type is written ahead of the bundle marker, matching the read order in case
                    // 13.
                    data.writeInt(type);
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    boolean status = mRemote.transact(13, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().configure(type, params);
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int queryData(int key, Bundle outData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only key is sent; whatever outData already holds is not transmitted.
                    data.writeInt(key);
                    boolean status = mRemote.transact(14, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        // The fallback receives the caller's outData directly, so a default
                        // implementation fills it in place.
                        return getDefaultImpl().queryData(key, outData);
                    }
                    reply.readException();
                    result = reply.readInt();
                    // The int after the status says whether a bundle follows. The stub in this
                    // file always writes 1, so through it outData is always read into.
                    if (reply.readInt() != 0) {
                        // readFromParcel replaces outData's contents with the bundle from the
                        // reply, which is how the result reaches the caller's own object.
                        outData.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int readCardData(int option, Bundle outData) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Only option is sent; outData is filled from the reply as in queryData.
                    data.writeInt(option);
                    boolean status = mRemote.transact(15, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().readCardData(option, outData);
                    }
                    reply.readException();
                    result = reply.readInt();
                    // Same marker check as queryData before copying into outData.
                    if (reply.readInt() != 0) {
                        outData.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int writeData(int option, Bundle data) throws RemoteException {
                // The parcel locals carry underscores because the parameter is named data, which
                // would otherwise shadow them.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(option);
                    // The caller's bundle travels in the request here, unlike readData, where it
                    // only receives the reply.
                    if (data != null) {
                        _data.writeInt(1);
                        data.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Code 16 pairs with writeData's case in onTransact.
                    boolean _status = mRemote.transact(16, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().writeData(option, data);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int readData(int option, Bundle data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only option is sent; the caller's bundle is filled afterwards and never
                    // transmitted.
                    _data.writeInt(option);
                    boolean _status = mRemote.transact(17, _data, _reply, 0);
                    if (!_status && getDefaultImpl() != null) {
                        return getDefaultImpl().readData(option, data);
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                    // The marker is checked before copying, matching the status, marker, bundle
                    // layout that case 17 writes.
                    if (_reply.readInt() != 0) {
                        // The caller's bundle, named data here, receives the service's output,
                        // replacing its previous contents.
                        data.readFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int checkCard(Bundle options) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (options != null) {
                        data.writeInt(1);
                        options.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 18 pairs with checkCard's case in onTransact.
                    boolean status = mRemote.transact(18, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().checkCard(options);
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int selectApp(Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 19 pairs with selectApp's case in onTransact.
                    boolean status = mRemote.transact(19, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().selectApp(params);
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int setAmount(Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 20 pairs with setAmount's case in onTransact.
                    boolean status = mRemote.transact(20, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().setAmount(params);
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int setCurrency(Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 21 pairs with setCurrency's case in onTransact.
                    boolean status = mRemote.transact(21, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().setCurrency(params);
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int setPin(Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 22 pairs with setPin's case in onTransact.
                    boolean status = mRemote.transact(22, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().setPin(params);
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int verifyCert(Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 23 pairs with verifyCert's case in onTransact.
                    boolean status = mRemote.transact(23, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().verifyCert(params);
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int generateArqc(Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 24 pairs with generateArqc's case in onTransact.
                    boolean status = mRemote.transact(24, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().generateArqc(params);
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int getTransactionResult(Bundle outParams) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // The request is just the interface token; outParams is never sent.
                    boolean status = mRemote.transact(25, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().getTransactionResult(outParams);
                    }
                    reply.readException();
                    result = reply.readInt();
                    if (reply.readInt() != 0) {
                        // outParams receives the service's bundle here, so it must be a non-null
                        // Bundle.
                        outParams.readFromParcel(reply);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public String getErrorText(int errorCode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errorCode);
                    boolean status = mRemote.transact(26, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().getErrorText(errorCode);
                    }
                    reply.readException();
                    // readString returns null when the service wrote null, so callers should
                    // handle a null message.
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public String getDescription(int errNo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(errNo);
                    boolean status = mRemote.transact(27, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().getDescription(errNo);
                    }
                    reply.readException();
                    // Same null-tolerant string read as getErrorText.
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int startProcess(Bundle params, IPosEmvCoreListener listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The listener travels as a binder reference, not by value. A null listener
                    // writes a null binder, which case 28 reads back as null.
                    data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    boolean status = mRemote.transact(28, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        // The fallback gets the listener object itself rather than its binder.
                        return getDefaultImpl().startProcess(params, listener);
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public int getVersion() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                int result;
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Code 29 carries no arguments; the reply holds only the header and the
                    // version int.
                    boolean status = mRemote.transact(29, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        return getDefaultImpl().getVersion();
                    }
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void abort(int reason) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(reason);
                    // Even though abort returns nothing, flags 0 keep it synchronous, so the
                    // caller blocks until the service's abort returns and any exception it raised
                    // is rethrown by readException.
                    boolean status = mRemote.transact(30, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().abort(reason);
                        // The return skips readException, since no handled call wrote this reply.
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setEmvParams(Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 31 pairs with setEmvParams' case in onTransact; as with abort, the call
                    // blocks until the service returns.
                    boolean status = mRemote.transact(31, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().setEmvParams(params);
                        return;
                    }
                    // Reading the header is the only way a failure in setEmvParams reaches the
                    // caller, since there is no result value.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void setLogLevel(Bundle params) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (params != null) {
                        data.writeInt(1);
                        params.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 32 pairs with setLogLevel's case in onTransact.
                    boolean status = mRemote.transact(32, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().setLogLevel(params);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void reset(Bundle param) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (param != null) {
                        data.writeInt(1);
                        param.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Code 33 pairs with reset's case in onTransact, the last code in the switch.
                    boolean status = mRemote.transact(33, data, reply, 0);
                    if (!status && getDefaultImpl() != null) {
                        getDefaultImpl().reset(param);
                        return;
                    }
                    // As with the other void calls, only the exception header is read back.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
