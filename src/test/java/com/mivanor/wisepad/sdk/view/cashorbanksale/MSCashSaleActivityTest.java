package com.mivanor.wisepad.sdk.view.cashorbanksale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Message;

import com.mivanor.wisepad.sdk.data.LoginSessionManager;
import com.mivanor.wisepad.sdk.view.ReaderJob;

import devices.gateway.Ledger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The cash and bank sale screen, opened by an app whose merchant is logged in. */
@RunWith(RobolectricTestRunner.class)
public class MSCashSaleActivityTest extends ReaderJob {

    /**
     * Set by the MediaPlayer create listener and read by the runUntil conditions; volatile makes a
     * write from any thread visible to the check.
     */
    private volatile boolean approvalSoundPlayed;

    /** Logs the merchant in; the screen's approval sound can be played (Robolectric has no media of its own). */
    @Before
    public void logIn() throws Exception {
        // The screen reads the session from LoginSessionManager, so it is saved here before any
        // screen starts.
        new LoginSessionManager(context).saveLoginSession(loggedIn());
        // Every media source reports a duration of 800 ms and no preparation delay, so the
        // screen's player can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
        // Any MediaPlayer creation counts as the approval sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> approvalSoundPlayed = true);
    }

    @Test
    public void cashSaleReturnsTheGatewaysInvoiceAndVoucher() throws Exception {
        MSCashSaleActivity sale = openSale(new Intent());
        // Both conditions are needed: waiting for finishing alone could let the test end before
        // the sound is created.
        runUntil(() -> sale.isFinishing() && approvalSoundPlayed);

        Ledger.Trx trx = gateway.ledger().last();
        Intent result = shadowOf(sale).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(sale).getResultCode());
        // With no bank extras the sale is recorded as cash.
        assertEquals(Ledger.CASH, trx.kind);
        assertEquals(trx.invoiceNo, result.getStringExtra("mInvoiceNo"));
        assertEquals(trx.voucherNo, result.getStringExtra("mVoucherNo"));
    }

    @Test
    public void bankSaleIsRecordedWithItsChequeAndReturnsTheInvoice() throws Exception {
        // The bank sale is flagged under both "isBankSale" and "mIsBankSale" and carries a cheque
        // number and a date.
        MSCashSaleActivity sale = openSale(new Intent().putExtra("isBankSale", true).putExtra("mIsBankSale", true)
                .putExtra("cheque", "000123").putExtra("formatedDate", "10/01/2025"));
        runUntil(() -> sale.isFinishing() && approvalSoundPlayed);

        Ledger.Trx trx = gateway.ledger().last();
        Intent result = shadowOf(sale).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(sale).getResultCode());
        assertEquals(Ledger.CHEQUE, trx.kind);
        // The cheque number reaches the ledger unchanged, leading zeros included.
        assertEquals("000123", trx.chequeNo);
        assertEquals(trx.invoiceNo, result.getStringExtra("mInvoiceNo"));
    }

    @Test
    public void twoHandlerMessagesWithoutAnErrorLeaveTheScreenOpen() throws Exception {
        // Delaying the gateway keeps the real answer from closing the screen while the handler
        // messages are checked.
        gateway.delayNext(3000); // the sale's answer is still on its way
        MSCashSaleActivity sale = openSale(new Intent());
        for (int i = 0; i < 2; i++) {
            // Each message carries an empty "httperror" string, which is an error field with no
            // error in it.
            Message message = Message.obtain();
            message.getData().putString("httperror", "");
            sale.handler.sendMessage(message);
        }
        // Lets the looper handle both queued messages before the screen is checked.
        idleFor(0);

        assertFalse(sale.isFinishing());
    }

    /** Opens the sale of 1200.00 with the app's extras. */
    private static MSCashSaleActivity openSale(Intent extras) {
        // The caller's extras go in first, so the fixed amount, receipt, contact and notes set
        // after them win on any key they share.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MSCashSaleActivity.class)
                .putExtras(extras)
                .putExtra("amount", "1200.00").putExtra("reciept", "T4-0007").putExtra("mobileNumber", "9876543210")
                .putExtra("mailId", "guest@example.com").putExtra("notes", "banquet");
        return start(MSCashSaleActivity.class, intent);
    }
}
