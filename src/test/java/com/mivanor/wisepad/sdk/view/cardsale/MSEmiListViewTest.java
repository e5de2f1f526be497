/*
 * Opens the EMI plan list as a logged-in merchant, with the card's first six digits and an amount.
 * It waits for the plans to load, picks the second one and presses next. It then checks the intent
 * the list fired: it must start MSCardSaleActivity as an EMI sale carrying the chosen tenure and
 * bank code.
 */
package com.mivanor.wisepad.sdk.view.cardsale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.LoginSessionManager;
import com.mivanor.wisepad.sdk.view.ReaderJob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The EMI plan list, opened for an HDFC card's first six digits and an amount. */
@RunWith(RobolectricTestRunner.class)
public class MSEmiListViewTest extends ReaderJob {

    @Test
    public void chosenPlanStartsTheEmiCardSaleWithItsTenure() throws Exception {
        new LoginSessionManager(context).saveLoginSession(loggedIn());
        MSEmiListView list = start(MSEmiListView.class, new Intent(RuntimeEnvironment.getApplication(), MSEmiListView.class)
                .putExtra("cardFirstSixDigit", "485498").putExtra("emiAmount", "12000.00")
                .putExtra("mobileNumber", "9876543210").putExtra("reciept", "T2-0044").putExtra("notes", "table 2"));
        ListView plans = list.findViewById(R.id.emisale_list_emi_selection);
        // The plans load after the activity starts, so the test polls until an adapter is set
        // before it counts them.
        runUntil(() -> plans.getAdapter() != null);
        // HDFC Bank's plans: 3, 6, 9 and 12 months
        assertEquals(4, plans.getAdapter().getCount());

        // Position 1 is the second plan, 6 months in the order given above, which is why emiperiod
        // is expected to be "6".
        shadowOf(plans).performItemClick(1);
        list.findViewById(R.id.emisale_BTN_emi_selection_next).performClick();

        // startedBy is inherited and gives the intent the list fired when next was pressed.
        Intent toSale = startedBy(list);
        assertEquals(MSCardSaleActivity.class.getName(), toSale.getComponent().getClassName());
        assertTrue(toSale.getBooleanExtra("isEmiSale", false));
        assertEquals("6", toSale.getStringExtra("emiperiod"));
        assertEquals("HDFC", toSale.getStringExtra("emibankcode"));
    }
}
