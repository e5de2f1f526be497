package evretec.middleware.ssl;

import com.evretec.exception.SDKException;
import com.evretec.smartposapi.safetycerti.SafetyCertification;
import com.evretec.smartposapi.terminal.OperationResult;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.CertificationRequest;
import org.bouncycastle.asn1.pkcs.CertificationRequestInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import evretec.middleware.ssldriver.K21PrivateKeyContainer;

/**
 * Stand-in for the terminal's native SSL middleware, which can't be had. createReq builds the
 * PKCS#10 request with BouncyCastle's ASN.1 classes and has the K21 key sign it (PKCS#1 v1.5);
 * privateKeyDecrypt has the K21 key undo an RSA PKCS#1 v1.5 encryption. The K21 key store is the
 * SafetyCertification stand-in.
 */
public class SSLApi {

    private static final byte KEY_TYPE_RSA = 2;
    private static final byte OP_ENCRYPT = 1;
    private static final byte OP_DECRYPT = 2;

    private static SSLApi instance;

    public static synchronized SSLApi getInstance() {
        if (instance == null) {
            instance = new SSLApi();
        }
        return instance;
    }

    /**
     * Makes a certificate request for the key in param, signed by its K21 key.
     *
     * @return the request in PEM ("-----BEGIN CERTIFICATE REQUEST-----"), or null when the
     * parameters are incomplete, the digest is unknown or the K21 key can't sign
     */
    public byte[] createReq(X509RSACsrParam param) {
        if (param == null || param.getModulus() == null || param.getPublicExponent() == null
                || param.getSubjectDn() == null || param.getPrivateKey() == null
                || param.getPrivateKey().getKeyName() == null) {
            return null;
        }
        String digestName;
        ASN1ObjectIdentifier digestOid;
        ASN1ObjectIdentifier signatureOid;
        switch (param.getMdType()) {
            case 4:
                digestName = "SHA-1";
                digestOid = X509ObjectIdentifiers.id_SHA1;
                signatureOid = PKCSObjectIdentifiers.sha1WithRSAEncryption;
                break;
            case 5:
                digestName = "SHA-224";
                digestOid = NISTObjectIdentifiers.id_sha224;
                signatureOid = PKCSObjectIdentifiers.sha224WithRSAEncryption;
                break;
            case 6:
                digestName = "SHA-256";
                digestOid = NISTObjectIdentifiers.id_sha256;
                signatureOid = PKCSObjectIdentifiers.sha256WithRSAEncryption;
                break;
            case 7:
                digestName = "SHA-384";
                digestOid = NISTObjectIdentifiers.id_sha384;
                signatureOid = PKCSObjectIdentifiers.sha384WithRSAEncryption;
                break;
            case 8:
                digestName = "SHA-512";
                digestOid = NISTObjectIdentifiers.id_sha512;
                signatureOid = PKCSObjectIdentifiers.sha512WithRSAEncryption;
                break;
            default:
                return null;
        }
        try {
            BigInteger modulus = new BigInteger(1, param.getModulus());
            SubjectPublicKeyInfo publicKey = new SubjectPublicKeyInfo(
                    new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
                    new RSAPublicKey(modulus, new BigInteger(1, param.getPublicExponent())));
            CertificationRequestInfo info = new CertificationRequestInfo(
                    new X500Name(param.getSubjectDn()), publicKey, new DERSet());
            byte[] digest = MessageDigest.getInstance(digestName).digest(info.getEncoded(ASN1Encoding.DER));
            byte[] digestInfo = new DigestInfo(new AlgorithmIdentifier(digestOid, DERNull.INSTANCE), digest)
                    .getEncoded(ASN1Encoding.DER);

            int size = (modulus.bitLength() + 7) / 8;
            if (size < digestInfo.length + 11) {
                return null;
            }
            // PKCS#1 v1.5 signature block: 00 01 FF..FF 00 DigestInfo
            byte[] block = new byte[size];
            block[1] = 0x01;
            Arrays.fill(block, 2, size - digestInfo.length - 1, (byte) 0xFF);
            System.arraycopy(digestInfo, 0, block, size - digestInfo.length, digestInfo.length);
            byte[] signature = privateKeyOperation(param.getPrivateKey(), OP_ENCRYPT, block);
            if (signature == null) {
                return null;
            }

            CertificationRequest request = new CertificationRequest(info,
                    new AlgorithmIdentifier(signatureOid, DERNull.INSTANCE), new DERBitString(signature));
            StringWriter pem = new StringWriter();
            PemWriter writer = new PemWriter(pem);
            writer.writeObject(new PemObject("CERTIFICATE REQUEST", request.getEncoded(ASN1Encoding.DER)));
            writer.close();
            return pem.toString().getBytes(StandardCharsets.US_ASCII);
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Decrypts an RSA PKCS#1 v1.5 cipher text with the K21 key of the container.
     *
     * @return the plain data, or null when the key is missing or the padding is wrong
     */
    public byte[] privateKeyDecrypt(K21PrivateKeyContainer container, byte[] cipher) {
        if (container == null || container.getKeyName() == null || cipher == null) {
            return null;
        }
        byte[] block = privateKeyOperation(container, OP_DECRYPT, cipher);
        // 00 02 PS (at least 8 non-zero bytes) 00 data
        if (block == null || block.length < 11 || block[0] != 0 || block[1] != 2) {
            return null;
        }
        int end = 2;
        while (end < block.length && block[end] != 0) {
            end++;
        }
        if (end - 2 < 8 || end == block.length) {
            return null;
        }
        return Arrays.copyOfRange(block, end + 1, block.length);
    }

    private static byte[] privateKeyOperation(K21PrivateKeyContainer container, byte operation, byte[] data) {
        try {
            OperationResult result = SafetyCertification.getInstance().privateKeyOperation(KEY_TYPE_RSA,
                    operation, container.getKeyName().getBytes(StandardCharsets.UTF_8), data);
            return result == null ? null : result.getData();
        } catch (SDKException e) {
            return null;
        }
    }
}
