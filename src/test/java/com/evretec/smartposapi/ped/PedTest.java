package com.evretec.smartposapi.ped;

import static devices.k21.TripleDes.tdes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.evretec.aidl.pinservice.DeviceServiceEngine;
import com.evretec.aidl.pinservice.OperationPinListener;
import com.evretec.aidl.pinservice.PinPad;
import com.evretec.exception.PINPADException;
import com.evretec.utils.StringUtil;

import devices.k21.K21StandIn;
import devices.k21.K21TestApp;
import devices.k21.TerminalInfo;
import devices.smartpos.ServiceApps;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
public class PedTest {

    private static final byte KEY_INDEX = 3;
    private static final byte[] TMK = StringUtil.hexStr2Bytes("2B7E151628AED2A6ABF7158809CF4F3C");
    private static final byte[] TPK = StringUtil.hexStr2Bytes("0E329232EA6D0D73C4F1B5A7D9E82A61");
    private static final String PAN = "5413330089020011";

    private K21TestApp app;
    private K21StandIn k21;

    @Before
    public void start() throws Exception {
        app = K21TestApp.start();
        k21 = app.k21();
    }

    @Test
    public void pinBlockIsIsoFormat0OfTheCardholdersPinUnderThePinKey() throws Exception {
        Ped ped = Ped.getInstance();
        // The master key is loaded in clear at KEY_INDEX. The PIN key is then loaded encrypted
        // under it with tdes and a null IV, so Ped has to unwrap it with the master key.
        assertTrue(ped.loadMKey(KEY_INDEX, StringUtil.byte2HexStr(TMK), false));
        assertTrue(ped.loadWorkKey(KEY_INDEX, Ped.WORK_KEY_TYPE_PIN_KEY,
                StringUtil.byte2HexStr(tdes(Cipher.ENCRYPT_MODE, TMK, null, TPK)), null));
        k21.ped().enterPin("4915");

        String block = ped.encryptPIN(KEY_INDEX, Ped.INPUT_PIN_TYPE_SCREEN, SafetyPed.PIN_BLOCK_FORMAT_0,
                PAN.getBytes(StandardCharsets.US_ASCII), "");

        // ISO 9564 format 0: 0, length, PIN, F fill XOR 0000 and the 12 PAN digits before the check digit
        byte[] pinField = StringUtil.hexStr2Bytes("044915FFFFFFFFFF");
        // substring(3, 15) takes digits 4 to 15 of the 16-digit PAN, giving 333008902001 and
        // leaving out the final check digit.
        byte[] panField = StringUtil.hexStr2Bytes("0000" + PAN.substring(3, 15));
        byte[] clear = new byte[8];
        // XORing byte by byte, 04 49 15 FF FF FF FF FF with 00 00 33 30 08 90 20 01 gives 04 49 26
        // CF F7 6F DF FE. That result is then encrypted under the clear PIN key.
        for (int i = 0; i < 8; i++) {
            clear[i] = (byte) (pinField[i] ^ panField[i]);
        }
        assertEquals(StringUtil.byte2HexStr(tdes(Cipher.ENCRYPT_MODE, TPK, null, clear)), block);
    }

    @Test
    public void pinKeyIndexWithoutAKeyIsThePinPadsNoKeyError() throws Exception {
        // A PIN is available, so the failure must come from index 9 having no key, not from
        // missing input.
        k21.ped().enterPin("7302");
        try {
            Ped.getInstance().encryptPIN(9, Ped.INPUT_PIN_TYPE_SCREEN, SafetyPed.PIN_BLOCK_FORMAT_0,
                    PAN.getBytes(StandardCharsets.US_ASCII), "");
            fail("PIN block without a PIN key");
        } catch (PINPADException e) {
            // The error code is compared with the first element of the
            // PINPAD_CODE_ERR_ORIGIN_KEY_EXIST array.
            assertEquals(PINPADException.PINPAD_CODE_ERR_ORIGIN_KEY_EXIST[0], e.getErrCode());
        }
    }

    @Test
    public void touchPinPadGivesTheDigitsShownOnTheTouchedKeys() throws Exception {
        // The hardware-info production string is set before SafetyPed is created.
        k21.terminal().setProductionString(TerminalInfo.TAG_HARDWARE_INFO,
                "<hardwareinfo><k21info><PIN>AND/K21</PIN></k21info></hardwareinfo>");
        // 3 x 4 keys of 240 x 150 px: ten number keys, then confirm (type 1) and cancel (type 2)
        List<KeyCoorInfo> pad = new ArrayList<>();
        // Key i sits in column i % 3 and row i / 3, starting at y 500, so key 7 covers x 240 to
        // 479 and y 800 to 949. Indices 0 to 9 get type 0, index 10 gets type 1 (ok) and index 11
        // gets type 2 (cancel).
        for (int i = 0; i < 12; i++) {
            int x = 240 * (i % 3);
            int y = 500 + 150 * (i / 3);
            pad.add(new KeyCoorInfo(i < 10 ? "n" + i : i == 10 ? "ok" : "cancel", i < 10 ? 0 : i - 9,
                    x, y, x + 239, y + 149));
        }
        Bundle init = new Bundle();
        init.putBoolean("encrypted", false);
        SafetyPed safetyPed = SafetyPed.getInstance(app);
        // initPed returns the digit shown on each key id, so the test never assumes the digits are
        // laid out in order.
        Map<String, String> shown = safetyPed.initPed(init, pad);

        StringBuilder expected = new StringBuilder();
        // Five digit keys are touched, then confirm at index 10. Only the digit keys add to the
        // expected PIN, each looked up through the shown map.
        for (int i : new int[]{7, 2, 9, 4, 0, 10}) {
            KeyCoorInfo key = pad.get(i);
            // Touches the key centre using integer division; for key 7 that is (359, 874).
            k21.touchPad().touch((key.getX1() + key.getX2()) / 2, (key.getY1() + key.getY2()) / 2);
            if (i < 10) {
                expected.append(shown.get(key.getKeyId()));
            }
        }
        // A one-slot array lets the listener hand back the block. Confirm, error and cancel all
        // release the latch, so a failure ends the wait and fails the later comparison instead of
        // hanging the test.
        final byte[][] confirmed = new byte[1][];
        final CountDownLatch done = new CountDownLatch(1);
        Bundle param = new Bundle();
        param.putInt("keyIndex", KEY_INDEX);
        param.putString("pan", PAN);
        // The touches were recorded before input starts, so this session has to consume them and
        // end in onConfirm.
        safetyPed.startPinInput(param, new OperationPedListener() {
            @Override
            public void onInput(int len, int key) {
            }

            @Override
            public void onConfirm(byte[] pinBlock, String ksn, boolean isNonePin) {
                confirmed[0] = pinBlock;
                done.countDown();
            }

            @Override
            public void onError(int code) {
                done.countDown();
            }

            @Override
            public void onCancel() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // The pad session is closed after the latch and before the assertion.
        safetyPed.endInputPin();

        // With encrypted set to false in init, the confirmed block is expected to be the plain
        // ASCII digits in touch order.
        assertEquals(expected.toString(), new String(confirmed[0], StandardCharsets.US_ASCII));
    }

    @Test
    public void pinInputWithoutAPinPadFromThePinServiceEndsWithAnError() throws Exception {
        ServiceApps.install("com.evretec.pinservice", 1, Ped.ACTION, new DeviceServiceEngine.Stub() {
            @Override
            public int login(Bundle bundle, String terminalId) {
                return 0;
            }

            @Override
            public PinPad getPinPad() {
                return null; // the service has no pin pad to give
            }
        });
        Bundle param = new Bundle();
        param.putBoolean("isOnline", true);
        final List<Integer> errors = new ArrayList<>();

        Ped.getInstance().startPinInput(app, KEY_INDEX, param, new OperationPinListener() {
            @Override
            public void onInput(int len, int key) {
            }

            @Override
            public void onConfirm(byte[] pinBlock, boolean isNonePin) {
            }

            @Override
            public void onError(int code) {
                errors.add(code);
            }

            @Override
            public void onCancel() {
            }
        });
        // The service connection is delivered only when the main looper runs, so errors is read
        // after idling.
        shadowOf(Looper.getMainLooper()).idle(); // the service connects

        // Exactly one error callback, with code 0xff.
        assertEquals(List.of(0xff), errors);
    }
}
