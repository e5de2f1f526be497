/*
 * Validates the login inputs and sends the user name and the encrypted password as an act-XML
 * request under the method name chosen at construction. On a successful reply, the merchant
 * profile is saved as the session before it is handed to the listener on the main thread. login
 * runs on the caller's thread and stores nonPinBased for the reply; onXmlResponse decrypts the
 * reply with decryptResponse, fills loginData through parseLoginReply and only then calls
 * saveSession. decryptResponse is static and package-visible, so the other auth requests share its
 * "false"-prefix and decryption handling. Because nonPinBased and loginData stay in fields between
 * a request and its reply, an instance should carry one login at a time.
 */
package com.mivanor.wisepad.sdk.manager.auth;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.mivanor.sdk.network.XmlNetworkRequest;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.LoginResponseData;
import com.mivanor.wisepad.sdk.data.LoginSessionManager;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.exception.ResponseException;
import com.mivanor.wisepad.sdk.exception.ServerResponseException;
import com.mivanor.wisepad.sdk.exception.WisepadException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.ErrorLogger;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Merchant login with user name and password as an act-XML request (wm210). On success the
 * merchant profile of the reply is saved as the session and reported as a LoginResponseData.
 */
public class MerchantLoginRequest extends XmlNetworkRequest {

	private MSWisepadControllerResponseListener responseListener = null;
	private Context context = null;
	/**
	 * The act attribute of the request: wm210 from the public constructor, or the value a subclass
	 * such as OtpLoginRequest passes in.
	 */
	private final String methodName;
	/**
	 * Kept from login() because parseLoginReply and saveSession run later, when the reply arrives,
	 * and both of them read it.
	 */
	private boolean nonPinBased = false;
	/**
	 * Set by parseLoginReply only when it succeeds and reset to null at the start of each reply;
	 * it is returned to the listener as the success response.
	 */
	private LoginResponseData loginData = null;

	public MerchantLoginRequest(Context context, MSWisepadControllerResponseListener responseListener) {
		this(context, responseListener, "wm210");
	}

	/** For the OTP login, which is the same exchange under another method name. */
	MerchantLoginRequest(Context context, MSWisepadControllerResponseListener responseListener, String methodName) {
		super(context);
		this.context = context;
		this.responseListener = responseListener;
		this.methodName = methodName;
	}

	/**
	 * Sends the login. semaphore is passed on to the gateway as given ("" from the plain logins);
	 * nonPinBased marks a merchant whose login is not PIN based.
	 */
	public void login(String userName, String password, String semaphore, boolean nonPinBased,
			MSWisepadController.NETWORK_SOURCE source) throws Exception {
		// All three checks throw WisepadException 101 before storeDeviceId runs, so a rejected
		// login sends nothing and leaves SessionState unchanged.
		if (userName == null || userName.trim().length() == 0)
			throw new WisepadException(SdkUtils.getErrorMessage(this.context, 20042), 101, SdkUtils.getErrorMessage(this.context, 20001));
		if (password == null || password.length() == 0)
			throw new WisepadException(SdkUtils.getErrorMessage(this.context, 20010), 101, SdkUtils.getErrorMessage(this.context, 20001));
		if (this.responseListener == null)
			throw new WisepadException(SdkUtils.getErrorMessage(this.context, 20002), 101, SdkUtils.getErrorMessage(this.context, 20001));

		SdkUtils.storeDeviceId(this.context, source);
		this.nonPinBased = nonPinBased;

		try {
			SessionState.systemTraceNumber = userName;
			SessionState.transactionType = "";

			// The password and semaphore are HTML-encoded before they go into the payload, and a
			// null semaphore becomes ""; the d element carries nonPinBased as the literal true or
			// false.
			String payload = "<zz><a>" + SessionState.amount + "</a>"
					+ "<b>" + escape(password) + "</b>"
					+ "<c>" + escape(semaphore) + "</c>"
					+ "<d>" + (nonPinBased ? "true" : "false") + "</d>"
					+ "</zz>";

			// Under a, only the user name and version appear, each encrypted on its own; the
			// payload goes whole through encryptSecure.
			String xmlData = "<d act=\"" + this.methodName + "\"><a>"
					+ "<b>" + SdkUtils.encrypt(userName) + "</b>"
					+ "<c>" + SdkUtils.encrypt(PreferenceStore.getVersion()) + "</c>"
					+ "</a>"
					+ "<b><c>" + SdkUtils.encryptSecure(payload, this.context) + "</c></b></d>";

			sendXml(xmlData);
		} catch (Exception e) {
			// Any failure in building or sending is wrapped as ResponseException 104 with the
			// captured trace; an exception from storeDeviceId, which runs outside this try,
			// reaches the caller as is.
			e.printStackTrace();
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			ResponseException responseExcep = new ResponseException(SdkUtils.getErrorMessage(this.context, 20004), 104, SdkUtils.getErrorMessage(this.context, 20001));
			responseExcep.setExceptionTrace(errors.toString());
			throw responseExcep;
		}
	}

	@Override
	public void onXmlResponse(String response, String status, String errorNo) {
		String errorMessage = "";
		if (errorNo != null && errorNo.length() > 0) {
			errorMessage = SdkUtils.getErrorMessage(this.context, 20037);
		} else {
			errorNo = "0";
		}

		// Cleared so that a profile left from an earlier reply on this instance can never be
		// returned for this one.
		this.loginData = null;
		if (status.length() == 0) {
			try {
				String txMessage = decryptResponse(this.context, response, 20010);
				status = parseLoginReply(txMessage);
				// The session is saved only after parseLoginReply has filled loginData. If
				// saveSession throws anything other than a ResponseException, the generic catch
				// below turns the login into failure 101 even though the reply itself was valid.
				if (status.length() == 0) {
					saveSession(this.loginData);
				}
			} catch (ResponseException exception) {
				// Also takes the ServerResponseException from decryptResponse, so a "false" reply
				// keeps its server message and number 100, and an empty reply gets number 103.
				errorNo = exception.getErrorNo() + "";
				errorMessage = exception.getErrorCode();
				status = exception.getMessage();
			} catch (Exception exception) {
				ErrorLogger.logException("com.mivanor.wisepad.sdk", exception, true, true);
				errorMessage = SdkUtils.getErrorMessage(this.context, 20009);
				status = SdkUtils.getErrorMessage(this.context, 20010);
				errorNo = 101 + "";
			}
		}

		final LoginResponseData responseData;
		if (status.length() > 0) {
			responseData = new LoginResponseData();
			responseData.setResponseStatus(false);
			responseData.setResponseFailureReason(status);
			try {
				responseData.setErrorNo(Integer.parseInt(errorNo));
			} catch (NumberFormatException e) {
				// A non-numeric errorNo is reported as 100 instead of aborting the callback.
				responseData.setErrorNo(100);
			}
			responseData.setErrorCode(errorMessage);
		} else {
			// Non-null here: status can only be empty after parseLoginReply returned "" and stored
			// the profile.
			responseData = this.loginData;
			responseData.setResponseStatus(true);
		}

		SessionState.transactionType = "";
		SessionState.systemTraceNumber = "";

		new Handler(this.context.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// released just before the listener runs, as the OTP login check does
				SessionState.busy = false;
				SessionState.timestamp = System.currentTimeMillis();
				responseListener.onReponseData(responseData);
			}
		});
	}

	/**
	 * Returns the decrypted reply. A reply starting with "false" carries the server's message after
	 * a one-character separator and is thrown as a ServerResponseException; without a message the
	 * text of refusedCode is used. Shared by the auth requests.
	 */
	static String decryptResponse(Context context, String response, int refusedCode) {
		// A null or empty reply is refused with number 103 before any decryption is tried.
		if (response == null || response.length() == 0)
			throw new ServerResponseException(SdkUtils.getErrorMessage(context, 20005), 103, SdkUtils.getErrorMessage(context, 20001));
		// The prefix test ignores case. For example, "false:Locked" yields the message "Locked",
		// while "false" or "false:" alone (six characters or fewer) fall back to the text of
		// refusedCode; both are thrown with number 100.
		if (response.length() >= 5 && response.substring(0, 5).equalsIgnoreCase("false")) {
			String message = response.length() > 6 ? response.substring(6) : SdkUtils.getErrorMessage(context, refusedCode);
			throw new ServerResponseException(message, 100, SdkUtils.getErrorMessage(context, 20001));
		}
		try {
			String txMessage = SdkUtils.decryptSecure(response, context);
			// A null result from decryptSecure is returned as "", which new JSONObject then
			// rejects as malformed.
			return txMessage == null ? "" : txMessage;
		} catch (Exception e) {
			ErrorLogger.logException("com.mivanor.wisepad.sdk", e, true, true);
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			// A decryption failure becomes ResponseException 102 with the trace, and onXmlResponse
			// reports it through its ResponseException branch.
			ResponseException responseExcep = new ResponseException(SdkUtils.getErrorMessage(context, 20003), 102, SdkUtils.getErrorMessage(context, 20001));
			responseExcep.setExceptionTrace(errors.toString());
			throw responseExcep;
		}
	}

	/**
	 * Reads the login JSON into loginData. Returns "" on success, otherwise the failure message:
	 * Msg when Status is not "true", 20005 when the reply lacks the reference id or session token.
	 */
	private String parseLoginReply(String data) {
		JSONObject json;
		try {
			json = new JSONObject(data);
		} catch (JSONException e) {
			ErrorLogger.logException("com.mivanor.wisepad.sdk", e, true, true);
			return SdkUtils.getErrorMessage(this.context, 20005);
		}

		// Status is compared ignoring case, so "True" also succeeds; a refused login reports Msg,
		// or the text of 20010 when Msg is empty.
		if (!json.optString("Status").equalsIgnoreCase("true")) {
			String message = json.optString("Msg");
			return message.length() > 0 ? message : SdkUtils.getErrorMessage(this.context, 20010);
		}

		String referenceId = json.optString("ReferenceId");
		String sessionToken = json.optString("SessionToken");
		// Even with Status true, a reply that lacks either value is a failure, and loginData stays
		// null.
		if (referenceId.length() == 0 || sessionToken.length() == 0)
			return SdkUtils.getErrorMessage(this.context, 20005);

		LoginResponseData profile = new LoginResponseData();
		profile.setResponseSuccessMessage(json.optString("Msg"));
		profile.setReferenceId(referenceId);
		profile.setSessionTokeniser(sessionToken);
		// the session is bound to the device id this login was sent from
		profile.setImeiNo(SessionState.amount);
		profile.setFirstName(json.optString("FirstName"));
		profile.setCurrency(json.optString("Currency"));
		profile.setCustCode(json.optString("CustCode"));
		profile.setMerchantName(json.optString("MerchantName"));
		profile.setMerchantAddress(json.optString("MerchantAddress"));
		profile.setMerchantAccNo(json.optString("MerchantAccNo"));
		profile.setMerchantBankName(json.optString("MerchantBankName"));
		profile.setCity(json.optString("City"));
		profile.setState(json.optString("State"));
		profile.setPostalCode(json.optString("PostalCode"));
		profile.setCountryCode(json.optString("CountryCode"));
		profile.setMID(json.optString("MID"));
		profile.setTID(json.optString("TID"));
		profile.setMCC(json.optString("MCC"));
		// optDouble falls back to 0 and optBoolean to false, so absent fields give zero fees and
		// disabled features instead of an exception; optString likewise gives "" for absent text.
		profile.setConveniencePercentage((float) json.optDouble("ConveniencePercentage", 0));
		profile.setServiceTax((float) json.optDouble("ServiceTax", 0));
		profile.setConvenienceFeesEnabled(json.optBoolean("ConvenienceFeesEnabled"));
		profile.setFirstTimePasswordChanged(json.optBoolean("FirstTimePasswordChanged"));
		profile.setAdminUser(json.optBoolean("AdminUser"));
		profile.setTipsRequired(json.optBoolean("TipsRequired"));
		profile.setReceiptRequired(json.optBoolean("ReceiptRequired"));
		profile.setCashSaleEnabled(json.optBoolean("CashSaleEnabled"));
		profile.setPreauthEnabled(json.optBoolean("PreauthEnabled"));
		profile.setSaleWithCashEnabled(json.optBoolean("SaleWithCashEnabled"));
		profile.setEmiEnabled(json.optBoolean("EmiEnabled"));
		profile.setVoidEnabled(json.optBoolean("VoidEnabled"));
		profile.setRefundEnabled(json.optBoolean("RefundEnabled"));
		profile.setCAATEnabled(json.optBoolean("CAATEnabled"));
		profile.setGroupLoginUser(json.optBoolean("GroupLoginUser"));
		// Taken from the login call rather than from the reply.
		profile.setPinBasedLogin(!this.nonPinBased);
		profile.setPinBypass(json.optBoolean("PinBypass"));
		profile.setG2User(json.optBoolean("G2User"));
		profile.setBQREnabled(json.optBoolean("BQREnabled"));
		profile.setBQRIdsEnabled(json.optBoolean("BQRIdsEnabled"));
		profile.setMChargeEnabled(json.optBoolean("MChargeEnabled"));
		profile.setMCardEnabled(json.optBoolean("MCardEnabled"));
		profile.setSodexoEnabled(json.optBoolean("SodexoEnabled"));
		profile.setPayByLink(json.optBoolean("PayByLink"));
		profile.setPayByLinkBank(json.optString("PayByLinkBank"));
		profile.setVirtualPaymentId(json.optString("VirtualPaymentId"));
		profile.setWalletDetails(json.optString("WalletDetails"));
		profile.setIFSCCode(json.optString("IFSCCode"));
		profile.setBankAccountNumber(json.optString("BankAccountNumber"));
		profile.setmDealerCode(json.optString("DealerCode"));
		profile.setmDealerName(json.optString("DealerName"));
		profile.setmTypeFinancing(json.optString("TypeFinancing"));
		profile.setmBusinessProductCode(json.optString("BusinessProductCode"));
		this.loginData = profile;
		return "";
	}

	/** Stores the session and merchant profile where the rest of the SDK reads them. */
	private void saveSession(LoginResponseData data) throws Exception {
		// Runs before the callback is posted, so the listener already finds the session stored;
		// the PIN flag written here is the same negation of nonPinBased that parseLoginReply put
		// on the profile.
		new LoginSessionManager(this.context).saveLoginSession(data);
		PreferenceStore.setPinBasedUserLogin(!this.nonPinBased);
	}

	/**
	 * Returns "" for null, so an absent semaphore still yields an empty element.
	 */
	private static String escape(String value) {
		return TextUtils.htmlEncode(value == null ? "" : value);
	}
}
