package evretec.middleware.ssldriver;

import java.security.SecureRandom;

/**
 * Stand-in for the native SSL driver's handle on a private key kept in the K21 secure processor,
 * which can't be had. It holds the key's name (null for no key) for SSLApi, which has the K21 key
 * store (SafetyCertification) use the key; random bytes come from the JDK's SecureRandom in place
 * of the K21's generator.
 */
public class K21PrivateKeyContainer {

    private static final SecureRandom RANDOM = new SecureRandom();

    private final String keyName;

    /**
     * @param keyName name of the key in the K21, or null when only random bytes are wanted
     */
    public K21PrivateKeyContainer(String keyName) {
        this.keyName = keyName;
    }

    /** Name of the key in the K21, or null. */
    public String getKeyName() {
        return keyName;
    }

    /** length random bytes. */
    public byte[] getRandom(int length) {
        byte[] random = new byte[Math.max(0, length)];
        RANDOM.nextBytes(random);
        return random;
    }
}
