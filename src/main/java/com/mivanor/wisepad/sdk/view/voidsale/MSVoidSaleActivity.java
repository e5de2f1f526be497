package com.mivanor.wisepad.sdk.view.voidsale;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.CardSaleRequest;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.TransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.manager.transaction.RequestTask;

import java.util.Calendar;

/**
 * Looks up a card sale by date, amount and last four digits and returns its details to the caller
 * as an activity result. Success carries RESULT_OK plus the transaction fields; any failure
 * carries RESULT_CANCELED with "status" false and a message in both "statusMessage" and
 * "errorMsg".
 */
public class MSVoidSaleActivity extends Activity{
	public CardSaleRequest request;
	private ProgressDialog progressDialog=null;	
	private RequestTask  task=null;
	public void onCreate(Bundle saveInstanceState){
		super.onCreate(saveInstanceState);
		setContentView(R.layout.ms_layout_apkkit_dummy);
		prepareRequest();
	}
/**
 * Method Name : prepareRequest
 * Parameters : NoneType
 * Return : NoneType
 * Action : Used to build the card sale details request from the intent extras...
 */
	private void prepareRequest(){
		progressDialog=null;
		progressDialog=new ProgressDialog(MSVoidSaleActivity.this);
		// The dialog is shown before the lookup starts and is dismissed only in the response
		// listener, so it stays up while the request is pending.
		progressDialog.show();
		request = new CardSaleRequest();
		// Missing extras become empty strings so the request never carries null amount or card
		// digits.
		request.amount = getIntent().getStringExtra("amount")==null?"":getIntent().getStringExtra("amount");
		request.amountText=getIntent().getStringExtra("amount")==null?"":getIntent().getStringExtra("amount");
		request.last4Digits =getIntent().getStringExtra("last4digits")==null?"":getIntent().getStringExtra("last4digits");
		Calendar calendar =  Calendar.getInstance();
		int year  = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day   = calendar.get(Calendar.DAY_OF_MONTH);
		// Calendar.MONTH is zero-based, hence the +1; fields are not zero-padded, so 5 March 2024
		// becomes "2024-3-5".
		request.formattedDate=year+"-"+(month+1)+"-"+day;
		requestCardSaleDetails();// Calling the method to request the card sale details..
	}
	// After calling this method, we can get the callback in response listener...		
	/**
	 * Method Name : requestCardSaleDetails
	 * Parameters : NoneType
	 * Return : NoneType
	 * Action : Used to request the card sale transaction details...
	 */
	private void requestCardSaleDetails(){
		MSWisepadController controller=null;
		try
		{					
			// The controller is built from the stored gateway environment and network source; any
			// exception here or in the request call ends the activity with a cancelled result.
			controller = MSWisepadController.getSharedMSWisepadController(MSVoidSaleActivity.this,PreferenceStore.getGatewayEnvironment(),PreferenceStore.getNetworkSource(),null);
			controller.getCardSaleTrxDetails(PreferenceStore.getReferenceId(),PreferenceStore.getSessionToken(),request.formattedDate,request.amount,request.last4Digits,new TransactionDetailsListener());
		}catch(Exception exception){
			Intent dataIntent = new Intent();
			dataIntent.putExtra("status",false);
			dataIntent.putExtra("statusMessage", getString(R.string.voidsaleactivity_the_void_sale_transaction_was_not_processed_successfully_please_try_again));
			dataIntent.putExtra("errorMsg", getString(R.string.voidsaleactivity_the_void_sale_transaction_was_not_processed_successfully_please_try_again));
			setResult(RESULT_CANCELED, dataIntent);
			closeActivity();
		}	
	}
	
	
	/**
	 * Method Name : onKeyDown
	 * Parameters : int, KeyEvent
	 * Return : boolean
	 * Action : Returns a cancelled result and closes the activity when back is pressed
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {			
		// Back press always returns a cancelled result instead of the default finish with no
		// result data.
		if(keyCode==KeyEvent.KEYCODE_BACK)
		{
			Intent dataIntent = new Intent();
			dataIntent.putExtra("status",false);
			dataIntent.putExtra("statusMessage",getString(R.string.cancel));
			dataIntent.putExtra("errorMsg",getString(R.string.cancel));
			setResult(RESULT_CANCELED, dataIntent);
			closeActivity();				
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Method Name : closeActivity
	 * Parameters : NoneType
	 * Return : NoneType
	 * Action : Used to close the current activity...
	 */
	public void closeActivity(){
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
		// Only clears the reference; no task is stopped here.
		if(task!=null){
			task=null;
		}
	}
	
	class TransactionDetailsListener implements MSWisepadControllerResponseListener{									 
		public void onReponseData(MSDataStore argResponseData) {
			if(progressDialog!=null){
				progressDialog.dismiss();
			}
			TransactionDetailsResponseData responseData = (TransactionDetailsResponseData) argResponseData; 
			
			// On success the activity finishes directly; "formatedDate" keeps that spelling
			// because the details screen reads the extra under the same key.
			if(responseData.getResponseStatus()){
				Intent dataIntent = new Intent();
				dataIntent.putExtra("status",true);
				dataIntent.putExtra("trxDate",responseData.getTrxDate());
				// The locally built date is returned, not the server's trxDate, so the void
				// request can reuse the same date format as the lookup.
				dataIntent.putExtra("formatedDate",request.formattedDate);
				dataIntent.putExtra("stanId",responseData.getStanNo());
				dataIntent.putExtra("voucherNo",responseData.getVoucherNo());
				dataIntent.putExtra("cardNo",responseData.getCardLastFourDigits());
				dataIntent.putExtra("trxAmnt",responseData.getTrxAmount());
				dataIntent.putExtra("authCode",responseData.getAuthNo());
				dataIntent.putExtra("rrNo",responseData.getRRNo());
				setResult(RESULT_OK,dataIntent);
				finish();
			}
			else
			{				
				Intent dataIntent = new Intent();
				dataIntent.putExtra("status",false);
				dataIntent.putExtra("statusMessage",responseData.getResponseFailureReason());
				dataIntent.putExtra("errorMsg",responseData.getResponseFailureReason());
				setResult(RESULT_CANCELED, dataIntent);
				closeActivity();
			}
		}											 
	}	/* close class TransactionDetailsListener...*/		
}
