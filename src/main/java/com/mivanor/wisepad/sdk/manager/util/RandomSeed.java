/*
 * Holds a Random source, a count and a string value, all set once by the constructor.
 */
package com.mivanor.wisepad.sdk.manager.util;

import java.util.Random;

public class RandomSeed {
    private String value = "";
    private Random random;
    private int count;

    public RandomSeed(Random random, int count, String value) {
        this.random = random;
        this.count = count;
        this.value = value;
    }
}
