package com.ivsign.android.IDCReader;

/**
 * Stand-in for the native ID-card photo decoder library (the encoded photo of a Chinese resident
 * ID card). The real library is native and can't be had, and no served library decodes that
 * photo format, so decoding always reports failure; callers then raise their photo-decode error.
 */
public class IDCReaderSDK {

    private IDCReaderSDK() {
    }

    /**
     * Prepares the decoder.
     *
     * @return 0 when ready; the stand-in has nothing to set up
     */
    public static int a() {
        return 0;
    }

    /**
     * Decodes the photo in a card data packet into a bitmap file for the caller to read.
     *
     * @param packet card data packet holding the encoded photo
     * @param config decoder parameters
     * @return 1 when decoded; the stand-in cannot decode and returns 0
     */
    public static int a(byte[] packet, byte[] config) {
        return 0;
    }
}
