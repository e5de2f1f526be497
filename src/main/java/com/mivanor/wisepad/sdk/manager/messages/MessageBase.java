package com.mivanor.wisepad.sdk.manager.messages;

import com.mivanor.wisepad.sdk.manager.util.RandomSeed;

/**
 * Base of the seeded message tables: holds the seed and the table of message strings.
 */
public abstract class MessageBase {
    /**
     * This stays null until setSeed is called.
     */
    protected RandomSeed seed;
    protected String[] messages;

    public void setSeed(RandomSeed randomSeed) {
        this.seed = randomSeed;
    }
}
