package com.mivanor.wisepad.sdk.manager.messages;

import com.mivanor.wisepad.sdk.manager.util.RandomSeed;

/**
 * Setting a seed has no effect on instances of this class; the argument is ignored.
 */
public class ExtendedMessageBase extends MessageBase {
    @Override
    public void setSeed(RandomSeed randomSeed) {
        // the stored seed is left as it is
        seed = seed;
    }
}
