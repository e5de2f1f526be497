/*
 * Sends a SOAP 1.2 request for a list of QR transactions and delivers the parsed list, or a
 * failure reason, to the listener on the main thread. requestTrxList checks its inputs, stores the
 * transaction type and trace number in SessionState, builds the envelope into requestBody and
 * calls the inherited start(). processResponse receives the raw reply, or an error text in exec.
 * It uses parseTrxResponse to pull and decrypt the wm158Result text into responseMap, then
 * parseTrxList to turn that decrypted JSON array into BQRTrxListData records appended to trxList.
 * responseMap and trxList are instance state shared by these steps, so they must run in that order
 * on one instance.
 */
package com.mivanor.wisepad.sdk.manager.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkRequest;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.BQRResponseData;
import com.mivanor.wisepad.sdk.data.BQRTrxListData;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.exception.WisepadException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class BqrTrxListRequest extends NetworkRequest{
	
	/**
	 * Holds values taken from the reply: parseTrxResponse stores the decrypted body under
	 * "TxMessage", and getErrorMessage reads "ErrMsg".
	 */
	public HashMap<String, String> responseMap = new HashMap<String, String>();

	/**
	 * One entry is added per JSON object in the reply. It is not cleared here, so a second reply
	 * on the same instance appends to the first.
	 */
	public ArrayList<BQRTrxListData> trxList = new ArrayList<BQRTrxListData>();

	Context context = null;
	private MSWisepadControllerResponseListener listener = null;
	
	public BqrTrxListRequest(Context context,
			MSWisepadControllerResponseListener listener){
		
		super(context);
		
		this.context = context;

		this.listener = listener;

		// The URL is read once at construction, so a later change in PreferenceStore does not
		// affect this instance.
		this.serviceUrl = PreferenceStore.getWebServiceUrl();
	}
	
	/**
	 * An empty transactionType or systemTraceNum throws a WisepadException that the catch below
	 * turns into a failure callback, so callers never see an exception. Null arguments end up in
	 * the same catch.
	 */
	public void requestTrxList(String systemTraceNum, String transactionType, final String terminalId, MSWisepadController.NETWORK_SOURCE netwroSource){
		try {
			if (transactionType.length() == 0) {
				WisepadException wde = new WisepadException(
						SdkUtils.getErrorMessage(context, 20007), 106,
						SdkUtils.getErrorMessage(context, 20001));
				throw wde;
			}

			if (systemTraceNum.length() == 0) {
				WisepadException wde = new WisepadException(
						SdkUtils.getErrorMessage(context, 20014), 107,
						SdkUtils.getErrorMessage(context, 20001));
				throw wde;
			}
			
			// These are static session values written before the request is sent, so other code
			// reading SessionState sees this request's type and trace number.
			SessionState.transactionType = transactionType;

			SessionState.systemTraceNumber = systemTraceNum;

			SdkUtils.storeDeviceId(context, netwroSource);

			this.isPostRequest = true;

			// The terminal id is wrapped before secure encryption; for example "T1" becomes
			// "<zz><a>T1</a></zz>".
			String ttmp = "<zz><a>" + terminalId + "</a>";
			ttmp += "</zz>";

			StringBuffer request = new StringBuffer(
					"<?xml version=\"1.0\" encoding=\"utf-8\"?>");
			request.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">");
			request.append("<soap12:Body>");
			// The inner payload is written with &lt; and &gt; escapes so it travels as text inside
			// <p> rather than as child elements. Its shape is
			// <d><a><b/><c/><d/></a><b><c/></b></d>, and each leaf holds an encrypted value.
			request.append("<wm158 xmlns=\"MSWIPEGATEWAY\"><p>&lt;d&gt;");
			request.append("&lt;a&gt;");
			request.append("&lt;b&gt;" + SdkUtils.encrypt(systemTraceNum)
					+ "&lt;/b&gt;");
			request.append("&lt;c&gt;"
					+ SdkUtils.encrypt(PreferenceStore.getVersion()) + "&lt;/c&gt;");
			request.append("&lt;d&gt;"
					+ SdkUtils.encrypt(transactionType) + "&lt;/d&gt;");
			request.append("&lt;/a&gt;");
			request.append("&lt;b&gt;&lt;c&gt;"
					+ SdkUtils.encryptSecure(ttmp, context) + "&lt;/c&gt;&lt;/b&gt;");
			request.append("&lt;/d&gt;</p></wm158></soap12:Body></soap12:Envelope>");

			this.isSoapRequest = true;
			this.isPostRequest = true;
			this.serverType = ServerType.MIVANOR;

			requestBody = request.toString();

			// start() is inherited and sends requestBody using the flags set just above, so every
			// field must be assigned before this call.
			start();

		} catch (Exception e) {
			// Every exception in building the request ends here, including the validation ones.
			// The WisepadException codes 106 and 107 are dropped, and the listener always gets
			// error number 104 with the same message ids.
			Handler uiHandler = new Handler(Looper.getMainLooper());

			final BQRResponseData response = new BQRResponseData();

			response.setResponseStatus(false);
			response.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20004));
			response.setExceptoinStackTrace("");
			response.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
			response.setErrorNo(104);

			uiHandler.post(new Runnable()
			{
				public void run()
				{
					listener.onReponseData(response);
				}
			});
		}
	}

	/**
	 * A non-empty exec is used directly as the failure reason. Otherwise parseTrxResponse must run
	 * first, because parseTrxList needs the "TxMessage" it stores. Any exception in the chain
	 * becomes the generic message 20005.
	 */
	@Override
	public void processResponse(String response, String exec, String exec_message) {

		String errorMessage = "";

		if (exec.length() == 0) {
			try {
				responseMap.clear();

				errorMessage = parseTrxResponse(response);
				if (errorMessage.length() == 0) {
					String txMessage = responseMap.get("TxMessage");
					if (null == txMessage) {
						errorMessage = SdkUtils.getErrorMessage(context, 20005);
					} else {
						// This clear removes "TxMessage". parseTrxList writes nothing to
						// responseMap, so getErrorMessage then finds no "ErrMsg" and returns "".
						responseMap.clear();
						errorMessage = parseTrxList(txMessage);
						
						if (errorMessage.length() == 0) {
							errorMessage = getErrorMessage(null);
						}
					}
				}
			} catch (Exception s) {
				errorMessage = SdkUtils.getErrorMessage(context, 20005);
			}
		} else {
			errorMessage = exec;
		}

		Handler uiHandler = new Handler(context.getMainLooper());

		final BQRResponseData data = new BQRResponseData();

		// On failure only the reason is set. On success the shared trxList is attached.
		if (errorMessage.length() > 0) {
			data.setResponseStatus(false);
			data.setResponseFailureReason(errorMessage);
		} else {
			data.setQRTrxList(trxList);
			data.setResponseStatus(true);
		}

		uiHandler.post(new Runnable()
		{
			public void run()
			{
				listener.onReponseData(data);
			}
		});
	}

	/**
	 * Returns "" when "ErrMsg" is absent and message 20005 when it is present but empty; otherwise
	 * it returns the value itself.
	 */
	public String getErrorMessage(StringBuffer pre_summary) {

		String error = responseMap.get("ErrMsg");
		if (null != error) {
			error = (error.length() == 0) ? SdkUtils.getErrorMessage(context, 20005) : error;
		} else
			error = "";

		return error;
	}

	/**
	 * Stops at the first start tag named wm158Result, ignoring case, and reads only the text event
	 * that follows it. A reply without that tag returns "" with no "TxMessage".
	 */
	public String parseTrxResponse(String xml) throws Exception {

		String result = "";

		String data = "";

		XmlPullParser parser = Xml.newPullParser();

		try {
			StringReader reader = new StringReader(xml);
			parser.setInput(reader);

			int eventType = parser.getEventType();
			boolean isParsingComplete = false;

			while (!isParsingComplete) {
				switch (eventType) {
				case XmlPullParser.END_DOCUMENT:
					isParsingComplete = true;
					break;
				case XmlPullParser.START_TAG:
					if ("wm158Result"
							.equalsIgnoreCase(parser.getName().trim())) {
						eventType = parser.next();

						if (eventType == XmlPullParser.TEXT) {
							data = parser.getText();
						} else {
							data = "";
						}

						StringBuffer checkError = new StringBuffer();
						// The first five characters are collected only when the text has at least
						// five. For example, "false,Session expired" gives "false", and
						// substring(6) skips those five plus one separator to return "Session
						// expired". Shorter text leaves checkError empty and goes on to
						// decryption.
						for (int i = 0; i < 5; i++) {
							if (data.length() >= 5) {
								checkError.append(data.charAt(i));
							} else {
								break;
							}
						}

						if (checkError.toString().equalsIgnoreCase("false")) {
							result = data.substring(6);
						} else {
							try {
								// Any text not starting with "false" is treated as an encrypted
								// body. A null result is stored as "" so processResponse can tell
								// a found but empty body apart from a missing tag. A decryption
								// failure returns message 20003.
								String txMsg = SdkUtils.decryptSecure(data, context);
								responseMap.put("TxMessage", (txMsg == null) ? ""
										: txMsg);
							} catch (Exception s) {
								result = SdkUtils.getErrorMessage(context, 20003);
								;
							}
						}
						isParsingComplete = true;
					}
					break;
				}

				if (eventType != XmlPullParser.END_DOCUMENT) {
					eventType = parser.next();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		return result;
	}

	/**
	 * Each array element must be a JSON object. Every key is optional, and a missing key leaves
	 * its setter uncalled. Several keys map to setters with other names, such as "MQR_Id" to
	 * setUPIId and "Jv_Amount" to setAmount.
	 */
	public String parseTrxList(String provider) throws Exception {

		if (null != provider) {
			try{
				JSONArray jsonArray = new JSONArray(provider);
				
				for(int i = 0; i < jsonArray.length(); i++){
					
					BQRTrxListData trxData = new BQRTrxListData();
					
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					
					if(jsonObject.has("MQR_Id")){
						trxData.setUPIId(jsonObject.getString("MQR_Id"));
					}
					
					if(jsonObject.has("CustCode")){
						trxData.setCustCode(jsonObject.getString("CustCode"));
					}
					
					if(jsonObject.has("UserId")){
						trxData.setUserId(jsonObject.getString("UserId"));
					}
					
					if(jsonObject.has("Date")){
						trxData.setDate(jsonObject.getString("Date"));
					}
					
					if(jsonObject.has("Jv_Amount")){
						trxData.setAmount(jsonObject.getString("Jv_Amount"));
					}
					
					if(jsonObject.has("TxnId")){
						trxData.setTxnID(jsonObject.getString("TxnId"));
					}
					
					if(jsonObject.has("MQR_Txn_ID")){
						trxData.setUPITxnID(jsonObject.getString("MQR_Txn_ID"));
					}
					
					if(jsonObject.has("RRNNo")){
						trxData.setRRNNo(jsonObject.getString("RRNNo"));
					}
					
					if(jsonObject.has("Tx_Status")){
						trxData.setTrxStatus(jsonObject.getString("Tx_Status"));
					}
					
					if(jsonObject.has("PayerVPA")){
						trxData.setPayerVPA(jsonObject.getString("PayerVPA"));
					}
					
					if(jsonObject.has("PayerVerifiedName")){
						trxData.setPayerVerifiedName(jsonObject.getString("PayerVerifiedName"));
					}
					
					if(jsonObject.has("PayerMobile")){
						trxData.setPayerMobile(jsonObject.getString("PayerMobile"));
					}
					
					if(jsonObject.has("PayeeVpa")){
						trxData.setPayeeVpa(jsonObject.getString("PayeeVpa"));
					}
					
					if(jsonObject.has("PayeeVerifiedName")){
						trxData.setPayeeVerifiedName(jsonObject.getString("PayeeVerifiedName"));
					}
					
					if(jsonObject.has("PayeeMobile")){
						trxData.setPayeeMobile(jsonObject.getString("PayeeMobile"));
					}
					
					if(jsonObject.has("MerchantID")){
						trxData.setMerchantID(jsonObject.getString("MerchantID"));
					}
					
					if(jsonObject.has("AggregatorID")){
						trxData.setAggregatorID(jsonObject.getString("AggregatorID"));
					}
					
					if(jsonObject.has("RefID")){
						trxData.setRefID(jsonObject.getString("RefID"));
					}
					
					if(jsonObject.has("TrxErrorCode")){
						trxData.setErrorCode(jsonObject.getString("TrxErrorCode"));
					}
					
					if(jsonObject.has("MQR_Tx_Type")){
						trxData.setUPITrxType(jsonObject.getString("MQR_Tx_Type"));
					}
					
					if(jsonObject.has("Tx_Date")){
						trxData.setTrxDate(jsonObject.getString("Tx_Date"));
					}
					
					if(jsonObject.has("Txn_Type")){
						trxData.setTrxType(jsonObject.getString("Txn_Type"));
					}
					
					trxList.add(trxData);
				}
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
		// Always returns ""; a null provider adds no records.
		return "";
	}
}
