// Stand-in for part of the terminal's contactless EMV kernel (com.level2), a native library that
// can't be had here: which path the last contactless flow took.
package com.level2.clsskernel;

/** The path of the last contactless flow as the kernel reports it; the SDK passes it on unread. */
public class ClssProcessTypeInfo {
}
