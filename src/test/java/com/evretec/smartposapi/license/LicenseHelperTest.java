/*
 * Checks how the licence helper answers when a licence file exists at the path the licence manager
 * reports but holds only plain text. The helper must refuse the ID-card licence, and verifying the
 * QR-code licence must report its refusal through the callback.
 */
package com.evretec.smartposapi.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LicenseHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** A licence file where the SDK looks for it (shared storage); the check decides on it. */
    private void putLicenceFile(LicenseType type) throws Exception {
        // The path comes from findLicensePath, so the file lands exactly where the check reads it.
        // mkdirs creates any missing parent folders first.
        File file = new File(LicenseManager.getInstance().findLicensePath(context, type));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), "signed licence".getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void anIdCardLicenceFileDoesNotAuthorize() throws Exception {
        putLicenceFile(LicenseType.ID_CARD);

        assertFalse(LicenseHelper.isAuthorized(context, LicenseType.ID_CARD));
    }

    @Test
    public void verifyingTheQrCodeLicenceReportsTheRefusal() throws Exception {
        putLicenceFile(LicenseType.QRCODE);
        // Integer.MIN_VALUE marks a callback that has not run. The value is checked right after
        // verifyLicense returns, so the callback must run before that return.
        int[] result = {Integer.MIN_VALUE};

        LicenseHelper.verifyLicense(context, LicenseType.QRCODE, code -> result[0] = code);

        assertEquals(-9, result[0]);
    }
}
