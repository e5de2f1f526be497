package com.mivanor.wisepad.sdk.manager.transaction;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.OfflineTransactionDao;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;
import com.mivanor.wisepad.sdk.exception.ResponseException;
import com.mivanor.wisepad.sdk.exception.ValidationException;
import com.mivanor.wisepad.sdk.exception.WisepadException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Offline card sale (not the form holder data.CardSaleRequest): processChipCardSale and
 * processCardSale store a sale in the offline store and report it; uploadOfflineCardSale later
 * sends a stored sale to the gateway (act-XML wm239) and reports the gateway's answer.
 */
public class CardSaleRequest extends TrxGatewayRequest {

	/**
	 * Tell the card reader, once a chip sale is stored or refused, to finish the card's
	 * transaction without issuer data (the broadcast CardSaleController sends after its reply).
	 */
	private final boolean notifyReader;
	/** Fields of the stored sale being uploaded (the children of its &lt;zz&gt;). */
	private final HashMap<String, String> saleValues = new HashMap<String, String>();
	/**
	 * Card number and card data of the upload in progress. createResult reads them. Both are never
	 * null.
	 */
	private String uploadCardNumber = "";
	private String uploadCardData = "";

	public CardSaleRequest(Context context, MSWisepadControllerResponseListener listener, boolean notifyReader) {
		super(context, listener);
		this.notifyReader = notifyReader;
	}

	/** Stores a chip card sale; the card data kept for the upload is the card's ICC (TLV) data. */
	public void processChipCardSale(String amount, String invoiceNo, String cardHolderName, String cardNumber,
			String expiryDate, String cardCVV, String terminalId, String merchantId, boolean isCardSwipe, boolean isChip,
			double latitude, double longitude, boolean isContactless, boolean hasPinPad, String additionalData,
			boolean isSignatureUpload, String signatureData, String customValue1, String customValue2,
			String customValue3, String customValue4, String customValue5, String customValue6,
			String serialNumberOfDevice, String tipAmount, String serviceCode, String cardType, String iccData,
			String track2Data, String bluetoothPairedId, String bluetoothPairingAddress,
			MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
		// A chip sale is stored as contactless or chip in <ay>. The offline row records "chip" for
		// both.
		String entryMode = isContactless ? "contactless" : "chip";
		// The ICC data is kept when the reader gave any; otherwise track 2 is kept.
		String cardData = iccData != null && iccData.length() > 0 ? iccData : track2Data;
		// The CVV, isCardSwipe and isChip are not passed on, so none of them reaches the store.
		store(true, entryMode, amount, invoiceNo, cardHolderName, cardNumber, expiryDate, terminalId, merchantId, "",
				latitude, longitude, hasPinPad, additionalData, isSignatureUpload, signatureData,
				new String[]{customValue1, customValue2, customValue3, customValue4, customValue5, customValue6},
				serialNumberOfDevice, tipAmount, serviceCode, cardType, cardData, bluetoothPairedId,
				bluetoothPairingAddress, networkSource);
	}

	/**
	 * Stores a swiped, tapped or keyed card sale; the card data kept for the upload is the track 2
	 * data. A chip card read by its stripe (isChip) is stored as a fallback swipe.
	 */
	public void processCardSale(String amount, String invoiceNo, String cardHolderName, String cardNumber,
			String expiryDate, String cardCVV, String terminalId, String merchantId, boolean isCardSwipe, boolean isChip,
			String message, double latitude, double longitude, boolean isContactless, boolean hasPinPad,
			String additionalData, boolean isSignatureUpload, String signatureData, String customValue1,
			String customValue2, String customValue3, String customValue4, String customValue5, String customValue6,
			String serialNumberOfDevice, String tipAmount, String serviceCode, String cardType, String iccData,
			String track2Data, String bluetoothPairedId, String bluetoothPairingAddress,
			MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
		// Contactless wins over everything else. Then a card that was not swiped is keyed.
		// Example: isCardSwipe true and isChip true give "fallback".
		String entryMode = isContactless ? "contactless" : !isCardSwipe ? "manual" : isChip ? "fallback" : "swipe";
		store(false, entryMode, amount, invoiceNo, cardHolderName, cardNumber, expiryDate, terminalId, merchantId, message,
				latitude, longitude, hasPinPad, additionalData, isSignatureUpload, signatureData,
				new String[]{customValue1, customValue2, customValue3, customValue4, customValue5, customValue6},
				serialNumberOfDevice, tipAmount, serviceCode, cardType, track2Data, bluetoothPairedId,
				bluetoothPairingAddress, networkSource);
	}

	/**
	 * Validates the sale, writes it as a pending "card" row (pt_data the sale payload, pn_data the
	 * card number, tv_data the card data) and posts the stored sale to the listener. The CVV is
	 * never stored.
	 */
	private void store(final boolean chip, String entryMode, String amount, String invoiceNo, String cardHolderName,
			String cardNumber, String expiryDate, String terminalId, String merchantId, String message,
			double latitude, double longitude, boolean hasPinPad, String additionalData, boolean isSignatureUpload,
			String signatureData, String[] customValues, String serialNumberOfDevice, String tipAmount,
			String serviceCode, String cardType, String cardData, String bluetoothPairedId,
			String bluetoothPairingAddress, MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
		try {
			// Checked first: the outcome is posted to the listener, so without one nothing is
			// stored.
			if (listener == null) {
				throw new WisepadException(msg(20002), 101, msg(20001));
			}
			// The amount must be above zero. The tip may be empty or zero.
			BigDecimal base = parseAmount(amount, false);
			BigDecimal tip = parseAmount(tipAmount, true);
			if (invoiceNo == null || invoiceNo.trim().length() == 0) {
				throw new ValidationException(msg(20013), 101, msg(20012));
			}
			// Spaces and hyphens are removed before the check. A 12 to 19 digit number makes the
			// substring calls below safe.
			String pan = cardNumber == null ? "" : cardNumber.replaceAll("[ -]", "");
			if (!pan.matches("[0-9]{12,19}")) {
				throw new ValidationException(msg(20016), 101, msg(20012));
			}

			SdkUtils.storeDeviceId(context, networkSource);
			// Each amount is rounded on its own, and the total is rounded from the unrounded sum.
			// Example: 10.005 and 0.005 give base 10.01, tip 0.01 and total 10.01.
			String baseAmount = base.setScale(2, RoundingMode.HALF_UP).toPlainString();
			String tipText = tip.setScale(2, RoundingMode.HALF_UP).toPlainString();
			String total = base.add(tip).setScale(2, RoundingMode.HALF_UP).toPlainString();
			// Locale.US keeps the date digits ASCII whatever the phone's language.
			String captureDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
			String last4 = pan.substring(pan.length() - 4);

			// The tags of the wm7 card sale (CardSaleController.startCardSale), filled from this
			// sale, then the offline ones; the card number <m> and card data <aa> are added at upload.
			StringBuilder sale = new StringBuilder("<zz>");
			sale.append(tag("a", SessionState.amount)).append(tag("b", invoiceNo)).append(tag("c", baseAmount));
			sale.append(tag("d", cardHolderName)).append(tag("e", last4)).append(tag("f", expiryDate));
			sale.append(tag("g", terminalId)).append(tag("h", merchantId)).append(tag("i", total));
			sale.append(tag("j", captureDate)).append(tag("k", SessionState.currencyCode)).append(tag("l", message));
			// <n> repeats the base amount of <c>. <o> is the tip and <i> the total.
			sale.append(tag("n", baseAmount)).append(tag("o", tipText));
			sale.append("<p></p><q></q><r>N</r>");
			sale.append(tag("ad", cardHolderName));
			String[] customTags = {"ah", "ai", "aj", "ak", "al", "am"};
			// Both callers pass exactly six custom values, one for each tag <ah> to <am>.
			for (int i = 0; i < customTags.length; i++) {
				sale.append(tag(customTags[i], customValues[i]));
			}
			sale.append(tag("ar", String.valueOf(hasPinPad)));
			sale.append("<aw></aw><bo>false</bo>");
			sale.append(tag("as", serialNumberOfDevice)).append(tag("at", String.valueOf(latitude)));
			sale.append(tag("au", String.valueOf(longitude))).append(tag("av", serviceCode));
			sale.append(tag("ax", cardType)).append(tag("ay", entryMode)).append(tag("az", additionalData));
			// <ba> is left out completely unless a signature upload was asked for and data is
			// present.
			if (isSignatureUpload && signatureData != null && signatureData.length() > 0) {
				sale.append(tag("ba", signatureData));
			}
			sale.append(tag("bb", bluetoothPairedId)).append(tag("bc", bluetoothPairingAddress));
			sale.append("</zz>");

			// The row keeps the first six and last four digits, the payload, the full number and
			// the card data, but never the CVV.
			boolean stored = new OfflineTransactionDao(context).addTransaction(
					PreferenceStore.getReferenceId(), PreferenceStore.getSessionToken(),
					"pending", "stored offline, waiting for upload", "card", total,
					chip ? "chip" : entryMode, captureDate, pan.substring(0, 6), last4,
					sale.toString(), pan, cardData == null ? "" : cardData,
					invoiceNo, tipText, cardHolderName, message,
					customValues[0], customValues[1], customValues[2], customValues[3], customValues[4], customValues[5]);
			// A failed insert is reported as an error, not as a stored sale.
			if (!stored) {
				throw new ResponseException(msg(20016), 104, msg(20001));
			}

			final CardSaleResponseData data = new CardSaleResponseData();
			data.setResponseStatus(true);
			data.setResponseSuccessMessage("transaction stored offline, it is sent to the gateway at the next upload.");
			data.setTrxAmount(total);
			data.setDate(captureDate);
			data.setDeviceId(SessionState.amount);
			data.setCardSchemeResults(SessionState.getCardSchemeResult());
			data.setCreditCardNo(mask(pan));
			data.setCardHolderName(cardHolderName);
			data.setExpiryDate(expiryDate);
			data.setFirst4Digits(pan.substring(0, 4));
			data.setLast4Digits(last4);
			data.setServiceCode(serviceCode);
			data.setCardType(cardType);
			if (chip) {
				data.setTlvData(cardData);
			}
			// Posted to the main thread. The session state is reset there, just before the
			// listener runs, so both happen on the same thread.
			new Handler(context.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
					SessionState.clearAmountState();
					listener.onReponseData(data);
				}
			});
		} finally {
			// This runs in finally, so the reader is told to finish after a validation failure
			// too, not only after a stored chip sale.
			if (chip && notifyReader) {
				// No issuer data: the reader completes the chip transaction on its own
				Intent intent = new Intent("NOTIFICAION_sendOnlineProcessResultNotification");
				// The cast selects the String overload of putExtra. A bare null would not compile
				// because the call is ambiguous.
				intent.putExtra("issuerScript", (String) null);
				context.sendBroadcast(intent);
			}
		}
	}

	/**
	 * Sends a stored sale. The upload service passes its user name and password (the gateway
	 * session) followed by the stored pt_data, pn_data and tv_data; the controller names these
	 * slots amount, invoice, last4 digits, batch and RRN.
	 */
	public void uploadOfflineCardSale(String userId, String sessionToken, String saleData, String cardNumber,
			String cardData, MSWisepadController.NETWORK_SOURCE networkSource) throws Exception {
		checkSession(userId, sessionToken);
		// lastIndexOf finds the final closing tag. The card number and card data are inserted just
		// before it.
		int end = saleData == null ? -1 : saleData.lastIndexOf("</zz>");
		if (end < 0) {
			throw new ValidationException(msg(20016), 101, msg(20012));
		}
		saleValues.clear();
		// The stored sale's values are read before sending, so createResult can report them
		// whatever the reply holds.
		readZz(saleData, saleValues, receiptTag(), new HashMap<String, String>(), null, null);
		uploadCardNumber = cardNumber == null ? "" : cardNumber;
		uploadCardData = cardData == null ? "" : cardData;
		SdkUtils.storeDeviceId(context, networkSource);
		// Example: "<zz>…<bc>x</bc></zz>" becomes
		// "<zz>…<bc>x</bc><m>number</m><aa>data</aa></zz>". Any text after </zz> is dropped.
		String payload = saleData.substring(0, end) + tag("m", uploadCardNumber) + tag("aa", uploadCardData) + "</zz>";
		sendDocument("wm239", userId, sessionToken, payload);
	}

	/**
	 * The upload's result: the stored sale's card values, and the reply fields in the layout of
	 * the wm7 card sale reply (d STAN, e RRN, f auth code, g date, m/n/o MID/TID/batch, p voucher,
	 * q card type, b response code, receipt &lt;l&gt;).
	 */
	@Override
	protected MSDataStore createResult(boolean success) {
		CardSaleResponseData data = new CardSaleResponseData();
		// TLV data is returned only when the session's card scheme is ICC_CARD.
		boolean chip = SessionState.getCardSchemeResult() == MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD;
		data.setTrxAmount(sale("i"));
		data.setCardSchemeResults(SessionState.getCardSchemeResult());
		data.setCreditCardNo(mask(uploadCardNumber));
		data.setCardHolderName(sale("ad"));
		data.setExpiryDate(sale("f"));
		// A number shorter than four characters is returned whole instead of throwing.
		data.setFirst4Digits(uploadCardNumber.length() >= 4 ? uploadCardNumber.substring(0, 4) : uploadCardNumber);
		data.setLast4Digits(sale("e"));
		data.setServiceCode(sale("av"));
		data.setDeviceId(sale("a"));
		if (chip) {
			data.setTlvData(uploadCardData);
		}
		data.setStandId(value("d"));
		data.setRRNO(value("e"));
		data.setAuthCode(value("f"));
		data.setDate(value("g"));
		data.setMID(value("m"));
		data.setTID(value("n"));
		data.setBatchNo(value("o"));
		data.setVoucherNo(value("p"));
		data.setCardType(value("q"));
		// Card type <q> fills both the card type and the switch card type.
		data.setSwitchCardType(value("q"));
		// Response code <b> fills both the FO39 tag and the response code.
		data.setFO39Tag(value("b"));
		data.setResponseCode(value("b"));
		// Only an approved upload carries the receipt and its XML text.
		if (success) {
			data.setCardSaleApprovedMessage("Approved");
			data.setReceiptData(cardReceipt());
			StringBuilder text = new StringBuilder();
			for (Map.Entry<String, String> field : receiptValues.entrySet()) {
				// Values are escaped and keys are written as they are. The order follows
				// receiptValues' iteration.
				text.append("<").append(field.getKey()).append(">").append(escapeXml(field.getValue()))
						.append("</").append(field.getKey()).append(">");
			}
			data.setStrReceiptData(text.toString());
		}
		return data;
	}

	@Override
	protected int failureMessageCode() {
		return 20016;
	}

	private String sale(String tagName) {
		return valueOf(saleValues, tagName);
	}

	/** A positive amount; an empty optional one is zero. */
	private BigDecimal parseAmount(String text, boolean optional) {
		// Commas are stripped first, so "1,250.50" reads as 1250.50. A null text counts as empty.
		String value = text == null ? "" : text.replace(",", "").trim();
		if (value.length() == 0 && optional) {
			return BigDecimal.ZERO;
		}
		try {
			BigDecimal amount = new BigDecimal(value);
			// Example: "0" is accepted only for the tip, and "-1" is always refused.
			if (amount.signum() > 0 || (optional && amount.signum() == 0)) {
				return amount;
			}
		} catch (NumberFormatException e) {
			// reported below
		}
		// Unparsable text and refused amounts both end here with the same validation error.
		throw new ValidationException(msg(20016), 101, msg(20012));
	}

	/** The card number with all but its last four digits replaced by 'X'. */
	private static String mask(String pan) {
		// A null number gives "". Four characters or fewer are returned unmasked.
		if (pan == null || pan.length() <= 4) {
			return pan == null ? "" : pan;
		}
		StringBuilder masked = new StringBuilder();
		// Example: "4111111111111111" becomes "XXXXXXXXXXXX1111".
		for (int i = 0; i < pan.length() - 4; i++) {
			masked.append('X');
		}
		return masked.append(pan.substring(pan.length() - 4)).toString();
	}
}
