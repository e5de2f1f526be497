// Stand-in for the terminal's APK verification service (package
// evretec.middleware.apkverifyservice), which can't be had here.
package devices.smartpos;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import evretec.middleware.apkverify.ApkVerifyService;

/**
 * Stand-in for the verification service: an APK verifies when the test has declared it signed by
 * the terminal maker (by its content); installing one that verifies records its path.
 */
public class ApkVerifyServiceApp extends ApkVerifyService.Stub {

    private final Set<String> signed = new HashSet<String>();
    private final List<String> installed = new ArrayList<String>();

    /** Declares an APK with this content signed by the terminal maker. */
    public synchronized void sign(byte[] apk) {
        signed.add(sha256(apk));
    }

    /** Paths of the APKs installed so far. */
    public synchronized List<String> installed() {
        return new ArrayList<String>(installed);
    }

    @Override
    public synchronized boolean verifyApk(String apkPath) {
        try {
            return signed.contains(sha256(Files.readAllBytes(new File(apkPath).toPath())));
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public synchronized boolean installApk(String apkPath) {
        if (!verifyApk(apkPath)) {
            return false;
        }
        installed.add(apkPath);
        return true;
    }

    private static String sha256(byte[] data) {
        try {
            return new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(data)).toString(16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
