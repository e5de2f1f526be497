/*
 * Shows a sale transaction's details, received as intent extras, and submits a void request for it
 * through the shared MSWisepadController. onCreate gets the controller first, then bindViews
 * copies the extras into fields and fills the labels. processVoid sends those same fields, and
 * VoidResponseListener turns the reply into a result intent. The back key, a request exception,
 * and success and failure replies each set a result with "status", "statusMessage" and "errorMsg"
 * extras before finishing. A non-null progressDialog marks a pending void and blocks repeated
 * taps.
 */
package com.mivanor.wisepad.sdk.view.voidsale;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.data.VoidTransactionResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.manager.transaction.RequestTask;
import com.mivanor.wisepad.sdk.view.login.MSLoginActivity;

public class MSVoidSaleTxtDetailsActivity extends Activity{
	SessionState details=null;
	private RequestTask  task=null;
	private ProgressDialog progressDialog=null; 	   
	/**
	 * Copied from the launching intent in bindViews; processVoid sends these values and a
	 * successful reply returns them unchanged to the caller.
	 */
	String formatedDate;
	String trxDate;
	String stanId;
	String voucherNo;
	String cardNo;
	String trxAmount;
	String authCode;
	String rrNo;
	private MSWisepadController controller=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ms_voidsale_trx_detailsview);
		// Fetched before bindViews so the controller is ready by the time the next button can be
		// tapped.
		controller = MSWisepadController.getSharedMSWisepadController(MSVoidSaleTxtDetailsActivity.this,PreferenceStore.getGatewayEnvironment(),PreferenceStore.getNetworkSource(),null);
		bindViews();
	}
	
	
	/**
	 * Method Name : bindViews
	 * Parameters : NoneType
	 * Return : NoneType
	 * Action : Used to bind all views with default values here
	 */
	public void bindViews(){
		((TextView)findViewById(R.id.topbar_LBL_heading)).setText(getResources().getString(R.string.void_sale));
		// formatedDate is sent with the void request but never shown on screen.
		formatedDate = getIntent().getStringExtra("formatedDate");
		trxDate=getIntent().getStringExtra("trxDate");
		stanId=getIntent().getStringExtra("stanId");
		voucherNo=getIntent().getStringExtra("voucherNo");
		cardNo=getIntent().getStringExtra("cardNo");
		trxAmount=getIntent().getStringExtra("trxAmnt");
		authCode=getIntent().getStringExtra("authCode");
		rrNo=getIntent().getStringExtra("rrNo");
		((TextView)findViewById(R.id.voidsaletxtdetails_LBL_TxDateTime)).setText(trxDate.toLowerCase());
		((TextView)findViewById(R.id.voidsaletxtdetails_LBL_last4digits)).setText(cardNo);
		((TextView)findViewById(R.id.creditsale_LBL_Amtprefix)).setText(SessionState.currencyCode);
		((TextView)findViewById(R.id.voidsaletxtdetails_LBL_AmtRs)).setText(trxAmount);
		((TextView)findViewById(R.id.voidsaletxtdetails_LBL_AuthNo)).setText(authCode);
		((TextView)findViewById(R.id.voidsaletxtdetails_LBL_RRNo)).setText(rrNo);
		((ImageButton)findViewById(R.id.voidsaletxtdetails_BTN_next)).setOnClickListener(new View.OnClickListener() {						
			public void onClick(View arg0) {
				// ignore repeated taps within two seconds or while a void is pending
				if(progressDialog==null && (System.currentTimeMillis() - MSLoginActivity.lastClickTime >= 2000) ){
					processVoid();
				}
				// Updated on every tap, even ignored ones, so taps at 0 ms and 1500 ms keep the
				// second blocked and restart the two-second window; the field is static state
				// shared with MSLoginActivity.
				MSLoginActivity.lastClickTime = System.currentTimeMillis();			
			}
		});
	}
	/**
	 * Method Name : onKeyDown
	 * Parameters : int, KeyEvent
	 * Return : boolean
	 * Action : Returns a cancelled result and closes the activity when back is pressed
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {			
		// Only the back key is intercepted; every other key goes to the default handling.
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			Intent dataIntent = new Intent();
			dataIntent.putExtra("status",false);
			dataIntent.putExtra("statusMessage",getString(R.string.cancel));
			dataIntent.putExtra("errorMsg",getString(R.string.cancel));
			setResult(RESULT_CANCELED, dataIntent);
			// setResult comes first so the cancelled result is delivered when finish runs.
			closeActivity();				
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	
/**
 * Method Name : processVoid
 * Parameters : NoneType
 * Return : boolean
 * Action : Sends the void transaction request for the shown transaction
 */
	public boolean processVoid(){
		try
		{
			// Shown before the controller call so the tap guard sees a pending request until the
			// listener or the catch block clears it.
			progressDialog = ProgressDialog.show(MSVoidSaleTxtDetailsActivity.this, "", "");
			// The outcome is delivered to VoidResponseListener, which dismisses the dialog and
			// closes the screen.
			controller.processVoidTransaction(PreferenceStore.getReferenceId(),PreferenceStore.getSessionToken(),formatedDate,trxAmount,cardNo,stanId,voucherNo,"",new VoidResponseListener());
		}
		catch(Exception exception)
		{
			// Cleared as well as dismissed so the tap guard no longer treats a request as pending.
			if(progressDialog!=null){
				progressDialog.dismiss();
				progressDialog=null;
			}
			Intent dataIntent = new Intent();
			dataIntent.putExtra("status",false);
			dataIntent.putExtra("statusMessage", getString(R.string.voidsaleactivity_the_void_sale_transaction_was_not_processed_successfully_please_try_again));
			dataIntent.putExtra("errorMsg", getString(R.string.voidsaleactivity_the_void_sale_transaction_was_not_processed_successfully_please_try_again));
			setResult(RESULT_CANCELED, dataIntent);
			closeActivity();
		}	
		// Returns true whether or not the request was sent; onClick ignores the value.
		return true;	
	}
	
	/**
	 * Method Name : closeActivity
	 * Parameters : NoneType
	 * Return : NoneType
	 * Action : Used to close the current activity...
	 */
	public void closeActivity(){
		// cancelTask only drops the task reference before the activity finishes.
		cancelTask();
		finish();
	}
	
	/**
	 * Method Name : cancelTask
	 * Parameters : NoneType
	 * Return : NoneType
	 * Action : Used to cancel the request task here...
	 */
	public void cancelTask(){
		if(task!=null){
			task=null;
		}
	}
	
	/**
	 * Inner class, so it reads and clears the activity's progressDialog and transaction fields
	 * directly.
	 */
	class VoidResponseListener implements MSWisepadControllerResponseListener{

		public void onReponseData(MSDataStore argResponseData) {
			// progressDialog is set while a void request is pending on this screen.
			if(progressDialog!=null){
				progressDialog.dismiss();
				progressDialog=null;
			}
			// Replies of any other type are ignored, leaving the activity open with no result set.
			if(argResponseData instanceof VoidTransactionResponseData){
				VoidTransactionResponseData responseData=(VoidTransactionResponseData)argResponseData;		
				if(responseData.getResponseStatus())
				{	
					Intent dataIntent = new Intent();
					dataIntent.putExtra("status",true);
					dataIntent.putExtra("statusMessage", responseData.getResponseSuccessMessage());
					// errorMsg carries the success message too, so callers reading either key get
					// the same text.
					dataIntent.putExtra("errorMsg", responseData.getResponseSuccessMessage());
					dataIntent.putExtra("trxDate",trxDate);
					dataIntent.putExtra("stanId",stanId);
					dataIntent.putExtra("voucherNo",voucherNo);
					dataIntent.putExtra("cardNo",cardNo);
					dataIntent.putExtra("trxAmnt",trxAmount);
					dataIntent.putExtra("authCode",authCode);
					dataIntent.putExtra("rrNo",rrNo);
					setResult(RESULT_OK, dataIntent);
					closeActivity();
				}
				else
				{
					// An exception while building the failure result is swallowed, so the activity
					// may then stay open without finishing.
					try{
						Intent dataIntent = new Intent();
						dataIntent.putExtra("status",false);
						dataIntent.putExtra("statusMessage",responseData.getResponseFailureReason());
						dataIntent.putExtra("errorMsg",responseData.getResponseFailureReason());
						setResult(RESULT_CANCELED, dataIntent);
						closeActivity();
					}catch(Exception exception){
						
					}
				}
			}
		}				
	}	/* close class VoidResponseListener...*/
	
}
