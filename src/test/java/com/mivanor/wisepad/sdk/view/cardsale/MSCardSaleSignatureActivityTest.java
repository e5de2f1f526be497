package com.mivanor.wisepad.sdk.view.cardsale;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.LoginSessionManager;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.manager.services.MSPrinterService;
import com.mivanor.wisepad.sdk.view.ReaderJob;

import devices.k21.K21TestApp;
import devices.k21.LegacyPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

/**
 * The card receipt screen on a WisePOS Plus (printer support on, as the entry screen sets it),
 * whose own printer prints the receipt. (Its signature upload runs in MainActivityTest's flow.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = K21TestApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MSCardSaleSignatureActivityTest extends ReaderJob {

    @Test
    public void receiptIsPrintedOnTheTerminalsPrinterWhenAskedFor() throws Exception {
        // The printer is kept before anything prints, so its paper can be read once the dialog
        // reports success.
        LegacyPrinter paper = K21TestApp.start().k21().printer();
        // The model is set before the screen is created, so any read of Build.MODEL during
        // creation sees this value.
        ShadowBuild.setModel("BBPOS_WSC4.0");
        Application app = RuntimeEnvironment.getApplication();
        MSPrinterService printing = Robolectric.buildService(MSPrinterService.class).create().get();
        // Without this registration, Robolectric would not route the screen's bindService call for
        // MSPrinterService to the binder of the service created above.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MSPrinterService.class),
                printing.onBind(new Intent()));
        new LoginSessionManager(context).saveLoginSession(loggedIn());
        PreferenceStore.setPrinterSupport(true);
        CardSaleResponseData sale = cardSale("T12-0041", "480.00", false);

        MSCardSaleSignatureActivity receipt = start(MSCardSaleSignatureActivity.class,
                new Intent(app, MSCardSaleSignatureActivity.class)
                        .putExtra("Title", "card sale").putExtra("cardSaleResponseData", sale));
        receipt.findViewById(R.id.creditsale_LIN_print_action).performClick();
        String printed = receipt.getString(R.string.printer_command_success);
        // The test polls the dialog text instead of waiting a fixed time, because the success
        // message is what marks the end of printing.
        runUntil(() -> printed.contentEquals(message(ShadowDialog.getLatestDialog())));

        assertNotNull(paper.paper());
        // the whole receipt (merchant, card, amount, approval code ... lines), not a stray line
        assertTrue(paper.paper().getHeight() > 500);
    }

    /**
     * Gives the text of the custom dialog's info view, or null when no dialog has been shown yet.
     */
    private static CharSequence message(Dialog dialog) {
        return dialog == null ? null : ((TextView) dialog.findViewById(R.id.customdlg_TXT_Info)).getText();
    }
}
