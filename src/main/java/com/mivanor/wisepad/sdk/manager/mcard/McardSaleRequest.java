/*
 * Validates and posts an mCard sale as JSON to the mcardsale service, then reports the reply as a
 * CardSaleResponseData to the listener on the main thread. sendMcardSale checks the session token,
 * user name and invoice number, builds the body with eleven custom fields, adds a hashed key
 * header and starts the request. It keeps the amount, card number and card holder name so that
 * parseSaleResponse, called from onJsonResponse, can fill the approval record from them along with
 * the reply's own fields.
 */
package com.mivanor.wisepad.sdk.manager.mcard;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mivanor.sdk.network.JsonNetworkRequest;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.exception.WisepadException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import org.json.JSONObject;

/**
 * Posts an mCard sale to the mcardsale JSON service and reports the approval (auth code, RRN,
 * voucher, ticket and balance) as a CardSaleResponseData on the main thread.
 */
public class McardSaleRequest extends JsonNetworkRequest {

	private Context context = null;
	private MSWisepadControllerResponseListener listener = null;
	/**
	 * These three values are stored by sendMcardSale (never null after it runs) and read back when
	 * the approval is built.
	 */
	private String amount = "";
	private String cardNo = "";
	private String cardHolderName = "";

	public McardSaleRequest(Context context, MSWisepadControllerResponseListener responseListener) {
		super(context);
		this.context = context;
		this.listener = responseListener;
	}

	/**
	 * Validation errors are thrown to the caller; a failure while building the request is posted to
	 * the listener as error 104.
	 */
	public void sendMcardSale(String userName, String sessionToken, String referenceNo, String amount,
			String invoiceNo, String customFieldOne, String customFieldTwo, String cardNo, String rrnNumber,
			String currencyCode, String cardHolderName, String customFieldThree, String customFieldFour,
			String customFieldFive, String customFieldSix, String customFieldSeven, String customFieldEight,
			String customFieldNine, String customFieldTen, String customFieldEleven, String emailId,
			MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
		try {
			// The checks run in order: session token, then user name, then invoice number, giving
			// error numbers 106, 107 and 101. A null token or user name raises a
			// NullPointerException instead, which the generic catch posts as 104 rather than
			// throwing.
			if (sessionToken.length() == 0) {
				throw new WisepadException(SdkUtils.getErrorMessage(this.context, 20007), 106, SdkUtils.getErrorMessage(this.context, 20001));
			} else if (userName.length() == 0) {
				throw new WisepadException(SdkUtils.getErrorMessage(this.context, 20014), 107, SdkUtils.getErrorMessage(this.context, 20001));
			} else if (invoiceNo == null || invoiceNo.length() == 0) {
				throw new WisepadException(SdkUtils.getErrorMessage(this.context, 20013), 101, SdkUtils.getErrorMessage(this.context, 20001));
			}

			SdkUtils.storeDeviceId(this.context, networkSource);
			this.amount = nonNull(amount);
			this.cardNo = nonNull(cardNo);
			this.cardHolderName = nonNull(cardHolderName);

			this.isPostRequest = true;
			this.isJsonRequest = true;
			JSONObject jb = new JSONObject();
			jb.put("userid", userName);
			jb.put("sessiontoken", sessionToken);
			jb.put("imeino", SessionState.amount);
			jb.put("refnr", nonNull(referenceNo));
			jb.put("trxamount", this.amount);
			jb.put("invoicenr", invoiceNo);
			jb.put("cardnumber", this.cardNo);
			jb.put("rrnr", nonNull(rrnNumber));
			jb.put("currency", nonNull(currencyCode));
			jb.put("chname", this.cardHolderName);
			jb.put("emailid", nonNull(emailId));
			// The fields go out as customfield1 to customfield11 in the order one to eleven, and a
			// null field is sent as "".
			String[] customFields = {customFieldOne, customFieldTwo, customFieldThree, customFieldFour,
					customFieldFive, customFieldSix, customFieldSeven, customFieldEight, customFieldNine,
					customFieldTen, customFieldEleven};
			for (int i = 0; i < customFields.length; i++) {
				jb.put("customfield" + (i + 1), nonNull(customFields[i]));
			}

			// The hash uses the same null-to-"" values sent as cardnumber and trxamount in the
			// body.
			String secret = PreferenceStore.getEncryptionKey();
			// The key header is the SHA-256 hex of the secret, the card number and the amount.
			super.requestHeaders.put("key", SdkUtils.sha256Hex(secret + this.cardNo + this.amount));

			this.requestBody = jb.toString();
			this.requestUrl = PreferenceStore.getMcardUrl() + "mcardsale";
			this.start();

		} catch (WisepadException e) {
			// Validation errors are thrown again with the same message, number and code, so they
			// reach the caller synchronously instead of being posted.
			throw new WisepadException(e.getLocalizedMessage(), e.getErrorNo(), e.getErrorCode());

		} catch (Exception e) {
			// Any other failure while building is posted to the listener on the main thread as
			// error 104.
			final CardSaleResponseData responseData = new CardSaleResponseData();
			responseData.setResponseStatus(false);
			responseData.setResponseFailureReason(SdkUtils.getErrorMessage(this.context, 20004));
			responseData.setExceptoinStackTrace("");
			responseData.setErrorCode(SdkUtils.getErrorMessage(this.context, 20001));
			responseData.setErrorNo(104);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onReponseData(responseData);
				}
			});
		}
	}

	@Override
	public void onJsonResponse(String response, String status, String errorNo) {
		final CardSaleResponseData responseData = new CardSaleResponseData();
		// An empty status means the transport succeeded, and the reply is parsed. A null body or a
		// parse exception becomes error 20005.
		if (status.length() == 0) {
			try {
				status = (response == null) ? SdkUtils.getErrorMessage(this.context, 20005)
						: parseSaleResponse(response, responseData);
			} catch (Exception e) {
				status = SdkUtils.getErrorMessage(this.context, 20005);
			}
		}

		if (status.length() > 0) {
			responseData.setResponseStatus(false);
			responseData.setResponseFailureReason(status);
			try {
				// For example, "0" and non-numeric text such as "" both give 100. A null errorNo
				// also gives 100, because Integer.parseInt throws NumberFormatException for it.
				int number = Integer.parseInt(errorNo);
				responseData.setErrorNo(number == 0 ? 100 : number);
			} catch (NumberFormatException e) {
				responseData.setErrorNo(100);
			}
		} else {
			responseData.setResponseStatus(true);
		}

		new Handler(this.context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onReponseData(responseData);
			}
		});
	}

	/**
	 * Returns "" for an approved sale (status "true"), with the reply's values copied into data;
	 * otherwise responseMessage, or 20016 when the reply has none.
	 */
	private String parseSaleResponse(String response, CardSaleResponseData data) throws Exception {
		JSONObject jsonObj = new JSONObject(response);
		// A reply without a status field is treated as unreadable.
		if (!jsonObj.has("status")) {
			return SdkUtils.getErrorMessage(this.context, 20005);
		}
		String message = jsonObj.optString("responseMessage");
		// The status is compared without case, so "TRUE" also approves the sale.
		if (!jsonObj.getString("status").equalsIgnoreCase("true")) {
			return message.length() > 0 ? message : SdkUtils.getErrorMessage(this.context, 20016);
		}

		// The same message fills both the success text and the approval text.
		data.setResponseSuccessMessage(message);
		data.setCardSaleApprovedMessage(message);
		data.setTrxAmount(this.amount);
		data.setCardHolderName(this.cardHolderName);
		// For example, "4111111111111111" gives "1111", while a card number of four characters or
		// fewer is kept whole.
		data.setLast4Digits(this.cardNo.length() > 4 ? this.cardNo.substring(this.cardNo.length() - 4) : this.cardNo);
		// optString turns any missing reply field into "".
		data.setAuthCode(jsonObj.optString("authcode"));
		data.setRRNO(jsonObj.optString("rrnr"));
		data.setStandId(jsonObj.optString("stannr"));
		data.setVoucherNo(jsonObj.optString("jvvouchernr"));
		data.setDate(jsonObj.optString("trxdate"));
		data.setmCardTicketNo(jsonObj.optString("ticketnr"));
		data.setmCardBalanceAmount(jsonObj.optString("balanceamount"));
		return "";
	}

	/**
	 * Maps null to "", so neither the body nor the key hash carries the text "null".
	 */
	private static String nonNull(String value) {
		return value == null ? "" : value;
	}
}
