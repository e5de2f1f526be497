package com.evretec.smartposapi.barcode;

import android.content.Context;

public class Decoder {
    /**
     * 初始化Decoder
     *
     * @param context Activity or Context
     */
    public static void initDecoder(Context context) {
        DecoderFactory.getInstance().init(context);
    }

    /**
     * 扫码解码
     *
     * @param data   binary data
     * @param width  image width
     * @param height image height
     * @return decode result or null
     */
    public static String decode(byte[] data, int width, int height) {
        // Returns null for null data or a zero width or height, without touching any decoder.
        return DecoderFactory.getInstance().decode(data, width, height);
    }

    /**
     * 扫码解码，返回带label结果
     *
     * @param data   binary data
     * @param width  image width
     * @param height image height
     * @return decode result or null
     */
    public static BarcodeResult decodeResult(byte[] data, int width, int height) {
        return DecoderFactory.getInstance().decodeResult(data, width, height);
    }

}
