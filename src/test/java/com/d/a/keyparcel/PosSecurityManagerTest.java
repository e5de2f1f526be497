/*
 * Exercises PosSecurityManager against the simulated security service: a TDES key is loaded at
 * index 3, its check value is read back and a PIN block is encrypted under it. Listener
 * registration is then checked while the service manager is stopped and when a listener leaves
 * during its own callback. Events reach listeners through the main looper, so each test idles it
 * before asserting. The manager is a process-wide singleton, while the Listener fields are new for
 * each test, so @After removes them.
 */
package com.d.a.keyparcel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.d.a.util.HexUtils;
import com.d.a.util.PosByteArray;

import devices.posservice.PosServices;
import devices.posservice.SecurityService;
import devices.posservice.ServiceManagerShadow;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ServiceManagerShadow.class)
public class PosSecurityManagerTest {

    /** Double-length TDES test key; its check value is 08D7B4. */
    private static final byte[] KEY = {0x3D, 0x40, 0x1E, 0x64, (byte) 0xEA, (byte) 0x84, (byte) 0xD0, (byte) 0xC7,
            (byte) 0xD7, (byte) 0xB2, (byte) 0xFE, (byte) 0xF3, 0x72, 0x74, 0x2F, 0x03};
    /**
     * Eight bytes make one TDES block, so the encrypted answer can be decrypted with ECB and no
     * padding and compared byte for byte.
     */
    private static final byte[] PIN_BLOCK = {0x04, 0x12, 0x74, (byte) 0xED, (byte) 0xCB, (byte) 0xA9, (byte) 0x87, 0x6F};

    /** Records the security events that reach it. */
    private static class Listener implements PosSecurityManager.Listener {
        final List<String> infos = new ArrayList<>();
        /**
         * Only the latest PIN block is kept; a listener that is never called leaves it null.
         */
        byte[] pinBlock;

        @Override public void onInfo(PosSecurityManager m, int cmd, int errCode) { infos.add(cmd + ":" + errCode); }
        @Override public void onPedPinBlockRet(PosSecurityManager m, int len, byte[] keyArray) { pinBlock = keyArray; }
        @Override public void onError(PosSecurityManager m, int cmd, int errCode) { }
        @Override public void onKeyboardShow(PosSecurityManager m, byte[] keyArray, int len) { }
        @Override public void onKeyboardInput(PosSecurityManager m, int keycode) { }
        @Override public void onPedVerifyPin(PosSecurityManager m, int errCode, byte[] keyArray) { }
        @Override public void onHwSelfCheckRet(PosSecurityManager m, int moduleType, int resultValue) { }
        @Override public void onHwSensorTriggered(PosSecurityManager m, int moduleType, byte[] s, byte[] t) { }
        @Override public void onPasswordManageRet(PosSecurityManager m, int status) { }
    }

    private PosServices services;
    private PosSecurityManager security;
    private final Listener first = new Listener();
    private final Listener second = new Listener();

    @Before
    public void startServices() {
        services = PosServices.start();
        security = PosSecurityManager.getInstance();
    }

    @After
    public void unregister() {
        // the manager is a process-wide singleton: leave it without listeners for the next test
        security.unregisterListener(first);
        security.unregisterListener(second);
    }

    @Test
    public void aLoadedKeyAnswersItsCheckValueAndEncryptsThePinBlock() throws Exception {
        security.registerListener(first);

        // Loads KEY as a TDES key at index 3 together with its check value, then asks for the
        // check value of index 3; HexUtils shows the answer in lowercase.
        assertEquals(0, security.executeWithData(SecurityService.EXEC_LOAD_KEY, 0, 3, SecurityService.ALG_TDES, KEY, "08D7B4"));
        PosByteArray kcv = new PosByteArray();
        assertEquals(0, security.sendRequest(3, kcv));
        assertEquals("08d7b4", HexUtils.toHex(kcv.buffer));
        assertEquals(0, security.sendBytes(PIN_BLOCK, 3));
        // Callbacks are posted to the main looper; without idling it, infos and pinBlock would
        // still be empty here.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(SecurityService.EXEC_LOAD_KEY + ":0"), first.infos);
        Cipher des = Cipher.getInstance("DESede/ECB/NoPadding");
        // JCE DESede needs 24 bytes, so the double-length key K1K2 is widened to K1K2K1 by
        // repeating its first eight bytes; decrypting with it must give back the clear PIN block.
        byte[] key24 = new byte[24];
        System.arraycopy(KEY, 0, key24, 0, 16);
        System.arraycopy(KEY, 0, key24, 16, 8);
        des.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key24, "DESede"));
        assertArrayEquals(PIN_BLOCK, des.doFinal(first.pinBlock));
    }

    @Test
    public void listenersAddedWhileTheServiceManagerIsNotStartedReplaceTheEarlierOnes() {
        // The key is loaded without a check value while the service manager still runs. After
        // stop, first and then second are registered, and only the later one is expected to
        // receive the PIN block.
        security.executeWithData(SecurityService.EXEC_LOAD_KEY, 0, 3, SecurityService.ALG_TDES, KEY, "");
        services.serviceManager.stop();
        security.registerListener(first);
        security.registerListener(second);

        security.sendBytes(PIN_BLOCK, 3);
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(first.pinBlock);
        assertEquals(8, second.pinBlock.length);
    }

    @Test
    public void aListenerThatUnregistersInItsCallbackDoesNotKeepTheEventFromTheOthers() {
        // Removes itself from the manager inside onInfo, while the event is being delivered. The
        // listeners registered after it must still get the event, and it must get the event
        // exactly once.
        Listener leaving = new Listener() {
            @Override public void onInfo(PosSecurityManager m, int cmd, int errCode) {
                super.onInfo(m, cmd, errCode);
                m.unregisterListener(this);
            }
        };
        security.registerListener(leaving);
        security.registerListener(first);
        security.registerListener(second);

        assertEquals(0, security.executeWithData(SecurityService.EXEC_LOAD_KEY, 0, 3, SecurityService.ALG_TDES, KEY, "08D7B4"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of(SecurityService.EXEC_LOAD_KEY + ":0"), leaving.infos);
        assertEquals(List.of(SecurityService.EXEC_LOAD_KEY + ":0"), first.infos);
        assertEquals(List.of(SecurityService.EXEC_LOAD_KEY + ":0"), second.infos);
    }
}
