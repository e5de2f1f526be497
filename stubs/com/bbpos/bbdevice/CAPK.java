// Stand-in for the card reader maker's SDK (com.bbpos.bbdevice), which can't be had here.
package com.bbpos.bbdevice;

/**
 * A certification authority public key held by the card reader, as reported to
 * {@link BBDeviceController.BBDeviceControllerListener}. No caller reads its fields yet.
 */
public class CAPK {
}
