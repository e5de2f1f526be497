/*
 * Implements the remote NFC service interface by forwarding card search, power, presence and data
 * exchange to the shared NfcDriver. Driver SDKException failures are printed and turned into false
 * or an empty array instead of being propagated. The deprecated methods, along with getState and
 * getData, return fixed values without touching the driver, and asBinder returns null.
 */
package com.evretec.smartposapi.idcard;

import android.os.IBinder;
import android.os.RemoteException;

import com.evretec.exception.SDKException;
import com.evretec.idreader.remote.nfc.aidl.INfcSearchListener;
import com.evretec.idreader.remote.nfc.aidl.INfcService;
import com.evretec.smartposapi.card.rf.NfcCommInfo;
import com.evretec.smartposapi.card.rf.NfcDriver;
import com.evretec.smartposapi.card.rf.NfcSearchCallback;

public class NfcService implements INfcService {

    @Override
    @Deprecated
    public boolean setConfig(byte[] data) throws RemoteException {
        return true;
    }

    @Override
    @Deprecated
    public byte[] readData() throws RemoteException {
        return null;
    }

    @Override
    @Deprecated
    public void reset() throws RemoteException {

    }

    @Override
    @Deprecated
    public byte[] getInfo() throws RemoteException {
        return null;
    }

    @Override
    public int getState() throws RemoteException {
        return 0;
    }

    @Override
    public void searchCard(int i, final INfcSearchListener listener) throws RemoteException {
        // The driver's result is relayed unchanged to the listener. A RemoteException from the
        // listener is printed and dropped, so the driver never sees it.
        NfcDriver.getInstance().checkCard(i, new NfcSearchCallback() {
            @Override
            public void onSearchResult(int cardType, int code, byte[] uid, byte[] atr, byte[] versionInfo) {
                try {
                    listener.onSearchResult(cardType, code, uid, atr, versionInfo);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void stopSearch() throws RemoteException {
        NfcDriver.getInstance().stopSearch(1);
    }

    @Override
    @Deprecated
    public boolean setOptions(int[] options) throws RemoteException {
        return true;
    }

    @Override
    public boolean powerOn(int cardType) throws RemoteException {
        try {
            // The int is narrowed to a byte, so only its low 8 bits reach the driver; for example,
            // 200 becomes -56. The same holds for powerOff, cardExists and transmit.
            return NfcDriver.getInstance().nfcPowerOn((byte)cardType);
        } catch (SDKException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean powerOff(int cardType) throws RemoteException {
        try {
            return NfcDriver.getInstance().nfcPowerOff((byte)cardType);
        } catch (SDKException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean cardExists(int cardType) throws RemoteException {
        try {
            return NfcDriver.getInstance().nfcCardexist((byte)cardType);
        } catch (SDKException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public byte[] transmit(int cardType, byte[] data) throws RemoteException {
        try {
            NfcCommInfo commInfo = NfcDriver.getInstance().nfcComm((byte)cardType, data);
            // Only a result code of 0 returns the card's response data. Any other code yields the
            // same empty array as an SDKException does.
            if(commInfo.getCode() == 0) {
                return commInfo.getData();
            }
        } catch (SDKException e) {
            e.printStackTrace();
        }
        return new byte[0];
    }

    @Override
    public byte[] getData(int index) throws RemoteException {
        return new byte[0];
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
