/*
 * Runs one cash or bank sale as an Activity and hands the outcome back to the caller through
 * setResult and finish. A subclass fills saleData and isBankSale, then calls startCashSaleOnline
 * or startBankSaleOnline. These pass the stored reference id, session token and sale fields to the
 * shared controller, along with a CashSaleResponseListener. The progress dialog opened in onCreate
 * is dismissed when the listener or the handler fires. A failure ends with RESULT_CANCELED and the
 * extras "status", "statusMessage" and "errMsg"; an approval plays a sound and ends with RESULT_OK
 * and the receipt details.
 */
package com.mivanor.wisepad.sdk.view.cashorbanksale;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mivanor.sdk.network.NetworkConnectionHelper;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.CardSaleRequest;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

public class BaseCashSaleActivity extends Activity {
    /**
     * The listener and the handler share this dialog. The handler sets it to null after dismissing
     * it, while the listener only dismisses it.
     */
    private ProgressDialog progressDialog = null;

    /**
     * This flag only chooses the title string of a successful result. Which online call runs
     * depends on which start method the subclass calls.
     */
    public boolean isBankSale = false;
    /**
     * Must be filled before either start method runs. Its fields are sent as they are, and its
     * amount comes back as "mAmt" on approval.
     */
    public CardSaleRequest saleData;
    /**
     * Holds the last CashSaleResponseData delivered to the listener; the result extras are read
     * from it.
     */
    CashSaleResponseData cashSaleResponse;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.progressDialog = null;
        // The dialog appears when the activity is created, before any sale starts, and stays up
        // until the listener or the handler dismisses it.
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.show();
    }

    /**
     * Sends the sale as a bank sale. Unlike the cash call, it also passes cheque and formattedDate
     * after notes, so the argument order must match processBankSaleOnline's parameter list.
     */
    public void startBankSaleOnline() {
        try {

            MSWisepadController
                    .getSharedMSWisepadController(this,
                            PreferenceStore.getGatewayEnvironment(),
                            PreferenceStore.getNetworkSource(), null)
					.processBankSaleOnline(
							PreferenceStore.getReferenceId(),
							PreferenceStore.getSessionToken(),
							this.saleData.amount,
							this.saleData.receipt,
							this.saleData.mobile,
							this.saleData.email,
							this.saleData.notes,
							this.saleData.formattedDate,
							this.saleData.cheque,
							this.saleData.extra1,
							this.saleData.extra2,
							this.saleData.extra3,
							this.saleData.extra4,
							this.saleData.extra5,
							this.saleData.extra6,
							this.saleData.extra7,
							this.saleData.extra8,
							this.saleData.extra9,
							this.saleData.extra10,
							this.saleData.latitude,
							this.saleData.longitude,
							new CashSaleResponseListener());
        } catch (Exception e) {
            // Any exception thrown while getting the controller or starting the call, including
            // one from a null saleData, ends the activity as canceled. The integer 20003 goes
            // under both "statusMessage" and "errMsg", whereas the listener puts the response's
            // failure reason under those keys.
            Intent intent = new Intent();
            intent.putExtra("status", false);
            intent.putExtra("statusMessage", 20003);
            intent.putExtra("errMsg", 20003);
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    /**
     * Follows the same flow as startBankSaleOnline, but without the cheque and date fields.
     */
    public void startCashSaleOnline() {
        try {
            MSWisepadController
                    .getSharedMSWisepadController(this,
                            PreferenceStore.getGatewayEnvironment(),
                            PreferenceStore.getNetworkSource(), null)
                    .processCashSaleOnline(
                            PreferenceStore.getReferenceId(),
                            PreferenceStore.getSessionToken(),
                            this.saleData.amount,
                            this.saleData.receipt,
                            this.saleData.mobile,
                            this.saleData.email,
                            this.saleData.notes,
							this.saleData.extra1,
							this.saleData.extra2,
                            this.saleData.extra3,
							this.saleData.extra4,
							this.saleData.extra5,
							this.saleData.extra6,
							this.saleData.extra7,
							this.saleData.extra8,
							this.saleData.extra9,
							this.saleData.extra10,
							this.saleData.latitude,
							this.saleData.longitude,
                            new CashSaleResponseListener());
        } catch (Exception e) {
            // Produces the same canceled result as the bank path, so the extras don't show which
            // start method failed.
            Intent intent = new Intent();
            intent.putExtra("status", false);
            intent.putExtra("statusMessage", 20003);
            intent.putExtra("errMsg", 20003);
            setResult(RESULT_CANCELED, intent);
            finish();
        }
    }

    /**
     * Callback handed to the controller. It is the only path in this class that sets RESULT_OK.
     */
    class CashSaleResponseListener implements
            MSWisepadControllerResponseListener {
        CashSaleResponseListener() {
        }

        @Override
        public void onReponseData(MSDataStore dataStore) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            // Any other MSDataStore type leaves the activity open with the dialog gone and no
            // result set.
            if ((dataStore instanceof CashSaleResponseData)) {
                cashSaleResponse = (CashSaleResponseData) dataStore;
                if (cashSaleResponse.getResponseStatus() == false) {
                    // A failed response closes the network connection before the failure reason is
                    // returned under both "statusMessage" and "errMsg".
                    NetworkConnectionHelper.disconnect();
                    Intent intent = new Intent();
                    intent.putExtra("status", false);
                    intent.putExtra("statusMessage",
                            cashSaleResponse.getResponseFailureReason());
                    intent.putExtra("errMsg",
                            cashSaleResponse.getResponseFailureReason());
                    setResult(RESULT_CANCELED, intent);
                    finish();
                } else {
                    // Schedules the approval sound 100 ms from now on a background task; finish()
                    // is called below without waiting for it.
                    playSound(100, R.raw.approved);
                    Intent intent = new Intent();
                    if (isBankSale)
                        intent.putExtra("title",
                                getString(R.string.cashsaleactivity_bank_sale));
                    else
                        intent.putExtra("title",
                                getString(R.string.cashsaleactivity_cash_sale));
                    intent.putExtra("mInvoiceNo",
                            cashSaleResponse.getInvoiceNo());
                    intent.putExtra("mVoucherNo",
                            cashSaleResponse.getVoucherNo());
                    intent.putExtra("mDate",
                            cashSaleResponse.getDate());
                    intent.putExtra("mMID", cashSaleResponse.getMID());
                    intent.putExtra("mTID", cashSaleResponse.getTID());
                    // The amount comes from the request exactly as the caller supplied it, not
                    // from the response.
                    intent.putExtra("mAmt", saleData.amount);
                    // receiptDetail is always empty here. The receipt content travels in
                    // "receiptData" and inside the whole response object.
                    intent.putExtra("receiptDetail", "");
                    intent.putExtra("receiptData", cashSaleResponse.getReceiptData());
                    intent.putExtra("cashSaleResponseData", cashSaleResponse);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
    }

    // Plays a raw sound resource after the given delay.
    private class SoundPlayTask extends AsyncTask<Long, Void, Void> {
        int soundResId;

        @Override
        protected Void doInBackground(Long... params) {
            try {
                // Waits for the delay passed to execute on the task's background thread, so the UI
                // thread keeps running. An interrupt only cuts the wait short.
                Thread.sleep(params[0]);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // onPostExecute runs on the UI thread and builds a fresh player with the outer
            // activity as context.
            MediaPlayer mp = MediaPlayer.create(BaseCashSaleActivity.this,
                    soundResId);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releases the player once playback ends, so each call gets its own
                    // short-lived player.
                    mp.reset();
                    mp.release();
                }
            });
            mp.start();
        }

        SoundPlayTask(int soundResId) {
            this.soundResId = soundResId;
        }
    }

    /**
     * durationInMilliseconds is the delay before playback, not its length. For example, 100 waits
     * 0.1 s and then plays resId in full.
     */
    private void playSound(long durationInMilliseconds, int resId) {
        new SoundPlayTask(resId).execute(durationInMilliseconds);
    }

    /**
     * Any message dismisses the dialog and clears the field. The message's data bundle must carry
     * an "httperror" string.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            String message = msg.getData().getString("httperror");
            // An empty string leaves the activity open with no dialog. A non-empty one disconnects
            // and returns the text as a canceled result.
            if (message.length() != 0) {
                NetworkConnectionHelper.disconnect();
                Intent intent = new Intent();
                intent.putExtra("status", false);
                intent.putExtra("statusMessage", message);
                intent.putExtra("errMsg", message);
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        }
    };
}
