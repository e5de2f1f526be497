// Stand-in for part of the terminal's contactless EMV kernel (com.level2), a native library that
// can't be had here: one dynamic reader limit set (the SDK only passes it on to addDrl).
package com.level2.clsskernel;

/** A dynamic reader limit set the app hands to the kernel; the SDK reads nothing of it. */
public class ClssDRLData {
}
