/*
 * Reads ID cards over NFC through an AidlIdCard service, gated by the ID_CARD license. init stores
 * the context, creates the NfcService and, when already authorized, the NFCReaderHelper; readCard
 * authorizes on demand and then starts a timed search whose listener reports each stage to the
 * IdCardCallback. A card of the expected length is read and parsed, its photo decoded on a new
 * thread, and the result sent with SUCCESS; text messages from the helper reach the same callback
 * through handler. verifyLicense and verifyDeviceId are separate checks against a sign file and a
 * TDES code derived from the device ID.
 */
package com.evretec.smartposapi.idcard;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.telephony.TelephonyManager;

import cn.com.keshengxuanyi.mobilereader.NFCReaderHelper;
import cn.com.keshengxuanyi.mobilereader.UserInfo;

import com.evretec.mtdapos.aidl.card.rfcard.AidlRFCard;
import com.evretec.remote.aidl.card.idcard.AidlIdCard;
import com.evretec.remote.aidl.card.idcard.IdCardSearchListener;
import com.evretec.smartposapi.DeviceMaster;
import com.evretec.smartposapi.license.LicenseManager;
import com.evretec.smartposapi.license.LicenseType;
import com.evretec.smartposapi.authorization.AuthorizeCallback;
import com.evretec.smartposapi.authorization.Authorizer;
import com.evretec.utils.EncryptUtil;
import com.evretec.utils.HexDump;
import com.evretec.utils.Log;
import com.evretec.utils.StringUtil;
import com.verifylicenselib.VerifyLicenseApi;

import java.io.File;

public class IdCardReader {
	private static final String TAG = "IdCard";

	private static final String LICENSE_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator + "sdkLicense" + File.separator + "license.txt";
	private static final String SIGN_FILE_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ File.separator
			+ "VerifoneSgn"
			+ File.separator
			+ "id.sgn";

	/**
	 * Set only by init; readCard, the authorize path and verifyDeviceId all use it, so init must
	 * run before them.
	 */
	private Context context;
	private static IdCardReader instance;
	private AidlIdCard aidlService;
	private boolean initialized = false;
	/**
	 * Holds the callback from the latest readCard call; the handler forwards helper messages to
	 * it, so a new readCard redirects them.
	 */
	private IdCardCallback callback;

	private static final String CERTIFICATE = "308202F5308201DDA00302010202021B3F300D06092A864886F70D01010B05003027310B3009060355040313024341310B3009060355040A13024341310B300906035504061302434E301E170D3138303131373230323530355A170D3232303331373230323530355A3027310B3009060355040313024341310B3009060355040A13024341310B300906035504061302434E30820122300D06092A864886F70D01010105000382010F003082010A028201010085BB4C726808CC6A917F33409C38B94DE736CA88F5A493E4DD8EAA7468B2983D178CABE5F234704E6501646CFF33F3066E497673E4873AF23CAA3705CC8944FD28DFB68194F58E8D8C0B04074A78759DCB6A690F75C1FB2675602BFBE716E7FC8770E9E7CA75303246B704EAD7E76F9FA1A06A8F37A44C81CFDF0E8EFF524F388127017CC1E3AF0E3264D073F0C634C4DD68356D8BD621E786740E5C949ED726EAB47A521CC674AB9A39BEB457691321D4FE42EB07DF73A9035047D5697834C2F38F3E03F56099C565793FD26AC1C4C1F64E586CB14CAEC7001C37F52F3F8FC58E635BA9F63124FBAF8BB513A9082C085303DCCB67AD4795505ED120D52DE63F0203010001A32B302930160603551D250101FF040C300A06082B0601050507030A300F0603551D13040830060101FF02017F300D06092A864886F70D01010B05000382010100278EAA56496628D1EAD3005F4AC83CAF16B1D25A54DB1352F600CB286C4968553F128850026BF7A7FCF551FC8E7D640F6CA36F149CE393CE09C54DDAC9AFA8CA05B9ED991AFE125270EDC0BFCBBACDD5A24BAF75BF78A1FFB285CB324DC5F596CB973A38D362D096A09694303F3B308085C05F4835B7BFADD2CEF1BE48FB9D6DF68926951AF7F2A7F71BBFC473E717A3E0F8B58120B87AB63FB022EC0B8256C74B17773D648FB576844B8FA35D6F0CE3431863DB6686D64B475A89A46DF76B81E38D023D49DE21548A8680F5553DA60FF8DD9FEABA0C73BF53FB356C09517A9D5F32FCCF72462A39771A36396E1B5F5549826598364866990B32B9CB01101469";

	public static IdCardReader getInstance() {
		if (instance == null) {
			instance = new IdCardReader();
		}
		return instance;
	}

	/**
	 * 初始化设备与服务，已授权时创建NFC读卡器
	 */
	public boolean init(Context context) {
		this.context = context;
		DeviceMaster.getInstance().init(context);
		aidlService = new NfcService();
		// The return value reflects the ID_CARD license only: the NFC helper is built here just
		// when already authorized, otherwise readCard builds it after a successful authorize.
		initialized = LicenseManager.getInstance().isAuthorized(context,
				LicenseType.ID_CARD);
		if (initialized) {
			nfcReader = new NFCReaderHelper(this.context, handler, keyA, keyB);
		}
		return initialized;
	}

	/**
	 * Read as hex by StringUtil.hexStr2Bytes to form the TDES key in verifyDeviceId.
	 */
	private final String tdesKey = "TDES_KEY_PLACEHOLDER";

	private NFCReaderHelper nfcReader;

	/**
	 * 智能POS激活
	 */
	public boolean verifyLicense() {
		VerifyLicenseApi vApi = new VerifyLicenseApi();
		// Checks the sign file under external storage against the given hex string converted to
		// bytes; the result code is logged and only 0 counts as success.
		int res = vApi
				.VerifyInterfaceAuthorizationDataEx(
						SIGN_FILE_PATH,
						HexDump.hexStringToByteArray("308202F5308201DDA00302010202021B3F300D06092A864886F70D01010B05003027310B3009060355040313024341310B3009060355040A13024341310B300906035504061302434E301E170D3138303131373230323530355A170D3232303331373230323530355A3027310B3009060355040313024341310B3009060355040A13024341310B300906035504061302434E30820122300D06092A864886F70D01010105000382010F003082010A028201010085BB4C726808CC6A917F33409C38B94DE736CA88F5A493E4DD8EAA7468B2983D178CABE5F234704E6501646CFF33F3066E497673E4873AF23CAA3705CC8944FD28DFB68194F58E8D8C0B04074A78759DCB6A690F75C1FB2675602BFBE716E7FC8770E9E7CA75303246B704EAD7E76F9FA1A06A8F37A44C81CFDF0E8EFF524F388127017CC1E3AF0E3264D073F0C634C4DD68356D8BD621E786740E5C949ED726EAB47A521CC674AB9A39BEB457691321D4FE42EB07DF73A9035047D5697834C2F38F3E03F56099C565793FD26AC1C4C1F64E586CB14CAEC7001C37F52F3F8FC58E635BA9F63124FBAF8BB513A9082C085303DCCB67AD4795505ED120D52DE63F0203010001A32B302930160603551D250101FF040C300A06082B0601050507030A300F0603551D13040830060101FF02017F300D06092A864886F70D01010B05000382010100278EAA56496628D1EAD3005F4AC83CAF16B1D25A54DB1352F600CB286C4968553F128850026BF7A7FCF551FC8E7D640F6CA36F149CE393CE09C54DDAC9AFA8CA05B9ED991AFE125270EDC0BFCBBACDD5A24BAF75BF78A1FFB285CB324DC5F596CB973A38D362D096A09694303F3B308085C05F4835B7BFADD2CEF1BE48FB9D6DF68926951AF7F2A7F71BBFC473E717A3E0F8B58120B87AB63FB022EC0B8256C74B17773D648FB576844B8FA35D6F0CE3431863DB6686D64B475A89A46DF76B81E38D023D49DE21548A8680F5553DA60FF8DD9FEABA0C73BF53FB356C09517A9D5F32FCCF72462A39771A36396E1B5F5549826598364866990B32B9CB01101469"));
		Log.i(TAG, "authorization Res::" + res);
		return res == 0;
	}

	public void stopReading() {
		if (aidlService != null) {
			try {
				aidlService.stopSearch();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	public void readCard(int timeout, final IdCardCallback callback) {
		// The field is set before the null check, so a null callback also clears the one the
		// handler reports to.
		this.callback = callback;
		if (callback == null)
			return;

		if (LicenseManager.getInstance().isAuthorized(context,
				LicenseType.ID_CARD)) {
			startReading(timeout, callback);
		} else {
			// Otherwise authorization is requested; on success the NFC helper is created before
			// searching, and on failure the failure code is passed to the callback with status
			// NOT_ACTIVITED.
			Authorizer.authorize(context, LicenseType.ID_CARD,
					new AuthorizeCallback() {
						@Override
						public void onSuccess() {
							nfcReader = new NFCReaderHelper(context, handler,
									keyA, keyB);
							startReading(timeout, callback);
						}

						@Override
						public void onFailure(String failedCode,
								String errorMsg) {
							callback.onResult(IdCardStatus.NOT_ACTIVITED, null,
									failedCode, null);
						}
					});
		}
	}

	/**
	 * A missing service gives ERROR_SERVICE and an exception thrown by searchCard gives
	 * ERROR_EXCEPTION, so every path before the search reports something.
	 */
	private void startReading(int timeout, final IdCardCallback callback) {
		if (aidlService != null) {
			try {
				aidlService.searchCard(timeout,
						new IdCardSearchListener.Stub() {

							@Override
							public void onSearchResult(int retCode, int length,
									byte[] uid, byte[] type, byte[] idData)
									throws RemoteException {
								// retCode 0 with a length of exactly 36 reports READING and then
								// reads the card within this listener call; 0 with any other
								// length is INVALID, 1 is TIME_OUT, -1 is ERROR, and any other
								// code sends no result.
								if (retCode == 0) {
									// success
									if (length == 36) {
										callback.onResult(
												IdCardStatus.READING, null,
												null, null);
										readCardData();
									} else {
										callback.onResult(
												IdCardStatus.INVALID, null,
												null, null);
									}
								} else if (retCode == 1) {
									callback.onResult(IdCardStatus.TIME_OUT,
											null, null, null);
								} else if (retCode == -1) {
									callback.onResult(IdCardStatus.ERROR,
											null, null, null);
								}
							}
						});
			} catch (Exception ex) {
				callback.onResult(IdCardStatus.ERROR_EXCEPTION, null, null,
						null);
				ex.printStackTrace();
			}
		} else {
			callback.onResult(IdCardStatus.ERROR_SERVICE, null, null, null);
		}
	}

	public void release() {
		if (aidlService != null) {
			try {
				aidlService.powerOff(1);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
		// A later getInstance then builds a new reader, which needs init again.
		instance = null;
	}

	private void readCardData() {
		try {
			// aidlService is cast to AidlRFCard for the helper, so the service object must
			// implement that interface too; a failed cast or read ends in ERROR_EXCEPTION.
			final String cardData = nfcReader
					.readCardWithIntent((AidlRFCard) aidlService);
			final String uuid = nfcReader.readCardUUId((AidlRFCard) aidlService);
			// Only card data longer than 1600 characters is parsed; shorter or null data is
			// reported as ERROR_DATA.
			if (cardData!=null&&cardData.length() > 1600) {
				final UserInfo userInfo = nfcReader.parsePersonInfo(cardData);
				// decode the photo off the calling thread
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						Bitmap bitmap = nfcReader.decodeImagexxx(cardData);
						callback.onResult(IdCardStatus.SUCCESS, userInfo,
								uuid, bitmap);
					}
				});
				thread.start();
			} else {
				callback.onResult(IdCardStatus.ERROR_DATA, null, null, null);// 当前卡片不为二代身份证
			}

		} catch (Exception ex) {
			callback.onResult(IdCardStatus.ERROR_EXCEPTION, null, null, null);
			ex.printStackTrace();
		}
	}

	private String keyA = "NFC_READER_KEY_A_PLACEHOLDER";
	private String keyB = "NFC_READER_KEY_B_PLACEHOLDER";
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs this reader, so
	 * the first getInstance call must come from a thread with a Looper, such as the main thread;
	 * otherwise construction throws.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Only message 1000 is handled: its obj is cast to String and passed to onData when a
			// callback is set.
			case 1000:
				if (callback != null) {
					callback.onData((String)msg.obj);
				}
				break;
			}
		};
	};

	/**
	 * 根据的设备ID校验SAM卡校验码
	 */
	public boolean verifyDeviceId(String verifyCode) {
		try {
			if (StringUtil.isEmpty(verifyCode)) {
				return false;
			}
			// GET the Device ID
			byte[] deviceId = getDeviceId3(context).getBytes();
			// Fill Device be 0xFF
			byte[] fillData = StringUtil.hexStr2Bytes("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF");
			System.arraycopy(deviceId, 0, fillData, 0,(deviceId.length > 16 ? 16 : deviceId.length));

			// TDES with the fixed key
			byte[] encBuf = EncryptUtil.TDES_DOUBLE(fillData,
					StringUtil.hexStr2Bytes(tdesKey));
			// The last four bytes of the TDES output, as hex, form the eight-character code
			// compared case-insensitively with verifyCode; any exception returns false.
			byte[] encByte = new byte[4];
			System.arraycopy(encBuf, encBuf.length - 4, encByte, 0, 4);
			String stencByte = StringUtil.bytesToHexString(encByte);
			return verifyCode.equalsIgnoreCase(stencByte);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	/**
	 * TelephonyManager.getDeviceId needs the READ_PHONE_STATE permission and throws
	 * SecurityException without it, which verifyDeviceId catches and turns into false.
	 */
	public String getDeviceId3(Context context) {
		TelephonyManager phone = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return phone.getDeviceId();
	}
}
