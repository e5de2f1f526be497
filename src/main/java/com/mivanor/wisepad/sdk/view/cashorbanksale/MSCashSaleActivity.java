/*
 * Shows the sale amount and immediately starts a cash or bank sale through the inherited start
 * methods. onCreate sets the heading, formats the amount to two decimals for display, and copies
 * the intent extras into a new CardSaleRequest, turning missing strings into "". It then calls
 * startBankSaleOnline or startCashSaleOnline depending on the "mIsBankSale" extra. The outcome
 * returns to the caller through the base listener's result. The back key ends the screen as
 * canceled.
 */
package com.mivanor.wisepad.sdk.view.cashorbanksale;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.CardSaleRequest;

public class MSCashSaleActivity extends BaseCashSaleActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate shows the progress dialog before this layout is set.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ms_cashsale_view);
        // The value read from "isBankSale" only picks the heading text. The field is overwritten
        // further down.
        isBankSale = getIntent().getBooleanExtra("isBankSale", false);

        if (isBankSale) {
            ((TextView) findViewById(R.id.topbar_LBL_heading)).setText("bank sale");
        }else{
            ((TextView) findViewById(R.id.topbar_LBL_heading)).setText("cash sale");
        }
        // A missing amount becomes "", which then fails parsing below.
        String amount = getIntent().getStringExtra("amount") == null ? ""
                : getIntent().getStringExtra("amount");
        String finalAmount = "";
        try {
            // For example, "1234.5" parses and is shown as "1234.50". Any parse failure leaves
            // finalAmount empty, so the label shows nothing. String.format uses the default
            // locale, which sets the decimal separator.
            double dAmount = Double.parseDouble(amount);
            finalAmount = String.format("%.2f", dAmount);
        }catch (Exception e){}

		((RelativeLayout) findViewById(R.id.top_bar_REL_content))
				.setBackgroundColor(getResources().getColor(R.color.topbar_sdk_background));
        TextView tv = (TextView) findViewById(R.id.ms_cashsale_LBL_totalamount);
        // The length counts the separator. "1234.50" has 7 characters and gets 40 sp, while
        // "999.99" has 6 and gets 60 sp, so longer amounts are drawn smaller.
        if (finalAmount.length() >= 7){
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,40);
        }else{
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,60);
        }
        tv.setText(finalAmount);
        // Each onCreate builds a new request. The formatted amount is for display only; the raw
        // "amount" string is what gets sent.
        this.saleData = new CardSaleRequest();

        // the sale type actually processed is taken from the "mIsBankSale" extra
        isBankSale = getIntent().getBooleanExtra("mIsBankSale", false);
        // Both branches read the same extras, except that only this branch reads "cheque" and
        // "formatedDate", which only the bank call sends.
        if (isBankSale) {
            this.saleData.amount = (getIntent().getStringExtra("amount") == null ? ""
                    : getIntent().getStringExtra("amount"));
            this.saleData.totalAmount = (getIntent().getStringExtra("amount") == null ? ""
                    : getIntent().getStringExtra("amount"));
            this.saleData.email = (getIntent().getStringExtra("mailId") == null ? ""
                    : getIntent().getStringExtra("mailId"));
            this.saleData.mobile = (getIntent().getStringExtra("mobileNumber") == null ? ""
                    : getIntent().getStringExtra("mobileNumber"));
            this.saleData.notes = (getIntent().getStringExtra("notes") == null ? ""
                    : getIntent().getStringExtra("notes"));
            // Filled from the extra key spelled "reciept", so callers must use that key.
            this.saleData.receipt = (getIntent().getStringExtra("reciept") == null ? ""
                    : getIntent().getStringExtra("reciept"));
			this.saleData.cheque = (getIntent().getStringExtra("cheque") == null ? ""
					: getIntent().getStringExtra("cheque"));
			// The caller's key is "formatedDate"; its value fills formattedDate, which becomes an
			// argument of processBankSaleOnline.
			this.saleData.formattedDate = (getIntent().getStringExtra("formatedDate") == null ? ""
					: getIntent().getStringExtra("formatedDate"));
            this.saleData.signatureRequired = getIntent().getBooleanExtra("isSignatureRequired", false);
			this.saleData.extra1 = (getIntent().getStringExtra("extra1") == null ? ""
					: getIntent().getStringExtra("extra1"));
			this.saleData.extra2 = (getIntent().getStringExtra("extra2") == null ? ""
					: getIntent().getStringExtra("extra2"));
			this.saleData.extra3 = (getIntent().getStringExtra("extra3") == null ? ""
					: getIntent().getStringExtra("extra3"));
			this.saleData.extra4 = (getIntent().getStringExtra("extra4") == null ? ""
					: getIntent().getStringExtra("extra4"));
			this.saleData.extra5 = (getIntent().getStringExtra("extra5") == null ? ""
					: getIntent().getStringExtra("extra5"));
			this.saleData.extra6 = (getIntent().getStringExtra("extra6") == null ? ""
					: getIntent().getStringExtra("extra6"));
			this.saleData.extra7 = (getIntent().getStringExtra("extra7") == null ? ""
					: getIntent().getStringExtra("extra7"));
			this.saleData.extra8 = (getIntent().getStringExtra("extra8") == null ? ""
					: getIntent().getStringExtra("extra8"));
			this.saleData.extra9 = (getIntent().getStringExtra("extra9") == null ? ""
					: getIntent().getStringExtra("extra9"));
			this.saleData.extra10 = (getIntent().getStringExtra("extra10") == null ? ""
					: getIntent().getStringExtra("extra10"));
			// Latitude and longitude are passed along as strings, and are "" when the caller left
			// them out.
			this.saleData.latitude = (getIntent().getStringExtra("latitude") == null ? ""
                    : getIntent().getStringExtra("latitude"));
			this.saleData.longitude = (getIntent().getStringExtra("longitude") == null ? ""
                    : getIntent().getStringExtra("longitude"));

            // The sale starts straight from onCreate, so each creation of this activity sends a
            // new request.
            startBankSaleOnline();
        }
        else
        {
            // The amount and totalAmount are both filled from the same "amount" extra, with no
            // check that it parsed.
            this.saleData.amount = (getIntent().getStringExtra("amount") == null ? ""
                    : getIntent().getStringExtra("amount"));
            this.saleData.totalAmount = (getIntent().getStringExtra("amount") == null ? ""
                    : getIntent().getStringExtra("amount"));
            this.saleData.email = (getIntent().getStringExtra("mailId") == null ? ""
                    : getIntent().getStringExtra("mailId"));
            this.saleData.mobile = (getIntent().getStringExtra("mobileNumber") == null ? ""
                    : getIntent().getStringExtra("mobileNumber"));
            this.saleData.notes = (getIntent().getStringExtra("notes") == null ? ""
                    : getIntent().getStringExtra("notes"));
            this.saleData.receipt = (getIntent().getStringExtra("reciept") == null ? ""
                    : getIntent().getStringExtra("reciept"));
            this.saleData.signatureRequired = getIntent().getBooleanExtra("isSignatureRequired", false);
			this.saleData.extra1 = (getIntent().getStringExtra("extra1") == null ? ""
					: getIntent().getStringExtra("extra1"));
			this.saleData.extra2 = (getIntent().getStringExtra("extra2") == null ? ""
					: getIntent().getStringExtra("extra2"));
			this.saleData.extra3 = (getIntent().getStringExtra("extra3") == null ? ""
					: getIntent().getStringExtra("extra3"));
			this.saleData.extra4 = (getIntent().getStringExtra("extra4") == null ? ""
					: getIntent().getStringExtra("extra4"));
			this.saleData.extra5 = (getIntent().getStringExtra("extra5") == null ? ""
					: getIntent().getStringExtra("extra5"));
			this.saleData.extra6 = (getIntent().getStringExtra("extra6") == null ? ""
					: getIntent().getStringExtra("extra6"));
			this.saleData.extra7 = (getIntent().getStringExtra("extra7") == null ? ""
					: getIntent().getStringExtra("extra7"));
			this.saleData.extra8 = (getIntent().getStringExtra("extra8") == null ? ""
					: getIntent().getStringExtra("extra8"));
			this.saleData.extra9 = (getIntent().getStringExtra("extra9") == null ? ""
					: getIntent().getStringExtra("extra9"));
			this.saleData.extra10 = (getIntent().getStringExtra("extra10") == null ? ""
					: getIntent().getStringExtra("extra10"));
			this.saleData.latitude = (getIntent().getStringExtra("latitude") == null ? ""
                    : getIntent().getStringExtra("latitude"));
			this.saleData.longitude = (getIntent().getStringExtra("longitude") == null ? ""
                    : getIntent().getStringExtra("longitude"));

            // Any failure or reply from here is turned into the activity result by the base class.
            startCashSaleOnline();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key returns canceled with the transaction_cancel text under both "errMsg" and
        // "statusMessage". Returning true stops the default back handling from also running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent();
            intent.putExtra("status", false);
            intent.putExtra("errMsg",
                    getString(R.string.transaction_cancel));
            intent.putExtra("statusMessage",
                    getString(R.string.transaction_cancel));
            setResult(RESULT_CANCELED, intent);
            finish();
            return true;
        }
        // Keys other than back go to the default Activity handling.
        return super.onKeyDown(keyCode, event);
    }
}
