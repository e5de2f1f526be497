package com.mivanor.wisepad.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.mivanor.wisepad.sdk.data.BQRIdsListData;
import com.mivanor.wisepad.sdk.data.BQRIdsResponseData;
import com.mivanor.wisepad.sdk.data.BQRResponseData;
import com.mivanor.wisepad.sdk.data.BQRTrxListData;
import com.mivanor.wisepad.sdk.manager.request.BqrCodeRequest;
import com.mivanor.wisepad.sdk.manager.request.BqrTrxListRequest;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import devices.gateway.Ledger;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Bharat QR (UPI) jobs: BQR ids, their mapping, the QR code of a sale, its status and the list. */
@RunWith(RobolectricTestRunner.class)
public class BqrTest extends GatewayJob {

    /**
     * Runs before each test, so every controller call below is made by a logged-in merchant with
     * the user and token that the calls pass.
     */
    @Before
    public void logIn() throws Exception {
        loggedIn();
    }

    /**
     * Maps the id, waits for the parsed reply and then calls nextRequest before returning, so the
     * caller can go on with another request; the id listing test relies on this.
     */
    private BQRIdsResponseData mapBqrId(String bqrId) throws Exception {
        Answer answer = new Answer();
        controller.mapBQRId(user, token, bqrId, answer);
        BQRIdsResponseData data = await(answer);
        nextRequest();
        return data;
    }

    /**
     * Requests a QR sale in INR with fixed order and reference values and blank optional fields;
     * size is passed twice, and the test below checks that a size of 300 gives a bitmap 300 pixels
     * wide.
     */
    private BQRResponseData generateQr(String amount, int size) throws Exception {
        Answer answer = new Answer();
        controller.generateBQRCode(user, token, amount, "INR", "", "", "ORD-31", "31", "REF-31",
                "", "", "", "", "", "", size, size, answer);
        BQRResponseData data = await(answer);
        nextRequest();
        return data;
    }

    @Test
    public void mapBqrIdMapsTheIdToTheMerchant() throws Exception {
        BQRIdsResponseData data = mapBqrId("BQR0042");

        assertTrue(data.getResponseFailureReason(), data.getResponseStatus());
        assertEquals("BQR id BQR0042 mapped", data.getResponseSuccessMessage());
        // Field "b" of the gateway's last call carries the id exactly as it was sent.
        assertEquals("BQR0042", gateway.lastCall().f("b"));
    }

    @Test
    public void getBqrIdsListsTheMerchantsMappedId() throws Exception {
        mapBqrId("BQR0042");
        Answer answer = new Answer();
        controller.getBQRIds(user, token, answer);
        BQRIdsResponseData data = await(answer);

        assertTrue(data.getResponseFailureReason(), data.getResponseStatus());
        // Row 0 is the id that was mapped just before the listing.
        BQRIdsListData id = data.getmBQRIdsList().get(0);
        assertEquals("BQR0042", id.getSoftposId());
        // The VPA is not sent by the test, so it must come from the gateway's merchant record.
        assertEquals(gateway.merchant().vpa, id.getVPA());
    }

    @Test
    public void generateBqrCodeGivesAQrOfTheSalesUpiText() throws Exception {
        BQRResponseData data = generateQr("150.00", 300);

        assertTrue(data.getResponseFailureReason(), data.getResponseStatus());
        // The ledger's newest sale is the one this QR request created, and the UPI id returned
        // must be that sale's id.
        Ledger.Trx trx = gateway.ledger().last();
        assertEquals(trx.id, data.getmUPIId());
        Bitmap qr = data.getmQrBitmap();
        assertEquals(300, qr.getWidth());
        // The decoded text is a UPI pay URI built from the payee address, the payee name with its
        // spaces written as %20, the sale id as tr, the amount exactly as given ("150.00") and the
        // currency.
        assertEquals("upi://pay?pa=dinetouch@upi&pn=Dine%20Touch%20Restaurant&tr=" + trx.id + "&am=150.00&cu=INR",
                decode(qr));
    }

    @Test
    public void aQrReplyWithoutWhitespaceBetweenTagsGivesTheUpiId() throws Exception {
        Answer answer = new Answer();
        // The inner reply is encrypted with encryptSecure and wrapped in a wm155Result element, as
        // the parser expects it; with no whitespace between the tags, the UPI id is still taken
        // from tag b, giving "BQR-7".
        new BqrCodeRequest(context, answer).onResponse("<wm155Result>" + SdkUtils.encryptSecure(
                "<d><zz><a>upi://pay?pa=dinetouch@upi</a><b>BQR-7</b></zz></d>", context)
                + "</wm155Result>", "", "");
        BQRResponseData data = await(answer);

        assertTrue(data.getResponseFailureReason(), data.getResponseStatus());
        assertEquals("BQR-7", data.getmUPIId());
    }

    @Test
    public void getBqrSaleStatusGivesThePaidSalesNumbers() throws Exception {
        String id = generateQr("80.00", 200).getmUPIId();
        Ledger.Trx trx = gateway.ledger().last();
        // Marking the ledger sale approved stands for a payment, so the status query below has
        // paid figures to report.
        trx.status = Ledger.APPROVED; // the payer paid
        Answer answer = new Answer();
        controller.getBQRSaleStatus(user, token, id, answer);
        BQRResponseData data = await(answer);

        assertTrue(data.getResponseFailureReason(), data.getResponseStatus());
        // The RRN, auth code and voucher number must be the ones the ledger holds for that sale.
        assertEquals(trx.rrn, data.getRrno());
        assertEquals(trx.authCode, data.getAuthcode());
        assertEquals(trx.voucherNo, data.getVocherno());
    }

    @Test
    public void getBqrTrxListListsTheQrSales() throws Exception {
        String first = generateQr("10.00", 200).getmUPIId();
        String second = generateQr("20.00", 200).getmUPIId();
        Answer answer = new Answer();
        controller.getBQRTrxList(user, token, answer);
        BQRResponseData data = await(answer);

        assertTrue(data.getResponseFailureReason(), data.getResponseStatus());
        // Both QR sales are listed, in the order they were made: row 0 is the 10.00 sale and row 1
        // is the 20.00 sale, so row 1 reads "<second id> 20.00".
        assertEquals(2, data.getQRTrxList().size());
        BQRTrxListData row = data.getQRTrxList().get(1);
        assertEquals(second + " 20.00", row.getTxnID() + " " + row.getAmount());
        assertEquals(first, data.getQRTrxList().get(0).getTxnID());
    }

    @Test
    public void aListedRowKeepsThePayerBesideThePayee() throws Exception {
        Answer answer = new Answer();
        // The JSON array is encrypted and wrapped in a wm158Result element before it is handed to
        // processResponse, which is the same path a gateway reply takes.
        new BqrTrxListRequest(context, answer).processResponse("<wm158Result>" + SdkUtils.encryptSecure(
                "[{\"TxnId\":\"700000001\",\"PayerVPA\":\"asha@okbank\",\"PayerVerifiedName\":\"ASHA RAO\","
                        + "\"PayeeVpa\":\"dinetouch@upi\",\"PayeeVerifiedName\":\"Dine Touch Restaurant\"}]", context)
                + "</wm158Result>", "", "");
        BQRResponseData data = await(answer);

        assertTrue(data.getResponseFailureReason(), data.getResponseStatus());
        BQRTrxListData row = data.getQRTrxList().get(0);
        // The payer's VPA and name must stay on their own fields and must not be overwritten by
        // the payee's.
        assertEquals("asha@okbank ASHA RAO", row.getPayerVPA() + " " + row.getPayerVerifiedName());
        assertEquals("dinetouch@upi Dine Touch Restaurant", row.getPayeeVpa() + " " + row.getPayeeVerifiedName());
    }

    /**
     * Copies the ARGB pixels row by row, with the stride equal to the width, so a 300 by 300 code
     * gives 90000 ints. The pixels are then turned into luminance and binarized, and the image is
     * read with the PURE_BARCODE hint, which tells ZXing that the image holds only the code and no
     * other content.
     */
    private static String decode(Bitmap qr) throws Exception {
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)));
        return new QRCodeReader().decode(image,
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
    }
}
