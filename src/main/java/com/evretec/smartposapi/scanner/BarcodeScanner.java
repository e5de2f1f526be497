package com.evretec.smartposapi.scanner;

import android.graphics.Bitmap;
import android.os.Build;

import com.jalvedor.sdk.mosaicsdk.BarcodeFormat;
import com.jalvedor.sdk.mosaicsdk.BarcodeReader;

/**
 * 系统装置条码识读模块，读条码必须为 {@code BarcodeFormat} 中所列条码类型
 */
public class BarcodeScanner {
    private BarcodeReader barcodeReader = null;

    /**
     * 仅在 i80、S300 及 Lenovo 设备上创建识读器
     *
     * @param barcodeFormat 指定识别的条码类型。见{@code BarcodeFormat}
     */
    public BarcodeScanner(BarcodeFormat... barcodeFormat) {
        // Only these models get a reader. On any other model barcodeReader stays null and read()
        // returns null for every image.
        if ("i80".equals(Build.MODEL) || Build.MODEL.startsWith("Lenovo") || "S300".equals(Build.MODEL)) {
            barcodeReader = new BarcodeReader(barcodeFormat);
        }
    }

    /**
     * 读取一个图片里的条码。
     *
     * @param data the real Image value gained from camera could be processed
     * @return the decoded barcode, or {@code null} if none was found or the device is not supported
     */
    public ScanResult read(Bitmap data) {
        // A null return means either an unsupported model or no barcode in the image. Callers
        // cannot tell the two apart.
        if (barcodeReader != null) {
            BarcodeReader.Result result = barcodeReader.decode(data);
            if (result != null) {
                // The type is the name of the format's enum constant.
                return new ScanResult(result.getFormat().name(), result.getText());
            } else {
                return null;
            }
        } else return null;
    }

    public static class ScanResult {
        private String barCodeType;
        private String barCodeValue;

        public ScanResult(String barCodeType, String barCodeValue) {
            this.barCodeType = barCodeType;
            this.barCodeValue = barCodeValue;
        }

        public String getBarCodeType() {
            return barCodeType;
        }

        public String getBarCodeValue() {
            return barCodeValue;
        }
    }
}
