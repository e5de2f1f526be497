package com.mivanor.wisepad.sdk.view.cardsale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.bbpos.bbdevice.BBDeviceController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.LoginSessionManager;
import com.mivanor.wisepad.sdk.manager.request2.EmiBankListRequest;
import com.mivanor.wisepad.sdk.manager.request2.EmiBankTenureListRequest;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;
import com.mivanor.wisepad.sdk.view.ReaderJob;

import devices.gateway.GatewayStandIn;
import devices.gateway.Ledger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bank EMI sale screen with the reader connected and the merchant logged in. */
@RunWith(RobolectricTestRunner.class)
public class MSEMICardSaleActivityTest extends ReaderJob {

    @Test
    public void emiSaleWithTheChosenTenureBankAndBinIsApproved() throws Exception {
        MSEMICardSaleActivity sale = openSaleAndChooseThePlan("12000.00");

        // the token arrives, a second later the reader waits for the card
        runUntil(() -> sale.tokenNumber.length() > 0);
        idleFor(1000);
        BBDeviceController.swipeCard("%B4854981234560119^RAO/ASHA^2812101000000000000?",
                ";4854981234560119=28121010000012300000?");
        // the card's details show for 100 ms before the sale goes out
        runUntil(sale.findViewById(R.id.creditsale_RLT_carddetails)::isShown);
        idleFor(100);
        CheckBox agree = sale.findViewById(R.id.emi_CHK_i_agree);
        runUntil(agree::isShown);
        agree.setChecked(true);
        sale.findViewById(R.id.emi_BTN_next).performClick();
        runUntil(sale::isFinishing);

        Ledger.Trx trx = gateway.ledger().last();
        Intent result = shadowOf(sale).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(sale).getResultCode());
        assertEquals(trx.authCode, result.getStringExtra("AuthCode"));
        // the tenure (3 months, the first) and bank chosen on the screen
        assertEquals("3", trx.request.get("z"));
        assertEquals("HDFC", trx.request.get("ac"));
    }

    @Test
    public void amountWithoutDecimalsRequestsTheTokenForTheWholeAmount() throws Exception {
        openSaleAndChooseThePlan("12000");
        runUntil(() -> gateway.jsonCalls().stream().anyMatch(call -> call.route.equals("/jf/generatetoken")));

        GatewayStandIn.JsonCall token = gateway.jsonCalls().stream()
                .filter(call -> call.route.equals("/jf/generatetoken")).findFirst().get();
        // 12 digits in paise, the same as for "12000.00"
        assertEquals("000001200000", new JSONObject(token.body).getString("amount"));
    }

    @Test
    public void aFailedStatusWithoutAMessageIsAnErrorForTheTenureAndBinLists() throws Exception {
        String reply = "{\"status\":\"false\"}";
        String error = SdkUtils.getErrorMessage(context, 20005);

        assertEquals(error, new EmiBankTenureListRequest(context, new Answer()).parseBankListWithTenure(reply));
        assertEquals(error, new EmiBankListRequest(context, new Answer()).parseBankList(reply));
    }

    /**
     * Opens the EMI sale of amount as the merchant logged in, then picks the first tenure, its
     * first bank (HDFC Bank) and that bank's BIN 485498; the token is requested next.
     */
    private MSEMICardSaleActivity openSaleAndChooseThePlan(String amount) throws Exception {
        new LoginSessionManager(context).saveLoginSession(loggedIn());
        BBDeviceController.removeCard();
        MSEMICardSaleActivity sale = start(MSEMICardSaleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MSEMICardSaleActivity.class)
                        .putExtra("amount", amount).putExtra("mobileNumber", "9876543210")
                        .putExtra("reciept", "T3-0051").putExtra("notes", "table 3"));
        idleFor(1000);
        GridView tenures = sale.findViewById(R.id.brand_emi_GV_tenure);
        runUntil(() -> tenures.getAdapter() != null);

        // the banks of the first tenure; the first one (HDFC Bank), then its BIN 485498
        LinearLayout banks = sale.findViewById(R.id.brandemi_LNR_bank_images);
        banks.getChildAt(1).performClick();
        sale.findViewById(R.id.brand_BTN_next).performClick();
        GridView bins = sale.findViewById(R.id.brand_emi_GV_binlist);
        runUntil(() -> bins.getAdapter() != null);
        bins.performItemClick(null, 0, 0);
        sale.findViewById(R.id.brand_emi_BTN_NXt).performClick();
        return sale;
    }
}
