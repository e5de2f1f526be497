/*
 * Static helpers shared by the SDK: reading a device identifier, routing string encryption and
 * decryption to a chosen cipher strategy, looking up localized error text, building dialogs from
 * layout resources, guessing a card brand from a masked card number, and formatting amounts,
 * dates, hashes, PNG bytes and QR bitmaps. The class keeps no per-instance state; its only own
 * shared state is the atomic counter behind newViewId, while the dialog builders read typefaces
 * from the SessionState singleton and storeDeviceId writes a static SessionState field.
 * formatCurrency hands its fixed two-decimal text to formatAmount, which strips separators through
 * removeChar, and createQrCode sizes its matrix through scaleToDensity. createCustomDialog shows
 * its dialog and wires only dismiss actions, while createSdkDialog and createAppDialog return
 * unshown dialogs, so callers attach the remaining button listeners and call show themselves.
 */
package com.mivanor.wisepad.sdk.tlv;

import android.accounts.NetworkErrorException;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.mivanor.wisepad.sdk.MSWisepadController;
import com.mivanor.wisepad.sdk.R;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.view.CardBrands.CardBrand;

import org.apache.commons.codec.binary.Hex;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class SdkUtils {

	/**
	 * Fallback id counter for newViewId on old API levels; starts at 1 so a generated id is never
	 * 0, and being atomic lets any thread draw ids without locking.
	 */
	private static final AtomicInteger nextId = new AtomicInteger(1);

	/**
	 * Selects which buttons createCustomDialog keeps and which of them get a built-in dismiss
	 * listener; each constant's handling is described at its branch in that method.
	 */
	public enum DialogType {
		CUSTOM_DLG_TYPE_SHOW_DLG_INFO,
		CUSTOM_DLG_TYPE_RETURN_DLG_INFO,
		CUSTOM_DLG_TYPE_RETURN_DLG_CONFIRMATION,
		CUSTOM_DLG_TYPE_RETURN_DLG_WITH_ACTIONS
}

	/**
	 * Looks up the device identifier and stores it in the static SessionState.amount field; any
	 * failure during lookup is printed and rethrown as NetworkErrorException carrying the original
	 * message, so callers deal with one checked type.
	 */
	public static void storeDeviceId(
			Context context,
			MSWisepadController.NETWORK_SOURCE networkMode
			) throws NetworkErrorException{
		try {
			String deviceId = getDeviceId2(context, networkMode);
			SessionState.amount = deviceId;
		} catch (Exception e) {
			e.printStackTrace();
			throw new NetworkErrorException(e.getMessage());
		}
	}

	/**
	 * Returns the telephony device id, else the Wi-Fi MAC address, else an empty string; lookup
	 * errors such as a missing permission are swallowed so each source simply counts as absent.
	 * The networkMode argument is not consulted.
	 */
	public static String getDeviceId2(
			Context context,
			MSWisepadController.NETWORK_SOURCE networkMode
			) throws Exception {
		String uuid = null;
		try {
			 // getDeviceId may throw or return null depending on permissions and hardware; the
			 // empty catch turns both cases into a null uuid handled just below.
			 uuid = ((TelephonyManager) 
					 context.getSystemService(Context.TELEPHONY_SERVICE))
						.getDeviceId();
		 } catch (Exception ex) {

		 }
		// Normalizing null to "" lets the trim check that follows run without a null test.
		if (uuid == null) {
			uuid = "";
		}
		// Blank covers both a missing id and one made only of spaces; only then is the Wi-Fi
		// source tried, so a non-blank telephony id always wins.
		if (uuid.trim().length() == 0) {
			// fall back to the wifi MAC address when no device id is available
			try{
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                uuid = wifiInfo.getMacAddress();
			}catch(Exception e){

			}
			if (uuid == null) {
				uuid = "";
			}
		}
		// An id starting with thirteen zeros is reported as empty, the same as no id at all, so
		// callers only need to test for "".
		return uuid.startsWith("0000000000000")?"":uuid;
    }

	/**
	 * Picks a cipher strategy by encryptionType (1, 2 or 3) through CipherProvider, then encrypts
	 * when encryptionMode is 1 and decrypts for any other mode. Only those three types assign a
	 * strategy, so callers must pass one of them. The four wrappers below fix the pairs: encrypt
	 * (1,1), decrypt (1,0), encryptSecure (2,1) and decryptSecure (2,0).
	 */
	public static String transformWithMode(
			final String data,
			final int encryptionType,
			final int encryptionMode
			) throws Exception {
		com.mivanor.wisepad.sdk.manager.cipher.CipherStrategy useThisOne = null;
		
		if(encryptionType==1){
			useThisOne = com.mivanor.wisepad.sdk.manager.cipher.CipherProvider.getInstance().
					select(new com.mivanor.wisepad.sdk.manager.cipher.impl.
							BasicCipher());
		}
		else if(encryptionType==2){
			useThisOne = com.mivanor.wisepad.sdk.manager.cipher.CipherProvider.getInstance().
					select(new com.mivanor.wisepad.sdk.manager.cipher.impl.
							SecureCipher());
		
		}else if(encryptionType==3){
			
			useThisOne = com.mivanor.wisepad.sdk.manager.cipher.CipherProvider.getInstance().
					select(new com.mivanor.wisepad.sdk.manager.cipher.impl.
							AlternateCipher());
		}
	
		// mode 1 encrypts, any other mode decrypts
		if(encryptionMode==1){
			return useThisOne.encrypt(data);
		}else{
			// decrypt takes a byte array alongside the text; a fresh one-byte array is passed on
			// every call, and whatever the strategy writes into it is discarded here.
			byte[] b = new byte[1];
			return useThisOne.decrypt(data, b);
		}
	}

	public static String encrypt(final String string) throws Exception {
		return transformWithMode(string,1 ,1 );
	}
	/**
	 * The Context argument is accepted for the caller's convenience but not used; the call routes
	 * to strategy type 2 in encrypt mode.
	 */
	public static String encryptSecure(final String string,  final Context ctx) throws Exception {
		return transformWithMode(string,2 ,1 );
	}

	/**
	 * Mirrors encryptSecure with mode 0, so text encrypted there is expected to come back through
	 * this method with the same strategy type.
	 */
	public static String decryptSecure(final String string,  final Context ctx) throws Exception {
		return transformWithMode(string,2 ,0 );
	}

	public static String decrypt(final String string) throws Exception {
		return transformWithMode(string,1 ,0 );
	}
	
	/**
	 * Returns a view id for views created in code. From API 17 the platform generator is used;
	 * below that the local counter supplies ids with the same range rule.
	 */
	public static int newViewId() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return nextCounterId();
		} else {
			return View.generateViewId();
		}
	}

	/**
	 * Lock-free counter returning the current value and advancing it, wrapping back to 1 instead
	 * of passing 0x00FFFFFF, so ids stay in 1..16777215 and never reach the range where
	 * resource-compiled ids live (nonzero top byte).
	 */
	private static int nextCounterId() {
		final AtomicInteger nextId = SdkUtils.nextId;
		int result, newValue;
		int mask = (1 << 24) - 1;

		do {
			result = nextId.get();
			// Example: when the counter holds 16777215, newValue becomes 1 instead of 16777216, so
			// the next caller receives 1.
			newValue = (result + 1) > mask ? 1 : (result + 1);
		} while (!nextId.compareAndSet(result, newValue));

		return result;
	}


	/**
	 * Maps an SDK error code to a message in the language stored in shared preferences, defaulting
	 * to "en". Any stored value other than "en" (compared without case) selects the non-English
	 * text, and codes not listed, such as 20041, yield an empty string.
	 */
	public static String getErrorMessage(Context ctx, int errorCode) {
		String errorMessage = "";

		String language = "en";
		// If the preferences cannot be read, the catch leaves language at "en", so lookup still
		// succeeds in English.
		try {
			SharedPreferences pref = ctx.getSharedPreferences(
					"mswipeprefrences", 0);
			language = pref.getString("language", "en");
		} catch (Exception e) {

		}
		try{
			switch(errorCode){

			// The 803 and 804 texts contain a %s placeholder for the code; this method returns
			// them unformatted, so callers must pass the result through String.format with the
			// code.
			case 803:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "internet connection reset during a transaction, please check last tx status (error code %s).";
				else
					errorMessage = "\u090f\u0915 \u0938\u094c\u0926\u0947 \u0915\u0947 \u0926\u094c\u0930\u093e\u0928 \u0907\u0902\u091f\u0930\u0928\u0947\u091f \u0915\u0928\u0947\u0915\u094d\u0936\u0928 \u0930\u0940\u0938\u0947\u091f, \u092a\u093f\u091b\u0932\u0947 TX \u0938\u094d\u0925\u093f\u0924\u093f \u0915\u0940 \u091c\u093e\u0901\u091a \u0915\u0943\u092a\u092f\u093e (\u090f\u0930\u0930 \u0915\u094b\u0921 %s)";
				break;

			case 804:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "no response received after transaction post to paysphere / read timeout, please check last tx status (error code %s).";
				else
					errorMessage = "\u0932\u0947\u0928-\u0926\u0947\u0928 \u0915\u0947 \u092a\u0926 paysphere \u0915\u0930\u0928\u0947 \u0915\u0947 \u0932\u093f\u090f / \u092a\u0922\u093c \u092e\u0927\u094d\u092f\u093e\u0902\u0924\u0930 \u0915\u0947 \u092c\u093e\u0926 \u092a\u094d\u0930\u093e\u092a\u094d\u0924 \u0915\u094b\u0908 \u091c\u0935\u093e\u092c \u0928\u0939\u0940\u0902 \u0939\u0948, \u092a\u093f\u091b\u0932\u0947 TX \u0938\u094d\u0925\u093f\u0924\u093f \u0915\u0940 \u091c\u093e\u0901\u091a \u0915\u0943\u092a\u092f\u093e (\u090f\u0930\u0930 \u0915\u094b\u0921 %s)";
				break;

			// Some codes such as 20001, 20009, 20012 and 20037 map to short identifiers rather
			// than sentences, returned the same way in both languages apart from letter case.
			case 20001:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "msgw";
				else
					errorMessage = "MSGW";
				break;

			case 20002:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "invalid paysphere listener handler.";
				else
					errorMessage = "\u0905\u0935\u0948\u0927 \u0915\u0921\u093c\u0940 \u091a\u094b\u091f \u0936\u094d\u0930\u094b\u0924\u093e \u0939\u0948\u0902\u0921\u0932\u0930\u0964";
				break;

			case 20003:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "data decryption error.";
				else
					errorMessage = "\u0921\u0947\u091f\u093e \u0921\u093f\u0915\u094d\u0930\u093f\u092a\u094d\u0936\u0928 \u0917\u0932\u0924\u0940";
				break;

			case 20004:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "data encryption error.";
				else
					errorMessage = "\u0921\u0947\u091f\u093e \u090f\u0928\u094d\u0915\u094d\u0930\u093f\u092a\u094d\u0936\u0928 \u0917\u0932\u0924\u0940";
				break;

			case 20005:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "invalid response from the paysphere server, please try  again.";
				else
					errorMessage = "paysphere \u0938\u0930\u094d\u0935\u0930 \u0938\u0947 \u0905\u092e\u093e\u0928\u094d\u092f \u092a\u094d\u0930\u0924\u093f\u0915\u094d\u0930\u093f\u092f\u093e, \u092a\u0941\u0928: \u092a\u094d\u0930\u092f\u093e\u0938 \u0915\u0930\u0947\u0902\u0964";
				break;

			case 20006:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "multiple request exceeds.";
				else
					errorMessage = "\u0915\u0908 \u0905\u0928\u0941\u0930\u094b\u0927 \u0938\u0947 \u0905\u0927\u093f\u0915";
				break;

			case 20007:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "invalid session tokenizer.";
				else
					errorMessage = "\u0905\u0935\u0948\u0927 \u0938\u0924\u094d\u0930 tokenizer\u0964";
				break;	
			case 20008:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "duplicate transactions exceeds, please execute the transaction by using the card again.";
				else
					errorMessage = "\u0921\u0941\u092a\u094d\u0932\u0940\u0915\u0947\u091f \u0932\u0947\u0928\u0926\u0947\u0928 \u0938\u0947 \u0905\u0927\u093f\u0915 \u0939\u0948, \u0924\u094b \u0915\u0943\u092a\u092f\u093e \u0915\u093e\u0930\u094d\u0921 \u0915\u093e \u0909\u092a\u092f\u094b\u0917 \u0915\u0930\u0915\u0947 \u092b\u093f\u0930 \u0938\u0947 \u0932\u0947\u0928\u0926\u0947\u0928 \u0928\u093f\u0937\u094d\u092a\u093e\u0926\u093f\u0924\u0964";
				break;	
			case 20009:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "msln";
				else
					errorMessage = "MSLN";
				break;	
			case 20010:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "unable to login, please try again.";
				else
					errorMessage = "\u0932\u0949\u0917 \u0907\u0928 \u0915\u0930\u0928\u0947 \u092e\u0947\u0902 \u0905\u0938\u092e\u0930\u094d\u0925, \u0915\u0943\u092a\u092f\u093e \u092a\u0941\u0928\u0903 \u092a\u094d\u0930\u092f\u093e\u0938 \u0915\u0930\u0947\u0902";
				break;

			case 20011:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "error processing your change password request.";
				else
					errorMessage = "\u0906\u092a\u0915\u0947 \u092a\u093e\u0938\u0935\u0930\u094d\u0921 \u092c\u0926\u0932\u0947\u0902 \u0905\u0928\u0941\u0930\u094b\u0927 \u0938\u0902\u0938\u093e\u0927\u093f\u0924 \u0915\u0930\u0928\u0947 \u092e\u0947\u0902 \u0924\u094d\u0930\u0941\u091f\u093f\u0964";
				break;

			case 20012:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "mscs";
				else
					errorMessage = "MSCS";
				break;

			case 20013:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "Invalid Invoice No.";
				else
					errorMessage = "\u0905\u0935\u0948\u0927 \u091a\u093e\u0932\u093e\u0928 \u0928\u0902";
				break;

			case 20014:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "invalid reference id.";
				else
					errorMessage = "\u0905\u0935\u0948\u0927 \u0938\u0902\u0926\u0930\u094d\u092d \u0906\u0908\u0921\u0940\u0964";
				break;

			case 20015:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "transaction has been auto reversed.";
				else
					errorMessage = "\u0932\u0947\u0928\u0926\u0947\u0928 \u0911\u091f\u094b \u0909\u0932\u091f \u0926\u093f\u092f\u093e \u0917\u092f\u093e \u0939\u0948\u0964";
				break;

			case 20016:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "error in processing card sale.";
				else
					errorMessage = "\u092a\u094d\u0930\u0938\u0902\u0938\u094d\u0915\u0930\u0923 \u0915\u093e\u0930\u094d\u0921 \u092c\u093f\u0915\u094d\u0930\u0940 \u092e\u0947\u0902 \u0924\u094d\u0930\u0941\u091f\u093f\u0964";
				break;

			case 20017:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "invalid paysphere device controller handler.";
				else
					errorMessage = "\u0905\u0935\u0948\u0927 paysphere \u0921\u093f\u0935\u093e\u0907\u0938 \u0928\u093f\u092f\u0902\u0924\u094d\u0930\u0915 \u0939\u0948\u0902\u0921\u0932\u0930";
				break;

			case 20018:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "invalid paysphere controller handler.";
				else
					errorMessage = "\u0905\u0935\u0948\u0927 paysphere \u0928\u093f\u092f\u0902\u0924\u094d\u0930\u0915 \u0939\u0948\u0902\u0921\u0932\u0930";
				break;

			case 20019:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "mscssg";
				else
					errorMessage = "mscssg";
				break;

			case 20020:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "error in uploading the receipt to paysphere server.";
				else
					errorMessage = "\u0938\u0930\u094d\u0935\u0930 paysphere \u0915\u094b \u092a\u094d\u0930\u093e\u092a\u094d\u0924\u093f \u0905\u092a\u0932\u094b\u0921 \u0915\u0930\u0928\u0947 \u092e\u0947\u0902 \u0924\u094d\u0930\u0941\u091f\u093f";
				break;

			case 20021:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "receipt successfully uploaded.";
				else
					errorMessage = "\u0930\u0938\u0940\u0926 \u0938\u092b\u0932\u0924\u093e\u092a\u0942\u0930\u094d\u0935\u0915 \u0905\u092a\u0932\u094b\u0921";
				break;

			case 20022:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "unable to uploaded receipt to paysphere server.";
				else
					errorMessage = "paysphere \u0938\u0930\u094d\u0935\u0930 \u0938\u0947 \u0930\u0938\u0940\u0926 \u0905\u092a\u0932\u094b\u0921 \u0915\u0930\u0928\u0947 \u092e\u0947\u0902 \u0905\u0938\u092e\u0930\u094d\u0925 \u0939\u0948\u0964";
				break;

			case 20023:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "error in processing the void sale request.";
				else
					errorMessage = "\u0936\u0942\u0928\u094d\u092f \u092c\u093f\u0915\u094d\u0930\u0940 \u0905\u0928\u0941\u0930\u094b\u0927 \u0938\u0902\u0938\u093e\u0927\u093f\u0924 \u0915\u0930\u0928\u0947 \u092e\u0947\u0902 \u0924\u094d\u0930\u0941\u091f\u093f\u0964";
				break;

			case 20024:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "error in processing the preAuth sale request.";
				else
					errorMessage = "\u092a\u0942\u0930\u094d\u0935\u092a\u094d\u0930\u093e\u0927\u093f\u0915\u093e\u0930 \u092c\u093f\u0915\u094d\u0930\u0940 \u0905\u0928\u0941\u0930\u094b\u0927 \u0938\u0902\u0938\u093e\u0927\u093f\u0924 \u0915\u0930\u0928\u0947 \u092e\u0947\u0902 \u0924\u094d\u0930\u0941\u091f\u093f\u0964";
				break;

			case 20025:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "error in processing the refund sale request.";
				else 
					errorMessage = "\u0935\u093e\u092a\u0938\u0940 \u092c\u093f\u0915\u094d\u0930\u0940 \u0905\u0928\u0941\u0930\u094b\u0927 \u0938\u0902\u0938\u093e\u0927\u093f\u0924 \u0915\u0930\u0928\u0947 \u092e\u0947\u0902 \u0924\u094d\u0930\u0941\u091f\u093f\u0964";
				break;

			case 20026:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "mslt";
				else
					errorMessage = "mslt";
				break;

			case 20027:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "error in processing the last transaction request.";
				else
					errorMessage = "\u092a\u093f\u091b\u0932\u0947 \u0932\u0947\u0928\u0926\u0947\u0928 \u0905\u0928\u0941\u0930\u094b\u0927 \u0938\u0902\u0938\u093e\u0927\u093f\u0924 \u0915\u0930\u0928\u0947 \u092e\u0947\u0902 \u0924\u094d\u0930\u0941\u091f\u093f\u0964";
				break;

			case 20028:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "msvt";
				else 
					errorMessage = "msvt";
				break;

			case 20029:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "unable to validate the order id, please try gain.";
				else 
					errorMessage = "\u0906\u0926\u0947\u0936 \u0906\u0908\u0921\u0940 \u0915\u094b \u092e\u093e\u0928\u094d\u092f \u0915\u0930\u0928\u0947 \u092e\u0947\u0902 \u0905\u0938\u092e\u0930\u094d\u0925 \u0939\u0948, \u092a\u0941\u0928: \u092a\u094d\u0930\u092f\u093e\u0938 \u0915\u0930\u0947\u0902\u0964";
				break;

			case 20030:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "no preauth sale data found on the paysphere's server.";
				else
					errorMessage = "\u0915\u094b\u0908 \u092a\u0942\u0930\u094d\u0935\u092a\u094d\u0930\u093e\u0927\u093f\u0915\u093e\u0930 \u092c\u093f\u0915\u094d\u0930\u0940 \u0921\u0947\u091f\u093e paysphere's \u0938\u0930\u094d\u0935\u0930 \u092a\u0930 \u092a\u093e\u092f\u093e";
				break;

			case 20031:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "the cash sale history was not processed successfully. please try again.";
				else
					errorMessage = "\u0928\u0915\u0926 \u092c\u093f\u0915\u094d\u0930\u0940 \u0907\u0924\u093f\u0939\u093e\u0938 \u0938\u092b\u0932\u0924\u093e\u092a\u0942\u0930\u094d\u0935\u0915 \u0915\u094d\u0930\u093f\u092f\u093e\u0928\u094d\u0935\u093f\u0924 \u0928\u0939\u0940\u0902 \u0915\u093f\u092f\u093e \u0917\u092f\u093e \u0925\u093e\u0964 \u0915\u0943\u092a\u092f\u093e \u092a\u0941\u0928: \u092a\u094d\u0930\u092f\u093e\u0938 \u0915\u0930\u0947\u0902\u0964";
				break;

			case 20032:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "error in processing the cash sale request.";
				else
					errorMessage = "\u0928\u0915\u0926 \u092c\u093f\u0915\u094d\u0930\u0940 \u0905\u0928\u0941\u0930\u094b\u0927 \u0938\u0902\u0938\u093e\u0927\u093f\u0924 \u0915\u0930\u0928\u0947 \u092e\u0947\u0902 \u0924\u094d\u0930\u0941\u091f\u093f \u0964";
				break;

			case 20033:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "the history was not processed successfully, please try again.";
				else
					errorMessage = "\u0907\u0924\u093f\u0939\u093e\u0938 \u0938\u092b\u0932\u0924\u093e\u092a\u0942\u0930\u094d\u0935\u0915 \u0915\u094d\u0930\u093f\u092f\u093e\u0928\u094d\u0935\u093f\u0924 \u0928\u0939\u0940\u0902 \u0915\u093f\u092f\u093e \u0917\u092f\u093e \u0925\u093e, \u092a\u0941\u0928: \u092a\u094d\u0930\u092f\u093e\u0938 \u0915\u0930\u0947\u0902 \u0964";
				break;

			case 20034:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "the summary was not processed successfully, please try again.";
				else
					errorMessage = "\u0938\u093e\u0930\u093e\u0902\u0936 \u0938\u092b\u0932\u0924\u093e\u092a\u0942\u0930\u094d\u0935\u0915 \u0915\u094d\u0930\u093f\u092f\u093e\u0928\u094d\u0935\u093f\u0924 \u0928\u0939\u0940\u0902 \u0915\u093f\u092f\u093e \u0917\u092f\u093e \u0925\u093e, \u092a\u0941\u0928: \u092a\u094d\u0930\u092f\u093e\u0938 \u0915\u0930\u0947\u0902 \u0964";
				break;

			case 20035:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "no data found.";
				else
					errorMessage = "\u0915\u094b\u0908 \u0921\u0947\u091f\u093e \u0928\u0939\u0940\u0902 \u092e\u093f\u0932\u093e\u0964";
				break;

			case 20036:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "No Cash sale history found on the Paysphere server.";
				else
					errorMessage = "\u0915\u094b\u0908 \u0928\u0915\u0926 \u092c\u093f\u0915\u094d\u0930\u0940 \u0907\u0924\u093f\u0939\u093e\u0938 Paysphere \u0938\u0930\u094d\u0935\u0930 \u092a\u0930 \u092a\u093e\u092f\u093e";
				break;	
			case 20037:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "MSNW";
				else
					errorMessage = "MSNW";
				break;	
			case 20038:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "error in processing the emi sale request.";
				else
					errorMessage = "\u0936\u0942\u0928\u094d\u092f \u092c\u093f\u0915\u094d\u0930\u0940 \u0905\u0928\u0941\u0930\u094b\u0927 \u0938\u0902\u0938\u093e\u0927\u093f\u0924 \u0915\u0930\u0928\u0947 \u092e\u0947\u0902 \u0924\u094d\u0930\u0941\u091f\u093f\u0964";
				break;
			case 20039:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "the receipt was successfully resent.";
				else
					errorMessage = "the receipt was successfully resent.";
				break;
			case 20040:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "error in processing the resend receipt request.";
				else
					errorMessage = "error in processing the emi sale request.";
				break;
			case 20042:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "invalid user id.";
				else
					errorMessage = "\u0905\u092e\u093e\u0928\u094d\u092f \u0909\u092a\u092f\u094b\u0917\u0915\u0930\u094d\u0924\u093e \u0906\u0907 \u0921\u0940\u0964";
				break;
			case 20043:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "invalid mobile number.";
				else 
					errorMessage = "\u0905\u092e\u093e\u0928\u094d\u092f \u092e\u094b\u092c\u093e\u0907\u0932 \u0928\u0902\u092c\u0930";
				break;
			case 20044:
				if(language.equalsIgnoreCase("en"))
					errorMessage = "invalid email id.";
				else
					errorMessage = "\u0905\u092e\u093e\u0928\u094d\u092f \u0908\u092e\u0947\u0932 \u0906\u0908\u0921\u0940";
				break;

			// Unknown codes fall through here and keep the initial "", which callers can treat as
			// "no message".
			default:
				break;
			}
		}catch(Exception e){
		}

		return errorMessage;
	}	
	/**
	 * Builds a non-cancelable dialog from ms_customdlg, sets title, message and both button labels
	 * with the session's regular typeface, adjusts the buttons for dlgType, then shows the dialog
	 * before returning it. Only the negative or single positive button gets a dismiss listener;
	 * the caller attaches any other action to the returned dialog's views.
	 */
	public static Dialog createCustomDialog(final Context ctx, 
			String dialogTitle,
			String dialogue, 
			DialogType dlgType,
			String positiveBtnLabel, 
			String negativeBtnLabel){
		final Dialog dlgConfirmSending = new Dialog(ctx, R.style.StyleCustomDlg_white);
		dlgConfirmSending.setContentView(R.layout.ms_customdlg);
		// Both outside touches and the back key are disabled, so a button is the only way the
		// dialog closes unless the caller adds a key listener, as showInfoDialog does.
		dlgConfirmSending.setCanceledOnTouchOutside(false);
		dlgConfirmSending.setCancelable(false); 
		// Typefaces come from the SessionState singleton, so they must be loaded there before this
		// is called.
		final SessionState sessn = SessionState.getInstance();

		final TextView txtDlgTitle = (TextView) dlgConfirmSending
				.findViewById(R.id.customdlg_sdk_TXT_title);
		txtDlgTitle.setTypeface(sessn.fontRegular);
		txtDlgTitle.setText(dialogTitle);

		final TextView txtDlgMessage = (TextView) dlgConfirmSending
				.findViewById(R.id.customdlg_sdk_TXT_Info);
		txtDlgMessage.setTypeface(sessn.fontRegular);
		txtDlgMessage.setText(dialogue);

		final RelativeLayout rltYes = (RelativeLayout) dlgConfirmSending
				.findViewById(R.id.customdlg_sdk_RLT_yes);

		final RelativeLayout rltNo = (RelativeLayout) dlgConfirmSending
				.findViewById(R.id.customdlg_sdk_RLT_no);

		final Button btnYes = (Button) dlgConfirmSending
				.findViewById(R.id.customdlg_sdk_BTN_yes);
		final Button btnNo = (Button) dlgConfirmSending
				.findViewById(R.id.customdlg_sdk_BTN_no);
		btnYes.setText(positiveBtnLabel);
		btnNo.setText(negativeBtnLabel);
		// Information only: the negative button and the divider view are hidden and the positive
		// button just dismisses the dialog.
		if (dlgType == DialogType.CUSTOM_DLG_TYPE_SHOW_DLG_INFO) {
			RelativeLayout rltNoBtn = (RelativeLayout) dlgConfirmSending
					.findViewById(R.id.customdlg_sdk_RLT_no);
			rltNoBtn.setVisibility(View.GONE);
			View view = (View) dlgConfirmSending.findViewById(R.id.customdlg_sdk_view);
			view.setVisibility(View.GONE);
			btnYes.setText(positiveBtnLabel);
			
			rltYes.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dlgConfirmSending.dismiss();
				}
			});
		} else if (dlgType == DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_INFO) {
			// Same layout as the info case but the positive button gets no listener, so the caller
			// must wire it or the dialog can never be closed.
			RelativeLayout rltNoBtn = (RelativeLayout) dlgConfirmSending
					.findViewById(R.id.customdlg_sdk_RLT_no);
			rltNoBtn.setVisibility(View.GONE);
			View view = (View) dlgConfirmSending.findViewById(R.id.customdlg_sdk_view);
			view.setVisibility(View.GONE);
		} else if (dlgType == DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_CONFIRMATION) {
			// Confirmation: the negative button is shown and dismisses; the positive button's
			// action is left to the caller.
			RelativeLayout rltNoBtn = (RelativeLayout) dlgConfirmSending
					.findViewById(R.id.customdlg_sdk_RLT_no);
			rltNoBtn.setVisibility(View.VISIBLE);
			
			rltNo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dlgConfirmSending.dismiss();
				}
			});	
		} else if (dlgType == DialogType.CUSTOM_DLG_TYPE_RETURN_DLG_WITH_ACTIONS) {
			((Button)dlgConfirmSending
					.findViewById(R.id.customdlg_sdk_BTN_yes)).setCompoundDrawables(null, null, null, null);

			((Button)dlgConfirmSending
					.findViewById(R.id.customdlg_sdk_BTN_no)).setCompoundDrawables(null, null, null, null);
			((Button)dlgConfirmSending
					.findViewById(R.id.customdlg_sdk_BTN_no)).setTextSize(20);

			// Actions variant: both buttons lose their compound drawables and the negative label
			// is set to 20sp before the negative button is made visible and wired to dismiss; the
			// positive button is again the caller's to wire.
			RelativeLayout rltNoBtn = (RelativeLayout) dlgConfirmSending
					.findViewById(R.id.customdlg_sdk_RLT_no);
			rltNoBtn.setVisibility(View.VISIBLE);
			rltNo.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					dlgConfirmSending.dismiss();
				}
			});	
		}
		// Window size is set after setContentView so the dialog spans the screen width while its
		// height follows the content.
		dlgConfirmSending.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		dlgConfirmSending.show();

		return dlgConfirmSending;
	}
	/**
	 * Shows an info dialog with OK as its only button and adds back-key handling, since
	 * createCustomDialog made the dialog non-cancelable.
	 */
	public static void showInfoDialog(Context context, String title, String message){
		Dialog dialog = 
				createCustomDialog(context, title, message, DialogType.CUSTOM_DLG_TYPE_SHOW_DLG_INFO, 
						context.getString(R.string.ok), context.getString(R.string.cancel));
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				if ((keyCode ==  KeyEvent.KEYCODE_BACK)) {
					// Dismissal is tied to the key release that was not cancelled, so the down
					// event returns false and a cancelled press leaves the dialog open.
					if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
						arg0.dismiss();
						return true;
					}
				}
				return false;
			}
		});
		// createCustomDialog already showed the dialog; this call repeats show on the same
		// instance after the key listener is attached.
		dialog.show();
	}
	/**
	 * Thin wrapper over createCustomDialog using the SDK's OK and Cancel strings as button labels.
	 */
	public static Dialog createDialog(final Context ctx, 
			String dialogTitle,
			String dialogue, 
			DialogType dlgType){
		return 
				createCustomDialog(ctx, dialogTitle, (dialogue), dlgType, 
						ctx.getString(R.string.ok), ctx.getString(R.string.cancel));
	}	
	/**
	 * Guesses the card brand from a possibly masked PAN plus a separate six-digit prefix. The
	 * prefix range check runs first, then the RuPay prefix list, then the brand patterns in order,
	 * and the first match wins; if nothing matches, UNKNOWN is returned.
	 */
	public static CardBrand detectCardBrand
	(
			String panNo,
			String threePlus
			) {

		CardBrand detectedBrand = CardBrand.UNKNOWN;
		// Masking characters X and F become 0 so the prefix and regex checks below only meet
		// digits; example "4111XXXXXXXX1111" becomes "4111000000001111".
		panNo = normalizeCardNumber(panNo);
		normalizeCardNumber(threePlus);
		try
		{
			// A prefix between 222100 and 272099 is reported as MASTER before any PAN check; a
			// non-numeric or null prefix makes parseInt throw and the empty catch moves on to the
			// PAN checks.
			if ( (Integer.parseInt(threePlus) >= 222100 &&
					Integer.parseInt(threePlus) <= 272099 ))
				return CardBrand.MASTER;
		}catch (Exception e) {}

		

		// These prefixes are tested before every pattern below, so a PAN starting 60, 65 or 36 is
		// reported as RUPAY even though the Discover and Diners patterns would also match it, and
		// 50-prefixed Maestro ranges never reach the Maestro pattern.
		if(		panNo.startsWith("11") ||
				panNo.startsWith("22") ||
				panNo.startsWith("36") ||
				panNo.startsWith("50") ||
				panNo.startsWith("60") ||
				panNo.startsWith("64") ||
				panNo.startsWith("65")
				)
			return CardBrand.RUPAY;
		// Each pattern requires a minimum digit count after the brand prefix, so a short prefix
		// such as "4123" does not match; "4111111111111111" matches here and is reported as VISA.
		if (panNo.matches("^4[0-9]{6,}$")) {
			return CardBrand.VISA;
		} else if (panNo.matches("^5[1-5][0-9]{5,}$")) {
			return CardBrand.MASTER;
		} else if (panNo.matches("^3[47][0-9]{5,}$")) {
			return CardBrand.EXPRESS;
		} else if (panNo.matches("^3(?:0[0-5]|[68][0-9])[0-9]{4,}$")) {
			return CardBrand.DINERS;
		} else if (panNo.matches("^6(?:011|5[0-9]{2})[0-9]{3,}$")) {
			return CardBrand.DISCOVER;
		} else if (panNo.matches("^(?:2131|1800|35[0-9]{3})[0-9]{3,}$")) {
			return CardBrand.JCB;
		} else if (panNo.matches("^(5018|5020|5038|5612|5893|6304|6759|6761|6762|6763|0604|6390|6220)[0-9]{8,15}$")) {
			return CardBrand.MAESTRO;
		}
		// Still UNKNOWN at this point, meaning no check above matched.
		return detectedBrand;
	}

	/**
	 * Returns the number with X, F, x and f replaced by 0; a null input makes replace throw, which
	 * the catch absorbs, so null is returned unchanged.
	 */
	private static String normalizeCardNumber(String number) {
		try{
			number = number.replace("X", "0");
			number = number.replace("F", "0");
			number = number.replace("x", "0");
			number = number.replace("f", "0");
		}catch(Exception e){

		}
		return number;
	}
	/**
	 * Builds a message-only dialog from ms_customsdkdlg without showing it; the caller calls show
	 * and dismiss.
	 */
	public static Dialog createSdkDialog(final Context ctx, 
			String dialogue
			){
		final Dialog dialog = new Dialog(ctx, R.style.styleCustDlg);
		dialog.setContentView(R.layout.ms_customsdkdlg);
		dialog.setCanceledOnTouchOutside(false);
		// The back key is consumed on both its down and up events, so despite setCancelable(true)
		// below, back never closes this dialog; only code can dismiss it.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				if (keyCode ==  KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});
		dialog.setCancelable(true);
		final TextView txtDlgTitle = (TextView) dialog
				.findViewById(R.id.ms_customapplicationdlg_TXT_title);
		txtDlgTitle.setText(dialogue);

		return dialog;
	}
	/**
	 * Builds a two-button dialog from ms_application_cust_dialog with bold message text and
	 * regular button text from SessionState, returned unshown and with no click listeners, so the
	 * caller must wire both buttons and call show.
	 */
	public static Dialog createAppDialog(
			final Context context, 
			String dialogue,
			String positiveBtnLabel, 
			String negativeBtnLabel
			){
		final Dialog dialog;
		dialog = new Dialog(context, R.style.StyleCustomDlg_white);
		dialog.setContentView(R.layout.ms_application_cust_dialog);
		dialog.setCanceledOnTouchOutside(false);
		// As in createSdkDialog, consuming the back key keeps the dialog open until the caller
		// dismisses it.
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode,
					KeyEvent event) {
				if (keyCode ==  KeyEvent.KEYCODE_BACK) {
					return true;
				}
				return false;
			}
		});
		dialog.setCancelable(true); 
		final SessionState sessn = SessionState.getInstance();


		final TextView txtDlgMessage = (TextView) dialog
				.findViewById(R.id.application_customdlg_TXT_Info);
		txtDlgMessage.setText(dialogue);
		txtDlgMessage.setTypeface(sessn.fontBold);

		final Button btnYes = (Button) dialog
				.findViewById(R.id.application_customdlg_BTN_yes);
		btnYes.setText(positiveBtnLabel);
		btnYes.setTypeface(sessn.fontRegular);

		final Button btnNo = (Button) dialog
				.findViewById(R.id.application_customdlg_BTN_no);
		btnNo.setText(negativeBtnLabel);
		btnNo.setTypeface(sessn.fontRegular);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		return dialog;
	}
	/**
	 * Returns s with every occurrence of c removed, keeping the other characters in order; an
	 * empty string gives "".
	 */
	public static String removeChar(String s, char c) {
		String r = "";
		for (int i = 0; i < s.length(); i ++) {if (s.charAt(i) != c) r += s.charAt(i);}
		return r;
	}
	/**
	 * Rewrites a decimal amount string as digits with two decimals and comma grouping. Separators
	 * and the minus sign are stripped, one leading zero is dropped, a point goes before the last
	 * two digits, and a comma is inserted before the last six and then the last nine characters.
	 * Example: "1234.50" becomes "123450", then "1234.50", then "1,234.50".
	 */
	public static String formatAmount(String input) {
		String initalString = input;
		String finalString = "";
		// Removing '.', ',' and '-' means the input is read as a plain run of digits whose last
		// two are cents; a negative sign is lost.
		input = removeChar(input, '.');
		input = removeChar(input, ',');
		input = removeChar(input, '-');

		// Leading-zero cases: "0" stays "0", "00000" loses two zeros to become "000", and anything
		// else starting with 0 loses one, so "050" (from "0.50") becomes "50".
		if (input.indexOf("0") == 0) {
			if(input.equals("0")){
				input = input.substring(0);
			}else if(input.equals("00000")){
				input = input.substring(2);
			}else{
				input = input.substring(1);
			}
		}

		// One or two digits become a fraction: "50" gives "0.50", and "0" gives "0.0".
		int len = input.length();
		if (len == 2 || len == 1) {
			input = "0." + input;
		}else if(len > 2){
			input = input.substring(0, len-2) + "." + input.substring(len-2, len);
		}
		len = input.length();
		// The first comma lands before the last six characters, i.e. before three integer digits
		// plus ".dd".
		if(len > 6){
			input = input.substring(0, len-6) + "," + input.substring(len-6, len);
		}
		len = input.length();
		// The second comma lands before the last nine characters, which with the comma just added
		// groups the next two digits: "12345678.90" becomes "12345,678.90" and then
		// "123,45,678.90".
		if(len > 9){
			input = input.substring(0, len-9) + "," + input.substring(len-9, len);
		}
		if(input.equals(initalString)){
			finalString = input;
		}else{
			finalString = input;
		}
		return finalString;
	}
	/**
	 * Reparses a date from inputFormat and prints it with outFormat, both using English month and
	 * day names; if parsing fails the stack trace is printed and the original text is returned.
	 * Either way the result is lowercased.
	 */
	public static String reformatDate(String date, String inputFormat, String outFormat) {
		String result = date;
		try {
			SimpleDateFormat inputSdf = new SimpleDateFormat(outFormat, Locale.ENGLISH);
			SimpleDateFormat outSdf = new SimpleDateFormat(inputFormat, Locale.ENGLISH);
			// outSdf holds the inputFormat pattern and parses; inputSdf holds outFormat and
			// formats, so data flows from inputFormat to outFormat despite the variable names.
			result = inputSdf.format(outSdf.parse(date));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result.toLowerCase();
	}

	
	
	/**
	 * Returns the SHA-256 of the string as 64 lowercase hex characters; the bytes come from
	 * getBytes() in the platform default charset, so the same text hashes alike only where that
	 * charset matches.
	 */
	public static String sha256Hex(String input) throws NoSuchAlgorithmException {
	    byte[] hashed = MessageDigest.getInstance("SHA-256").digest(input.getBytes());
	    return new String(Hex.encodeHex(hashed));
	}
	
	/**
	 * Encodes a bitmap as lossless PNG bytes; the quality argument of 100 has no effect on PNG
	 * output.
	 */
	public static byte[] bitmapToPng( Bitmap bitmap)
	{
	    ByteArrayOutputStream stream=new ByteArrayOutputStream();
	    bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
	    return stream.toByteArray();
	}
	/**
	 * Converts a value in density-independent units to pixels using the horizontal physical dpi
	 * over the 160 dpi baseline; example: xdpi 320 gives ratio 2.0, so 100 becomes 200.
	 */
	public static int scaleToDensity(int value, Context ctx) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		float densityRatio = metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT;
		return Math.round(value * densityRatio);
	}
	/**
	 * Renders str as a black-on-white QR code with the highest error-correction level and no
	 * quiet-zone margin, sized from width and height scaled through scaleToDensity. Returns null
	 * when the encoder rejects the arguments with IllegalArgumentException; a WriterException is
	 * passed to the caller.
	 */
	public static Bitmap createQrCode(String str, Context ctx, int width, int height) throws WriterException {
		Hashtable<EncodeHintType, Object>   hintMap = new Hashtable<EncodeHintType, Object>();
		hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
		hintMap.put(EncodeHintType.MARGIN, 0);
		int width2 = scaleToDensity(width, ctx);
		int height2 = scaleToDensity(height, ctx); 
		QRCodeWriter qrCodeWriter = 
				new QRCodeWriter();
		BitMatrix bitMatrix = null;
		try{
			bitMatrix = qrCodeWriter.encode(
			str, BarcodeFormat.QR_CODE, width2, height2, hintMap);
		}catch(IllegalArgumentException i){
			return null;
		}
		// The matrix size is read back rather than reusing width2 and height2, because the pixel
		// array and bitmap must match the matrix the encoder actually produced.
		int width3 = bitMatrix.getWidth();
		int height3 = bitMatrix.getHeight();
		int[] pixels = new int[width3 * height3];
		// Pixels are filled row by row into a flat array at row * width + column, the order
		// setPixels expects with a stride equal to the width.
		for (int row = 0; row < height3; row++) {
			int offset = row * width3;
			for (int c = 0; c < width3; c++) {

				pixels[offset + c] =
						bitMatrix.get(c, row) ?
						Color.BLACK : Color.WHITE;
			}
		}

		// ARGB_8888 holds the Color.BLACK and Color.WHITE values exactly as written into the
		// array.
		Bitmap bitmap = Bitmap.createBitmap(width3, height3, Bitmap.Config.ARGB_8888);
		bitmap.setPixels(pixels, 0, width3, 0, 0, width3, height3);
		return bitmap;
	}
	/**
	 * Returns a display amount with two decimals and comma grouping for positive input, and "0.00"
	 * for null, empty, zero or negative input. Text that is not a number makes parseDouble throw
	 * NumberFormatException to the caller. Example: "1234.5" becomes "1234.50" and then
	 * "1,234.50".
	 */
	public static String formatCurrency(String amount) {
		if(amount != null && amount.length() > 0){
			double d_amount = Double.parseDouble(amount);
			if(d_amount > 0){
				// Rounds to exactly two decimals so formatAmount's rule that the last two digits
				// are cents holds; with a comma decimal separator from the default locale,
				// formatAmount strips it the same way as a point.
				String amt = String.format("%.2f", d_amount);

				amt = SdkUtils.formatAmount(amt);
				if(amt != null){
					return amt;
				}
			}
		}
		// Reached for missing, zero and negative amounts alike, so callers cannot tell these cases
		// apart from the result.
		return "0.00";
	}
}
