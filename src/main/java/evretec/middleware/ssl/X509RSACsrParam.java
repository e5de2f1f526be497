package evretec.middleware.ssl;

import evretec.middleware.ssldriver.K21PrivateKeyContainer;

/**
 * What SSLApi.createReq needs for a PKCS#10 request of an RSA key kept in the K21: the public
 * key, the digest to sign with, the subject DN, and the K21 key that signs.
 */
public class X509RSACsrParam {

    /**
     * The arrays are stored as passed, so changing them after construction changes the request.
     */
    private final byte[] modulus;
    private final byte[] publicExponent;
    private final int mdType;
    private final String subjectDn;
    /**
     * Only the private half signs. The modulus and exponent given here must be this key's public
     * half, or the request's signature won't verify against the key it carries.
     */
    private final K21PrivateKeyContainer privateKey;

    /**
     * @param modulus        RSA modulus, unsigned big-endian
     * @param publicExponent RSA public exponent, unsigned big-endian
     * @param mdType         signature digest in mbedTLS md_type numbering (4 SHA-1, 5 SHA-224,
     *                       6 SHA-256, 7 SHA-384, 8 SHA-512)
     * @param subjectDn      subject, e.g. "CN=EVRETEC CA,O=EVRETEC,C=CN"
     * @param privateKey     the K21 key whose private half signs the request
     */
    public X509RSACsrParam(byte[] modulus, byte[] publicExponent, int mdType, String subjectDn,
                           K21PrivateKeyContainer privateKey) {
        this.modulus = modulus;
        this.publicExponent = publicExponent;
        this.mdType = mdType;
        this.subjectDn = subjectDn;
        this.privateKey = privateKey;
    }

    public byte[] getModulus() {
        return modulus;
    }

    public byte[] getPublicExponent() {
        return publicExponent;
    }

    public int getMdType() {
        return mdType;
    }

    public String getSubjectDn() {
        return subjectDn;
    }

    public K21PrivateKeyContainer getPrivateKey() {
        return privateKey;
    }
}
