/*
 * Runs a card payment against a host: one of four start methods turns card data held in the static
 * SessionState into an XML request, encrypts it and hands it to NetworkClient.sendRequest, and
 * handleResponse, the NetworkClient override, decrypts the reply, parses it into the
 * responseFields map and a ReceiptData, and fills one shared CardSaleResponseData. The isDeferred
 * flag set by the start method decides how the reply is read and whether the result goes straight
 * to the listener on the main thread or waits for a finish broadcast after an issuer-script
 * broadcast. When the host call fails with a numeric code, or verifyIncompleteSale is used, the
 * controller asks the host for the last transaction, and ResponseRouter sends that answer to a
 * handler chosen by the TransactionState field. An auto-reversal broadcast starts a reversal whose
 * result ends the sale as failed or as auto-voided.
 */
package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.util.Xml;

import com.mivanor.sdk.network.NetworkClient;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.AutoReversalResponseData;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.InvoiceTransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.data.LastTransactionResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.MerchantConfig;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.ReceiptData;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;
import com.mivanor.wisepad.sdk.exception.ResponseException;
import com.mivanor.wisepad.sdk.exception.ResponseException2;
import com.mivanor.wisepad.sdk.exception.ValidationException;
import com.mivanor.wisepad.sdk.exception.WisepadException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

/**
 * Keeps the state of a single sale in fields that each start method overwrites, and shares more
 * state through the static SessionState and PreferenceStore. A start method has to run before
 * handleResponse because handleResponse reads isDeferred, trxAmount and provider as that method
 * left them.
 */
public class CardSaleController extends NetworkClient {

	/**
	 * Callback that receives every final result; each start method and verifyIncompleteSale refuse
	 * to run while it is null.
	 */
	private MSWisepadControllerResponseListener responseListener = null;
	
	private Context context = null;
	/**
	 * Created once and filled in place by handleResponse, the last-transaction handlers and
	 * onTransactionFinished; this same object is what the listener receives for card sales, so
	 * values from earlier steps stay in it unless a later step sets them again.
	 */
	private CardSaleResponseData cardSaleResponse = new CardSaleResponseData();
	/**
	 * Flat map from element name to text taken from the host reply; parseTxMessage puts the
	 * decrypted body under "TxMessage", and handleResponse clears the map before parseResponseXml
	 * fills it with the inner elements.
	 */
	private HashMap<String, String> responseFields = new HashMap<String, String>();
	
	/**
	 * Amounts are kept as decimal strings such as "12.50"; calculateAmounts parses them and writes
	 * trxAmount, and tipAmount in the fee case, back as two-decimal strings.
	 */
	private String trxAmount = "0.00";
	private String baseAmount = "0.00";
	private String tipAmount = "0.00";
	private String cashbackAmount = "0.00";
	
	/**
	 * False after startCardSale or startInvoiceSale and true after startSale or
	 * startPreAuthCompletion; handleResponse uses it to pick the result parser, the receipt
	 * element name, the field letters it reads and whether the issuer-script broadcast is sent.
	 */
	public boolean isDeferred = true;
	
	/**
	 * Decides which handler ResponseRouter calls; handleResponse, verifyIncompleteSale and the
	 * auto-reversal receiver set it before they start the matching host call.
	 */
	private TransactionState state = TransactionState.NONE;
	/**
	 * Saved sale parameters used by dispatchTrx (network source) and retryTrx (the whole argument
	 * list); verifyIncompleteSale fills it completely, while the start methods fill only the
	 * network source and only for APP and APK_KIT builds.
	 */
	private MerchantConfig pendingTrx = null;
	
	/**
	 * Replaced with a new ReceiptData each time parseResponseXml reaches the receipt element, and
	 * attached to the response in handleResponse.
	 */
	public ReceiptData receiptData = null;
	private boolean isPreAuth = false;
	/**
	 * Read only in the non-deferred success branch of handleResponse, where it chooses which field
	 * letters of the reply are used.
	 */
	private String provider = "";
	
	/**
	 * Read by the register methods in the constructor, and later in handleResponse and retryTrx to
	 * choose between broadcasting the issuer script (with the listener called from the finish
	 * receiver) and calling the listener directly.
	 */
	private boolean useReceivers = true;
	
	/**
	 * Handed unchanged to processAutoReversal as its last argument.
	 */
	private String merchantTag = "";
	/**
	 * Receipt elements rebuilt as XML text by parseResponseXml, then copied into the response as
	 * the receipt string.
	 */
	public String receiptText = "";
	
	
	/**
	 * Assigns useReceivers before registering because both register methods read that field; with
	 * false, no receiver exists and results are delivered only by the direct notify calls.
	 */
	public CardSaleController(Context context, MSWisepadControllerResponseListener responseListener, boolean useReceivers) {
		super(context);
		this.context = context;
		this.responseListener = responseListener;
		this.useReceivers = useReceivers;
		
		registerFinishReceiver();
		registerAutoReversalReceiver();
	}

	/**
	 * Sends a sale (action wm7) or pre-auth (wm54) in the non-deferred mode: it validates the
	 * inputs, works out the amounts, rejects a repeat, builds the track XML from SessionState and
	 * the arguments, sends it, then records the sent values. A WisepadException is thrown again as
	 * a new WisepadException with the same message, number and code; any other exception inside
	 * the try becomes a ResponseException with number 104 and the stack trace as text.
	 */
	public void startCardSale(
			String invoiceNo,
			String refNo,
			String custCode,
			String amount,
			String tipAmount,
			String terminalId,
			String merchantId,
			String location,
			Boolean isAdminUser,
			Boolean tipsRequired,
			String cardDataSuffix,
			double conveniencePercentage,
			double serviceTax,
			boolean isPreAuth,
			boolean saleWithCashEnabled,
			String cashAmount,
			boolean voidSaleEnabled,
			String mrcId,
			String trmId,
			String dateTime,
			String userId,
			String terminal,
			String imeiNo,
			String serNo,
			String simeiNo,
			String battLevel,
			String signatureRequire,
			String tipAmt,
			String ip,
			String mobileNo,
			String bankCode,
			String cardholderAuth,
			MSWisepadController.NETWORK_SOURCE networkSource
	) throws Exception {
		
		// Checks run in this order and the first failure is thrown: empty refNo, empty invoiceNo,
		// tips required with no custCode, then no listener; nothing is sent in these cases.
		if(refNo.length()==0) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20007), 106, SdkUtils.getErrorMessage(context, 20001));
		} else if (invoiceNo.length()==0) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20014), 107, SdkUtils.getErrorMessage(context, 20001));
		} else if (tipsRequired && custCode.length()==0) {
			throw new ValidationException(SdkUtils.getErrorMessage(context, 20013), 101, SdkUtils.getErrorMessage(context, 20012));
		} else if (responseListener == null) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20002), 101, SdkUtils.getErrorMessage(context, 20001));
		}
		
		// Called outside the try, so any exception it raises reaches the caller unwrapped.
		SdkUtils.storeDeviceId(context, networkSource);
		
		try {
			// Resets the amount fields before calculateAmounts so no value from an earlier sale is
			// left; an empty tip becomes "0.00".
			this.baseAmount = amount;
			this.trxAmount = "0.00";
			this.tipAmount = tipAmount.length()==0?"0.00":tipAmount;
			this.cashbackAmount = cashAmount;

			// Arguments are positional: saleWithCashEnabled fills the emiEnabled parameter and
			// isAdminUser fills isSaleVoided, so a sale is treated as auto-voided only when it is
			// not a pre-auth, cash is off, the admin flag is true and the convenience percentage
			// is above zero.
			boolean isAutoVoided = shouldAutoReverse(
					conveniencePercentage,
					serviceTax,
					isPreAuth,
					saleWithCashEnabled,
					isAdminUser.booleanValue()
			);
			
			// Writes trxAmount (and tipAmount in the fee case); for example base "100.00", tip
			// "5.00" and cash "0" with no fee give trxAmount "105.00".
			calculateAmounts(
					isAutoVoided,
					conveniencePercentage,
					serviceTax
			);
			
			// Reject a repeat of the last stored transaction
			if(PreferenceStore.getLastTrxAmount().trim().equalsIgnoreCase(this.trxAmount.trim()) 
				&& PreferenceStore.getLastPinBlock().trim().equalsIgnoreCase(SessionState.getPinBlock().toString())
				&& PreferenceStore.getLastInvoiceNo().trim().equalsIgnoreCase(SessionState.invoiceNo)) {
				// A match needs all three values: stored amount against trxAmount, stored pin
				// block against SessionState's, and stored invoice number against
				// SessionState.invoiceNo, each compared without case and with the stored side
				// trimmed. The resulting WisepadException is thrown again as a new one by the
				// catch below.
				throw new WisepadException(SdkUtils.getErrorMessage(context, 20008), 108, SdkUtils.getErrorMessage(context, 20001));
			}
			
			// Card data starts as the session pin block and is marked type C; a non-empty
			// cardDataSuffix is joined with "|" and switches the mark to T.
			String cardData = SessionState.getPinBlock();
			String typ="<an>C</an>";
			
			if(cardDataSuffix.length()>0) {
				cardData = cardData+"|"+cardDataSuffix;
				// With a suffix and the fee case both true, the fee added by calculateAmounts is
				// dropped: base "100.00" sends trxAmount "100.00" and tip "0.00" in place of the
				// computed "102.36" and "2.36".
				if(isAutoVoided){
					this.trxAmount = amount;
					this.tipAmount = "0.00";
				}
				typ="<an>T</an>";
			}
			
			String invoiceData = SessionState.invoiceNo;
			String invoiceSuffix = SessionState.invoiceNoSuffix;
			// A null or empty suffix leaves the invoice number alone; otherwise "INV1" and suffix
			// "X" become "INV1|X". The merchant id below follows the same rule.
			if(invoiceSuffix!=null && invoiceSuffix.length()>0) {
				invoiceData = invoiceData+"|"+invoiceSuffix;
			}
			
			String merchantData = SessionState.merchantId;
			String merchantSuffix = SessionState.merchantIdSuffix;
			if(merchantSuffix!=null && merchantSuffix.length()>0) {
				merchantData = merchantData+"|"+merchantSuffix;
			}
			
			// Written to SessionState before sending so the request header and a later
			// last-transaction query (dispatchTrx, retryTrx) read the same values.
			SessionState.transactionType=refNo;
			SessionState.systemTraceNumber=invoiceNo;
			
			// Must be set before sendRequest, because handleResponse reads it to choose
			// parseDeclinedResult and the non-deferred field letters.
			isDeferred=false;
			
			// Values are joined into the XML as they are; only the AID element is wrapped in
			// CDATA, and the order and letters of the elements are the layout this request
			// carries.
			String mTrackData= "<zz><a>"+SessionState.amount+"</a><b>"+invoiceData+"</b>";
			mTrackData=mTrackData+"<c>"+custCode+"</c><d><![CDATA["+SessionState.getAid()+"]]></d>";
			mTrackData=mTrackData+"<e>"+cardData+"</e><f>"+SessionState.getExpiryDate()+"</f>";
			mTrackData=mTrackData+"<g>"+SessionState.terminalId+"</g><h>"+merchantData+"</h>";
			mTrackData=mTrackData+"<i>"+this.trxAmount+"</i><j>"+terminalId+"</j>";
			mTrackData=mTrackData+"<k>"+merchantId+"</k><l>"+location+"</l>";
			mTrackData=mTrackData+"<m>"+SessionState.getCardNumber()+"</m><n>"+this.baseAmount+"</n>";
			mTrackData=mTrackData+"<o>"+this.tipAmount+"</o>";
			mTrackData=mTrackData+"<p></p>";
			mTrackData=mTrackData+"<q></q>";
			mTrackData=mTrackData+"<r>N</r>";
			
			// The cash elements are present only when cash is enabled; cashAmount must then parse
			// as a number, and "0" or "0.00" sends an empty amount with flag N. A value that does
			// not parse ends in the generic catch as error 104.
			if (saleWithCashEnabled) {
				if (Double.parseDouble(cashAmount) != 0.0) {
					mTrackData=mTrackData+"<s>"+cashAmount+"</s><t>Y</t>";
				} else {
					mTrackData=mTrackData+"<s></s><t>N</t>";
				}
			}
			
			mTrackData=mTrackData+"<aa>"+SessionState.getCardData()+"</aa>";
			
			// Void settings add two elements only when void is enabled.
			if (voidSaleEnabled) {
				mTrackData=mTrackData+"<z>"+mrcId+"</z>";
				mTrackData=mTrackData+"<ac>"+trmId+"</ac>";
			}
			
			// This branch reads the isPreAuth field, set here from this method's parameter.
			this.isPreAuth = isPreAuth;
			// Device and user details are added only for a sale, not a pre-auth, and the date
			// element only when dateTime is not empty.
			if (!this.isPreAuth) {
				mTrackData=mTrackData+"<ad>"+userId+"</ad>";
				mTrackData=mTrackData+"<ae>"+terminal+"</ae>";
				mTrackData=mTrackData+"<af>"+imeiNo+"</af>";
				mTrackData=mTrackData+"<ag>"+serNo+"</ag>";
				mTrackData=mTrackData+"<ah>"+simeiNo+"</ah>";
				mTrackData=mTrackData+"<ai>"+battLevel+"</ai>";
				mTrackData=mTrackData+"<aj>"+signatureRequire+"</aj>";
				mTrackData=mTrackData+"<ak>"+tipAmt+"</ak>";
				mTrackData=mTrackData+"<al>"+ip+"</al>";
				mTrackData=mTrackData+"<am>"+mobileNo+"</am>";
				if (dateTime.length()>0) {
					mTrackData=mTrackData+"<aq>"+dateTime+"</aq>";
				}
			}
			
			mTrackData=mTrackData+"<ao>"+cardholderAuth+"</ao>";
			mTrackData=mTrackData+"<ap>"+bankCode+"</ap>";
			mTrackData=mTrackData+"<ar>"+SessionState.isPinRequired()+"</ar>";
			
			// The C or T type element is added only in the fee (auto-voided) case.
			if(isAutoVoided){
				mTrackData = mTrackData+typ;
			}
			
			mTrackData=mTrackData+"<aw></aw>";
			mTrackData=mTrackData+"<bo>"+saleWithCashEnabled+"</bo>";
			mTrackData += "</zz>";
			
			String sendAct = !isPreAuth ? "wm7" : "wm54";
			
			// The header fields are encrypted one at a time with encrypt, while the whole track
			// block is encrypted with encryptSecure, which also takes the context.
			String request = "<d act=\""+sendAct+"\"><a>";
			request = request+"<b>"+SdkUtils.encrypt(invoiceNo)+"</b>";
			request = request+"<c>"+SdkUtils.encrypt(PreferenceStore.getSessionId())+"</c>";
			request = request+"<d>"+SdkUtils.encrypt(SessionState.transactionType)+"</d>";
			request = request+"</a>";
			request = request+"<b><c>"+SdkUtils.encryptSecure(mTrackData, context)+"</c></b>";
			request = request+"</d>";
			
			// The values are recorded only after sendRequest returns, so a send that throws leaves
			// the stored values from the previous sale in place.
			sendRequest(request);
			
			PreferenceStore.setCustomValue3(this.trxAmount);
			PreferenceStore.setCustomValue5(SessionState.getPinBlock());
			PreferenceStore.setCustomValue1(SessionState.invoiceNo);
			
			// Only APP and APK_KIT builds get a pendingTrx here, holding just the network source
			// that dispatchTrx needs; this replaces any pendingTrx filled earlier by
			// verifyIncompleteSale.
			if(SessionState.buildType==SessionState.BuildType.APP || SessionState.buildType==SessionState.BuildType.APK_KIT) {
				pendingTrx = new MerchantConfig();
				
				pendingTrx.setNetworkSource(networkSource);
			}
			
		} catch (WisepadException ex) {
			
			throw new WisepadException(ex.getLocalizedMessage(), ex.getErrorNo(), ex.getErrorCode());
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			
			ResponseException ex = new ResponseException(SdkUtils.getErrorMessage(context, 20004), 104, SdkUtils.getErrorMessage(context, 20012));
			ex.setExceptionStackTrace(sw.toString());
			
			throw ex;
		}
	}

	/**
	 * Non-deferred request (wm7, or wm54 when isTransactionAmountRequired) whose encrypted body is
	 * only the amount string given; the amounts are not computed, trxAmount is taken as passed,
	 * and the isPreAuth field is not changed.
	 */
	public void startInvoiceSale(
			String invoiceNo,
			String refNo,
			String provider,
			boolean invoiceNoRequired,
			String amount,
			String trxAmount,
			boolean isTransactionAmountRequired,
			MSWisepadController.NETWORK_SOURCE networkSource
	) throws Exception {
		
		this.provider = provider;
		// This replaces the flag set in the constructor after the receivers have already been
		// registered. The unregister methods check the receivers themselves, so any registered
		// receiver is still released when it becomes false.
		this.useReceivers = invoiceNoRequired;
		// These SessionState writes happen before validation, so a call that is rejected still
		// changes the transaction type and trace number.
		SessionState.transactionType = refNo;
		SessionState.systemTraceNumber = invoiceNo;
		
		if(refNo.length()==0) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20007), 106, SdkUtils.getErrorMessage(context, 20001));
		} else if (invoiceNo.length()==0) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20014), 107, SdkUtils.getErrorMessage(context, 20001));
		} else if (responseListener == null) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20002), 101, SdkUtils.getErrorMessage(context, 20001));
		}
		
		SdkUtils.storeDeviceId(context, networkSource);
		
		try{
			// The repeat check below compares this caller-supplied trxAmount and not a computed
			// one.
			this.trxAmount = trxAmount;
			
			if(PreferenceStore.getLastTrxAmount().trim().equalsIgnoreCase(this.trxAmount.trim()) 
				&& PreferenceStore.getLastPinBlock().trim().equalsIgnoreCase(SessionState.getPinBlock().toString())
				&& PreferenceStore.getLastInvoiceNo().trim().equalsIgnoreCase(SessionState.invoiceNo)) {
				throw new WisepadException(SdkUtils.getErrorMessage(context, 20008), 108, SdkUtils.getErrorMessage(context, 20001));
			}
			
		String sendAct = "";
		String request = "";
		
		isDeferred=false;
		
		sendAct = !isTransactionAmountRequired ? "wm7" : "wm54";
		request = request+"<d act=\""+sendAct+"\"><a>";	
		request = request+"<b>"+SdkUtils.encrypt(invoiceNo)+"</b>";
		request = request+"<c>"+SdkUtils.encrypt(PreferenceStore.getSessionId())+"</c>";
		// The header carries refNo directly, where the card-sale methods use
		// SessionState.transactionType; both hold refNo at this point.
		request = request+"<d>"+SdkUtils.encrypt(refNo)+"</d>";
		request = request+"</a>";
		
		request = request+"<b><c>"+SdkUtils.encryptSecure(amount, context)+"</c></b>";
		request = request+"</d>";
		
		sendRequest(request);
		
		PreferenceStore.setCustomValue3(this.trxAmount);
		PreferenceStore.setCustomValue5(SessionState.getPinBlock());
		PreferenceStore.setCustomValue1(SessionState.invoiceNo);
		
		if(SessionState.buildType==SessionState.BuildType.APP || SessionState.buildType==SessionState.BuildType.APK_KIT) {
			pendingTrx = new MerchantConfig();
			
			pendingTrx.setNetworkSource(networkSource);
		}
		
		}catch (WisepadException ex) {
			
			throw new WisepadException(ex.getLocalizedMessage(), ex.getErrorNo(), ex.getErrorCode());
			
		} catch (Exception e) {
			
			e.printStackTrace();
        	
        	StringWriter sw = new StringWriter();
        	e.printStackTrace(new PrintWriter(sw));
        	
        	ResponseException ex = new ResponseException(SdkUtils.getErrorMessage(context, 20004), 104, SdkUtils.getErrorMessage(context, 20012));
        	ex.setExceptionStackTrace(sw.toString());
        	
        	throw ex;
		}
	}	

	/**
	 * Deferred request (wm8, or wm55 for pre-auth) using the same validation, amount and
	 * repeat-check steps as startCardSale, but a different element layout, a card-number test for
	 * the C or T mark, and the session response code added to the body.
	 */
	public void startSale(
			String invoiceNo,
			String refNo,
			String custCode,
			String amount,
			String tipAmount,
			String terminalId,
			String merchantId,
			String location,
			Boolean isAdminUser,
			Boolean tipsRequired,
			double conveniencePercentage,
			double serviceTax,
			boolean isPreAuth,
			boolean saleWithCashEnabled,
			String cashAmount,
			boolean voidSaleEnabled,
			String mrcId,
			String trmId,
			String dateTime,
			String userId,
			String terminal,
			String imeiNo,
			String serNo,
			String simeiNo,
			String battLevel,
			String signatureRequire,
			String tipAmt,
			String ip,
			String mobileNo,
			String bankCode,
			String cardholderAuth,
			MSWisepadController.NETWORK_SOURCE networkSource
	) throws Exception {
		
		if(refNo.length()==0) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20007), 106, SdkUtils.getErrorMessage(context, 20001));
		} else if (invoiceNo.length()==0) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20014), 107, SdkUtils.getErrorMessage(context, 20001));
		} else if (tipsRequired && custCode.length()==0) {
			throw new ValidationException(SdkUtils.getErrorMessage(context, 20013), 101, SdkUtils.getErrorMessage(context, 20012));
		} else if (responseListener == null) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20002), 101, SdkUtils.getErrorMessage(context, 20001));
		}
		
		SdkUtils.storeDeviceId(context, networkSource);
		
		try {
			this.baseAmount = amount;
			this.trxAmount = "0.00";
			this.tipAmount = tipAmount.length()==0?"0.00":tipAmount;
			this.cashbackAmount = cashAmount;

			boolean isAutoVoided = shouldAutoReverse(
					conveniencePercentage,
					serviceTax,
					isPreAuth,
					saleWithCashEnabled,
					isAdminUser.booleanValue()
			);
			
			calculateAmounts(
					isAutoVoided,
					conveniencePercentage,
					serviceTax
			);
		
			if(PreferenceStore.getLastTrxAmount().trim().equalsIgnoreCase(this.trxAmount.trim()) 
					&& PreferenceStore.getLastPinBlock().trim().equalsIgnoreCase(SessionState.getPinBlock().toString())
					&& PreferenceStore.getLastInvoiceNo().trim().equalsIgnoreCase(SessionState.invoiceNo)) {
					throw new WisepadException(SdkUtils.getErrorMessage(context, 20008), 108, SdkUtils.getErrorMessage(context, 20001));
				}
			
			// Card numbers starting with "34" or "37" switch the mark to T and, in the fee case,
			// send the raw amount with tip "0.00", as cardDataSuffix does in startCardSale.
			String cardNumber = SessionState.getCardNumber();
			String typ="<ao>C</ao>";
			
			if(cardNumber.startsWith("34") || cardNumber.startsWith("37")) {
				if(isAutoVoided){
					this.trxAmount = amount;
					this.tipAmount = "0.00";
				}
				typ="<ao>T</ao>";
			}
	
			SessionState.transactionType=refNo;
			SessionState.systemTraceNumber=invoiceNo;
			
			// Set before sendRequest so handleResponse uses parseApprovedResult, receipt element
			// "p" and the deferred field letters.
			isDeferred=true;
			
			// The element letters differ from startCardSale's (for example the pin block is <d>
			// here and <e> there), so the two layouts must not be mixed.
			String mTrackData= "<zz><a>"+SessionState.amount+"</a><b>"+custCode+"</b>";
			mTrackData=mTrackData+"<c>"+SessionState.getAid()+"</c><d>"+SessionState.getPinBlock()+"</d>";
			mTrackData=mTrackData+"<e>"+SessionState.getExpiryDate()+"</e><f>"+this.trxAmount+"</f>";
			mTrackData=mTrackData+"<g>"+terminalId+"</g><h>"+merchantId+"</h>";
			mTrackData=mTrackData+"<i>"+location+"</i><j>"+cardNumber+"</j>";
			mTrackData=mTrackData+"<k>"+amount+"</k><l>"+this.tipAmount+"</l>";
			mTrackData=mTrackData+"<m>"+SessionState.getAuthCode()+"</m>";
			mTrackData=mTrackData+"<n>"+SessionState.getCardHolderName()+"</n><o>"+SessionState.getCardType()+"</o>";
			mTrackData=mTrackData+"<p>"+SessionState.getTvr()+"</p><q>"+SessionState.getTsi()+"</q>";
			mTrackData=mTrackData+"<r></r>";
			mTrackData=mTrackData+"<s></s>";
			mTrackData=mTrackData+"<t>N</t>";
			
			if (saleWithCashEnabled) {
				if (Double.parseDouble(cashAmount) != 0.0) {
					mTrackData=mTrackData+"<u>"+cashAmount+"</u><v>Y</v>";
				} else {
					mTrackData=mTrackData+"<u></u><v>N</v>";
				}
			}
			
			if (voidSaleEnabled) {
				mTrackData=mTrackData+"<ab>"+mrcId+"</ab>";
				mTrackData=mTrackData+"<ad>"+trmId+"</ad>";
			}
			
			if(!isPreAuth) {
				mTrackData=mTrackData+"<ae>"+userId+"</ae>";
				mTrackData=mTrackData+"<af>"+terminal+"</af>";
				mTrackData=mTrackData+"<ag>"+imeiNo+"</ag>";
				mTrackData=mTrackData+"<ah>"+serNo+"</ah>";
				mTrackData=mTrackData+"<ai>"+simeiNo+"</ai>";
				mTrackData=mTrackData+"<aj>"+battLevel+"</aj>";
				mTrackData=mTrackData+"<ak>"+signatureRequire+"</ak>";
				mTrackData=mTrackData+"<al>"+tipAmt+"</al>";
				mTrackData=mTrackData+"<am>"+ip+"</am>";
				mTrackData=mTrackData+"<an>"+mobileNo+"</an>";
				if (dateTime.length()>0) {
					mTrackData=mTrackData+"<ar>"+dateTime+"</ar>";
				}
			}
			
			mTrackData=mTrackData+"<ap>"+cardholderAuth+"</ap>";
			mTrackData=mTrackData+"<aq>"+bankCode+"</aq>";
			mTrackData=mTrackData+"<as>"+SessionState.isPinRequired()+"</as>";
			
			if(isAutoVoided){
				mTrackData = mTrackData+typ;
			}
			
			mTrackData=mTrackData+"<ax></ax>";
			mTrackData=mTrackData+"<bo>"+saleWithCashEnabled+"</bo>";
			mTrackData += "</zz>";
			
			// isPreAuth is assigned after the XML is built; the branch above reads the parameter,
			// and the field is set only for handleResponse to copy into the response.
			String sendAct = !isPreAuth ? "wm8" : "wm55";
			this.isPreAuth = isPreAuth;
			
			String request = "<d act=\""+sendAct+"\"><a>";	
			request  = request+"<b>"+SdkUtils.encrypt(invoiceNo)+"</b>";
			request  = request+"<c>"+SdkUtils.encrypt(PreferenceStore.getSessionId())+"</c>";
			request  = request+"<d>"+SdkUtils.encrypt(SessionState.transactionType)+"</d>";
			request  = request+"</a>";
			request  = request+"<b><c>"+SdkUtils.encryptSecure(mTrackData, context)+"</c>";
			// The session response code goes into the body as plain text, outside encryptSecure.
			request  = request+"<d>"+SessionState.responseCode+"</d></b>";
			request  = request+"</d>";
			
			sendRequest(request);
			
			PreferenceStore.setCustomValue3(this.trxAmount);
			PreferenceStore.setCustomValue5(SessionState.getPinBlock());
			PreferenceStore.setCustomValue1(SessionState.invoiceNo);
			
			if(SessionState.buildType==SessionState.BuildType.APP || SessionState.buildType==SessionState.BuildType.APK_KIT) {
				pendingTrx = new MerchantConfig();
				
				pendingTrx.setNetworkSource(networkSource);
			}
			
		}catch (WisepadException ex) {
			
			throw new WisepadException(ex.getLocalizedMessage(), ex.getErrorNo(), ex.getErrorCode());
			
		} catch (Exception e) {
			
			e.printStackTrace();
	    	
	    	StringWriter sw = new StringWriter();
	    	e.printStackTrace(new PrintWriter(sw));
	    	
	    	ResponseException ex = new ResponseException(SdkUtils.getErrorMessage(context, 20004), 104, SdkUtils.getErrorMessage(context, 20012));
	    	ex.setExceptionStackTrace(sw.toString());
	    	
	    	throw ex;
		}
	} 
	
	/**
	 * Deferred request like startInvoiceSale, but the action is wm8, or wm55 when
	 * isTransactionAmountRequired, and that flag is also stored as isPreAuth and so copied into
	 * the response.
	 */
	public void startPreAuthCompletion(
			String invoiceNo,
			String refNo,
			String provider,
			boolean invoiceNoRequired,
			String amount,
			String trxAmount,
			boolean isTransactionAmountRequired,
			MSWisepadController.NETWORK_SOURCE networkSource
	) throws Exception {
		
		this.provider = provider;
		// Replaces the receiver flag after the constructor has registered or skipped the
		// receivers; from here on it only changes how handleResponse and retryTrx deliver results.
		this.useReceivers = invoiceNoRequired;
		SessionState.transactionType = refNo;
		SessionState.systemTraceNumber = invoiceNo;
		
		if(refNo.length()==0) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20007), 106, SdkUtils.getErrorMessage(context, 20001));
		} else if (invoiceNo.length()==0) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20014), 107, SdkUtils.getErrorMessage(context, 20001));
		} else if (responseListener == null) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20002), 101, SdkUtils.getErrorMessage(context, 20001));
		}
		
		SdkUtils.storeDeviceId(context, networkSource);
		
		try{
			
			this.trxAmount = trxAmount;
			
			if(PreferenceStore.getLastTrxAmount().trim().equalsIgnoreCase(this.trxAmount.trim()) 
					&& PreferenceStore.getLastPinBlock().trim().equalsIgnoreCase(SessionState.getPinBlock().toString())
					&& PreferenceStore.getLastInvoiceNo().trim().equalsIgnoreCase(SessionState.invoiceNo)) {
					throw new WisepadException(SdkUtils.getErrorMessage(context, 20008), 108, SdkUtils.getErrorMessage(context, 20001));
				}
				
		String sendAct = "";
		String request = "";
		
		this.isDeferred = true;
		
		sendAct = "wm8";
		this.isPreAuth = isTransactionAmountRequired;
		if(isTransactionAmountRequired) {
			sendAct = "wm55";
			
		}
		
		request = request+"<d act=\""+sendAct+"\"><a>";	
		request = request+"<b>"+SdkUtils.encrypt(invoiceNo)+"</b>";
		request = request+"<c>"+SdkUtils.encrypt(PreferenceStore.getSessionId())+"</c>";
		request = request+"<d>"+SdkUtils.encrypt(refNo)+"</d>";
		request = request+"</a>";
		
		// The body carries the encrypted amount plus the plain session response code, as in
		// startSale.
		request = request+"<b><c>"+SdkUtils.encryptSecure(amount, context)+"</c><d>"+SessionState.responseCode+"</d></b>";
		request = request+"</d>";
		
		sendRequest(request);
		
		PreferenceStore.setCustomValue3(this.trxAmount);
		PreferenceStore.setCustomValue5(SessionState.getPinBlock());
		PreferenceStore.setCustomValue1(SessionState.invoiceNo);
		
		if(SessionState.buildType==SessionState.BuildType.APP || SessionState.buildType==SessionState.BuildType.APK_KIT) {
			pendingTrx = new MerchantConfig();
			
			pendingTrx.setNetworkSource(networkSource);
		}
		
		}catch (WisepadException ex) {
			
			throw new WisepadException(ex.getLocalizedMessage(), ex.getErrorNo(), ex.getErrorCode());
			
		} catch (Exception e) {
			
			e.printStackTrace();
        	
        	StringWriter sw = new StringWriter();
        	e.printStackTrace(new PrintWriter(sw));
        	
        	ResponseException ex = new ResponseException(SdkUtils.getErrorMessage(context, 20004), 104, SdkUtils.getErrorMessage(context, 20012));
        	ex.setExceptionStackTrace(sw.toString());
        	
        	throw ex;
		}
	}

	/**
	 * Turns the host reply into the final response. A response code of 803 or 804 gets its own
	 * formatted message, any other non-empty code keeps the given errorMessage, and only when that
	 * message is empty is the reply decrypted and parsed. A numeric, non-zero response code counts
	 * as a network failure and starts the last-transaction query; other failures and successes are
	 * delivered directly or by broadcast, depending on isDeferred and useReceivers.
	 */
	@Override
	public void handleResponse(String response, String errorMessage, String responseCode)
	{
		String exceptionErrorNo = responseCode;

		// Clears the session amount state first, whether or not the reply is usable.
		SessionState.clearAmountState();

		Boolean status = true;
		
		String exceptionMessage;
		
		if(responseCode!=null && responseCode.length()>0 && responseCode.equalsIgnoreCase("803")) {
			exceptionMessage = String.format(SdkUtils.getErrorMessage(context, 803), responseCode);
		} else 	if(responseCode!=null && responseCode.length()>0 && responseCode.equalsIgnoreCase("804")) {
			exceptionMessage = String.format(SdkUtils.getErrorMessage(context, 804), responseCode);
		} else {
			exceptionMessage = errorMessage;
		}

		String issuerScript = "";
		int errno;
		String exceptionErrorCode;
		
		// The code must be numeric when present, as parseInt throws otherwise; "0" leaves errno at
		// zero, so it is handled like a host decline rather than a network failure.
		if (responseCode != null && responseCode.length() > 0) {
			errno = Integer.parseInt(responseCode);
			exceptionErrorCode = SdkUtils.getErrorMessage(context, 20037);
		} else {
			exceptionErrorNo = "0";
			exceptionErrorCode = "";
			errno = 0;
		}
		
		//1. Parse tx message
		//2. Parse TxDecryptedMessage if success
		//3. Parse appropriate response (approved or declined)
		if(exceptionMessage.length()==0) {
			
			try {
				
				exceptionMessage = parseTxMessage(response);
				
				if(exceptionMessage.length()==0) {
					
					// parseTxMessage puts "TxMessage" in the map; if it is missing the message is
					// 20005 and parsing stops.
					String msg = responseFields.get("TxMessage");
					
					if (msg == null) {
						exceptionMessage = SdkUtils.getErrorMessage(context, 20005);
					} else {
						
						// Cleared before the inner XML is parsed so the outer "TxMessage" entry
						// and fields from an earlier reply cannot be read as fields of this one.
						responseFields.clear();
						exceptionMessage = parseResponseXml(msg);
						
						if(exceptionMessage.length()==0) {
							
							if(this.isDeferred) {
								exceptionMessage = parseApprovedResult();
							} else {
								exceptionMessage = parseDeclinedResult();
							}
						}
					}
				}
				
			} catch (ResponseException2 ex) {
				
				// Parser exceptions give their own number, code and message; any other exception
				// becomes number 102 with the 20012 code and 20016 message.
				exceptionErrorNo = ex.getErrorNo()+"";
				exceptionErrorCode = ex.getErrorCode();
				exceptionMessage = ex.getMessage();
				
			} catch (ResponseException ex) {
				
				exceptionErrorNo = ex.getErrorNo()+"";
				exceptionErrorCode = ex.getErrorCode();
				exceptionMessage = ex.getMessage();
				
            } catch (Exception e) {
				e.printStackTrace();
				exceptionErrorCode = SdkUtils.getErrorMessage(context, 20012);
				exceptionMessage = SdkUtils.getErrorMessage(context, 20016);
				exceptionErrorNo = "102";

			}
		}
		
		new Handler(context.getMainLooper());

		// These are copied from SessionState on every path, success or failure, before the outcome
		// is known; several setters take a session value of a different name, so changes here must
		// keep that pairing.
		cardSaleResponse.setTrxAmount(this.trxAmount);
		cardSaleResponse.setCardSchemeResults(SessionState.getCardSchemeResult());
		cardSaleResponse.setCreditCardNo(SessionState.getAppLabel());
		cardSaleResponse.setCardHolderName(SessionState.getAid());
		cardSaleResponse.setExpiryDate(SessionState.getExpiryDate());
		cardSaleResponse.setFirst4Digits(SessionState.getCardNumber());
		cardSaleResponse.setLast4Digits(SessionState.getPinBlock());
		cardSaleResponse.setServiceCode(SessionState.getReceiptText());
		cardSaleResponse.setTVR(SessionState.getTvr());
		cardSaleResponse.setTSI(SessionState.getTsi());
		cardSaleResponse.setDeviceId(SessionState.getDeviceId());
		cardSaleResponse.setApplicationName(SessionState.getCardType());
		cardSaleResponse.setAppIdentifier(SessionState.getAuthCode());
		cardSaleResponse.setCertif(SessionState.getCardHolderName());
		cardSaleResponse.setPin(SessionState.isOnline());
		cardSaleResponse.setSignatureRequired(SessionState.isSignatureRequired());
		cardSaleResponse.setReceiptData(receiptData);
		cardSaleResponse.setIsPreAuthSale(this.isPreAuth);
		
		if(exceptionMessage.length()>0) {
			
			 String responseCodeHost;
			 
			 // The host response code is element "q" in the non-deferred layout and "j" in the
			 // deferred one; a missing element gives "".
			 if(this.isDeferred==false) {
				 if(responseFields.get("q") != null) {
					 responseCodeHost=	responseFields.get("q");
				 } else {
					 responseCodeHost="";
				 }
			 } else {
				 if(responseFields.get("j") != null) {
					 responseCodeHost=	responseFields.get("j");
				 } else {
					 responseCodeHost="";
				 }
			 }
			 
			 String rrno = responseFields.get("g")==null?"":responseFields.get("g");
			 String fo39Tag = responseFields.get("b")==null?"":responseFields.get("b");
			 
			 cardSaleResponse.setDate(rrno);
			 cardSaleResponse.setSwitchCardType(responseCodeHost);
			 cardSaleResponse.setCardType(responseCodeHost);
			 cardSaleResponse.setResponseStatus(false);
			 cardSaleResponse.setResponseFailureReason(exceptionMessage);	
			 cardSaleResponse.setFO39Tag(fo39Tag);
			 cardSaleResponse.setResponseCode(fo39Tag);
			 
			// errno zero means the host answered or parsing failed. Only a deferred sale with
			// receivers sends the issuer script from element "k", or null when it is empty, and
			// any exception from that broadcast is ignored so the error fields below are still
			// set.
			if(errno == 0) {
				
				try {
					if(isDeferred && this.useReceivers) {
						
						if(responseFields.get("k") != null) {
							issuerScript = responseFields.get("k");
						}
						
						if(issuerScript.length()>0) {
							sendIssuerScript(issuerScript);
						} else {
							sendIssuerScript(null);
						}
						
					} 
				} catch (Exception e2) {} 
				
				cardSaleResponse.setErrorCode(exceptionErrorCode);  				
								 			 
				// exceptionErrorNo holds the response code, "0", or the number from a parser
				// exception, so it can be parsed here.
				if(exceptionErrorNo!=null && exceptionErrorNo.length()>0) {
					cardSaleResponse.setErrorNo(Integer.parseInt(exceptionErrorNo));
				}
			} else {
				 cardSaleResponse.setErrorCode(SdkUtils.getErrorMessage(context, 20037));  				
				 cardSaleResponse.setErrorNo(errno);
			}
			
			if(errno != 0) {
				
				// Network failure: query the host for the interrupted transaction
				state = TransactionState.NETWORK_INTERUPTED_TRX;
				
				// Sends a null issuer script for deferred sales, waits three seconds on the
				// calling thread, then queries the host for the last transaction; the result comes
				// back through ResponseRouter into handleLastTrxResponse, and
				// onTransactionFinished holds its own delivery while the state is
				// NETWORK_INTERUPTED_TRX.
				if(this.isDeferred) {
					sendIssuerScript(null);
				}
				
				try {
					Thread.sleep(3000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				dispatchTrx(PreferenceStore.getKSerial());
			} else if(this.isDeferred) {
				// With receivers on, nothing is delivered here; the finish broadcast later calls
				// onTransactionFinished, which delivers cardSaleResponse.
				if(!useReceivers) {
					notifyCardSaleResult(cardSaleResponse, true);
				}
			} else {
				notifyCardSaleResult(cardSaleResponse, true);
			}
		} else {
			
			// These three values are cleared only on success, before the response is built.
			PreferenceStore.setCustomValue4("");
			PreferenceStore.setCustomValue6("");
			PreferenceStore.setTerminalToken("");
			
			cardSaleResponse.setResponseStatus(status);
			cardSaleResponse.setCardSaleApprovedMessage("Approved");
			
			if(this.isDeferred) {
				
				// Deferred replies use this layout: "r" to "u" for MID, TID, batch, voucher, etc.,
				// "d" to "k" for amount through issuer script, "q" for the receipt flag and "aa"
				// for the card balance amount; missing elements become "".
				String ksne = responseFields.get("r")==null?"":responseFields.get("r");
				String authNo = responseFields.get("s")==null?"":responseFields.get("s");
				String invoiceId = responseFields.get("t")==null?"":responseFields.get("t");
				String trxAmount = responseFields.get("d")==null?"":responseFields.get("d");
				String brandTdfName = responseFields.get("e")==null?"":responseFields.get("e");
				String brandTdfImage = responseFields.get("f")==null?"":responseFields.get("f");
				String ticketNo = responseFields.get("g")==null?"":responseFields.get("g");
				String cardBalance = responseFields.get("h")==null?"":responseFields.get("h");
				String rrno = responseFields.get("i")==null?"":responseFields.get("i");
				String cardType = responseFields.get("j")==null?"":responseFields.get("j");
				String issuerScriptData = responseFields.get("k")==null?"":responseFields.get("k");
				String voucherNo = responseFields.get("u")==null?"":responseFields.get("u");
				String fo39Tag = responseFields.get("b")==null?"":responseFields.get("b");
				String receiptEnabled = responseFields.get("q")==null?"":responseFields.get("q");
				String cardBalanceAmount = responseFields.get("aa")==null?"":responseFields.get("aa");
				cardSaleResponse.setMID(ksne);
				cardSaleResponse.setTID(authNo);
				cardSaleResponse.setBatchNo(invoiceId);
				cardSaleResponse.setStandId(trxAmount);
				cardSaleResponse.setRRNO(brandTdfName);
				cardSaleResponse.setAuthCode(brandTdfImage);
				cardSaleResponse.setDate(ticketNo);
				SessionState.otherAmount = cardBalance;
				cardSaleResponse.setEmvCardExpdate(rrno);
				cardSaleResponse.setSwitchCardType(cardType);
				cardSaleResponse.setVoucherNo(voucherNo);
				cardSaleResponse.setReceiptEnabledForAutoVoid(receiptEnabled);
				cardSaleResponse.setStrReceiptData(receiptText);
				cardSaleResponse.setFO39Tag(fo39Tag);
				cardSaleResponse.setResponseCode(fo39Tag);
				cardSaleResponse.setCardType(cardType);
				cardSaleResponse.setCardBalance(cardBalanceAmount);
				
				// With receivers on, the result waits for the finish broadcast after the issuer
				// script is sent to the device side; the status code and contactless flag are set
				// in SessionState first so they are in place when that flow runs.
				if(useReceivers) {
					SessionState.setStatusCode(receiptEnabled);
					SessionState.setContactless(status);
					sendIssuerScript(issuerScriptData);
				} else {
					notifyCardSaleResult(cardSaleResponse, true);
				}
				
			} else {
				
				// A provider name matching this value, ignoring case, uses a shorter layout with
				// voucher in "k" and MID, TID and batch in "h", "i", "j"; it does not set the FO39
				// tag, card type or balances, which keep earlier values.
				if ((provider.equalsIgnoreCase("bajaj"))) {
					String rrno = responseFields.get("d")==null?"":responseFields.get("d");
					String authNo = responseFields.get("e")==null?"":responseFields.get("e");
					String authCode = responseFields.get("f")==null?"":responseFields.get("f");
					String authDateTime = responseFields.get("g")==null?"":responseFields.get("g");
					String voucherNo = responseFields.get("k")==null?"":responseFields.get("k");
					String mid = responseFields.get("h")==null?"":responseFields.get("h");
					String tid = responseFields.get("i")==null?"":responseFields.get("i");
					String batchNo = responseFields.get("j")==null?"":responseFields.get("j");

					cardSaleResponse.setStandId(rrno);
					cardSaleResponse.setRRNO(authNo);
					cardSaleResponse.setAuthCode(authCode);
					cardSaleResponse.setDate(authDateTime);
					cardSaleResponse.setVoucherNo(voucherNo);
					cardSaleResponse.setMID(mid);
					cardSaleResponse.setTID(tid);
					cardSaleResponse.setBatchNo(batchNo);

					cardSaleResponse.setStrReceiptData(receiptText);
				}
				else {
					// All other providers read voucher, MID, TID and batch from "p", "m", "n",
					// "o", the card type from "q" and ticket and balances from "v", "w" and "aa".
					String rrno = responseFields.get("d")==null?"":responseFields.get("d");
					String authNo = responseFields.get("e")==null?"":responseFields.get("e");
					String authCode = responseFields.get("f")==null?"":responseFields.get("f");
					String authDateTime = responseFields.get("g")==null?"":responseFields.get("g");
					String voucherNo = responseFields.get("p")==null?"":responseFields.get("p");
					String cardType = responseFields.get("q")==null?"":responseFields.get("q");
					String mid = responseFields.get("m")==null?"":responseFields.get("m");
					String tid = responseFields.get("n")==null?"":responseFields.get("n");
					String batchNo = responseFields.get("o")==null?"":responseFields.get("o");
					String fo39Tag = responseFields.get("b")==null?"":responseFields.get("b");
					String cardTicketNo = responseFields.get("v")==null?"":responseFields.get("v");
					String cardBalanceAmount = responseFields.get("w")==null?"":responseFields.get("w");
					String cardBalance = responseFields.get("aa")==null?"":responseFields.get("aa");

					cardSaleResponse.setStandId(rrno);
					cardSaleResponse.setRRNO(authNo);
					cardSaleResponse.setAuthCode(authCode);
					cardSaleResponse.setDate(authDateTime);
					cardSaleResponse.setVoucherNo(voucherNo);
					cardSaleResponse.setMID(mid);
					cardSaleResponse.setTID(tid);
					cardSaleResponse.setBatchNo(batchNo);

					cardSaleResponse.setStrReceiptData(receiptText);
					cardSaleResponse.setFO39Tag(fo39Tag);
					cardSaleResponse.setResponseCode(fo39Tag);

					cardSaleResponse.setSwitchCardType(cardType);
					cardSaleResponse.setCardType(cardType);
					cardSaleResponse.setmCardTicketNo(cardTicketNo);
					cardSaleResponse.setmCardBalanceAmount(cardBalanceAmount);
					cardSaleResponse.setCardBalance(cardBalance);
				}

				notifyCardSaleResult(cardSaleResponse, true);
			}
		}
	}
	
	
	/**
	 * Posts to the main looper so the listener runs on the UI thread no matter which thread
	 * handled the reply. Clearing custom value 2 depends on clearAuth, while busy and timestamp
	 * are always reset; the receivers are removed before the listener call so a late broadcast
	 * cannot deliver a second result.
	 */
	private void notifyCardSaleResult(final CardSaleResponseData response, final boolean clearAuth) {
		
		Handler handler = new Handler(context.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				
				if(clearAuth) {
					PreferenceStore.setCustomValue2("");
				}
				
				SessionState.busy = false;
				SessionState.timestamp = System.currentTimeMillis();

				// Unregister previous broadcast receivers
				unregisterAutoReversalReceiver();
				unregisterFinishReceiver();
				
				responseListener.onReponseData(response);
			}
		});
	}

	/**
	 * Same steps as notifyCardSaleResult but delivers the host's invoice-details object as it is,
	 * not cardSaleResponse.
	 */
	private void notifyInvoiceResult(final InvoiceTransactionDetailsResponseData response, final boolean clearAuth) {
		
		Handler handler = new Handler(context.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				
				if(clearAuth) {
					PreferenceStore.setCustomValue2("");
				}
				
				SessionState.busy = false;
				SessionState.timestamp = System.currentTimeMillis();

				// Unregister previous broadcast receivers
				unregisterAutoReversalReceiver();
				unregisterFinishReceiver();
				
				responseListener.onReponseData(response);
			}
		});
	}
	
	/**
	 * Copies the last-transaction fields into cardSaleResponse on the main thread and delivers
	 * that object, so the listener gets the card-sale type even in the APP and APK_KIT
	 * last-transaction path; the expiry and switch card type are blanked.
	 */
	private void notifyLastTrxResult(final LastTransactionResponseData response, final boolean clearAuth) {
		
		Handler handler = new Handler(context.getMainLooper());
		handler.post(new Runnable() {
			@Override
			public void run() {
				
				if(clearAuth) {
					PreferenceStore.setCustomValue2("");
				}
				
				SessionState.busy = false;
				SessionState.timestamp = System.currentTimeMillis();

				cardSaleResponse.setMID(response.getMID());
				cardSaleResponse.setTID(response.getTID());
				cardSaleResponse.setBatchNo(response.getBatchNo());
				cardSaleResponse.setStandId(response.getStanNo());
				cardSaleResponse.setRRNO(response.getRRNo());
				cardSaleResponse.setAuthCode(response.getAuthNo());
				cardSaleResponse.setDate(response.getTrxDate());
				cardSaleResponse.setEmvCardExpdate("");
				
				cardSaleResponse.setSwitchCardType("");
				cardSaleResponse.setVoucherNo(response.getVoucherNo());
				cardSaleResponse.setCardType(response.getCardType());

				// Unregister previous broadcast receivers
				unregisterAutoReversalReceiver();
				unregisterFinishReceiver();
				
				responseListener.onReponseData(cardSaleResponse);
			}
		});
	}
	
	/**
	 * Reads the deferred reply. A missing "zz" marker or an empty "ErrMsg" throws number 103,
	 * while a non-empty "ErrMsg" or "a"="false" with a "c" message throws number 100 with that
	 * text. Otherwise "b" must be "00" or "zz" ignoring case: "b"="05" throws the 20016 message
	 * with " (05)" appended. A missing "a" returns a message instead of throwing, which
	 * handleResponse treats as a failure.
	 */
	protected String parseApprovedResult() throws Exception {
				
		if (responseFields.get("zz") == null) {
			throw new ResponseException2(SdkUtils.getErrorMessage(context, 20005), 103, SdkUtils.getErrorMessage(context, 20001));
		}
		
		String msg = responseFields.get("ErrMsg");
		if (msg!=null&&msg.length() == 0) {
			throw new ResponseException2(SdkUtils.getErrorMessage(context, 20005), 103, SdkUtils.getErrorMessage(context, 20001));
		} else if (msg!=null&&msg.length()>0) {
			throw new ResponseException2(msg, 100, SdkUtils.getErrorMessage(context, 20001));
		}
		
		msg = responseFields.get("a");
		
		if (msg != null) {
			
			if (msg.trim().equalsIgnoreCase("false")) {
				msg = responseFields.get("c");
				
				if (msg == null) {
					throw new ResponseException2(SdkUtils.getErrorMessage(context, 20005), 103, SdkUtils.getErrorMessage(context, 20001));
				} else {
					throw new ResponseException2(msg, 100, SdkUtils.getErrorMessage(context, 20001));
				}
			} else {
				
				msg = responseFields.get("b")==null?"":responseFields.get("b");
				
				if(msg.length()==0) {
					
					throw new ResponseException2(SdkUtils.getErrorMessage(context, 20016), 102, SdkUtils.getErrorMessage(context, 20012));
				}
			
				if(!msg.equalsIgnoreCase("zz") && !msg.equalsIgnoreCase("00")) {
					throw new ResponseException2(SdkUtils.getErrorMessage(context, 20016) + " ("+msg+")", 100, SdkUtils.getErrorMessage(context, 20012));					
				}
			}
			
		} else {
			return SdkUtils.getErrorMessage(context, 20005);
		}
		
		return "";
	}
	
	/**
	 * Reads the non-deferred reply with the same "zz", "ErrMsg" and "a"/"c" rules as
	 * parseApprovedResult, but a missing "a" throws number 103 and no "b" code is checked, so any
	 * "a" other than "false" passes.
	 */
	protected String parseDeclinedResult() throws Exception {
		
		String msg = responseFields.get("zz");
		if (msg == null) {
			throw new ResponseException2(SdkUtils.getErrorMessage(context, 20005), 103, SdkUtils.getErrorMessage(context, 20001));
		}
		
		msg = responseFields.get("ErrMsg");
		if (msg!=null&&msg.length() == 0) {
			throw new ResponseException2(SdkUtils.getErrorMessage(context, 20005), 103, SdkUtils.getErrorMessage(context, 20001));
		} else if (msg!=null&&msg.length()>0) {
			throw new ResponseException2(msg, 100, SdkUtils.getErrorMessage(context, 20001));
		}
		
		msg = responseFields.get("a");
		
		if (msg != null) {
			
			if (msg.trim().equalsIgnoreCase("false")) {
				msg = responseFields.get("c");
				
				if (msg == null) {
					throw new ResponseException2(SdkUtils.getErrorMessage(context, 20005), 103, SdkUtils.getErrorMessage(context, 20001));
				} else {
					throw new ResponseException2(msg, 100, SdkUtils.getErrorMessage(context, 20001));
				}
			} 			
			
		} else {
			throw new ResponseException2(SdkUtils.getErrorMessage(context, 20005), 103, SdkUtils.getErrorMessage(context, 20001));
		}
		
		return "";
	}
	
	/**
	 * Returns "" after storing the decrypted reply under "TxMessage", or throws. A reply whose
	 * first five characters are "false", ignoring case, is not encrypted: the text from index 6
	 * on, after the word and one separator, becomes the message of a ResponseException2 with
	 * number 100.
	 */
	protected String parseTxMessage(String data) throws Exception {

		StringBuffer prefix = new StringBuffer();

		try {

			for (int i = 0; i < 5; i++) {

				// Replies shorter than five characters leave the prefix empty and go straight to
				// decryption.
				if (data.length() >= 5) {
					prefix.append(data.charAt(i));
				} else {
					break;
				}
			}
			
			// A "false" prefix carries a plain error message from the host
			if (prefix.toString().equalsIgnoreCase("false")) {
				String t_msg = data.substring(6);
				throw new ResponseException2(t_msg, 100, SdkUtils.getErrorMessage(context, 20001));
			}

			try {
				String t_msg = SdkUtils.decryptSecure(data, this.context);
				// A null decryption result is stored as "", which parseResponseXml then reads as
				// an empty document.
				if (t_msg == null) {
					t_msg = "";
				}

				responseFields.put("TxMessage", t_msg);

				return "";

			} catch (Exception e) {
				e.printStackTrace();
				
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				
				// Any decryption failure becomes a ResponseException with number 102 carrying the
				// original stack trace as text.
				ResponseException ex = new ResponseException(SdkUtils.getErrorMessage(context, 20003), 102, SdkUtils.getErrorMessage(context, 20001));
				ex.setExceptionStackTrace(sw.toString());
				
				throw ex;
			}

		} catch (ResponseException2 ex) {

			// The stack trace text is attached before the exception is thrown again, so
			// handleResponse receives it with its number and code unchanged.
			ex.printStackTrace();
			
			StringWriter sw = new StringWriter();
			ex.printStackTrace(new PrintWriter(sw));
			ex.setExceptionStackTrace(sw.toString());
			
			throw ex;

		} catch (Exception e) {
			e.printStackTrace();
			
			throw e;
		}
	}
	
	/**
	 * Walks the decrypted XML once with a pull parser. Direct children of the top-level "zz"
	 * element go into responseFields by name, and children of the receipt element ("l" for
	 * non-deferred, "p" for deferred) go into receiptData and the receiptText buffer. Success
	 * returns ""; parser errors are thrown.
	 */
	protected String parseResponseXml(String doc) throws Exception {

		XmlPullParser parser = Xml.newPullParser();
		String currentWmTag = null;

		StringBuffer sb = new StringBuffer();

		String recpWmTag;
		
		if (!this.isDeferred) {
			recpWmTag = "l";
		} else {
			recpWmTag = "p";
		}

		try {

			parser.setInput(new StringReader(doc));

			int eventType = XmlPullParser.START_TAG;
			// Nesting depth of the "zz" element and of the receipt element
			int endWm = 0;
			// endWm is 0 before "zz", 1 directly inside it, above 1 for nested "zz" elements, and
			// -1 once the outer one closes, so elements after it are not recorded.
			int startWm = 0;

			while (eventType != XmlPullParser.END_DOCUMENT) {
				eventType = parser.next();
				
				if (eventType == XmlPullParser.START_TAG) {

					currentWmTag = parser.getName().toString();				
					
					// Receipt children are read only while both counters are 1; nextText consumes
					// the text and the end tag, so the END_TAG branch below never sees these
					// children.
					if (endWm == 1 && startWm == 1) {
						if(currentWmTag.equalsIgnoreCase("MELOGOBANKNAME")){
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							// Each matched child is appended to sb as <name>text</name> and stored
							// in receiptData, with null text taken as ""; names not listed are
							// skipped and left out of receiptText.
							receiptData.bankLogoName = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("BANKLOGO")){
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.bankLogoData = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("BANKNAME")){
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.bankName = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("MERCHANTNAME")){
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.merchantName = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("MERCHANTADDRESS")){
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							// The address text is passed through Html.fromHtml, so markup and
							// entities are converted to plain text before it is stored.
							receiptData.merchantAdd = Html.fromHtml((t_rd==null?"":t_rd)).toString();
						} else if(currentWmTag.equalsIgnoreCase("DATETIME") || 
								currentWmTag.equalsIgnoreCase("TrxDate")){
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.dateTime = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("MID")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.mId = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("TID")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.tId = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("BATCHNO")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.batchNo = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("INVOICENO")||
								currentWmTag.equalsIgnoreCase("PrismInvoiceNo")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.invoiceNo = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("REFNO") ||
								currentWmTag.equalsIgnoreCase("MerInvoiceNo")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.refNo = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("SALETYPE")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.saleType = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("CARDNO")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.cardNo = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("TXTYPE")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.trxType = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("CARDTYPE")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.cardType = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("EXPDT") ||
								currentWmTag.equalsIgnoreCase("CardExpDt")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.expDate = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("EMVSIGEXPDT")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.emvSigExpDate = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("CARDHOLDERNAME")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.cardHolderName = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("CURRENCY")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.currency = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("CASHAMOUNT")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.cashAmount = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("BASEAMOUNT")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.baseAmount = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("TIPAMOUNT")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.tipAmount = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("CONVENIENCEFEE")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							// The fee shares the tipAmount field with TIPAMOUNT, so whichever
							// comes later in the reply is kept, and it also sets the
							// convenience-fee flag.
							receiptData.tipAmount = (t_rd==null?"":t_rd);
							receiptData.isConvenceFeeEnable = "true";
						} else if(currentWmTag.equalsIgnoreCase("TOTALAMOUNT")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.totalAmount = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("AUTHCODE")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.authCode = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("RRNO")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.rrNo = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("CERTIF")) {
							String t_rd = parser.nextText();
							
							// This element is appended and stored without the null-to-empty step
							// used for most others; TVR, NoOfEMI and BillNo below are the same.
							sb.append("<"+currentWmTag+">"+t_rd+"</"+currentWmTag+">");
							
							receiptData.certif = t_rd;
						} else if(currentWmTag.equalsIgnoreCase("APPLICATIONIDENTIFIER")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.appId = (t_rd==null?"":t_rd);
							
						} else if(currentWmTag.equalsIgnoreCase("APPLICATIONNAME")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.appName = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("TVR")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+t_rd+"</"+currentWmTag+">");
							
							receiptData.tvr = t_rd;
						} else if(currentWmTag.equalsIgnoreCase("TSI")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.tsi = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("APPVERSION") ||
								currentWmTag.equalsIgnoreCase("VersionNo")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.appVersion = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("ISPINVERIFIED")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.isPinVarifed = (t_rd==null?"":t_rd);
						} 
						else if(currentWmTag.equalsIgnoreCase("InstDiscPer")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.instDiscPer = (t_rd==null?"":t_rd);	
						}
						else if(currentWmTag.equalsIgnoreCase("STAN")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.stan = (t_rd==null?"":t_rd);				
						} else if(currentWmTag.equalsIgnoreCase("Tran_Batch_Id")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.trxBatchNo = (t_rd==null?"":t_rd);				
						} else if(currentWmTag.equalsIgnoreCase("CardIssuuer")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.cardIssuer = (t_rd==null?"":t_rd);				
						} else if(currentWmTag.equalsIgnoreCase("EMI_PM_Amount")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.emiPerMonthAmount = (t_rd==null?"":t_rd);				
						} else if(currentWmTag.equalsIgnoreCase("Total_Pay_Amount")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.total_Pay_Amount = (t_rd==null?"":t_rd);				
						} else if(currentWmTag.equalsIgnoreCase("NoOfEMI")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+t_rd+"</"+currentWmTag+">");							
							
							receiptData.noOfEmi = (t_rd==null?"":t_rd);				
						} else if(currentWmTag.equalsIgnoreCase("ApplInttRate")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.interestRate = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("BillNo")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+t_rd+"</"+currentWmTag+">");							
							
							receiptData.billNo = t_rd;				
						} else if(currentWmTag.equalsIgnoreCase("FirstDigitsOfCard")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.firstDigitsOfCard = (t_rd==null?"":t_rd);				
						} else if(currentWmTag.equalsIgnoreCase("Brandname")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.MfrName = (t_rd==null?"":t_rd);				
						} else if(currentWmTag.equalsIgnoreCase("prodcategory")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.ProdCategory = (t_rd==null?"":t_rd);				
						} else if(currentWmTag.equalsIgnoreCase("prodName")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.ProdDesc = (t_rd==null?"":t_rd);				
						} else if(currentWmTag.equalsIgnoreCase("prodsrno")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.ProdSerial = (t_rd==null?"":t_rd);				
						} else if(currentWmTag.equalsIgnoreCase("offername")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.OfferTitle = (t_rd==null?"":t_rd);				
						}
						 else if(currentWmTag.equalsIgnoreCase("mobileno")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.Mobile = (t_rd==null?"":t_rd);				
						}
						else if(currentWmTag.equalsIgnoreCase("AppIntrRate")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							// Blank or missing rates become "0.00", and the same value is written
							// to both interestRate and emiRate; it also overwrites any
							// ApplInttRate value read earlier.
							receiptData.interestRate = (t_rd==null || t_rd.trim().length()==0?"0.00":t_rd);
							receiptData.emiRate = (t_rd==null || t_rd.trim().length()==0?"0.00":t_rd);
						}
						else if(currentWmTag.equalsIgnoreCase("EMIAmt")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							// Shares emiPerMonthAmount with EMI_PM_Amount, and totalAmtPayable
							// below shares total_Pay_Amount with Total_Pay_Amount; the later
							// element wins.
							receiptData.emiPerMonthAmount = (t_rd==null?"":t_rd);
						} else if(currentWmTag.equalsIgnoreCase("totalAmtPayable")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.total_Pay_Amount = (t_rd==null?"":t_rd);				
						}
						else if(currentWmTag.equalsIgnoreCase("EmiTandC")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.TermsConditionse = (t_rd==null || t_rd.trim().length()==0?"":t_rd);				
						} 
						else if(currentWmTag.equalsIgnoreCase("discountamount")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.discount = (t_rd==null || t_rd.trim().length()==0?"0.00":t_rd);				
						}
						else if(currentWmTag.equalsIgnoreCase("Brandemipercentage")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.emiPer = (t_rd==null || t_rd.trim().length()==0?"0.00":t_rd);				
						}
						else if(currentWmTag.equalsIgnoreCase("BrandemiloanAmount")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.loanAmount  = (t_rd==null || t_rd.trim().length()==0?"0.00":t_rd);				
						} else if(currentWmTag.equalsIgnoreCase("CashbackTandC")) {
							String t_rd = parser.nextText();
							
							sb.append("<"+currentWmTag+">"+(t_rd==null?"":t_rd)+"</"+currentWmTag+">");
							
							receiptData.CBTermsConditionse = (t_rd==null|| t_rd.trim().length()==0?"":t_rd);				
						}
					} else if (endWm == 1) {
						
						// For a direct child of "zz", the next event decides the value: text is
						// stored as is, and an immediate end tag (an empty element) stores "". For
						// the receipt element, an immediate end tag clears currentWmTag so the
						// receipt counter below does not start.
						eventType = parser.next();
						
						if (eventType == XmlPullParser.TEXT) {
							String text = parser.getText();
							responseFields.put(currentWmTag, text==null?"":text);
						} else if (eventType == XmlPullParser.END_TAG){
							responseFields.put(currentWmTag, "");
							
							if(currentWmTag.equalsIgnoreCase(recpWmTag)) {
								currentWmTag = "";
							}
						}
					}
					
					if (startWm > 0 && currentWmTag.trim().equalsIgnoreCase(recpWmTag) ) {
						startWm++;
					}

					// Opening the receipt element creates a fresh ReceiptData and clears
					// receiptText before any child is read, so the receipt fields never mix with
					// those of an earlier reply.
					if (startWm == 0 && currentWmTag.trim().equalsIgnoreCase(recpWmTag)) {
						receiptData = new ReceiptData();
						receiptText = "";
						startWm++;
					}
					
					if(endWm>0 && currentWmTag.trim().equalsIgnoreCase("zz")) {
						endWm++;
					}

					// The "zz" marker is stored as "" so both result parsers can tell a parsed
					// body from one without it.
					if (endWm == 0 && currentWmTag.toString().equalsIgnoreCase("zz")) {
						endWm++;
						responseFields.put("zz", "");
					}
					
				} else if(eventType == XmlPullParser.END_TAG) {

					currentWmTag = parser.getName().toString();

					// Closing the receipt element wraps the buffer, for example
					// "<ReceiptData><MID>123</MID></ReceiptData>", and resets the receipt counter.
					if (startWm == 1 && currentWmTag.equalsIgnoreCase(recpWmTag)) {
						try {
							receiptText = "<ReceiptData>" + sb.toString() + "</ReceiptData>";
						} catch (Exception e) {}
						startWm = 0;
					}

					if (startWm == 1 && currentWmTag.equalsIgnoreCase(recpWmTag)) {
						startWm--;
					}

					// Closing the outer "zz" sets endWm to -1, which stops the field capture for
					// the rest of the document.
					if (endWm == 1 && currentWmTag.equalsIgnoreCase("zz")) {
						endWm = -1;
					}

					if (endWm > 1 && currentWmTag.equalsIgnoreCase("zz")) {
						endWm--;
					}
				}
			}

		} catch (IOException e) {
			e.printStackTrace();

			throw e;

		} catch (Exception e) {
			e.printStackTrace();

			String stackTrace = e.toString() + "\n";
			StackTraceElement[] stackTraceElements = e.getStackTrace();
			
			for (int i = 0; i < stackTraceElements.length; i++) {
				stackTrace = stackTrace + stackTraceElements[i].toString()
						+ "\n";
			}

			throw e;
		}

		return "";

	}
	
	/**
	 * Starts a last-transaction query for a sale whose outcome is unknown, without sending a new
	 * sale. It stores every argument in pendingTrx so that retryTrx can send the sale again if the
	 * host does not have it.
	 */
	public void verifyIncompleteSale(
			String invoiceNo,
			String refNo,
			String merchantCode,
			String amount,
			String custCode,
			String terminalId,
			String merchantId,
			String location,
			Boolean isAdminUser,
			Boolean tipsRequired,
			String customerRef,
			double conveniencePercentage,
			double serviceTax,
			boolean emiEnabled,
			boolean saleWithCashEnabled,
			String merchantAddress,
			boolean voidSaleEnabled,
			String additionalFieldOne,
			String additionalFieldTwo,
			MSWisepadController.NETWORK_SOURCE networkSource
	) throws Exception {
		
		if(refNo.length()==0) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20007), 106, SdkUtils.getErrorMessage(context, 20001));
		} else if (invoiceNo.length()==0) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20014), 107, SdkUtils.getErrorMessage(context, 20001));
		} else if (responseListener == null) {
			throw new WisepadException(SdkUtils.getErrorMessage(context, 20002), 101, SdkUtils.getErrorMessage(context, 20001));
		}
		
		SdkUtils.storeDeviceId(context, networkSource);
		
		try {
			// Compares the trxAmount field left by the previous start call, as this method sets no
			// amount of its own.
			if(PreferenceStore.getLastTrxAmount().trim().equalsIgnoreCase(trxAmount.trim()) 
				&& PreferenceStore.getLastPinBlock().trim().equalsIgnoreCase(SessionState.getPinBlock().toString())
				&& PreferenceStore.getLastInvoiceNo().trim().equalsIgnoreCase(SessionState.invoiceNo)) {
				throw new WisepadException(SdkUtils.getErrorMessage(context, 20008), 108, SdkUtils.getErrorMessage(context, 20001));
			}
			
			// Set before dispatchTrx so ResponseRouter sends the query result to
			// handleInvoiceResponse.
			state = TransactionState.INCOMPLETE_TRX;
			
			pendingTrx = new MerchantConfig();
			// Arguments are stored in MerchantConfig slots under setter names that do not match
			// their meaning; retryTrx reads them back through the matching getters in the same
			// order, so each setter and getter pair here and there must change together.
			pendingTrx.setReferenceId(merchantCode);
			pendingTrx.setSessionToken(amount);
			pendingTrx.setCustCode(custCode);
			pendingTrx.setImeiNo(terminalId);
			pendingTrx.setFirstName(merchantId);
			pendingTrx.setCurrency(location);
			
			pendingTrx.setAdminUser(isAdminUser);
			pendingTrx.setTipsRequired(tipsRequired);
			
			pendingTrx.setMerchantName(customerRef);
			pendingTrx.setConveniencePercentage(conveniencePercentage);
			pendingTrx.setServiceTax(serviceTax);
			pendingTrx.setEmiEnabledFlag(Boolean.valueOf(emiEnabled));
			pendingTrx.setSaleWithCashEnabled(Boolean.valueOf(saleWithCashEnabled));
			pendingTrx.setMerchantAddress(merchantAddress);
			pendingTrx.setVoidEnabled(Boolean.valueOf(voidSaleEnabled));
			pendingTrx.setMid(additionalFieldOne);
			pendingTrx.setTid(additionalFieldTwo);
			pendingTrx.setNetworkSource(networkSource);

			SessionState.systemTraceNumber = invoiceNo;
			SessionState.transactionType = refNo;

			dispatchTrx(PreferenceStore.getKSerial());
		} catch (WisepadException ex) {
			
			throw new WisepadException(ex.getLocalizedMessage(), ex.getErrorNo(), ex.getErrorCode());
			
		} catch (Exception e) {
			
			e.printStackTrace();
        	
        	StringWriter sw = new StringWriter();
        	e.printStackTrace(new PrintWriter(sw));
        	
        	ResponseException ex = new ResponseException(SdkUtils.getErrorMessage(context, 20004), 104, SdkUtils.getErrorMessage(context, 20001));
        	ex.setExceptionStackTrace(sw.toString());
        	
        	throw ex;
		}
	}
	
	/**
	 * Starts the host query for the transaction left by the last call, passing a new
	 * ResponseRouter as the callback. SDK builds query by kserial with the current state, APP and
	 * APK_KIT builds query by trace number, transaction type and pendingTrx's network source, and
	 * other builds send nothing. Any exception, for example a null pendingTrx, ends the sale by
	 * delivering cardSaleResponse as it stands.
	 */
	private void dispatchTrx(String kserial) {
		
		try {
			
			ResponseRouter responseRouter = new ResponseRouter();
			
			if(SessionState.buildType==SessionState.BuildType.SDK) {
				
				new SdkTrxSender(context, responseRouter, state).fetchInvoiceTrx(kserial);
				
			} else if(SessionState.buildType==SessionState.BuildType.APP || SessionState.buildType==SessionState.BuildType.APK_KIT) {
				
				new AppTrxSender(context, responseRouter).fetchLastTrx(SessionState.systemTraceNumber, SessionState.transactionType, pendingTrx.getNetworkSource());
			}
			
		} catch (Exception e) {
			
			notifyCardSaleResult(cardSaleResponse, true);
		}
		
	}
	
	/**
	 * Ends a sale after an auto-reversal attempt; every branch that runs delivers cardSaleResponse
	 * with clearAuth true. A failed reversal with number 803 or 804 marks the sale failed and
	 * auto-voided with that number, any other failed number delivers the response unchanged, and a
	 * successful reversal reports the sale as failed and auto-voided with number 100. A successful
	 * reversal with no listener delivers nothing.
	 */
	public void onAutoReversalResult(final MSDataStore data) {
		
		AutoReversalResponseData autoReversalResponseData = (AutoReversalResponseData) data;
		
		boolean status = autoReversalResponseData.getResponseStatus();
		
		if (!status) {
			
			if (autoReversalResponseData.getErrorNo() == 0) {
				
				notifyCardSaleResult(cardSaleResponse, true);
			}else if(autoReversalResponseData.getErrorNo() == 803){
				
				cardSaleResponse.setResponseStatus(false);
				cardSaleResponse.setResponseFailureReason(SdkUtils.getErrorMessage(context, 803));
									
				cardSaleResponse.setISAutoVoid(true);
				
				cardSaleResponse.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
				cardSaleResponse.setErrorNo(803);
				
				notifyCardSaleResult(cardSaleResponse, true);
	 		
			}else if(autoReversalResponseData.getErrorNo() == 804){
				
				cardSaleResponse.setResponseStatus(false);
				cardSaleResponse.setResponseFailureReason(SdkUtils.getErrorMessage(context, 804));
									
				cardSaleResponse.setISAutoVoid(true);
				
				cardSaleResponse.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
				cardSaleResponse.setErrorNo(804);
				
				notifyCardSaleResult(cardSaleResponse, true);
	 		
			} else {
				
				notifyCardSaleResult(cardSaleResponse, true);
			}
			
		} else if (status && responseListener != null) {
			
			cardSaleResponse.setResponseStatus(false);
			cardSaleResponse.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20015));
			
			cardSaleResponse.setISAutoVoid(true);
			
			cardSaleResponse.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
			cardSaleResponse.setErrorNo(100);
			
			notifyCardSaleResult(cardSaleResponse, true);
		}
		
	}
	
	// Result of querying the host for a transaction whose response was lost.
	private void handleLastTrxResponse(final MSDataStore data) {
		// The data type depends on the build: SDK builds get invoice details, APP and APK_KIT
		// builds get last-transaction data, and any other build keeps status false. A failed query
		// delivers the response with clearAuth false.
		boolean status = false;
		
		InvoiceTransactionDetailsResponseData invoiceTrxData = null;
		LastTransactionResponseData lastTransactionResponseData = null;
		
		if(SessionState.buildType==SessionState.BuildType.SDK) {
			
			invoiceTrxData = (InvoiceTransactionDetailsResponseData) data;
			status = invoiceTrxData.getResponseStatus();
			
		} else if(SessionState.buildType==SessionState.BuildType.APP || SessionState.buildType==SessionState.BuildType.APK_KIT) {
			
			lastTransactionResponseData = (LastTransactionResponseData) data;
			status = lastTransactionResponseData.getResponseStatus();
		}
		
		if (!status) {
			notifyCardSaleResult(cardSaleResponse, false);
		} else if (status) {
			
			if(SessionState.buildType==SessionState.BuildType.SDK) {
				
				cardSaleResponse.setDate(invoiceTrxData.getTxnDate());
				cardSaleResponse.setTrxAmount(invoiceTrxData.getAmount());
				cardSaleResponse.setAuthCode(invoiceTrxData.getAuthCode());
				cardSaleResponse.setRRNO(invoiceTrxData.getRRNO());
				cardSaleResponse.setLast4Digits(invoiceTrxData.getCard_Last_Digits());	
				
				cardSaleResponse.setResponseStatus(true);
				cardSaleResponse.setCardSaleApprovedMessage("Approved");
				
			} else if(SessionState.buildType==SessionState.BuildType.APP || SessionState.buildType==SessionState.BuildType.APK_KIT) {
				
				// A found APP or APK_KIT transaction is accepted only if its KSN, amount and last
				// four card digits match the stored last-sale values; any mismatch marks the sale
				// failed.
				if(lastTransactionResponseData.getKSN().equalsIgnoreCase(PreferenceStore.getLastKsn())
					&& lastTransactionResponseData.getTrxAmount().equals(PreferenceStore.getLastSaleAmount())
					&& lastTransactionResponseData.getCardLastFourDigits().equalsIgnoreCase(PreferenceStore.getLastCardDigits())) {
					
					String strTime1 = lastTransactionResponseData.getTrxDate();
					String formatTime1 = "dd MMM yy hh:mm a";
					String formatTime2 = "dd/MM/yy, hh:mm a";
					
					// Turns a date in "dd MMM yy hh:mm a" form into "dd/MM/yy, hh:mm a" for the
					// response and into "dd-MMMM-yy HH:mm:ss" for the fallback receipt.
					String strTrxDate = SdkUtils.reformatDate(strTime1, formatTime1, formatTime2);
					
					String strIssuerScriptTrxDate = SdkUtils.reformatDate(strTime1, formatTime1, "dd-MMMM-yy HH:mm:ss");
					
					cardSaleResponse.setDate(strTrxDate);
					cardSaleResponse.setTrxAmount(lastTransactionResponseData.getTrxAmount());
					cardSaleResponse.setAuthCode(lastTransactionResponseData.getAuthNo());
					cardSaleResponse.setRRNO(lastTransactionResponseData.getRRNo());
					cardSaleResponse.setLast4Digits(lastTransactionResponseData.getCardLastFourDigits());
					cardSaleResponse.setResponseFailedReason(lastTransactionResponseData.getTerminalMessage());
					cardSaleResponse.setCardSaleApprovedMessage(lastTransactionResponseData.getTrxStatus());
					
					cardSaleResponse.setErrorNo(100);
					
					cardSaleResponse.setTrxVerified(true);
					
					// The sale counts as approved only if the host status text equals "approved"
					// ignoring case; the status text is also set as the approved message either
					// way.
					if(lastTransactionResponseData.getTrxStatus().equalsIgnoreCase("approved")) {
						cardSaleResponse.setResponseStatus(true);
					} else {
						cardSaleResponse.setResponseStatus(false);
					}
					
					ReceiptData receiptData = lastTransactionResponseData.getReceiptData();
					if(receiptData==null) {
						receiptData = new ReceiptData();
						receiptData.dateTime = strIssuerScriptTrxDate;
						receiptData.totalAmount = lastTransactionResponseData.getTrxAmount();
						receiptData.baseAmount = lastTransactionResponseData.getTrxAmount();
						receiptData.authCode = lastTransactionResponseData.getAuthNo();
						receiptData.rrNo = lastTransactionResponseData.getRRNo();
						receiptData.cardType = lastTransactionResponseData.getCardType();
						receiptData.trxType = lastTransactionResponseData.getTrxType();
						
						// Without a receipt from the host, one is built from the query; the card
						// number is the last four digits, eight zeros, then the last four again,
						// so "1234" gives "1234000000001234".
						receiptData.cardNo = lastTransactionResponseData.getCardLastFourDigits() + "00000000" + lastTransactionResponseData.getCardLastFourDigits();
					}
					
					cardSaleResponse.setReceiptData(receiptData);
					
					SessionState.setContactless(true);
					
					// Reset lastTrx configuration parameters
					PreferenceStore.setCustomValue4("");
					PreferenceStore.setCustomValue6("");
					PreferenceStore.setTerminalToken("");
					
				} else {
					cardSaleResponse.setResponseStatus(false);
				}
				
			}
			
			notifyCardSaleResult(cardSaleResponse, true);
			
		}
	}
	
	/**
	 * Handles the query started by verifyIncompleteSale. A missing SDK invoice with that exact
	 * failure text, or a found APP or APK_KIT transaction whose KSN, amount or card digits differ
	 * from the stored ones, means the sale did not complete, so retryTrx sends it again. Any other
	 * result is delivered as the host returned it, after a null issuer script for deferred sales
	 * with receivers.
	 */
	private void handleInvoiceResponse(final MSDataStore data) {
		
		boolean status = false;
		
		InvoiceTransactionDetailsResponseData invoiceTrxData = null;
		LastTransactionResponseData lastTransactionResponseData = null;
		
		if(SessionState.buildType==SessionState.BuildType.SDK) {
			
			invoiceTrxData = (InvoiceTransactionDetailsResponseData) data;
			status = invoiceTrxData.getResponseStatus();
			
		} else if(SessionState.buildType==SessionState.BuildType.APP || SessionState.buildType==SessionState.BuildType.APK_KIT) {
			
			lastTransactionResponseData = (LastTransactionResponseData) data;
			status = lastTransactionResponseData.getResponseStatus();
		}
		
		if (!status) {
			
			// Only SDK builds look at this failure text; the match is case-sensitive.
			if((SessionState.buildType==SessionState.BuildType.SDK) && invoiceTrxData.getResponseFailureReason().contains("Invalid invoice or Ref. No.")) {
				retryTrx();
				return;
			}
			
			if(isDeferred && this.useReceivers) {
				sendIssuerScript(null);
			}

			if((SessionState.buildType==SessionState.BuildType.SDK)) {
				notifyInvoiceResult(invoiceTrxData, false);
			} else if(SessionState.buildType==SessionState.BuildType.APP || SessionState.buildType==SessionState.BuildType.APK_KIT) {
				notifyLastTrxResult(lastTransactionResponseData, false);
			}
			
		} else if (status) {
			
			// SDK builds accept any successful query; APP and APK_KIT builds also need the same
			// three matches as in handleLastTrxResponse.
			if((SessionState.buildType!=SessionState.BuildType.APP && SessionState.buildType!=SessionState.BuildType.APK_KIT)
				|| (lastTransactionResponseData.getKSN().equalsIgnoreCase(PreferenceStore.getLastKsn())
					&& lastTransactionResponseData.getTrxAmount().equals(PreferenceStore.getLastSaleAmount())
					&& lastTransactionResponseData.getCardLastFourDigits().equalsIgnoreCase(PreferenceStore.getLastCardDigits()))) {
				
				if(isDeferred && this.useReceivers) {
					sendIssuerScript(null);
				}
				
				if((SessionState.buildType==SessionState.BuildType.SDK)) {
					notifyInvoiceResult(invoiceTrxData, false);
				} else if(SessionState.buildType==SessionState.BuildType.APP || SessionState.buildType==SessionState.BuildType.APK_KIT) {
					notifyLastTrxResult(lastTransactionResponseData, false);
				}
			} else {
				retryTrx();
			}
		}
	}
	
	/**
	 * Sends the saved sale again from pendingTrx and SessionState: non-chip cards go through
	 * startCardSale and chip cards through startSale. The device and user fields are sent empty.
	 * If the start method throws, a new failure response is built and delivered on the main thread
	 * after the same cleanup as the notify methods.
	 */
	private void retryTrx() {
		
		try {
			
			if(SessionState.getCardSchemeResult() != MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD ) {
				
				// Arguments are positional; this list lines up the pendingTrx getters with
				// startCardSale's parameters, so one more pendingTrx value is passed here than to
				// startSale, which has no cardDataSuffix parameter.
				startCardSale(
						SessionState.systemTraceNumber,
						SessionState.transactionType,
						pendingTrx.getReferenceId(),
						pendingTrx.getSessionToken(),
						pendingTrx.getCustCode(),
						pendingTrx.getImeiNo(),
						pendingTrx.getFirstName(),
						pendingTrx.getCurrency(),
						pendingTrx.getAdminUser(),
						pendingTrx.getTipsRequired(),
						pendingTrx.getMerchantName(),
						pendingTrx.getConveniencePercentage(),
						pendingTrx.getServiceTax(),
						pendingTrx.getEmiEnabledFlag().booleanValue(),
						pendingTrx.getSaleWithCashEnabled().booleanValue(),
						pendingTrx.getMerchantAddress(),
						pendingTrx.getVoidEnabled().booleanValue(),
						pendingTrx.getMid(),
						pendingTrx.getTid(),
						"",
						"",
						"",
						"",
						"",
						"",						
						"",
						"",
						"",
						"",
						"",
						"",
						"",
						pendingTrx.getNetworkSource()
				);
				return;
			}
			
			if(useReceivers) {
				// With receivers on, the session is flagged as a chip card before the deferred
				// startSale.
				SessionState.setChip(Boolean.valueOf(true));
			}
				
			startSale(
					SessionState.systemTraceNumber,
					SessionState.transactionType,
					pendingTrx.getReferenceId(),
					pendingTrx.getSessionToken(),
					pendingTrx.getCustCode(),
					pendingTrx.getImeiNo(),
					pendingTrx.getFirstName(),
					pendingTrx.getCurrency(),
					pendingTrx.getAdminUser(),
					pendingTrx.getTipsRequired(),
					pendingTrx.getConveniencePercentage(),
					pendingTrx.getServiceTax(),
					pendingTrx.getEmiEnabledFlag().booleanValue(),
					pendingTrx.getSaleWithCashEnabled().booleanValue(),
					pendingTrx.getMerchantAddress(),
					pendingTrx.getVoidEnabled().booleanValue(),
					pendingTrx.getMid(),
					pendingTrx.getTid(),
					"",
					"",
					"",
					"",
					"",
					"",						
					"",
					"",
					"",
					"",
					"",
					"",
					"",
					pendingTrx.getNetworkSource()
			);
			
		} catch (ResponseException ex) {
			
			// A ResponseException keeps its number, code and stack trace in the failure response;
			// other exceptions below pass only their message and stack trace.
			Handler handler = new Handler(Looper.getMainLooper());
			
			final CardSaleResponseData c_cardSaleResponseData = new CardSaleResponseData();
			c_cardSaleResponseData.setResponseStatus(false);
			c_cardSaleResponseData.setResponseFailureReason(ex.getLocalizedMessage());
			c_cardSaleResponseData.setExceptoinStackTrace(ex.getExceptionStackTrace());
			c_cardSaleResponseData.setErrorNo(ex.getErrorNo());
			c_cardSaleResponseData.setErrorCode(ex.getErrorCode());
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					
					// Sends a null issuer script so the device side is not left waiting, then
					// clears the amount state and the receivers before the listener call.
					if(useReceivers) {
						sendIssuerScript(null);
					}
					
					SessionState.clearAmountState();

					//Unregister eariler broadcast listeners
					unregisterAutoReversalReceiver();
					unregisterFinishReceiver();
					
					responseListener.onReponseData(c_cardSaleResponseData);
				}
			});
		}  catch (Exception e) {
			
			Handler handler = new Handler(Looper.getMainLooper());
			
			final CardSaleResponseData c_cardSaleResponseData = new CardSaleResponseData();
			c_cardSaleResponseData.setResponseStatus(false);
			c_cardSaleResponseData.setResponseFailureReason(e.getLocalizedMessage());
			
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw));
			
			c_cardSaleResponseData.setExceptoinStackTrace(sw.toString());
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					
					if(useReceivers) {
						sendIssuerScript(null);
					}
					
					SessionState.clearAmountState();

					//Unregister eariler broadcast listeners
					unregisterAutoReversalReceiver();
					unregisterFinishReceiver();
					
					responseListener.onReponseData(c_cardSaleResponseData);
				}
			});
		}
	}
	
	/**
	 * True only when not a pre-auth, not EMI, isSaleVoided is true and conveniencePercentage is
	 * above zero; for example 2.0, false, false, true gives true. serviceTax does not affect the
	 * result.
	 */
	@SuppressWarnings("unused")
	private boolean shouldAutoReverse(
			double  conveniencePercentage,
			double  serviceTax,
			boolean isPreAuth,
			boolean emiEnabled,
			boolean isSaleVoided
	) {
		boolean isAutoVoided = false;
		
		if(!isPreAuth && !emiEnabled && isSaleVoided && conveniencePercentage>0) {
			isAutoVoided = true;
		}
		
		return isAutoVoided;
	}
	
	/**
	 * Sets trxAmount from the amount fields. Empty strings count as zero, and a value that does
	 * not parse throws NumberFormatException to the caller. Locale.US keeps "." as the decimal
	 * mark so the formatted strings parse back.
	 */
	private void calculateAmounts(
			boolean isAutoVoided,
			double  conveniencePercentage,
			double  serviceTax
	) {
		if(baseAmount.length()==0) {
			baseAmount = "0.0";
		}
		
		if(tipAmount.length()==0) {
			tipAmount = "0.0";
		}
		
		if(cashbackAmount.length()==0) {
			cashbackAmount = "0.0";
		}
		
		double baseAmountInt, capAmountInt;
		String capAmountStr, taxAmountStr;
		
		baseAmountInt = Double.parseDouble(baseAmount);
		
		if(isAutoVoided) {
			
			// Fee case: the fee is conveniencePercentage percent of the base rounded to cents, and
			// tax is serviceTax percent of that fee; base 100, 2 percent and 18 percent give fee
			// 2.00, tax 0.36, trxAmount "102.36" and tipAmount "2.36".
			capAmountInt = Math.round((conveniencePercentage * baseAmountInt))/100.0;
			double taxAmountInt = Math.round((serviceTax * capAmountInt)) / 100.0;
			
			capAmountStr = String.format(Locale.US, "%.2f", capAmountInt);
			taxAmountStr = String.format(Locale.US, "%.2f", taxAmountInt);
			
			trxAmount = String.format(Locale.US, "%.2f", (baseAmountInt + Double.parseDouble(capAmountStr) + Double.parseDouble(taxAmountStr)));
			tipAmount = String.format(Locale.US, "%.2f", Double.parseDouble(capAmountStr) + Double.parseDouble(taxAmountStr));
			
		} else {
			// Otherwise trxAmount is base plus tip plus cashback: "100" + "5.00" + "20" gives
			// "125.00".
			trxAmount = String.format(Locale.US, "%.2f", (baseAmountInt + Double.parseDouble(tipAmount) + Double.parseDouble(cashbackAmount)));
		}
	}

	/**
	 * Broadcasts the issuer script, possibly null, under this action for the part of the app that
	 * finishes the card's online processing.
	 */
	private void sendIssuerScript(String issuerScript) {
		
		Intent intent = new Intent("NOTIFICAION_sendOnlineProcessResultNotification");
		intent.putExtra("issuerScript", issuerScript);
		context.sendBroadcast(intent);
	}

	/**
	 * Kept after unregistering, so a second unregister call reaches unregisterReceiver again; the
	 * IllegalArgumentException Android throws for an unknown receiver is ignored there.
	 */
	BroadcastReceiver finishReceiver;
	/**
	 * Registers only when useReceivers is true at construction; a registration failure is ignored,
	 * which leaves the sale with no finish notification.
	 */
	private void registerFinishReceiver() {
		
		if(useReceivers) {
			
			finishReceiver = new BroadcastReceiver() {
		        @Override
		        public void onReceive(Context context, Intent intent) {
		        	onTransactionFinished();
		        }
		    };
		    
		    try {
		    	
		    	registerAppReceiver(finishReceiver, new IntentFilter("NOTIFICATION_sendMSResponseListener"));
			} catch (Exception ex) {
				
			}
		}
		    
	}
	
	private void unregisterFinishReceiver() {
		
		if(finishReceiver != null) {
			
			try {
				
				context.unregisterReceiver(finishReceiver);
				
			} catch (Exception e) {
				
			
			}
		}
	}
	
	/**
	 * Runs when the finish broadcast arrives, which Android delivers on the main thread. It
	 * refreshes TSI, TVR and the certificate field from SessionState on the response and its
	 * receipt, removes both receivers, and delivers cardSaleResponse unless a network-interrupted
	 * query owns the result. Unlike the notify methods it does not reset the busy flag or
	 * timestamp.
	 */
	void onTransactionFinished() {
		
		cardSaleResponse.setTSI(SessionState.getTsi());
		cardSaleResponse.setTVR(SessionState.getTvr());
		cardSaleResponse.setCertif(SessionState.getCardHolderName());
		
		// Update tvr and tsi values shown on the receipt
		try {
			
			if (cardSaleResponse.getReceiptData()!=null) {
				cardSaleResponse.getReceiptData().tsi = SessionState.getTsi();
				cardSaleResponse.getReceiptData().tvr = SessionState.getTvr();
			}
			
		} catch (Exception e) {
			
		}
		
		// Unregister previous broadcast receivers
		unregisterAutoReversalReceiver();
		unregisterFinishReceiver();
		
		// Notify application of transaction result
		if(state != TransactionState.NETWORK_INTERUPTED_TRX) {
			responseListener.onReponseData(cardSaleResponse);
		}
	}
	
	/**
	 * The receiver's callback reads the offline-decline extra and starts an auto reversal with
	 * values handleResponse put into cardSaleResponse; the state is switched first so
	 * ResponseRouter sends the reversal result to onAutoReversalResult, and any exception from the
	 * reversal call is ignored.
	 */
	BroadcastReceiver autoReversalReceiver;
	private void registerAutoReversalReceiver() {
		
		if(useReceivers) {
			
			autoReversalReceiver = new BroadcastReceiver() {
		        @Override
		        public void onReceive(Context context, Intent intent) {
		        	
		        	String aOfflineDecline = intent.getStringExtra("aOfflineDeclineTag");
		        	
		        	// Initiate auto reversal procedure
		        	AutoReversalManager manager = new AutoReversalManager(CardSaleController.this.context, new ResponseRouter());
		        	
		        	try {
		        		
		        		state = TransactionState.AUTO_REVERSAL_TRX;

		        		// Send reversal request to auto-void handler
		        		manager.processAutoReversal(
		        				
		        				cardSaleResponse.getDate(), 
		        				
		        				cardSaleResponse.getTrxAmount(), 
		        				
		        				SessionState.getPinBlock(), 
		        				
		        				cardSaleResponse.getStandId(),
		        				
		        				cardSaleResponse.getFO39Tag(),
		        				
		        				aOfflineDecline,
		        				
		        				merchantTag
		        				
		        		);
		        		
					} catch (Exception ex) {
					}
		        }
		    };
		    
		    try {
		    	
		    	registerAppReceiver(autoReversalReceiver, new IntentFilter("NOTIFICAION_processAutoReversalCardSaleNotification"));
			} catch (Exception ex) {
				
			}
		}
		    
	}
	
	/**
	 * From Android 13 (TIRAMISU) on, registration needs an export flag; RECEIVER_NOT_EXPORTED
	 * limits these receivers to broadcasts sent from within the app, which is how sendIssuerScript
	 * and the device side send them.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
	}
	
	/**
	 * Safe to call when nothing was registered: a null field is skipped and a failed unregister is
	 * ignored.
	 */
	private void unregisterAutoReversalReceiver() {
		
		if(autoReversalReceiver != null) {
			
			try {
				
				context.unregisterReceiver(autoReversalReceiver);
				
			} catch (Exception e) {
				
			
			}
		}
	}

	/**
	 * NONE is the starting value and is not routed; each other value names the kind of host query
	 * whose answer ResponseRouter is waiting for.
	 */
	public enum TransactionState {

		NONE, INCOMPLETE_TRX, NETWORK_INTERUPTED_TRX, AUTO_REVERSAL_TRX
	}

	/**
	 * Callback given to the query and reversal helpers; it routes by the state at the moment the
	 * answer arrives, so state must be set before the helper is started, and answers that arrive
	 * in NONE are dropped.
	 */
	class ResponseRouter implements MSWisepadControllerResponseListener {
		
		@Override
		public void onReponseData(MSDataStore data) {
			
			if (state == TransactionState.NETWORK_INTERUPTED_TRX) {
				
				handleLastTrxResponse(data);
				
			} else if(state==TransactionState.INCOMPLETE_TRX) {
				
				handleInvoiceResponse(data);
				
			} else if (state == TransactionState.AUTO_REVERSAL_TRX) {
				onAutoReversalResult(data);
			} 
		}
	}
}
