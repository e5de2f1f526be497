/*
 * Tests the HSM key store on Robolectric: key generation and a signed CSR, loading RSA CRT private
 * keys and using them in both directions, injecting, reading, listing and deleting a root
 * certificate, the permissions of the key-name map file, and what is left after a key is deleted.
 * Before each test, setUp removes the key-name map and the root certificate's PEM file, so that
 * what one test stored cannot show up in another. The helpers at the end build JCA RSA key pairs,
 * their CRT specs and a self-signed certificate made with Bouncy Castle.
 */
package evretec.middleware.ssl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;

/** The terminal's key store and certificates through HSM, on the SSL and certification stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class HSMTest {

    /** The terminal's own folder (.ci/run makes it writable). */
    private static final File ROOT = new File("/data/yunsocsi");
    /**
     * The alias of the injected root certificate, which is also the name of the PEM file that
     * setUp removes.
     */
    private static final String ROOT_CA = "dineTouchRoot";

    /**
     * Fetched again in each setUp from HSM.getInstance.
     */
    private HSM hsm;

    @Before
    public void setUp() {
        // Creates the folder if it is missing, so the deletes below and the HSM's own files have a
        // place to go.
        ROOT.mkdirs();
        new File(ROOT, "key_pair_name.txt").delete();
        new File(ROOT, "CERT_PEM/APP_ROOT/" + ROOT_CA + ".pem").delete();
        hsm = HSM.getInstance(RuntimeEnvironment.getApplication());
    }

    @Test
    public void generatedKeyPairSignsItsCertificateRequest() throws Exception {
        // A return of 0 is what these tests treat as success; the key is 2048 bits.
        assertEquals(0, hsm.generateKeyPair("posCsrKey", 2048));

        // The CSR comes back as PEM in ASCII; once the header and footer are removed, the MIME
        // decoder skips the line breaks in the base64 body.
        String pem = new String(hsm.generateCSR("posCsrKey"), StandardCharsets.US_ASCII);
        CertificationRequest csr = CertificationRequest.getInstance(Base64.getMimeDecoder().decode(
                pem.replace("-----BEGIN CERTIFICATE REQUEST-----", "").replace("-----END CERTIFICATE REQUEST-----", "")));
        SubjectPublicKeyInfo keyInfo = csr.getCertificationRequestInfo().getSubjectPublicKeyInfo();
        // The DER of SubjectPublicKeyInfo is the X.509 encoding that X509EncodedKeySpec takes, so
        // the CSR's key can be rebuilt and its size checked.
        RSAPublicKey publicKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(keyInfo.getEncoded(ASN1Encoding.DER)));
        assertEquals(2048, publicKey.getModulus().bitLength());
        assertEquals(new X500Name("CN=EVRETEC CA,O=EVRETEC,C=CN"), csr.getCertificationRequestInfo().getSubject());
        assertEquals(PKCSObjectIdentifiers.sha256WithRSAEncryption, csr.getSignatureAlgorithm().getAlgorithm());
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(publicKey);
        // The signature covers the DER of CertificationRequestInfo, so it verifies only if the
        // generated private key signed that exact content.
        verifier.update(csr.getCertificationRequestInfo().getEncoded(ASN1Encoding.DER));
        assertTrue(verifier.verify(csr.getSignature().getOctets()));
    }

    @Test
    public void loadedPrivateKeyEncryptsAndDecryptsForItsPublicKey() throws Exception {
        KeyPair own = rsaKeyPair(2048);
        assertEquals(0, hsm.loadRsaPrivateCrtKey("posOwnKey", crtSpec(own)));

        byte[] plain = "table 12 total 48.50".getBytes(StandardCharsets.US_ASCII);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, own.getPublic());
        // The HSM's encrypt uses the private key, so decrypting its output with the public key
        // under PKCS#1 padding must give the plain text back.
        assertArrayEquals(plain, rsa.doFinal(hsm.encrypt("posOwnKey", plain)));

        byte[] secret = "session key 0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
        rsa.init(Cipher.ENCRYPT_MODE, own.getPublic());
        // In the other direction, text encrypted with the public key must be recovered by the
        // HSM's decrypt with the private key.
        assertArrayEquals(secret, hsm.decrypt("posOwnKey", rsa.doFinal(secret)));
    }

    @Test
    public void loadedPrivateKeyWithAHyphenatedIdIsFoundAgainByThatId() throws Exception {
        KeyPair own = rsaKeyPair(1024);
        // The id has hyphens, and it must work for both the lookup and the deletion below.
        assertEquals(0, hsm.loadRsaPrivateCrtKey("pos-own-key", crtSpec(own)));

        byte[] secret = "session key 0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, own.getPublic());
        assertArrayEquals(secret, hsm.decrypt("pos-own-key", rsa.doFinal(secret)));
        // Deleting an id that exists returns true.
        assertTrue(hsm.deleteKeyPair("pos-own-key"));
    }

    @Test
    public void injectedRootCertificateIsReadListedAndDeleted() throws Exception {
        KeyPair caKey = rsaKeyPair(1024);
        byte[] der = selfSignedCertificate(caKey, "CN=Dine Touch Root,O=Dine Touch");
        // The certificate is injected in DER; the same alias is then read in both formats.
        assertTrue(hsm.injectRootCertificate(HSM.CERT_TYPE_APP_ROOT, ROOT_CA, der, HSM.CERT_FORMAT_DER));

        // Read back in DER, the bytes must be the same as those injected.
        assertArrayEquals(der, hsm.getCertificate(HSM.CERT_TYPE_APP_ROOT, ROOT_CA, HSM.CERT_FORMAT_DER));
        // Read back in PEM, the text is parsed by CertificateFactory, which shows that the
        // conversion kept a valid certificate.
        X509Certificate read = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(hsm.getCertificate(HSM.CERT_TYPE_APP_ROOT, ROOT_CA, HSM.CERT_FORMAT_PEM)));
        // verify throws unless the certificate is still signed by the CA key.
        read.verify(caKey.getPublic());
        assertEquals(new X500Name("CN=Dine Touch Root,O=Dine Touch"),
                X500Name.getInstance(read.getSubjectX500Principal().getEncoded()));
        // The listing for the type includes the alias until the certificate is deleted.
        assertTrue(Arrays.asList(hsm.queryCertificates(HSM.CERT_TYPE_APP_ROOT)).contains(ROOT_CA));

        assertTrue(hsm.deleteCertificate(HSM.CERT_TYPE_APP_ROOT, ROOT_CA));
        assertFalse(Arrays.asList(hsm.queryCertificates(HSM.CERT_TYPE_APP_ROOT)).contains(ROOT_CA));
    }

    @Test
    public void keyNameMapCreatedForTheFirstKeyIsNotWritableByOthers() throws Exception {
        assertEquals(0, hsm.loadRsaPrivateCrtKey("posMapKey", crtSpec(rsaKeyPair(1024))));

        // The key-name map is created when the first key is loaded; others must lack write
        // permission on it. getPosixFilePermissions needs a POSIX file system.
        assertFalse(Files.getPosixFilePermissions(new File(ROOT, "key_pair_name.txt").toPath())
                .contains(PosixFilePermission.OTHERS_WRITE));
        assertTrue(hsm.deleteKeyPair("posMapKey"));
    }

    @Test
    public void deletedKeyPairLeavesTheIdWithoutAKey() throws Exception {
        KeyPair own = rsaKeyPair(1024);
        assertEquals(0, hsm.loadRsaPrivateCrtKey("posOldKey", crtSpec(own)));
        assertTrue(hsm.deleteKeyPair("posOldKey"));

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, own.getPublic());
        // Once the key is deleted, decrypt returns null for its id, and a second delete returns
        // false.
        assertNull(hsm.decrypt("posOldKey", rsa.doFinal(new byte[]{1, 2, 3})));
        assertFalse(hsm.deleteKeyPair("posOldKey"));
    }

    private static KeyPair rsaKeyPair(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits);
        return generator.generateKeyPair();
    }

    private static RSAPrivateCrtKeySpec crtSpec(KeyPair keyPair) {
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) keyPair.getPrivate();
        // Copies all eight CRT values of the private key into the spec that loadRsaPrivateCrtKey
        // takes.
        return new RSAPrivateCrtKeySpec(key.getModulus(), key.getPublicExponent(), key.getPrivateExponent(),
                key.getPrimeP(), key.getPrimeQ(), key.getPrimeExponentP(), key.getPrimeExponentQ(),
                key.getCrtCoefficient());
    }

    private static byte[] selfSignedCertificate(KeyPair keyPair, String dn) throws Exception {
        // Used both inside the TBS certificate and as the outer signature algorithm; sha256WithRSA
        // takes NULL parameters.
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption,
                DERNull.INSTANCE);
        V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
        // Serial 12, with issuer equal to subject; the certificate is valid from a minute ago
        // until 86400000 ms, which is 24 hours, ahead, so it is in force while the test runs.
        generator.setSerialNumber(new ASN1Integer(12));
        generator.setIssuer(new X500Name(dn));
        generator.setSubject(new X500Name(dn));
        generator.setStartDate(new Time(new Date(System.currentTimeMillis() - 60000L)));
        generator.setEndDate(new Time(new Date(System.currentTimeMillis() + 86400000L)));
        generator.setSignature(algorithm);
        generator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded()));
        TBSCertificate tbs = generator.generateTBSCertificate();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keyPair.getPrivate());
        signer.update(tbs.getEncoded(ASN1Encoding.DER));
        // The certificate is a SEQUENCE of the TBS part, the algorithm and the signature over the
        // TBS DER as a bit string.
        return new DERSequence(new ASN1Encodable[]{tbs, algorithm, new DERBitString(signer.sign())})
                .getEncoded(ASN1Encoding.DER);
    }
}
