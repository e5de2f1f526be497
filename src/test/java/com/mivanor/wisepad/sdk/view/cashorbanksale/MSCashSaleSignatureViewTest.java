/*
 * Runs the cash sale screen until it finishes, then opens the cash receipt screen with the sale's
 * result extras. It signs the receipt pad, submits, and confirms the yes/no dialog. Finally it
 * checks that the result reports the upload and that the gateway ledger's last entry holds exactly
 * the pad's signature data. Robolectric's media player is stubbed in @Before, so the sale's
 * approval sound can be created and observed.
 */
package com.mivanor.wisepad.sdk.view.cashorbanksale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.component.CashSaleReceiptView;
import com.mivanor.wisepad.sdk.data.LoginSessionManager;
import com.mivanor.wisepad.sdk.view.ReaderJob;

import devices.gateway.Ledger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The cash receipt screen, opened with what the cash sale screen returned. */
@RunWith(RobolectricTestRunner.class)
public class MSCashSaleSignatureViewTest extends ReaderJob {

    /**
     * Written by the media player create listener and read inside runUntil; volatile keeps that
     * write visible if the two run on different threads.
     */
    private volatile boolean approvalSoundPlayed;

    /** The cash sale screen plays its approval sound (Robolectric has no media of its own). */
    @Before
    public void soundsPlay() {
        // Gives every data source an 800 ms duration and no preparation delay, so the sale
        // screen's player has media info for whatever source it sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
        // Any player created sets the flag, so any sound the sale screen creates counts as the
        // approval sound.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> approvalSoundPlayed = true);
    }

    @Test
    public void signedReceiptIsUploadedAndKeptWithTheSale() throws Exception {
        new LoginSessionManager(context).saveLoginSession(loggedIn());
        MSCashSaleActivity sale = start(MSCashSaleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MSCashSaleActivity.class)
                        .putExtra("amount", "80.00").putExtra("reciept", "T7-0012").putExtra("notes", "table 7"));
        // The test waits for both conditions, so the receipt screen is not started before the sale
        // has finished and created its sound.
        runUntil(() -> sale.isFinishing() && approvalSoundPlayed);
        nextRequest();

        MSCashSaleSignatureView receipt = start(MSCashSaleSignatureView.class,
                new Intent(RuntimeEnvironment.getApplication(), MSCashSaleSignatureView.class)
                        .putExtras(shadowOf(sale).getResultIntent()));
        CashSaleReceiptView pad = receipt.findViewById(R.id.cashsalereceiptview_CSRV_receipt);
        sign(pad);
        receipt.findViewById(R.id.creditsale_BTN_submitsignature).performClick();
        // The latest dialog may at first be one without the yes button, so the test polls until
        // the confirmation dialog is the latest one.
        runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.customdlg_sdk_RLT_yes) != null);
        Dialog answer = ShadowDialog.getLatestDialog();
        answer.findViewById(R.id.customdlg_sdk_RLT_yes).performClick();

        Ledger.Trx trx = gateway.ledger().last();
        Intent result = shadowOf(receipt).getResultIntent();
        assertTrue(result.getBooleanExtra("signatureUpdateStatus", false));
        assertEquals(trx.invoiceNo, result.getStringExtra("mInvoiceNo"));
        assertFalse(trx.signature.isEmpty());
        // The pad's own data is compared with what the ledger stored, so the upload must send the
        // signature unchanged.
        assertEquals(pad.getCashSaleSignatureData(), trx.signature);
    }
}
