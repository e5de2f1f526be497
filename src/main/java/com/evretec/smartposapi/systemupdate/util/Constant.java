package com.evretec.smartposapi.systemupdate.util;

/**
 * Fixed values of the TMS protocol. Every message, both ways, is an 11-byte head (protocol name,
 * terminal kind, head version) followed by the TLV body; on the TCP connection it goes with a
 * 4-byte big-endian length in front (see ConnectionHelper).
 */
public class Constant {

    /** Protocol name, 5 characters. */
    public static final String PROTOCOL = "MTMS0";

    /** Kind of terminal, 4 characters. */
    public static final String TERMINAL_KIND = "SPOS";

    /** Head version, 2 characters (the body's protocol version goes in tag 9F30). */
    public static final String HEAD_VERSION = "03";

    /** Length of the head on every message. */
    public static final int HEAD_LENGTH = 11;

    /** Timeout in seconds of a connection to a download mirror. */
    public static int timeout = 30;

    /** The head the terminal puts before each request body. */
    public static String getRequestHead() {
        return PROTOCOL + TERMINAL_KIND + HEAD_VERSION;
    }
}
