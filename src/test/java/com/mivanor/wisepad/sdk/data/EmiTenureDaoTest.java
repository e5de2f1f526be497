/*
 * Writes EMI plans for two banks into the EmiTenureDao cache and reads them back by tenure.
 * SessionState is initialised on the application context before the DAO is created. The cache is
 * emptied first, so the counts depend only on the rows added in the test.
 */
package com.mivanor.wisepad.sdk.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmiTenureDaoTest {

    private EmiTenureDao dao;

    @Before
    public void openCache() {
        Context context = RuntimeEnvironment.getApplication();
        SessionState.getInstance().initialize(context);
        dao = new EmiTenureDao(context);
        dao.deleteAll();
    }

    @Test
    public void cachedTenuresOfABankAreReadBackOncePerTenureAndPerBank() {
        dao.addEmi(12, "Axis", "AX", "13", "10600", "883.33", "0", "0", "axis.png", "3000", "500000", "No cost EMI");
        dao.addEmi(3, "Axis", "AX", "12", "10300", "3433.33", "0", "0", "axis.png", "3000", "500000", "");
        dao.addEmi(12, "HDFC", "HD", "14", "10700", "891.67", "1", "100", "hdfc.png", "5000", "300000", "T&C apply");

        ArrayList<BrandEMIDataModel> tenures = dao.getTenures();
        // The three rows cover tenures 12, 3 and 12, so there are two distinct tenures, and they
        // come back as 3 before 12 rather than in the order they were added.
        assertEquals(2, tenures.size());
        assertEquals("3", tenures.get(0).getTenure());
        assertEquals("12", tenures.get(1).getTenure());

        ArrayList<BrandEMIDataModel> twelve = dao.getEmisByTenure("12");
        assertEquals(2, twelve.size());
        // Both banks have a 12 plan and the test does not rely on their order, so the Axis row is
        // picked by its bank code.
        BrandEMIDataModel axis = "AX".equals(twelve.get(0).getBank_EMI_Code()) ? twelve.get(0) : twelve.get(1);
        assertEquals("883.33", axis.getEmI_Amt());
        // the terms travel through the SDK's cipher and come back as written
        assertEquals("No cost EMI", axis.getTrems());
    }
}
