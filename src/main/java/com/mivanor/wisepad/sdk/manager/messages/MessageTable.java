/*
 * Message holder that keeps its stored seed unchanged and reads entries of the inherited messages
 * array as UTF-8 bytes.
 */
package com.mivanor.wisepad.sdk.manager.messages;

import com.mivanor.wisepad.sdk.manager.util.RandomSeed;

public class MessageTable extends ExtendedMessageBase {
    @Override
    public void setSeed(RandomSeed randomSeed) {
        // the stored seed is left as it is
        seed = seed;
    }

    /**
     * Any exception, including an out-of-range index or a null entry, yields null instead of being
     * thrown.
     */
    public byte[] getUtf8Bytes(int index) {
        byte[] arr;
        try {
            arr = messages[index].getBytes("UTF-8");
        } catch (Exception e) {
            arr = null;
        }
        return arr;
    }
}
