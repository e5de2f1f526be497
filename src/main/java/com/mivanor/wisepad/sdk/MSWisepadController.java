/*
 * Exposes a single shared controller that turns app calls into gateway request objects. The calls
 * cover login, card, cash, bank, QR and link sales, voids, receipts, history and summaries. The
 * login and sale entry points share a gate in SessionState: a static busy flag plus a timestamp
 * that must be at least GATEWAY_REQUEST_THRESHOLD_TIME ms old before a new request starts. Request
 * objects are built from the stored context and the static network source, so
 * getSharedMSWisepadController must run first. Failures caught here become a response with status
 * false, which is posted to the main looper where the listener's onReponseData runs.
 */
package com.mivanor.wisepad.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.mivanor.sdk.network.MSGatewayConnectionListener;
import com.mivanor.sdk.network.NetworkConnectionHelper;
import com.mivanor.sdk.network.connection.ConnectionConfig;
import com.mivanor.wisepad.sdk.exception.ResponseException;
import com.mivanor.wisepad.sdk.exception.ValidationException;
import com.mivanor.wisepad.sdk.exception.WisepadException;
import com.mivanor.wisepad.sdk.tlv.ErrorLogger;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;
import com.mivanor.wisepad.sdk.component.CardSaleReceiptView;
import com.mivanor.wisepad.sdk.component.CashSaleReceiptView;
import com.mivanor.wisepad.sdk.data.BQRIdsResponseData;
import com.mivanor.wisepad.sdk.data.BQRResponseData;
import com.mivanor.wisepad.sdk.data.BankHistoryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.BankSummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.CardHistoryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.CardSaleReceiptResponseData;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.CardTypeResponseData;
import com.mivanor.wisepad.sdk.data.CashHistoryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleReceiptResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleTrxDetailsResponseData;
import com.mivanor.wisepad.sdk.data.CashSummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.ChangePasswordResponseData;
import com.mivanor.wisepad.sdk.data.EMITransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.data.HistoryResponseData;
import com.mivanor.wisepad.sdk.data.IPGBankResponseData;
import com.mivanor.wisepad.sdk.data.InvoiceTransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.data.LastTransactionResponseData;
import com.mivanor.wisepad.sdk.data.LoginResponseData;
import com.mivanor.wisepad.sdk.data.McardOTPResponseData;
import com.mivanor.wisepad.sdk.data.OTPResponseData;
import com.mivanor.wisepad.sdk.data.PayByLinkResponseData;
import com.mivanor.wisepad.sdk.data.PreauthTransactionDetailsResponsedata;
import com.mivanor.wisepad.sdk.data.ResendReceiptResponsedata;
import com.mivanor.wisepad.sdk.data.SummaryDetailsResponseData;
import com.mivanor.wisepad.sdk.data.TransactionDetailsResponseData;
import com.mivanor.wisepad.sdk.data.TransactionResponseData;
import com.mivanor.wisepad.sdk.data.VoidTransactionResponseData;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.manager.auth.ChangePasswordRequest;
import com.mivanor.wisepad.sdk.manager.login.LoginRequest;
import com.mivanor.wisepad.sdk.manager.auth.MerchantLoginRequest;
import com.mivanor.wisepad.sdk.manager.auth.OtpLoginRequest;
import com.mivanor.wisepad.sdk.manager.request.BqrCodeRequest;
import com.mivanor.wisepad.sdk.manager.bqr.BqrIdsRequest;
import com.mivanor.wisepad.sdk.manager.request.BqrTrxListRequest;
import com.mivanor.wisepad.sdk.manager.request.BqrTxnDetailRequest;
import com.mivanor.wisepad.sdk.manager.gateway.BankListRequest;
import com.mivanor.wisepad.sdk.manager.gateway.GatewayClient;
import com.mivanor.wisepad.sdk.manager.gateway.OtpRequest;
import com.mivanor.wisepad.sdk.manager.gateway.PayByLinkRequest;
import com.mivanor.wisepad.sdk.manager.gateway.PayByLinkResendRequest;
import com.mivanor.wisepad.sdk.manager.gateway.PayByLinkStatusRequest;
import com.mivanor.wisepad.sdk.manager.gateway.PayByLinkStatusRequest2;
import com.mivanor.wisepad.sdk.manager.otp.CardSaleReceiptUploader;
import com.mivanor.wisepad.sdk.manager.otp.McardOtpRequest;
import com.mivanor.wisepad.sdk.manager.mcard.McardSaleRequest;
import com.mivanor.wisepad.sdk.manager.otp.OtpValidator;
import com.mivanor.wisepad.sdk.manager.transaction.CardHistoryRequest;
import com.mivanor.wisepad.sdk.manager.transaction.CardSaleController;
import com.mivanor.wisepad.sdk.manager.transaction.CardSaleReceiptRequest;
import com.mivanor.wisepad.sdk.manager.transaction.CardTypeRequest;
import com.mivanor.wisepad.sdk.manager.transaction.SummaryRequest;
import com.mivanor.wisepad.sdk.manager.transaction.TransactionDetailRequest;
import com.mivanor.wisepad.sdk.manager.transaction.EmiTrxDetailRequest;
import com.mivanor.wisepad.sdk.manager.transaction.PreauthTrxDetailRequest;
import com.mivanor.wisepad.sdk.manager.transaction.AppTrxSender;
import com.mivanor.wisepad.sdk.manager.transaction.ResendReceiptRequest;
import com.mivanor.wisepad.sdk.manager.transaction.ResendReceiptRequest2;
import com.mivanor.wisepad.sdk.manager.transaction.InvoiceStatusRequest;
import com.mivanor.wisepad.sdk.manager.transaction.VoidOtpInitRequest;
import com.mivanor.wisepad.sdk.manager.transaction.RequestTask;
import com.mivanor.wisepad.sdk.manager.transaction.VoidOtpRequest;
import com.mivanor.wisepad.sdk.manager.transaction2.CashSaleRequest;
import com.mivanor.wisepad.sdk.manager.transaction2.TransactionRequest;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This is the primary controller for operating sales and linksales through the webapi using a mobile device.
 * 
 * Initialization....
 * 
 * Add below code in your application startup place like onCreate or your main controller etc..
 *  <B>
 * <PRE>
 * 
 *  MSWisepadController controller = MSWisepadController.getSharedMSWisepadController(context,
 *          MSWisepadController.GATEWAY_ENVIRONMENT.LABS, MSWisepadController.NETWORK_SOURCE.SIM, null);
 * 
 * </PRE>
 * </B>
 *
 */
public class MSWisepadController {
	
	/**
	 * Null until the first getSharedMSWisepadController call, then reused for the life of the
	 * process. The environment and network arguments of later calls therefore never recreate it.
	 */
	private static MSWisepadController sharedInstance;	
	public static final String log_tab = "MswipeWisepadController=>";	
	/**
	 * Context handed to each request object and used by broadcastIssuerScript. Package-private,
	 * and overwritten on every getSharedMSWisepadController call, so the most recent context
	 * passed there is the one in use.
	 */
	Context context;
	
	protected final boolean IS_TOAST_ALRET_ENABLED = false;
	/**
	 * Minimum gap in milliseconds between SessionState.timestamp and a new gated request. Example:
	 * after a request accepted at 10,000 ms, a call at 11,500 ms fails the check (1,500 < 2,000),
	 * while a call at 12,000 ms passes (2,000 >= 2,000).
	 */
	protected final int GATEWAY_REQUEST_THRESHOLD_TIME = 2000;
	/**
	 * When true, a gated call that is turned away because the gate is busy or too recent builds a
	 * failure response and posts it. When false, such a call returns without doing anything and
	 * the listener receives nothing.
	 */
	protected boolean mIsMultipelRequestTrxResposeEnable = false;
	
	/**
	 * Enumerated list of Gateway Host environments.
	 *
	 */
	public enum GATEWAY_ENVIRONMENT
	{
		/**LABS*/
		LABS,		
		 /**PRODUCTION*/
		PRODUCTION,
	};
	
	/**
	 * Protected, so code outside the package other than subclasses obtains the controller through
	 * getSharedMSWisepadController, which also initializes SessionState and the endpoints. A bare
	 * instance has a null context until setContext is called.
	 */
	protected MSWisepadController() {
		super();
	}
	
	public Context getContext() {
		return context;
	}
	/**
	 * Replaces the context used by later request objects and broadcasts. Unlike
	 * getSharedMSWisepadController, it neither reinitializes SessionState nor registers a
	 * connection listener.
	 */
	public void setContext(Context context) {
		this.context = context;
	}
	
	/**
	 * Enumerated list of network connectivity to the Gateway Host.
	 *
	 */
	public enum NETWORK_SOURCE
	{
		 /**WIFI*/
		WIFI,
		 /**EHTERNET*/
		EHTERNET,
		 /**SIM*/
		SIM
	};
	
	/**
	 * Static network source, read when each request is started by the methods that forward it.
	 * Defaults to SIM and is first set when the singleton is created. A later change through
	 * setNetworkSource applies only to requests started after the change.
	 */
	private static NETWORK_SOURCE networkSource = NETWORK_SOURCE.SIM;
	
	/**
	 * Sets the network connection Type when transaction occurred.
	 * 
	 * @param networkSource
	 */
	public static void setNetworkSource(NETWORK_SOURCE networkSource) {
		// Writes the shared static field, so every reference to the controller sees the new source
		// on its next request; requests already started are not touched by this call.
		MSWisepadController.networkSource = networkSource;
	}
	
	/**
	 * Gets the network connection Type when transaction occurred.
	 * @return NETWORK_SOURCE
	 */
	public static NETWORK_SOURCE getNetworkSource() {
		return MSWisepadController.networkSource;
	}
	
	/**
	 * Configures the Gateway Host environment.
	 * @param configurationType
	 */
	public static void setGatewaySource(GATEWAY_ENVIRONMENT configurationType) {
		// Unlike the environment argument of getSharedMSWisepadController, which is applied only
		// when the singleton is first created, this method can switch the endpoint configuration
		// at any time after startup.
		PreferenceStore.configureEndpoints(configurationType);
	}
	/**
	 * Configures Gateway Request TimeOut in Seconds.
	 * @param requestTimeOutSeconds
	 */
	public static void setRequestTimeOut(int requestTimeOutSeconds) {
		// Zero and negative values are ignored and leave the existing timeout in place. Positive
		// values are stored in milliseconds: 30 becomes 30,000. The multiplication is done in int,
		// so the usable range ends at 2,147,483 seconds.
		if (requestTimeOutSeconds > 0) {
			ConnectionConfig.requestTimeout = requestTimeOutSeconds*1000;
		}
	}
	
	/**
	 * Gives a shared controller for access to the sdk functionality.
	 * 
	 * @param context
	 * @param cofigurationType
	 * @param networkSource
	 * @param gatewayConnectionListener
	 * @return the shared controller
	 */
	public static MSWisepadController getSharedMSWisepadController(Context context, GATEWAY_ENVIRONMENT cofigurationType, 
			NETWORK_SOURCE networkSource, MSGatewayConnectionListener gatewayConnectionListener) {
		// SessionState is initialized with the given context on every call, before the singleton
		// check. A later call with another context therefore reinitializes session state as well
		// as updating the controller's context field.
		try {
			SessionState.getInstance().initialize(context);
			// The network source and endpoints come from these arguments only when the instance is
			// first created. On later calls both arguments are ignored; use setNetworkSource or
			// setGatewaySource to change them afterwards.
			if (sharedInstance == null) { 
				sharedInstance = new MSWisepadController();
				setNetworkSource(networkSource);
				PreferenceStore.configureEndpoints(cofigurationType);
			}
			// Runs for both a new and an existing instance, so the controller holds the context
			// from the latest call.
			sharedInstance.context = context;
			// A null listener skips registration entirely, so this call leaves whatever listener
			// the connection helper already holds as it was.
			if (gatewayConnectionListener != null) {
				NetworkConnectionHelper.getInstance(context).setConnectionListener(gatewayConnectionListener);
			}
			
		} catch (Exception e) {
			// Setup failures are logged and swallowed, and the method still returns
			// sharedInstance. That value is null if the failure happened before the first
			// construction; otherwise it is the earlier or a partly configured instance.
			ErrorLogger.log("com.mivanor.wisepad.sdk", e, true, true);
		}
		return sharedInstance;
		
	}
	
	/**
	 * Sets mIsMultipelRequestTrxResposeEnable, which decides whether a throttled or busy-rejected
	 * gated call builds a failure response or returns without one.
	 */
	public void setMultipelRequestTrxRespose(boolean isEnable) {
		mIsMultipelRequestTrxResposeEnable = isEnable;
	}
	
	/**
	 * Starts the connection to the sdk gateway.
	 * 
	 * @param context
	 */
	public void startMSGatewayConnection(Context context) {
		// Uses the context passed in here, not the stored context field, so the connection may be
		// started on a different context from the one the request objects use.
		NetworkConnectionHelper.startConnection(context);
	}
	
	/**
	 * Stops the connection to the sdk gateway.
	 */
	public void stopMSGatewayConnection() {
		NetworkConnectionHelper.stopConnection();
	}
	
	public void setTransactionVerified() {
		// Empties custom value 2 in PreferenceStore. processCardSaleOnlineForApps starts a sale
		// only while that value is empty, and startCardSale drops its extra sale options while it
		// is non-empty, so this call restores the full card sale paths.
		PreferenceStore.setCustomValue2("");
	}
	/**
	 * This method clears the current transaction request data.
	 */
	public void clearTransactionRequestData() {
		// Empties custom values 3, 5 and 1. Custom value 2, which steers the card sale paths, is
		// left alone; in this class only setTransactionVerified empties it.
		PreferenceStore.setCustomValue3("");
		PreferenceStore.setCustomValue5("");
		PreferenceStore.setCustomValue1("");
	}
	
	
	/**
	 * This method authenticates merchant using username and password details.
	 * @param username mobile number for merchant
	 * @param password
	 * @param callback 
	 */
	public void authenticateMerchant(final String username,final String password, final MSWisepadControllerResponseListener callback)
	{
		// Locks on the controller so two threads using this instance cannot both pass the
		// busy/timestamp check and start overlapping logins. SessionState is static, so this lock
		// covers it only while callers share this one instance.
		synchronized(this)
		{
			try{
				// Gate: the login proceeds only when no gated request holds the busy flag and at
				// least GATEWAY_REQUEST_THRESHOLD_TIME ms have passed since the stored timestamp.
				// Otherwise one of the two rejection branches below runs.
				if (SessionState.busy == false) { 
					if ((System.currentTimeMillis() - SessionState.timestamp) >= GATEWAY_REQUEST_THRESHOLD_TIME) {
						// The timestamp and busy flag are claimed before the request object is
						// built. A second call arriving while this login is in flight therefore
						// sees busy and is turned away. A constructor failure is still released by
						// the catch blocks.
						SessionState.timestamp = System.currentTimeMillis();
					SessionState.busy = true;
					MerchantLoginRequest request = new MerchantLoginRequest(this.context,callback);
					// The empty third argument and the false fourth argument are what separate
					// this login from authenticateMerchantForApps, which forwards a semaphore, and
					// authenticateNonPinBasedMerchant, which passes true.
					request.login(username, password, "", false, MSWisepadController.networkSource);
					
					}else if (mIsMultipelRequestTrxResposeEnable) {
						// Too-soon rejection: busy is already false here, and the timestamp is
						// refreshed, which restarts the 2,000 ms window. A client retrying every
						// 1,500 ms is therefore rejected on each retry, because every retry pushes
						// the window forward again.
						final Handler handler = new Handler(Looper.getMainLooper());
						final LoginResponseData response = new LoginResponseData();
						response.setResponseStatus(false);
						response.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20006));
						response.setExceptoinStackTrace("");
						response.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
						response.setErrorNo(105);
						
						SessionState.busy = false;
						SessionState.timestamp = System.currentTimeMillis();
						// The listener is invoked through a main-looper Handler. It runs later on
						// the UI thread, after this synchronized block has exited, even when the
						// caller is already on the main thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onReponseData(response);	
							}
						});
					}
				}else if (mIsMultipelRequestTrxResposeEnable) {
					// Busy rejection: the flag stays set because the earlier request still owns
					// it, but the timestamp is refreshed. Example: request A starts at 0 ms, call
					// B is rejected at 5,000 ms; if A then clears busy at 6,000 ms, a call at
					// 6,500 ms still fails, because only 1,500 ms have passed since 5,000.
					final Handler handler = new Handler(Looper.getMainLooper());
					final LoginResponseData response = new LoginResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20006));
					response.setExceptoinStackTrace("");
					response.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
					response.setErrorNo(105);
					
					SessionState.timestamp = System.currentTimeMillis();
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
				
			} catch (WisepadException ee) {
				// A WisepadException carries its own error code and number, which are copied into
				// the response. The gate is released so the next login can start once 2,000 ms
				// have passed from this moment.
				final Handler handler = new Handler(Looper.getMainLooper());
				final LoginResponseData response = new LoginResponseData();
	        	response.setResponseStatus(false);
	        	response.setResponseFailureReason(ee.getLocalizedMessage());
	        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
	        	response.setErrorCode(ee.getErrorCode());
	        	response.setErrorNo(ee.getErrorNo());
	        	
	        	SessionState.busy = false;
	        	SessionState.timestamp = System.currentTimeMillis();
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
				
	        }catch (ResponseException ee) {
	        	
					// A ResponseException is handled the same way: its stack-trace string, error
					// code and number go into the response, busy is cleared and the throttle
					// window restarts from now.
					final Handler handler = new Handler(Looper.getMainLooper());
					final LoginResponseData response = new LoginResponseData();
		        	response.setResponseStatus(false);
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
		        	response.setErrorCode(ee.getErrorCode());
		        	response.setErrorNo(ee.getErrorNo());
		        	
		        	SessionState.busy = false;
		        	SessionState.timestamp = System.currentTimeMillis();
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
	 	        } catch (Exception e) {
					// Other exceptions carry no error code fields, so only the reason and a stack
					// trace rendered through a StringWriter are filled in. Error code and number
					// are not set on this path.
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final LoginResponseData response = new LoginResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(e.getLocalizedMessage());
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
	}

	
	/**
	 * This method authenticates merchant using username and password details.
	 * @param username mobile number for merchant
	 * @param password
	 * @param callback 
	 * @param semaphore
	 */
	public void authenticateMerchantForApps(final String username,final String password, final MSWisepadControllerResponseListener callback,final String semaphore)
	{
		// Same gate, rejection and failure handling as authenticateMerchant. The difference is
		// that the caller's semaphore string is forwarded as the third login argument instead of
		// an empty string.
		synchronized(this)
		{
			try{
				if (SessionState.busy == false) {
					if ((System.currentTimeMillis() - SessionState.timestamp) >= GATEWAY_REQUEST_THRESHOLD_TIME) {
						SessionState.timestamp = System.currentTimeMillis();
					SessionState.busy = true;
					MerchantLoginRequest request = new MerchantLoginRequest(this.context,callback);
					// The semaphore goes in the slot where the other MerchantLoginRequest logins
					// pass an empty string; the fourth argument stays false, as in the PIN-based
					// login.
					request.login(username, password, semaphore, false, MSWisepadController.networkSource);
					}else if (mIsMultipelRequestTrxResposeEnable) {
						final Handler handler = new Handler(Looper.getMainLooper());
						final LoginResponseData response = new LoginResponseData();
						response.setResponseStatus(false);
						response.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20006));
						response.setExceptoinStackTrace("");
						response.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
						response.setErrorNo(105);
						
						SessionState.busy = false;
						SessionState.timestamp = System.currentTimeMillis();
						handler.post(new Runnable() {
							@Override
							public void run() {
							}
						});
					}
					
				}else if (mIsMultipelRequestTrxResposeEnable) {
					final Handler handler = new Handler(Looper.getMainLooper());
					final LoginResponseData response = new LoginResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20006));
					response.setExceptoinStackTrace("");
					response.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
					response.setErrorNo(105);
					
					SessionState.timestamp = System.currentTimeMillis();
					handler.post(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
				
			} catch (WisepadException ee) {
				// Failures after the gate was claimed release it here and refresh the timestamp,
				// so a retry of this login must still wait 2,000 ms.
				final Handler handler = new Handler(Looper.getMainLooper());
				final LoginResponseData response = new LoginResponseData();
	        	response.setResponseStatus(false);
	        	response.setResponseFailureReason(ee.getLocalizedMessage());
	        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
	        	response.setErrorCode(ee.getErrorCode());
	        	response.setErrorNo(ee.getErrorNo());
	        	
	        	SessionState.busy = false;
	        	SessionState.timestamp = System.currentTimeMillis();
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
				
	        }catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final LoginResponseData response = new LoginResponseData();
		        	response.setResponseStatus(false);
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
		        	response.setErrorCode(ee.getErrorCode());
		        	response.setErrorNo(ee.getErrorNo());
		        	
		        	SessionState.busy = false;
		        	SessionState.timestamp = System.currentTimeMillis();
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					// Generic failures are logged to standard error and also rendered into the
					// response's stack-trace field, so the listener receives the same trace that
					// was printed.
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final LoginResponseData response = new LoginResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(e.getLocalizedMessage());
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
	}
	
	/**
	 * This method authenticates merchant using username and password details.
	 * @param username mobile number for merchant
	 * @param password
	 * @param callback - MSWisepadControllerResponseListener
	 */
	public void authenticateMerchantWithOTP(final String username,final String password, final MSWisepadControllerResponseListener callback)
	{
		// Same gate and failure mapping as authenticateMerchant, but the login goes through
		// OtpLoginRequest instead of MerchantLoginRequest.
		synchronized(this)
		{
			try{
				if (SessionState.busy == false) {
					if ((System.currentTimeMillis() - SessionState.timestamp) >= GATEWAY_REQUEST_THRESHOLD_TIME) {
						SessionState.timestamp = System.currentTimeMillis();
					SessionState.busy = true;
					// OtpLoginRequest receives the same argument shape as the PIN-based merchant
					// login: an empty third argument and false as the fourth.
					OtpLoginRequest request = new OtpLoginRequest(this.context,callback);
					request.login(username, password, "", false, MSWisepadController.networkSource);
					
					}else if (mIsMultipelRequestTrxResposeEnable) {
						final Handler handler = new Handler(Looper.getMainLooper());
						final LoginResponseData response = new LoginResponseData();
						response.setResponseStatus(false);
						response.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20006));
						response.setExceptoinStackTrace("");
						response.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
						response.setErrorNo(105);
						
						SessionState.busy = false;
						SessionState.timestamp = System.currentTimeMillis();
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onReponseData(response);	
							}
						});
					}
					
				}else if (mIsMultipelRequestTrxResposeEnable) {
					final Handler handler = new Handler(Looper.getMainLooper());
					final LoginResponseData response = new LoginResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20006));
					response.setExceptoinStackTrace("");
					response.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
					response.setErrorNo(105);
					
					SessionState.timestamp = System.currentTimeMillis();
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
				
			} catch (WisepadException ee) {
				// The typed exception's own error code and number are passed through unchanged, so
				// the listener sees the values raised by the request code, not values looked up
				// here.
				final Handler handler = new Handler(Looper.getMainLooper());
				final LoginResponseData response = new LoginResponseData();
	        	response.setResponseStatus(false);
	        	response.setResponseFailureReason(ee.getLocalizedMessage());
	        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
	        	response.setErrorCode(ee.getErrorCode());
	        	response.setErrorNo(ee.getErrorNo());
	        	
	        	SessionState.busy = false;
	        	SessionState.timestamp = System.currentTimeMillis();
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
				
	        }catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final LoginResponseData response = new LoginResponseData();
		        	response.setResponseStatus(false);
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
		        	response.setErrorCode(ee.getErrorCode());
		        	response.setErrorNo(ee.getErrorNo());
		        	
		        	SessionState.busy = false;
		        	SessionState.timestamp = System.currentTimeMillis();
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final LoginResponseData response = new LoginResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(e.getLocalizedMessage());
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
	}
	
	
	
	/**
	 * This method authenticates the otp sent to user.
	 * @param otp
	 * @param callback - MSWisepadControllerResponseListener
	 */
	public void sendAuthenticateOTP(final String otp, final MSWisepadControllerResponseListener callback)
	{
		// Submits an OTP through LoginRequest.sendRequest under the shared gate. Because of the
		// 2,000 ms rule, a call made within two seconds of any earlier gated request is rejected,
		// even if that request has already finished.
		synchronized(this)
		{
			try{
				if (SessionState.busy == false) { 
					if ((System.currentTimeMillis() - SessionState.timestamp) >= GATEWAY_REQUEST_THRESHOLD_TIME) {
						SessionState.timestamp = System.currentTimeMillis();
					SessionState.busy = true;
					LoginRequest request = new LoginRequest(this.context, callback);
					// Only the OTP and the network source are sent; user identity is not passed in
					// this call.
					request.sendRequest(otp, MSWisepadController.networkSource);
					}else if (mIsMultipelRequestTrxResposeEnable) {
						final Handler handler = new Handler(Looper.getMainLooper());
						final LoginResponseData response = new LoginResponseData();
						response.setResponseStatus(false);
						response.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20006));
						response.setExceptoinStackTrace("");
						response.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
						response.setErrorNo(105);
						
						SessionState.busy = false;
						SessionState.timestamp = System.currentTimeMillis();
						handler.post(new Runnable() {
							@Override
							public void run() {
								callback.onReponseData(response);	
							}
						});
					}
				}else if (mIsMultipelRequestTrxResposeEnable) {
					final Handler handler = new Handler(Looper.getMainLooper());
					final LoginResponseData response = new LoginResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20006));
					response.setExceptoinStackTrace("");
					response.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
					response.setErrorNo(105);
					
						SessionState.timestamp = System.currentTimeMillis();
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
				
			} catch (WisepadException ee) {
				// The gate is released on failure, so a corrected OTP can be resubmitted once the
				// throttle window has passed.
				final Handler handler = new Handler(Looper.getMainLooper());
				final LoginResponseData response = new LoginResponseData();
	        	response.setResponseStatus(false);
	        	response.setResponseFailureReason(ee.getLocalizedMessage());
	        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
	        	response.setErrorCode(ee.getErrorCode());
	        	response.setErrorNo(ee.getErrorNo());
	        	
	        	SessionState.busy = false;
	        	SessionState.timestamp = System.currentTimeMillis();
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
				
	        }catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final LoginResponseData response = new LoginResponseData();
		        	response.setResponseStatus(false);
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
		        	response.setErrorCode(ee.getErrorCode());
		        	response.setErrorNo(ee.getErrorNo());
		        	
		        	SessionState.busy = false;
		        	SessionState.timestamp = System.currentTimeMillis();
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final LoginResponseData response = new LoginResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(e.getLocalizedMessage());
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
	}
	
	/**
	 * This method authenticates merchant using username and password details. (Non PIN Based Merchant).
	 * @param username mobile number for merchant
	 * @param password
	 * @param callback
	 */
	
	public void authenticateNonPinBasedMerchant(final String username,final String password, final MSWisepadControllerResponseListener callback)
	{
		// Gated exactly like authenticateMerchant. The only difference in the request is the true
		// fourth login argument.
		synchronized(this)
		{
			try {
				if (SessionState.busy == false) { 
					if ((System.currentTimeMillis() - SessionState.timestamp) >= GATEWAY_REQUEST_THRESHOLD_TIME) {
						SessionState.timestamp = System.currentTimeMillis();
						SessionState.busy = true;
						MerchantLoginRequest request = new MerchantLoginRequest(this.context,callback);
						// true in the fourth position is what distinguishes the non-PIN merchant
						// login; username, password, empty third argument and network source match
						// authenticateMerchant.
						request.login(username, password, "", true, MSWisepadController.networkSource);
					}else if (mIsMultipelRequestTrxResposeEnable) {
					final Handler handler = new Handler(Looper.getMainLooper());
					final LoginResponseData response = new LoginResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20006));
					response.setExceptoinStackTrace("");
					response.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
					response.setErrorNo(105);
					
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					}
				}else if (mIsMultipelRequestTrxResposeEnable) {
					final Handler handler = new Handler(Looper.getMainLooper());
					final LoginResponseData response = new LoginResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20006));
					response.setExceptoinStackTrace("");
					response.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
					response.setErrorNo(105);
					
						SessionState.timestamp = System.currentTimeMillis();
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
				
			} catch (WisepadException ee) {
				// The error mapping matches the other logins, so callers can share one listener
				// implementation across all login variants.
				final Handler handler = new Handler(Looper.getMainLooper());
				final LoginResponseData response = new LoginResponseData();
	        	response.setResponseStatus(false);
	        	response.setResponseFailureReason(ee.getLocalizedMessage());
	        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
	        	response.setErrorCode(ee.getErrorCode());
	        	response.setErrorNo(ee.getErrorNo());
	        	
	        	SessionState.busy = false;
	        	SessionState.timestamp = System.currentTimeMillis();
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
				
	        }catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final LoginResponseData response = new LoginResponseData();
		        	response.setResponseStatus(false);
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
		        	response.setErrorCode(ee.getErrorCode());
		        	response.setErrorNo(ee.getErrorNo());
		        	
		        	SessionState.busy = false;
		        	SessionState.timestamp = System.currentTimeMillis();
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final LoginResponseData response = new LoginResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(e.getLocalizedMessage());
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	/**
	 * This method is used to change password of merchant.
	 * @param username mobile number of merchant
	 * @param oldPassword - old password
	 * @param newPassword - new password
	 * @param confirmPassword - confirm - password
	 * @param callback
	 */
	public void changePassword(final String username,final String oldPassword, final String newPassword, final String confirmPassword, final MSWisepadControllerResponseListener callback)
	{
		// Not gated: no busy or time check runs before the request.
		synchronized(this)
		{
			try
			{
				// Busy is set unconditionally and the timestamp refreshed. This call can therefore
				// start while another gated request runs, and gated calls made after it are held
				// until busy is cleared and 2,000 ms have passed.
				SessionState.busy = true;
				SessionState.timestamp = System.currentTimeMillis();
		    	ChangePasswordRequest request = new ChangePasswordRequest(this.context,callback);
		    	// The confirm password is forwarded as given. No comparison with newPassword
		    	// happens in this method.
		    	request.changePassword(username, oldPassword, newPassword, confirmPassword, MSWisepadController.networkSource);
		    	
	        } catch (ResponseException ee) {
	        	
					// Only ResponseException and generic exceptions are mapped here. The response
					// carries a reason and a stack trace but no error code or number.
					final Handler handler = new Handler(Looper.getMainLooper());
					final ChangePasswordResponseData response = new ChangePasswordResponseData();
		        	response.setResponseStatus(false);
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
		        	
		        	SessionState.busy = false;
		        	SessionState.timestamp = System.currentTimeMillis();
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final ChangePasswordResponseData response = new ChangePasswordResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(e.getLocalizedMessage());
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
		}
		
	}
	
	/**
	 * This method is used to verify the status of the transaction.
	 * @param userId mobile number of merchant
	 * @param sessionToken - generated during login
	 * @param invoiceNo - unique identifier for order
	 * @param referenceNo - unique identifier for the order in gateway
	 * @param callback - MSWisepadControllerResponseListener
	 */
	public void verifyTransactionStatus(final String userId,final String sessionToken, final String invoiceNo, final String referenceNo, final MSWisepadControllerResponseListener callback)
	{
		// Claims the gate without checking it, like changePassword. InvoiceStatusRequest is not
		// given the network source, unlike the login and sale requests.
		synchronized(this)
		{
			try
			{
				SessionState.busy = true;
				SessionState.timestamp = System.currentTimeMillis();
		    	InvoiceStatusRequest request = new InvoiceStatusRequest(this.context,callback);
		    	// Both the merchant invoice number and the gateway reference number are sent
		    	// together to look up one transaction.
		    	request.verifyStatus(userId, sessionToken, invoiceNo, referenceNo);
				
	        } catch (ResponseException ee) {
	        	
					// Failure responses use InvoiceTransactionDetailsResponseData, so the listener
					// can check the response type to tell which call failed.
					final Handler handler = new Handler(Looper.getMainLooper());
					final InvoiceTransactionDetailsResponseData response = new InvoiceTransactionDetailsResponseData();
		        	response.setResponseStatus(false);
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
		        	
		        	SessionState.busy = false;
		        	SessionState.timestamp = System.currentTimeMillis();
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final InvoiceTransactionDetailsResponseData response = new InvoiceTransactionDetailsResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(e.getLocalizedMessage());
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
		}
		
	}
	
	/**
	 * The command allows to sale the amount using card.
	 * @param userName	- mobile number
	 * @param sessionToken
	 * @param idNtt
	 * @param enablePreAuth - Enable for Authorization Transaction
	 * @param amount - the amount of the sale (ahving decimals when applicable)
	 * @param tipAmount - the tip amount (having decimals if applicable)
	 * @param enableNFC
	 * @param enableEMV - true/false
	 * @param addReceiptData true/false
	 * @param callback - MSWisepadControllerResponseListener
	 */
	public void processCardSaleOnlineForApps(final String userName, final String sessionToken, final String idNtt, boolean enablePreAuth,
			final String amount, final String tipAmount, boolean enableNFC, boolean enableEMV, final boolean addReceiptData,final MSWisepadControllerResponseListener callback)
	{
		// Gated card sale that picks its path from the card scheme stored in SessionState.
		synchronized(this)
		{
			try {
				// Gate as in the logins. The rejection branches below post Runnables to the main
				// looper just as the login rejections do.
				if (SessionState.busy == false) {
					if ((System.currentTimeMillis() - SessionState.timestamp) >= GATEWAY_REQUEST_THRESHOLD_TIME) {
						// Busy is set before the timestamp here, the reverse order of the logins.
						// Both happen before CardSaleController is built, so a constructor failure
						// is still released by the catch blocks.
						SessionState.busy = true;
				    	SessionState.timestamp = System.currentTimeMillis();
				    	// enablePreAuth goes to the controller constructor as well as to the start
				    	// method chosen below.
				    	CardSaleController cardSaleController = new CardSaleController(this.context,callback,enablePreAuth);
				    	
						// The sale starts only while custom value 2 is empty.
						// setTransactionVerified writes it back to empty. When it is non-empty
						// no sale starts and the busy flag is released.
						if (PreferenceStore.getCustomValue2().length() == 0) {
							// A chip (ICC) card goes to startPreAuthCompletion and any other
							// scheme result to startInvoiceSale. Both receive the same argument
							// list.
							if (SessionState.getCardSchemeResult() == MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD ) {
								
								if (enablePreAuth) {
									// The chip flag is set only for a chip card when pre-auth is
									// enabled. A chip card without pre-auth leaves the flag as it
									// was.
									SessionState.setChip(true);
									
								} 
								cardSaleController.startPreAuthCompletion(userName, sessionToken,idNtt,enablePreAuth,amount,tipAmount,enableNFC,
										MSWisepadController.networkSource);
							} else {
								cardSaleController.startInvoiceSale(userName, sessionToken,idNtt,enablePreAuth,amount,tipAmount,enableNFC,
										MSWisepadController.networkSource);
							}
						} else {
							// Busy is released without refreshing the timestamp, so the next gated
							// call is still held until 2,000 ms after this call claimed the gate.
							SessionState.busy = false;
						}
					}else if (mIsMultipelRequestTrxResposeEnable) {
						final Handler handler = new Handler(Looper.getMainLooper());
						final CardSaleResponseData response = new CardSaleResponseData();
						response.setResponseStatus(false);
						response.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20006));
						response.setExceptoinStackTrace("");
						response.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
						response.setErrorNo(105);
						
						SessionState.busy = false;
						SessionState.timestamp = System.currentTimeMillis();
						handler.post(new Runnable() {
							@Override
							public void run() {
							}
						});
					}
				}else if (mIsMultipelRequestTrxResposeEnable) {
					final Handler handler = new Handler(Looper.getMainLooper());
					final CardSaleResponseData response = new CardSaleResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20006));
					response.setExceptoinStackTrace("");
					response.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
					response.setErrorNo(105);
					
					// The busy flag stays with the sale already in progress; only the timestamp
					// moves forward.
					SessionState.timestamp = System.currentTimeMillis();
					handler.post(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
			}catch(ValidationException ee) {
				
				// Validation failures are caught first and reported with their own code and
				// number. Like the other catches, this one releases the gate.
				final Handler handler = new Handler(Looper.getMainLooper());
					final CardSaleResponseData response = new CardSaleResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(ee.getLocalizedMessage());
					response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					response.setErrorCode(ee.getErrorCode());
					response.setErrorNo(ee.getErrorNo());
					
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
				handler.post(new Runnable() {
					@Override
					public void run() {
						
						// Order on the main thread: first the null issuer script is broadcast,
						// then the stored amount state is cleared, and the listener runs last.
						// Work the listener starts therefore runs after both steps.
						broadcastIssuerScript(null);
						SessionState.clearAmountState();
						callback.onReponseData(response);	
					}
				});
			} catch (WisepadException ee) {
			
					// A WisepadException during the sale follows the same cleanup as a validation
					// failure: gate released, broadcast sent, amounts cleared, then the listener.
					final Handler handler = new Handler(Looper.getMainLooper());
					final CardSaleResponseData response = new CardSaleResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(ee.getLocalizedMessage());
					response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					response.setErrorCode(ee.getErrorCode());
					response.setErrorNo(ee.getErrorNo());
					
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
				handler.post(new Runnable() {
					@Override
					public void run() {
						
						broadcastIssuerScript(null);
						SessionState.clearAmountState();
						callback.onReponseData(response);	
					}
				});
				
	        }catch (ResponseException ee) {
				
					// A ResponseException gets the same cleanup sequence, so all typed failures
					// leave SessionState in the same state before the listener is told.
					final Handler handler = new Handler(Looper.getMainLooper());
					final CardSaleResponseData response = new CardSaleResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(ee.getLocalizedMessage());
					response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					response.setErrorCode(ee.getErrorCode());
					response.setErrorNo(ee.getErrorNo());
					
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
				handler.post(new Runnable() {
					@Override
					public void run() {
						
						broadcastIssuerScript(null);
						SessionState.clearAmountState();
						callback.onReponseData(response);	
					}
				});
				
 	        } catch (Exception e) {
				
				// Generic failures set no error code or number. The stack trace is written into
				// the response as a string before the gate is released.
				final Handler handler = new Handler(Looper.getMainLooper());
				final CardSaleResponseData response = new CardSaleResponseData();
				response.setResponseStatus(false);
				response.setResponseFailureReason(e.getLocalizedMessage());
				response.setResponseFailureReason(e.getLocalizedMessage());
				StringWriter stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				response.setExceptoinStackTrace(stackTrace.toString());
	        	
	        	SessionState.busy = false;
	        	SessionState.timestamp = System.currentTimeMillis();
				handler.post(new Runnable() {
					@Override
					public void run() {
						broadcastIssuerScript(null);
						SessionState.clearAmountState();
						callback.onReponseData(response);	
					}
				});
				
			}
		}
		
	}
	/**
	 * This is the internal method with all the parameters for starting a card sale.
	 * @param userName
	 * @param sessionToken - session token generated when user logs in.
	 * @param idno
	 * @param idtext
	 * @param TrxDate
	 * @param amount
	 * @param currencyCode
	 * @param descriptor
	 * @param pinRequired
	 * @param enablePreAuth
	 * @param cashBackAmount
	 * @param baseAmount
	 * @param tipAmount
	 * @param isPreauthSale - true for pre-authorization sale
	 * @param isSaleWithCashEnabled - true for sale with cash
	 * @param cashAmount
	 * @param enableEmiSale - enable emi
	 * @param emiTenure
	 * @param emiType - type of emi 
	 * @param token - used by emi token sale
	 * @param callback - MSWisepadControllerResponseListener
	 */
	private void startCardSale(final String userName,final String sessionToken, 
			final String idno, final String idtext,final String TrxDate, final String amount,
			final String currencyCode, final String descriptor, final boolean pinRequired, boolean enablePreAuth, final String cashBackAmount,
			final double baseAmount,final double tipAmount, final boolean isPreauthSale, final boolean isSaleWithCashEnabled, final String cashAmount,
			final boolean enableEmiSale, String emiTenure, final String emiType, String mobileno, String cardholdername, String emailid,
			String orderno, String merchantname, 
			String customFieldOne, String customFieldTwo,String customFieldThree,String customFieldFour,
			String customFieldFive,String customFieldSix, String token, String customFieldSeven,String customFieldEight, final MSWisepadControllerResponseListener callback)
	{
		// Shared worker for the public card sale overloads. The overloads differ only in the flags
		// and optional fields they fill in before calling it.
		synchronized(this)
		{
			try {
				if (SessionState.busy == false) {
					if ((System.currentTimeMillis() - SessionState.timestamp) >= GATEWAY_REQUEST_THRESHOLD_TIME) {
						SessionState.busy = true;
				    	SessionState.timestamp = System.currentTimeMillis();
				    	// The controller is constructed with true as its third argument whatever
				    	// enablePreAuth is. enablePreAuth itself is passed separately to the start
				    	// methods.
				    	CardSaleController cardSaleController = new CardSaleController(this.context,callback,true);
				    	
						// While custom value 2 is empty, the full set of sale options is used.
						// When it is non-empty the sale still starts, but through the reduced call
						// in the else branch.
						if (PreferenceStore.getCustomValue2().length() == 0) {
							if (SessionState.getCardSchemeResult() == MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD ) {
								// For a chip card the chip flag is set unconditionally. startSale
								// is used, and unlike startCardSale it is not given
								// cashBackAmount.
								SessionState.setChip(true);
								cardSaleController.startSale(userName, sessionToken, amount, idno, idtext, TrxDate, currencyCode,
										descriptor, pinRequired,enablePreAuth,baseAmount,tipAmount,isPreauthSale,isSaleWithCashEnabled,cashAmount,
										enableEmiSale,emiTenure,emiType,mobileno,cardholdername,emailid,orderno,merchantname,
										customFieldOne,customFieldTwo,customFieldThree,customFieldFour,customFieldFive,customFieldSix,
										customFieldSeven,customFieldEight,MSWisepadController.networkSource);
								
							} else {
								// Any non-chip scheme result takes startCardSale with the complete
								// argument list, cash-back included.
								cardSaleController.startCardSale(userName, sessionToken, amount, idno, idtext, TrxDate, currencyCode,
										descriptor, pinRequired,enablePreAuth,cashBackAmount,baseAmount,tipAmount,isPreauthSale,isSaleWithCashEnabled,cashAmount,
										enableEmiSale,emiTenure,emiType,mobileno,cardholdername,emailid,orderno,merchantname,
										customFieldOne,customFieldTwo,customFieldThree,customFieldFour,customFieldFive,customFieldSix,
										customFieldSeven,customFieldEight, MSWisepadController.networkSource);
								
							}
							
						} else {
							// Reduced call: the amounts, currency, descriptor and PIN flag are
							// kept. Everything after tipAmount is false or empty: pre-auth, sale
							// with cash, EMI, mobile, cardholder, email, order, merchant and all
							// eight custom fields.
							cardSaleController.startCardSale(userName, sessionToken, amount, idno, idtext, TrxDate, currencyCode,
									descriptor, pinRequired,enablePreAuth,cashBackAmount,baseAmount,tipAmount, 
									false,false,"",false,"","","","","","","","","","","","","","","",MSWisepadController.networkSource);
							
						}
					}else if (mIsMultipelRequestTrxResposeEnable) {
						final Handler handler = new Handler(Looper.getMainLooper());
						final CardSaleResponseData response = new CardSaleResponseData();
						response.setResponseStatus(false);
						response.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20006));
						response.setExceptoinStackTrace("");
						response.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
						response.setErrorNo(105);
						
						SessionState.busy = false;
						SessionState.timestamp = System.currentTimeMillis();
						handler.post(new Runnable() {
							@Override
							public void run() {
							}
						});
					}
				}else if (mIsMultipelRequestTrxResposeEnable) {
					// When the gate is busy, only the timestamp is refreshed; the flag still
					// belongs to the running sale.
					final Handler handler = new Handler(Looper.getMainLooper());
					final CardSaleResponseData response = new CardSaleResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20006));
					response.setExceptoinStackTrace("");
					response.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
					response.setErrorNo(105);
					
					SessionState.timestamp = System.currentTimeMillis();
					handler.post(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
			}catch(ValidationException ee) {
				
				// The four catches mirror processCardSaleOnlineForApps. Each posts a Runnable that
				// broadcasts a null issuer script, clears amount state and then calls the
				// listener.
				final Handler handler = new Handler(Looper.getMainLooper());
					final CardSaleResponseData response = new CardSaleResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(ee.getLocalizedMessage());
					response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					response.setErrorCode(ee.getErrorCode());
					response.setErrorNo(ee.getErrorNo());
					
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
				handler.post(new Runnable() {
					@Override
					public void run() {
						
						broadcastIssuerScript(null);
						SessionState.clearAmountState();
						callback.onReponseData(response);	
					}
				});
			} catch (WisepadException ee) {
			
					final Handler handler = new Handler(Looper.getMainLooper());
					final CardSaleResponseData response = new CardSaleResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(ee.getLocalizedMessage());
					response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					response.setErrorCode(ee.getErrorCode());
					response.setErrorNo(ee.getErrorNo());
					
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
				handler.post(new Runnable() {
					@Override
					public void run() {
						
						broadcastIssuerScript(null);
						SessionState.clearAmountState();
						callback.onReponseData(response);	
					}
				});
				
	        }catch (ResponseException ee) {
				
					final Handler handler = new Handler(Looper.getMainLooper());
					final CardSaleResponseData response = new CardSaleResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(ee.getLocalizedMessage());
					response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					response.setErrorCode(ee.getErrorCode());
					response.setErrorNo(ee.getErrorNo());
					
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
				handler.post(new Runnable() {
					@Override
					public void run() {
						
						broadcastIssuerScript(null);
						SessionState.clearAmountState();
						callback.onReponseData(response);	
					}
				});
				
 	        } catch (Exception e) {
				
				// Generic failure path: reason and stack trace only. Busy is cleared and the
				// timestamp refreshed before the Runnable is posted.
				final Handler handler = new Handler(Looper.getMainLooper());
				final CardSaleResponseData response = new CardSaleResponseData();
				response.setResponseStatus(false);
				response.setResponseFailureReason(e.getLocalizedMessage());
				response.setResponseFailureReason(e.getLocalizedMessage());
				StringWriter stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				response.setExceptoinStackTrace(stackTrace.toString());
	        	
	        	SessionState.busy = false;
	        	SessionState.timestamp = System.currentTimeMillis();
				handler.post(new Runnable() {
					@Override
					public void run() {
						broadcastIssuerScript(null);
						SessionState.clearAmountState();
						callback.onReponseData(response);	
					}
				});
				
			}
		}
		
		
	}
	
	
	/**
	 * This method allows to sale the amount using SALE using either MSR or ICC(EMV) card.
	 * @param userName
	 * @param sessionToken - session token generated when user logs in.
	 * @param idno
	 * @param idtext
	 * @param TrxDate
	 * @param amount
	 * @param currencyCode
	 * @param descriptor
	 * @param pinRequired
	 * @param enablePreAuth
	 * @param cashBackAmount
	 * @param baseAmount
	 * @param tipAmount
	 * @param callback
	 */
	public void processCardSaleOnline(final String userName,final String sessionToken, 
			final String idno, final String idtext,final String TrxDate,final String amount,
			final String currencyCode, final String descriptor, final boolean pinRequired, boolean enablePreAuth, final String cashBackAmount,
			final double baseAmount,final double tipAmount, String cardholdername, String emailid, String orderno, String merchantname, 
			String customFieldOne, String customFieldTwo,String customFieldThree,String customFieldFour,
			String customFieldFive,String customFieldSix,String customFieldSeven,String customFieldEight, 
			final MSWisepadControllerResponseListener callback)
	{
		// Plain sale. The pre-auth, sale-with-cash and EMI flags are false, the cash amount, EMI
		// fields, mobile number and token are empty, and base and tip amounts come from the
		// caller. Gating and error handling happen in startCardSale.
		startCardSale(userName, sessionToken, idno, idtext, TrxDate, amount, currencyCode, descriptor, pinRequired,
				enablePreAuth, cashBackAmount, baseAmount,tipAmount,false,false,"",false,"","","",cardholdername,emailid,orderno,merchantname,
				customFieldOne, customFieldTwo,customFieldThree,customFieldFour,
				customFieldFive,customFieldSix,"",customFieldSeven,customFieldEight, callback);
	}
	
	
	public void processCardSaleOnline(final String userName,final String sessionToken, 
			final String idno, final String idtext,final String TrxDate,final String amount,
			final String currencyCode, final String descriptor, final boolean pinRequired, boolean enablePreAuth, final String cashBackAmount,
			final double baseAmount,final double tipAmount, String mobileno, String cardholdername, String emailid, 
			String orderno, String merchantname, 
			String customFieldOne, String customFieldTwo,String customFieldThree,String customFieldFour,
			String customFieldFive,String customFieldSix,String customFieldSeven,String customFieldEight,
			final MSWisepadControllerResponseListener callback)
	{
		// Same plain sale with the caller's mobile number forwarded in the mobile slot.
		startCardSale(userName, sessionToken, idno, idtext, TrxDate, amount, currencyCode, descriptor, pinRequired,
				enablePreAuth, cashBackAmount, baseAmount,tipAmount,false,false,"",false,"","",mobileno,cardholdername,emailid,orderno,merchantname,
				customFieldOne, customFieldTwo,customFieldThree,customFieldFour,
				customFieldFive,customFieldSix,"",customFieldSeven,customFieldEight, callback);
	}
	
	/**
	 * This method is used to sale the amount using SALE With CASH using either MSR or ICC(EMV) card.
	 * @param userName
	 * @param sessionToken
	 * @param idno
	 * @param idtext
	 * @param amount
	 * @param cashAmount
	 * @param cardholdername
	 * @param orderno
	 * @param merchantname
	 * @param callback
	 */
	public void processSaleWithCashOnline(final String userName, final String sessionToken,
			final String idno, final String idtext,final String TrxDate,final String amount,
			final String currencyCode, final String descriptor, final boolean pinRequired, boolean enablePreAuth, final String cashBackAmount,
			final String cashAmount, String cardholdername, String emailid,
			String orderno, String merchantname, 
			String customFieldOne, String customFieldTwo,String customFieldThree,String customFieldFour,
			String customFieldFive,String customFieldSix,String customFieldSeven,String customFieldEight,final MSWisepadControllerResponseListener callback)
	{
		// Sale with cash. Base and tip amounts are fixed at 0.0, isSaleWithCashEnabled is true and
		// cashAmount is forwarded. The mobile number is empty in this overload.
		startCardSale(userName, sessionToken, idno, idtext, TrxDate, amount, currencyCode, descriptor, pinRequired,
				enablePreAuth, cashBackAmount, 0.0,0.0,false,true,cashAmount,false,"","","",cardholdername,emailid,orderno,merchantname,
				customFieldOne, customFieldTwo,customFieldThree,customFieldFour,
				customFieldFive,customFieldSix,"",customFieldSeven,customFieldEight, callback);
		
	}
	
	public void processSaleWithCashOnline(final String userName, final String sessionToken,
			final String idno, final String idtext,final String TrxDate,final String amount,
			final String currencyCode, final String descriptor, final boolean pinRequired, boolean enablePreAuth, final String cashBackAmount,
			final String cashAmount, String mobileno, String cardholdername, String emailid,
			String orderno, String merchantname, 
			String customFieldOne, String customFieldTwo,String customFieldThree,String customFieldFour,
			String customFieldFive,String customFieldSix,String customFieldSeven,String customFieldEight, final MSWisepadControllerResponseListener callback)
	{
		// Sale with cash that also forwards the mobile number. The other fixed values match the
		// overload above.
		startCardSale(userName, sessionToken, idno, idtext, TrxDate, amount, currencyCode, descriptor, pinRequired,
				enablePreAuth, cashBackAmount, 0.0,0.0,false,true,cashAmount,false,"","",mobileno,cardholdername,emailid,orderno,merchantname,
				customFieldOne, customFieldTwo,customFieldThree,customFieldFour,
				customFieldFive,customFieldSix,"",customFieldSeven,customFieldEight, callback);
		
	}
	
	
	/**
	 * This method is used to pre-authorize the amount using either MSR or ICC (EMV) card.
	 * @param userName
	 * @param sessionToken
	 * @param idno
	 * @param idtext
	 * @param amount
	 * @param cardholdername
	 * @param orderno
	 * @param merchantname
	 * @param callback
	 */
	public void processPreauthSaleOnline(final String userName, final String sessionToken,
			final String idno, final String idtext,final String TrxDate,final String amount,
			final String currencyCode, final String descriptor, final boolean pinRequired, boolean enablePreAuth, final String cashBackAmount,
			String cardholdername, String emailid,
			String orderno, String merchantname, 
			String customFieldOne, String customFieldTwo,String customFieldThree,String customFieldFour,
			String customFieldFive,String customFieldSix,String customFieldSeven,String customFieldEight,
			final MSWisepadControllerResponseListener callback)
	{
		// isPreauthSale is true, with base and tip amounts at 0.0. The caller's enablePreAuth is
		// forwarded separately, so the two flags are independent.
		startCardSale(userName, sessionToken, idno, idtext, TrxDate, amount, currencyCode, descriptor, pinRequired,
				enablePreAuth, cashBackAmount, 0.0,0.0,true,false,"",false,"","","",cardholdername,emailid,orderno,merchantname,
				customFieldOne, customFieldTwo,customFieldThree,customFieldFour,
				customFieldFive,customFieldSix,"",customFieldSeven,customFieldEight, callback);
		
	}
	
	public void processPreauthSaleOnline(final String userName, final String sessionToken,
			final String idno, final String idtext,final String TrxDate,final String amount,
			final String currencyCode, final String descriptor, final boolean pinRequired, boolean enablePreAuth, final String cashBackAmount,
			String mobileno, String cardholdername, String emailid,
			String orderno, String merchantname, 
			String customFieldOne, String customFieldTwo,String customFieldThree,String customFieldFour,
			String customFieldFive,String customFieldSix,String customFieldSeven,String customFieldEight,
			final MSWisepadControllerResponseListener callback)
	{
		// Pre-authorization overload with the mobile number filled in. Otherwise identical to the
		// one above.
		startCardSale(userName, sessionToken, idno, idtext, TrxDate, amount, currencyCode, descriptor, pinRequired,
				enablePreAuth, cashBackAmount, 0.0,0.0,true,false,"",false,"","",mobileno,cardholdername,emailid,orderno,merchantname,
				customFieldOne, customFieldTwo,customFieldThree,customFieldFour,
				customFieldFive,customFieldSix,"",customFieldSeven,customFieldEight, callback);
		
	}
	/**
	 * This method allows emi sale using either MSR/ICC (EMV) card.
	 * @param userName
	 * @param sessionToken
	 * @param idno
	 * @param idtext
	 * @param amount
	 * @param currencyCode
	 * @param descriptor
	 * @param pinRequired
	 * @param enablePreAuth
	 * @param cashBackAmount
	 * @param emiTenure
	 * @param emiType
	 * @param callback
	 */
	
	public void processEMISaleOnline(final String userName,final String sessionToken, 
			final String idno, final String idtext,final String TrxDate,final String amount,
			final String currencyCode, final String descriptor, final boolean pinRequired, boolean enablePreAuth, final String cashBackAmount,final String emiTenure,
			final String emiType, String cardholdername, String emailid, String orderno, String merchantname, 
			String customFieldOne, String customFieldTwo,String customFieldThree,String customFieldFour,
			String customFieldFive,String customFieldSix,String customFieldSeven,String customFieldEight,
			final MSWisepadControllerResponseListener callback)
	{
		// EMI sale. enableEmiSale is true and the caller's tenure and type are forwarded. The
		// mobile number and token are empty, and base and tip amounts are 0.0.
		startCardSale(userName, sessionToken, idno, idtext, TrxDate, amount, currencyCode, descriptor, pinRequired,
				enablePreAuth, cashBackAmount, 0.0,0.0,false,false,"",true,emiTenure,emiType,"", cardholdername, emailid, orderno, merchantname, 
				customFieldOne, customFieldTwo,customFieldThree,customFieldFour,
				customFieldFive,customFieldSix,"",customFieldSeven,customFieldEight, callback);
		
		
	}
	
	public void processEMITokenSaleOnline(final String userName,final String sessionToken, 
			final String idno, final String idtext,final String TrxDate,final String amount,
			final String currencyCode, final String descriptor, final boolean pinRequired, boolean enablePreAuth, final String cashBackAmount,final String emiTenure,
			final String emiType, String cardholdername, String emailid, String orderno, 
			String merchantname, 
			String customFieldOne, String customFieldTwo,String customFieldThree,String customFieldFour,
			String customFieldFive,String customFieldSix,String token,String customFieldSeven,String customFieldEight,
			final MSWisepadControllerResponseListener callback)
	{
		// Same as processEMISaleOnline, but the caller's token is forwarded in the token slot just
		// before customFieldSeven.
		startCardSale(userName, sessionToken, idno, idtext, TrxDate, amount, currencyCode, descriptor, pinRequired,
				enablePreAuth, cashBackAmount, 0.0,0.0,false,false,"",true,emiTenure,emiType,"", cardholdername,
				emailid, orderno, merchantname, 
				customFieldOne, customFieldTwo,customFieldThree,customFieldFour,
				customFieldFive,customFieldSix,token,customFieldSeven,customFieldEight, callback);
	}
	
	public void processEMISaleOnline(final String userName,final String sessionToken, 
			final String idno, final String idtext,final String TrxDate,final String amount,
			final String currencyCode, final String descriptor, final boolean pinRequired, boolean enablePreAuth, final String cashBackAmount,final String emiTenure,
			final String emiType, String mobileno, String cardholdername, String emailid, String orderno, String merchantname, 
			String customFieldOne, String customFieldTwo,String customFieldThree,String customFieldFour,
			String customFieldFive,String customFieldSix,String customFieldSeven,String customFieldEight,
			final MSWisepadControllerResponseListener callback)
	{
		// EMI overload carrying the mobile number; the token slot stays empty.
		startCardSale(userName, sessionToken, idno, idtext, TrxDate, amount, currencyCode, descriptor, pinRequired,
				enablePreAuth, cashBackAmount, 0.0,0.0,false,false,"",true,emiTenure,emiType,mobileno, cardholdername,
				emailid, orderno, merchantname, 
				customFieldOne, customFieldTwo,customFieldThree,customFieldFour,
				customFieldFive,customFieldSix,"",customFieldSeven,customFieldEight, callback);
		
		
	}
	
	/**
	 *  This is used to send the receipt for sale made using EMV/MSR card.
	 * @param userName
	 * @param sessionToken
	 * @param cardsaleResponseData
	 * @param receiptView
	 * @param callback
	 */
	public void processCardSaleReceipt(final String userName,final String sessionToken, CardSaleResponseData cardsaleResponseData,CardSaleReceiptView receiptView, final MSWisepadControllerResponseListener callback)
	{
		// Not gated and claims no busy flag, so receipts can be sent while a sale holds the gate.
		// The catch blocks still clear busy and refresh the timestamp.
		synchronized(this)
		{
			try
			{
				
				CardSaleReceiptRequest request = new CardSaleReceiptRequest(this.context,callback);
		    	// The receipt fields come from the sale response and the signature from the
		    	// receipt view. A null cardsaleResponseData or receiptView raises a
		    	// NullPointerException, which the generic catch reports to the listener.
		    	request.sendReceipt(userName, sessionToken, cardsaleResponseData.getLast4Digits(), 
		    			cardsaleResponseData.getTrxAmount(), cardsaleResponseData.getStandId(),
		    			cardsaleResponseData.getTVR(), cardsaleResponseData.getTSI(),
		    			cardsaleResponseData.getCertif(), cardsaleResponseData.isPin(),
		    			receiptView.getCardSaleSignatureData(),
		    			MSWisepadController.networkSource);
		    			
	        } catch (ResponseException ee) {
	        	
					// The failure response carries only a reason and a stack trace, with no error
					// code or number.
					final Handler handler = new Handler(Looper.getMainLooper());
					final CardSaleReceiptResponseData response = new CardSaleReceiptResponseData();
		        	response.setResponseStatus(false);
		        	
		        	SessionState.busy = false;
		        	SessionState.timestamp = System.currentTimeMillis();
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final CardSaleReceiptResponseData response = new CardSaleReceiptResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(e.getLocalizedMessage());
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	public void processCardSaleReceiptForApps(final String userName,final String sessionToken,  String idText, String orderNumber, CardSaleReceiptView receiptView,boolean emailEnabled, final MSWisepadControllerResponseListener callback)
	{
		// Not gated, like processCardSaleReceipt.
		synchronized(this)
		{
			try
			{
				
				CardSaleReceiptRequest request = new CardSaleReceiptRequest(this.context,callback);
		    	// Sends an empty string, the order number and the email flag instead of card
		    	// fields from a sale response, followed by the signature data and network source.
		    	request.sendReceipt(userName, sessionToken, "", 
		    			orderNumber,emailEnabled,
		    			receiptView.getCardSaleSignatureData(),
		    			MSWisepadController.networkSource);
		    			
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final CardSaleReceiptResponseData response = new CardSaleReceiptResponseData();
		        	response.setResponseStatus(false);
		        	
		        	SessionState.busy = false;
		        	SessionState.timestamp = System.currentTimeMillis();
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final CardSaleReceiptResponseData response = new CardSaleReceiptResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(e.getLocalizedMessage());
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	/**
	 * Starts Cash Sale Or Bank Sale
	 * @param userName
	 * @param sessionToken
	 * @param idno
	 * @param idtext
	 * @param TrxDate
	 * @param amount
	 * @param currencyCode
	 * @param isBankSaleEnabled
	 * @param bankCodeName
	 * @param bankChequeNo
	 * @param cashbackAmount
	 * @param addrNo
	 * @param addrNo1
	 * @param addrNo2
	 * @param addrNo3
	 * @param email_address
	 * @param mobileno
	 * @param callback
	 */
	private void startCashOrBankSale(final String userName,final String sessionToken, 
			final String idno,final String idtext,final String TrxDate,final String amount,
			final String currencyCode, final boolean isBankSaleEnabled
			,String bankCodeName,String bankChequeNo,String cashbackAmount,final String addrNo,final String addrNo1,final String addrNo2,final String addrNo3,
			final String email_address,final String mobileno,final String customFieldOne,final String customFieldTwo,final String customFieldThree,
			final String customFieldFour,final String customFieldFive,final String customFieldSix, final MSWisepadControllerResponseListener callback)
	{
		
		// Shared worker for the cash and bank sale overloads, using the same gate as the card and
		// login paths.
		synchronized(this)
		{
			try {
				
				if (SessionState.busy == false) {
					
					if ((System.currentTimeMillis() - SessionState.timestamp) >= GATEWAY_REQUEST_THRESHOLD_TIME) {
						// Busy and timestamp are claimed before CashSaleRequest is built, so
						// failures in either branch are released by the catches below.
						SessionState.busy = true;
				    	SessionState.timestamp = System.currentTimeMillis();
					
						// The flag picks the CashSaleRequest overload. Cash sales send the
						// cash-back amount alone; bank sales also send the bank code name and
						// cheque number before it.
						if (isBankSaleEnabled == false) {
					    	CashSaleRequest request = new CashSaleRequest(this.context,callback);
					    	request.sendCashSale(userName, sessionToken,idtext, TrxDate, amount, idno, currencyCode,
					    			cashbackAmount,
					    			addrNo, addrNo1, addrNo2, addrNo3,
									 email_address,mobileno,customFieldOne,customFieldTwo,customFieldThree,
									 customFieldFour,customFieldFive,customFieldSix, 
					    			MSWisepadController.networkSource);
					    			
						} else {
							CashSaleRequest request = new CashSaleRequest(this.context,callback);
					    	// Address lines, email, mobile and six custom fields follow in the
					    	// same order in both branches.
					    	request.sendCashSale(userName, sessionToken,idtext, TrxDate, amount, idno, currencyCode,
					    			bankCodeName,bankChequeNo,cashbackAmount,addrNo, addrNo1, addrNo2, addrNo3,
									 email_address,mobileno,customFieldOne,customFieldTwo,customFieldThree,
									 customFieldFour,customFieldFive,customFieldSix, 
					    			MSWisepadController.networkSource);
						}
					}else if (mIsMultipelRequestTrxResposeEnable) {
						final Handler handler = new Handler(Looper.getMainLooper());
						final CashSaleResponseData response = new CashSaleResponseData();
						response.setResponseStatus(false);
						// Rejections here use a literal reason string and set no error code or
						// number. The login and card paths look theirs up through SdkUtils
						// instead.
						response.setResponseFailureReason("Multiple request exceeds...");
						response.setExceptoinStackTrace("");
						
						SessionState.busy = false;
						SessionState.timestamp = System.currentTimeMillis();
						handler.post(new Runnable() {
							@Override
							public void run() {
							}
						});
					}
				 
				}else if (mIsMultipelRequestTrxResposeEnable) {
					final Handler handler = new Handler(Looper.getMainLooper());
					final CashSaleResponseData response = new CashSaleResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason("Multiple request exceeds...");
					response.setExceptoinStackTrace("");
					
					// Busy rejection: only the timestamp is refreshed, so the flag stays with the
					// sale in progress.
					SessionState.timestamp = System.currentTimeMillis();
					handler.post(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
				
			} catch (ResponseException ee) {
				// Only ResponseException and generic exceptions are mapped on the cash and bank
				// path. Both release the gate and refresh the timestamp.
				final Handler handler = new Handler(Looper.getMainLooper());
				final CashSaleResponseData response = new CashSaleResponseData();
	        	response.setResponseStatus(false);
	        	response.setResponseFailureReason(ee.getLocalizedMessage());
	        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
	        	
	        	SessionState.busy = false;
	        	SessionState.timestamp = System.currentTimeMillis();
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
				
	 	    } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final CashSaleResponseData response = new CashSaleResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(e.getLocalizedMessage());
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			}
		
		
		
	}
	/**
	 * This method is used to generate Cash Sale.
	 * @param userName
	 * @param sessionToken
	 * @param idno
	 * @param idtext
	 * @param TrxDate
	 * @param amount
	 * @param currencyCode
	 * @param callback
	 */
	public void processCashSaleOnline(final String userName,final String sessionToken, 
			final String idno, final String idtext, final String TrxDate, final String amount,
			final String currencyCode,
			final String addrNo,final String addrNo1,
			final String addrNo2,final String addrNo3,final String email_address,final String mobileno,final String customFieldOne,
			final String customFieldTwo,final String customFieldThree,final String customFieldFour,
			final String customFieldFive,final String customFieldSix, final MSWisepadControllerResponseListener callback)
	{
		// Cash sale without cash-back: the bank flag is false, and the bank code, cheque number
		// and cash-back are all empty.
		startCashOrBankSale(userName, sessionToken, idno, idtext, TrxDate,
		amount, currencyCode, false, "", "", "",addrNo,addrNo1,addrNo2,addrNo3,email_address,mobileno,customFieldOne,customFieldTwo,customFieldThree,
		customFieldFour,customFieldFive,customFieldSix,callback);
		
	}
	
	public void processCashSaleOnline(final String userName,final String sessionToken, 
			final String idno, final String idtext, final String TrxDate, final String amount,
			final String currencyCode,
			String cashbackAmount,final String addrNo,final String addrNo1,
			final String addrNo2,final String addrNo3,final String email_address,final String mobileno,final String customFieldOne,
			final String customFieldTwo,final String customFieldThree,final String customFieldFour,
			final String customFieldFive,final String customFieldSix, 
			final MSWisepadControllerResponseListener callback)
	{
		// Cash sale that forwards the caller's cash-back amount; the bank fields stay empty.
		startCashOrBankSale(userName, sessionToken, idno, idtext, TrxDate,
		amount, currencyCode, false, "", "", cashbackAmount,addrNo,addrNo1,addrNo2,addrNo3,email_address,mobileno,customFieldOne,customFieldTwo,customFieldThree,
		customFieldFour,customFieldFive,customFieldSix,callback);
		
	}
	/**
	 * This method is used to initiate bank sale.
	 * @param userName
	 * @param sessionToken
	 * @param idno
	 * @param idtext
	 * @param TrxDate
	 * @param amount
	 * @param currencyCode
	 * @param bankCodeName
	 * @param bankChequeNo
	 * @param callback
	 */
	public void processBankSaleOnline(final String userName,final String sessionToken, 
			final String idno, final String idtext, final String TrxDate, final String amount,
			final String currencyCode,String bankCodeName,String bankChequeNo,final String addrNo,final String addrNo1,
			final String addrNo2,final String addrNo3,final String email_address,final String mobileno,final String customFieldOne,
			final String customFieldTwo,final String customFieldThree,final String customFieldFour,
			final String customFieldFive,final String customFieldSix, final MSWisepadControllerResponseListener callback)
	{
		// Bank sale: the flag is true with the caller's bank code name and cheque number;
		// cash-back is empty.
		startCashOrBankSale(userName, sessionToken, idno, idtext, TrxDate,
		amount, currencyCode, true, bankCodeName, bankChequeNo, "",addrNo,addrNo1,addrNo2,addrNo3,email_address,mobileno,customFieldOne,customFieldTwo,customFieldThree,
		customFieldFour,customFieldFive,customFieldSix,callback);
		
	}
	
	public void processBankSaleOnline(final String userName,final String sessionToken, 
			final String idno, final String idtext, final String TrxDate, final String amount,
			final String currencyCode,String bankCodeName,String bankChequeNo,String cashbackAmount,final String addrNo,final String addrNo1,
			final String addrNo2,final String addrNo3,final String email_address,final String mobileno,final String customFieldOne,
			final String customFieldTwo,final String customFieldThree,final String customFieldFour,
			final String customFieldFive,final String customFieldSix, 
			final MSWisepadControllerResponseListener callback)
	{
		// Bank sale that also forwards a cash-back amount.
		startCashOrBankSale(userName, sessionToken, idno, idtext, TrxDate,
		amount, currencyCode, true, bankCodeName, bankChequeNo, cashbackAmount,addrNo,addrNo1,addrNo2,addrNo3,email_address,mobileno,customFieldOne,customFieldTwo,customFieldThree,
		customFieldFour,customFieldFive,customFieldSix,callback);
		
	}
	/**
	 * This method is used to initiate Cash Sale.
	 * @param userName
	 * @param sessionToken
	 * @param amount
	 * @param currencyCode
	 * @param callback
	 */
	public void processCashSaleOnlineForApps(final String userName,final String sessionToken, final String amount,
			final String currencyCode, final MSWisepadControllerResponseListener callback)
	{
		// Reduced cash sale carrying only amount and currency. It shares the gate with the card
		// and login paths, so a cash sale within 2,000 ms of a login is turned away.
		synchronized(this)
		{
			try {
				
				if (SessionState.busy == false) {
					
					if ((System.currentTimeMillis() - SessionState.timestamp) >= GATEWAY_REQUEST_THRESHOLD_TIME) {
						SessionState.busy = true;
				    	SessionState.timestamp = System.currentTimeMillis();
				    	CashSaleRequest request = new CashSaleRequest(this.context,callback);
				    	// The short CashSaleRequest overload is used: no invoice, address, contact
				    	// or custom fields are sent.
				    	request.sendCashSale(userName, sessionToken,amount, currencyCode,MSWisepadController.networkSource);
						
					}else if (mIsMultipelRequestTrxResposeEnable) {
						final Handler handler = new Handler(Looper.getMainLooper());
						final CashSaleResponseData response = new CashSaleResponseData();
						response.setResponseStatus(false);
						response.setResponseFailureReason("Multiple request exceeds...");
						response.setExceptoinStackTrace("");
						
						SessionState.busy = false;
						SessionState.timestamp = System.currentTimeMillis();
						handler.post(new Runnable() {
							@Override
							public void run() {
							}
						});
					}
				 
				}else if (mIsMultipelRequestTrxResposeEnable) {
					final Handler handler = new Handler(Looper.getMainLooper());
					final CashSaleResponseData response = new CashSaleResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason("Multiple request exceeds...");
					response.setExceptoinStackTrace("");
					
					SessionState.timestamp = System.currentTimeMillis();
					handler.post(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
				
			} catch (ResponseException ee) {
				// The gate is released on failure so a retried sale can proceed once the 2,000 ms
				// gap has passed.
				final Handler handler = new Handler(Looper.getMainLooper());
				final CashSaleResponseData response = new CashSaleResponseData();
	        	response.setResponseStatus(false);
	        	response.setResponseFailureReason(ee.getLocalizedMessage());
	        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
	        	
	        	SessionState.busy = false;
	        	SessionState.timestamp = System.currentTimeMillis();
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
				
	 	    } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final CashSaleResponseData response = new CashSaleResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(e.getLocalizedMessage());
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			}
		
		
		
	}
	
	/**
	 * Gated like the other sale entry points. Busy is claimed before CashSaleRequest is built, so
	 * a constructor failure is released by the catches.
	 */
	public void processBankSaleOnlineForApps(final String userName,final String sessionToken, final String amount,
			final String currencyCode, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try {
				
				if (SessionState.busy == false) {
					
					if ((System.currentTimeMillis() - SessionState.timestamp) >= GATEWAY_REQUEST_THRESHOLD_TIME) {
						SessionState.busy = true;
				    	SessionState.timestamp = System.currentTimeMillis();
				    	
				    	CashSaleRequest request = new CashSaleRequest(this.context,callback);
				    	// Amount and currency are the only sale fields sent, through the same
				    	// short CashSaleRequest overload as processCashSaleOnlineForApps.
				    	request.sendCashSale(userName, sessionToken,amount, currencyCode,MSWisepadController.networkSource);
				    	
						
					}else if (mIsMultipelRequestTrxResposeEnable) {
						final Handler handler = new Handler(Looper.getMainLooper());
						final CashSaleResponseData response = new CashSaleResponseData();
						response.setResponseStatus(false);
						response.setResponseFailureReason("Multiple request exceeds...");
						response.setExceptoinStackTrace("");
						
						SessionState.busy = false;
						SessionState.timestamp = System.currentTimeMillis();
						handler.post(new Runnable() {
							@Override
							public void run() {
							}
						});
					}
				 
				}else if (mIsMultipelRequestTrxResposeEnable) {
					final Handler handler = new Handler(Looper.getMainLooper());
					final CashSaleResponseData response = new CashSaleResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason("Multiple request exceeds...");
					response.setExceptoinStackTrace("");
					
					SessionState.timestamp = System.currentTimeMillis();
					handler.post(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
				
			} catch (ResponseException ee) {
				final Handler handler = new Handler(Looper.getMainLooper());
				final CashSaleResponseData response = new CashSaleResponseData();
	        	response.setResponseStatus(false);
	        	response.setResponseFailureReason(ee.getLocalizedMessage());
	        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
	        	
	        	SessionState.busy = false;
	        	SessionState.timestamp = System.currentTimeMillis();
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
				
	 	    } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final CashSaleResponseData response = new CashSaleResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(e.getLocalizedMessage());
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			}
		
		
		
	}
	/**
	 * This method is used to send cash sale receipt.
	 * @param userName
	 * @param sessionToken
	 * @param cashSaleResponseData 
	 * @param cashsalesignature
	 * @param callback
	 */
	public void processCashSaleReceipt(final String userName,final String sessionToken, CashSaleResponseData cashSaleResponseData,CashSaleReceiptView cashsalesignature, final MSWisepadControllerResponseListener callback)
	{
		// Not gated. Both catch blocks clear busy and refresh the timestamp.
		synchronized(this)
		{
			try
			{
				
				com.mivanor.wisepad.sdk.manager.transaction2.CashSaleReceiptRequest request = new com.mivanor.wisepad.sdk.manager.transaction2.CashSaleReceiptRequest(this.context,callback);
		    	// Sends the invoice and voucher numbers from the cash sale response together with
		    	// the signature data from the view. A null argument surfaces through the generic
		    	// catch.
		    	request.sendReceipt(userName, sessionToken,
		    			cashSaleResponseData.getInvoiceNo(), cashSaleResponseData.getVoucherNo(), 
		    			cashsalesignature.getCashSaleSignatureData(),
		    			MSWisepadController.networkSource);
		    	
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final CashSaleReceiptResponseData response = new CashSaleReceiptResponseData();
		        	response.setResponseStatus(false);
		        	
		        	SessionState.busy = false;
		        	SessionState.timestamp = System.currentTimeMillis();
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final CashSaleReceiptResponseData response = new CashSaleReceiptResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(e.getLocalizedMessage());
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	/**
	 * This method is used to get the last transaction details.
	 * @param userName
	 * @param sessionToken
	 * @param terminalId
	 * @param callback 
	 */
	public void getLastTransactionDetails(final String userName,final String sessionToken, String terminalId, final MSWisepadControllerResponseListener callback)
	{
		// Not gated. The catches clear busy but leave the timestamp alone, so the 2,000 ms gap
		// still counts from whichever gated request last set it.
		synchronized(this)
		{
			try
			{
				
				AppTrxSender request = new AppTrxSender(this.context,callback);
		    	// terminalId is forwarded to requestLastTransaction. The overload below omits it.
		    	request.requestLastTransaction(userName, sessionToken,terminalId,MSWisepadController.networkSource);
		    			
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final LastTransactionResponseData response = new LastTransactionResponseData();
		        	response.setResponseStatus(false);
		        	
		        	SessionState.busy = false;
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final LastTransactionResponseData response = new LastTransactionResponseData();
					response.setResponseStatus(false);
					SessionState.busy = false;
					response.setResponseFailureReason(e.getLocalizedMessage());
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	/**
	 * Unlike the terminal-id overload, neither catch here touches SessionState, so a failure
	 * leaves the busy flag and timestamp as they were.
	 */
	public void getLastTransactionDetails(final String userName,final String sessionToken, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				
				AppTrxSender request = new AppTrxSender(this.context,callback);
		    	request.requestLastTransaction(userName, sessionToken,MSWisepadController.networkSource);
		    			
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final LastTransactionResponseData response = new LastTransactionResponseData();
		        	response.setResponseStatus(false);
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final LastTransactionResponseData response = new LastTransactionResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(e.getLocalizedMessage());
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	
	/**
	 * This method is used to get EMI Trx Details.
	 * @param userName
	 * @param sessionToken
	 * @param invoiceNumber
	 * @param referenceNo
	 * @param callback
	 */
	public void getEMISaleTrxDetails(final String userName,final String sessionToken, String invoiceNumber,String referenceNo, final MSWisepadControllerResponseListener callback)
	{
		// Not gated. Failures clear busy without refreshing the timestamp.
		synchronized(this)
		{
			try
			{
				
				EmiTrxDetailRequest request = new EmiTrxDetailRequest(this.context,callback);
				// The invoice number and reference number together identify the EMI transaction;
				// the network source is forwarded.
				request.requestDetails(userName, sessionToken, invoiceNumber, referenceNo,MSWisepadController.networkSource);
		    			
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final EMITransactionDetailsResponseData response = new EMITransactionDetailsResponseData();
		        	response.setResponseStatus(false);
		        	
		        	SessionState.busy = false;
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final EMITransactionDetailsResponseData response = new EMITransactionDetailsResponseData();
					response.setResponseStatus(false);
					SessionState.busy = false;
					response.setResponseFailureReason(e.getLocalizedMessage());
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	public void getCardSaleTrxDetails(final String userName,final String sessionToken, String invoiceNumber,String referenceNo, String rrnNumber, String authNumber,  final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				
				TransactionDetailRequest request = new TransactionDetailRequest(this.context,callback);
				// Requests details in TRX_VOID mode with both RRN and auth number. The next
				// overload sends an empty auth number.
				request.requestDetails(userName, sessionToken, invoiceNumber, referenceNo,rrnNumber,authNumber,MSWisepadController.networkSource,TransactionDetailRequest.Mode.TRX_VOID);
		    			
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final TransactionDetailsResponseData response = new TransactionDetailsResponseData();
		        	response.setResponseStatus(false);
		        	
		        	// Busy is cleared but the timestamp kept, as in the other detail lookups.
		        	SessionState.busy = false;
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final TransactionDetailsResponseData response = new TransactionDetailsResponseData();
					response.setResponseStatus(false);
					SessionState.busy = false;
					response.setResponseFailureReason(e.getLocalizedMessage());
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	public void getCardSaleTrxDetails(final String userName,final String sessionToken, String invoiceNumber,String referenceNo, String rrnNumber, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				
				TransactionDetailRequest request = new TransactionDetailRequest(this.context,callback);
				// Same lookup as above with an empty string in the auth-number position.
				request.requestDetails(userName, sessionToken, invoiceNumber, referenceNo,rrnNumber,"",MSWisepadController.networkSource,TransactionDetailRequest.Mode.TRX_VOID);
		    	
			} catch (ResponseException ee) {
	        	
				final Handler handler = new Handler(Looper.getMainLooper());
				final TransactionDetailsResponseData response = new TransactionDetailsResponseData();
	        	response.setResponseStatus(false);
	        	
	        	SessionState.busy = false;
	        	response.setResponseFailureReason(ee.getLocalizedMessage());
	        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
				
 	        } catch (Exception e) {
				e.printStackTrace();
				final Handler handler = new Handler(Looper.getMainLooper());
				final TransactionDetailsResponseData response = new TransactionDetailsResponseData();
				response.setResponseStatus(false);
				SessionState.busy = false;
				response.setResponseFailureReason(e.getLocalizedMessage());
				StringWriter stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				response.setExceptoinStackTrace(stackTrace.toString());
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
			}
		
		}
	}
	
	public void getCardSaleTrxDetailsForOTP(final String userName,final String sessionToken, String invoiceNumber,String referenceNo, String rrnNumber, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				
				TransactionDetailRequest request = new TransactionDetailRequest(this.context,callback);
				// Uses requestDetailsWithOtp instead of requestDetails, still in TRX_VOID mode and
				// with an empty auth number.
				request.requestDetailsWithOtp(userName, sessionToken, invoiceNumber, referenceNo,rrnNumber,"",MSWisepadController.networkSource,TransactionDetailRequest.Mode.TRX_VOID);
		    			
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final TransactionDetailsResponseData response = new TransactionDetailsResponseData();
		        	response.setResponseStatus(false);
		        	
		        	SessionState.busy = false;
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final TransactionDetailsResponseData response = new TransactionDetailsResponseData();
					response.setResponseStatus(false);
					SessionState.busy = false;
					response.setResponseFailureReason(e.getLocalizedMessage());
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	/**
	 * This method is used to get the Card Scheme.
	 * @param userName
	 * @param sessionToken
	 * @param cardNumber
	 * @param callback
	 */
	public void getCardScheme(final String userName,final String sessionToken, final String cardNumber, final MSWisepadControllerResponseListener callback)
	{
		// Claims busy and refreshes the timestamp without the gate check, like changePassword.
		synchronized(this)
		{
			try
			{
				SessionState.busy = true;
				SessionState.timestamp = System.currentTimeMillis();
		    	CardTypeRequest request = new CardTypeRequest(this.context,callback);
		    	// CardTypeRequest is given the card number but not the network source.
		    	request.requestCardType(userName, sessionToken, cardNumber);
		    			
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final CardTypeResponseData response = new CardTypeResponseData();
		        	response.setResponseStatus(false);
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
		        	// Failure releases busy and refreshes the timestamp, so a gated sale started
		        	// right after still waits 2,000 ms.
		        	SessionState.busy = false;
		        	SessionState.timestamp = System.currentTimeMillis();
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final CardTypeResponseData response = new CardTypeResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(e.getLocalizedMessage());
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	
	/**
	 * This method is used to initiate Void Transaction.
	 * @param userName
	 * @param sessionToken
	 * @param callback
	 */
	public void initiateVoidTransactionWithOTP(final String userName,final String sessionToken, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				
				VoidOtpInitRequest request = new VoidOtpInitRequest(this.context,callback);
				// Only the user name and session token are sent; no transaction identifiers or
				// network source.
				request.initiate(userName, sessionToken);
		    			
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final OTPResponseData response = new OTPResponseData();
		        	response.setResponseStatus(false);
		        	
		        	// Failures clear busy without refreshing the timestamp.
		        	SessionState.busy = false;
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final OTPResponseData response = new OTPResponseData();
					response.setResponseStatus(false);
					SessionState.busy = false;
					response.setResponseFailureReason(e.getLocalizedMessage());
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	/**
	 * This is used to make void request for the transaction.
	 * @param userName
	 * @param sessionToken
	 * @param invoiceNumber
	 * @param referenceNo
	 * @param rrnNumber
	 * @param authNumber
	 * @param amount
	 * @param currencyCode
	 * @param callback
	 */
	public void processVoidTransaction(final String userName,final String sessionToken, String invoiceNumber,String referenceNo, String rrnNumber,String authNumber,String amount, String currencyCode,  final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				RequestTask request = new RequestTask(this.context,callback);
				// Argument order matters: amount is seventh, an empty string eighth and the
				// currency code ninth, with type TRX_VOID. processPreauthVoidTransaction swaps the
				// eighth and ninth positions.
				request.execute(userName, sessionToken, invoiceNumber, referenceNo,rrnNumber,authNumber,amount,"",currencyCode,MSWisepadController.networkSource,RequestTask.Type.TRX_VOID);
				
	        } catch (ResponseException ee) {
	        	
					// A ResponseException yields a VoidTransactionResponseData, but the generic
					// catch below yields a TransactionDetailsResponseData, so the listener must
					// handle both types for this call.
					final Handler handler = new Handler(Looper.getMainLooper());
					final VoidTransactionResponseData response = new VoidTransactionResponseData();
		        	response.setResponseStatus(false);
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
		        	SessionState.busy = false;
		        	SessionState.timestamp = System.currentTimeMillis();
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final TransactionDetailsResponseData response = new TransactionDetailsResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(e.getLocalizedMessage());
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	/* Void Transaction with OTP */
	public void processVoidTransactionWithOTP(final String userName,final String sessionToken, String invoiceNumber,String referenceNo, String rrnNumber,String authNumber,String amount, String currencyCode,  String otp, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				VoidOtpRequest request = new VoidOtpRequest(this.context,callback);
				// Same positions as processVoidTransaction, with the OTP inserted after the
				// currency code and before the network source.
				request.execute(userName, sessionToken, invoiceNumber, referenceNo,rrnNumber,authNumber,amount,"",currencyCode,otp,MSWisepadController.networkSource,VoidOtpRequest.Type.TRX_VOID);
				
	        } catch (ResponseException ee) {
	        	
					// The response types per catch match processVoidTransaction: void data for
					// ResponseException, transaction details for other exceptions.
					final Handler handler = new Handler(Looper.getMainLooper());
					final VoidTransactionResponseData response = new VoidTransactionResponseData();
		        	response.setResponseStatus(false);
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
		        	SessionState.busy = false;
		        	SessionState.timestamp = System.currentTimeMillis();
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final TransactionDetailsResponseData response = new TransactionDetailsResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(e.getLocalizedMessage());
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	
	/**
	 * Deprecated overload without a currency code: the eighth and ninth positions are both empty
	 * strings.
	 */
	@Deprecated
	public void processVoidTransaction(final String userName,final String sessionToken, String invoiceNumber,String referenceNo, String rrnNumber,String authNumber,String amount, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				RequestTask request = new RequestTask(this.context,callback);
				request.execute(userName, sessionToken, invoiceNumber, referenceNo,rrnNumber,authNumber,amount,"","",MSWisepadController.networkSource,RequestTask.Type.TRX_VOID);
				
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final VoidTransactionResponseData response = new VoidTransactionResponseData();
		        	response.setResponseStatus(false);
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
		        	SessionState.busy = false;
		        	SessionState.timestamp = System.currentTimeMillis();
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final TransactionDetailsResponseData response = new TransactionDetailsResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(e.getLocalizedMessage());
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
		
	public void getPreauthSaleTrxDetails(final String userName,final String sessionToken, String invoiceNumber,String referenceNo, String rrnNumber,  final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				
				PreauthTrxDetailRequest request = new PreauthTrxDetailRequest(this.context,callback);
				// Pre-auth details are looked up by invoice, reference and RRN; no auth number is
				// sent.
				request.requestDetails(userName, sessionToken, invoiceNumber, referenceNo,rrnNumber,MSWisepadController.networkSource);
		    			
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final PreauthTransactionDetailsResponsedata response = new PreauthTransactionDetailsResponsedata();
		        	response.setResponseStatus(false);
		        	
		        	SessionState.busy = false;
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final PreauthTransactionDetailsResponsedata response = new PreauthTransactionDetailsResponsedata();
					response.setResponseStatus(false);
					SessionState.busy = false;
					response.setResponseFailureReason(e.getLocalizedMessage());
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	public void processPreauthVoidTransaction(final String userName,final String sessionToken, String invoiceNumber,String referenceNo, String rrnNumber, String authNumber, String amount,String currencyCode, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				RequestTask request = new RequestTask(this.context,callback);
				// Pre-auth void passes currencyCode in the eighth position and an empty string in
				// the ninth, the reverse of processVoidTransaction, with type TRX_PREAUTH.
				request.execute(userName, sessionToken, invoiceNumber, referenceNo,rrnNumber,authNumber,amount,currencyCode,"",MSWisepadController.networkSource,RequestTask.Type.TRX_PREAUTH);
				
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final VoidTransactionResponseData response = new VoidTransactionResponseData();
		        	response.setResponseStatus(false);
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
		        	SessionState.busy = false;
		        	SessionState.timestamp = System.currentTimeMillis();
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final TransactionDetailsResponseData response = new TransactionDetailsResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(e.getLocalizedMessage());
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	/**
	 * This is used to get Cash Sale Transaction Details.
	 * @param userName
	 * @param sessionToken
	 * @param invoiceNo
	 * @param referenceNo
	 * @param rrnNumber
	 * @param callback
	 */
	public void getCashSaleTrxDetails(final String userName,final String sessionToken, String invoiceNo,String referenceNo, String rrnNumber,	
			final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				
				com.mivanor.wisepad.sdk.manager.transaction2.CashSaleTrxDetailRequest request = new com.mivanor.wisepad.sdk.manager.transaction2.CashSaleTrxDetailRequest(this.context,callback);
		    	// The empty fifth argument and the true sixth argument are fixed by this method;
		    	// the RRN follows them.
		    	request.requestDetails(userName, sessionToken, invoiceNo, referenceNo,"",true,rrnNumber,MSWisepadController.networkSource);
		    			
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final CashSaleTrxDetailsResponseData response = new CashSaleTrxDetailsResponseData();
		        	response.setResponseStatus(false);
		        	
		        	SessionState.busy = false;
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final CashSaleTrxDetailsResponseData response = new CashSaleTrxDetailsResponseData();
					response.setResponseStatus(false);
					SessionState.busy = false;
					response.setResponseFailureReason(e.getLocalizedMessage());
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	
	public void processCashVoidTransaction(final String userName,final String sessionToken, String invoiceNo,String referenceNo, String rrnNumber,	
			final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				com.mivanor.wisepad.sdk.manager.transaction2.CashVoidRequest request = new com.mivanor.wisepad.sdk.manager.transaction2.CashVoidRequest(this.context,callback);
		    	// Cash void is sent by invoice, reference and RRN through the transaction2
		    	// CashVoidRequest; no amount or currency is passed.
		    	request.requestVoid(userName, sessionToken, invoiceNo, referenceNo,rrnNumber,MSWisepadController.networkSource);
		    			
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final VoidTransactionResponseData response = new VoidTransactionResponseData();
		        	response.setResponseStatus(false);
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
		        	SessionState.busy = false;
		        	SessionState.timestamp = System.currentTimeMillis();
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final TransactionDetailsResponseData response = new TransactionDetailsResponseData();
					response.setResponseStatus(false);
					response.setResponseFailureReason(e.getLocalizedMessage());
					SessionState.busy = false;
					SessionState.timestamp = System.currentTimeMillis();
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	/**
	 * This is used to get the month history details.
	 * @param userName
	 * @param sessionToken
	 * @param saleType
	 * @param callback
	 */
	public void getMonthHistoryDetails(final String userName,final String sessionToken, Enum saleType,	
			final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				// Maps the sale type to the code sent to the gateway. A null or non-SaleType enum
				// matches no branch and keeps the default "C", the same code as card. Example:
				// SaleType.bank becomes "Cheque" and takes the cash/bank branch below.
				String idsale = "C";
				if (saleType == SaleType.card) {
					idsale = "C";
				}else if (saleType == SaleType.cash) {
					idsale = "Cash";
				}else if (saleType == SaleType.bank) {
					idsale = "Cheque";
				} else if (saleType == SaleType.qrsale) {
					idsale = "M";
				}else if (saleType == SaleType.linksale) {
					idsale = "I";
				}
				
				// Cash and bank history go to CashBankMonthlyHistoryRequest; card, QR, link and
				// unmatched types go to MonthlyHistoryRequest.
				if ((saleType == SaleType.cash) || (saleType == SaleType.bank)) {
					com.mivanor.wisepad.sdk.manager.history.CashBankMonthlyHistoryRequest request = 
							new com.mivanor.wisepad.sdk.manager.history.CashBankMonthlyHistoryRequest(this.context,callback);
					request.requestMonthlyHistory(userName, sessionToken, idsale, MSWisepadController.networkSource);
				}else {
					com.mivanor.wisepad.sdk.manager.history.MonthlyHistoryRequest request = 
							new com.mivanor.wisepad.sdk.manager.history.MonthlyHistoryRequest(this.context,callback);
					request.requestMonthlyHistory(userName, sessionToken, idsale, MSWisepadController.networkSource);
				}
				
		    	
	        } catch (Exception e) {
				// A single catch handles every exception. It stores getMessage where other methods
				// store a full stack trace, and it clears busy without refreshing the timestamp.
				final Handler handler = new Handler(Looper.getMainLooper());
				final HistoryResponseData response = new HistoryResponseData();
				response.setResponseStatus(false);
				SessionState.busy = false;
				response.setResponseFailureReason(e.getLocalizedMessage());
				response.setExceptoinStackTrace(e.getMessage());
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
			}
		}
		
	}
	
	
	/**
	 * This is used to get the day history details.
	 * @param userName
	 * @param sessionToken
	 * @param saleType
	 * @param searchDate
	 * @param callback
	 */
	public void getDayHistoryDetails(final String userName,final String sessionToken, Enum saleType,String searchDate,
			final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				// Same sale-type mapping as getMonthHistoryDetails, including the "C" default for
				// unmatched values.
				String idsale = "C";
				if (saleType == SaleType.card) {
					idsale = "C";
				}else if (saleType == SaleType.cash) {
					idsale = "Cash";
				}else if (saleType == SaleType.bank) {
					idsale = "Cheque";
				} else if (saleType == SaleType.qrsale) {
					idsale = "M";
				}else if (saleType == SaleType.linksale) {
					idsale = "I";
				}
				
				// Cash and bank day history use MonthlyHistoryRequest2 with the search date; the
				// other types use DailyHistoryRequest.
				if ((saleType == SaleType.cash) || (saleType == SaleType.bank)) {
					com.mivanor.wisepad.sdk.manager.history.MonthlyHistoryRequest2 request = 
							new com.mivanor.wisepad.sdk.manager.history.MonthlyHistoryRequest2(this.context,callback);
					request.requestMonthlyHistory(userName, sessionToken, idsale, searchDate,MSWisepadController.networkSource);
				}else {
					com.mivanor.wisepad.sdk.manager.history.DailyHistoryRequest request = 
							new com.mivanor.wisepad.sdk.manager.history.DailyHistoryRequest(this.context,callback);
					request.requestDailyHistory(userName, sessionToken, idsale, searchDate,MSWisepadController.networkSource);
				}
				
		    	
	        } catch (Exception e) {
				// Like the monthly lookup, failures carry getMessage rather than a rendered stack
				// trace.
				final Handler handler = new Handler(Looper.getMainLooper());
				final HistoryResponseData response = new HistoryResponseData();
				response.setResponseStatus(false);
				SessionState.busy = false;
				response.setResponseFailureReason(e.getLocalizedMessage());
				response.setExceptoinStackTrace(e.getMessage());
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
			}
		}
		
	}
	/**
	 * This is used to get all history details.
	 * @param userName
	 * @param sessionToken
	 * @param saleType
	 * @param searchDate
	 * @param callback
	 */
	public void getHistoryDetails(final String userName,final String sessionToken, Enum saleType,String searchDate,	
			final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
			// Same sale-type mapping again, so the three history methods send identical codes for
			// a given type.
			String idsale = "C";
			if (saleType == SaleType.card) {
				idsale = "C";
			}else if (saleType == SaleType.cash) {
				idsale = "Cash";
			}else if (saleType == SaleType.bank) {
				idsale = "Cheque";
			} else if (saleType == SaleType.qrsale) {
				idsale = "M";
			}else if (saleType == SaleType.linksale) {
				idsale = "I";
			}
			
			// Cash and bank go to TransactionHistoryRequest, the rest to HistoryRequest. Both
			// receive an empty third argument before the sale code and search date.
			if ((saleType == SaleType.cash) || (saleType == SaleType.bank)) {
				com.mivanor.wisepad.sdk.manager.history.TransactionHistoryRequest request1 = 
						new com.mivanor.wisepad.sdk.manager.history.TransactionHistoryRequest(this.context,callback);
				request1.requestTransactionHistory(userName, sessionToken, "", idsale, searchDate,MSWisepadController.networkSource);
			}else {
				com.mivanor.wisepad.sdk.manager.history.HistoryRequest request = 
						new com.mivanor.wisepad.sdk.manager.history.HistoryRequest(this.context,callback);
				request.requestHistory(userName, sessionToken, "", idsale, searchDate,MSWisepadController.networkSource);
			}
				
		    	
	        } catch (ResponseException ee) {
	        	
					// Unlike the monthly and daily lookups, this method separates
					// ResponseException from other exceptions and keeps full stack traces.
					final Handler handler = new Handler(Looper.getMainLooper());
					final HistoryResponseData response = new HistoryResponseData();
		        	response.setResponseStatus(false);
		        	
		        	SessionState.busy = false;
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final HistoryResponseData response = new HistoryResponseData();
					response.setResponseStatus(false);
					SessionState.busy = false;
					response.setResponseFailureReason(e.getLocalizedMessage());
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
		}
		
	}
	
	/**
	 * This method is used to get the card Sale Transaction History.
	 * @param userName
	 * @param sessionToken
	 * @param callback
	 */
		
	public void getCardHistory(final String userName,final String sessionToken, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				CardHistoryRequest request = new CardHistoryRequest(this.context,callback);
		    	// An empty search date is sent; the overload below forwards a caller-supplied date
		    	// in the same position.
		    	request.requestHistory(userName, sessionToken, "",MSWisepadController.networkSource);
		    			
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final CardHistoryDetailsResponseData response = new CardHistoryDetailsResponseData();
		        	response.setResponseStatus(false);
		        	
		        	SessionState.busy = false;
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final CardHistoryDetailsResponseData response = new CardHistoryDetailsResponseData();
					response.setResponseStatus(false);
					SessionState.busy = false;
					response.setResponseFailureReason(e.getLocalizedMessage());
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	public void getCardHistory(final String userName,final String sessionToken, String searchDate, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				CardHistoryRequest request = new CardHistoryRequest(this.context,callback);
		    	// Same CardHistoryRequest call with the caller's search date.
		    	request.requestHistory(userName, sessionToken, searchDate,MSWisepadController.networkSource);
		    			
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final CardHistoryDetailsResponseData response = new CardHistoryDetailsResponseData();
		        	response.setResponseStatus(false);
		        	
		        	SessionState.busy = false;
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final CardHistoryDetailsResponseData response = new CardHistoryDetailsResponseData();
					response.setResponseStatus(false);
					SessionState.busy = false;
					response.setResponseFailureReason(e.getLocalizedMessage());
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	
	
	/**
	 * This method is used to get the Cash History.
	 * @param userName
	 * @param sessionToken
	 * @param callback
	 */
	
	public void getCashHistory(final String userName,final String sessionToken, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				com.mivanor.wisepad.sdk.manager.transaction2.CashHistoryRequest request = new com.mivanor.wisepad.sdk.manager.transaction2.CashHistoryRequest(this.context,callback);
		    	// Cash history through the transaction2 request class, with an empty search date.
		    	request.requestHistory(userName, sessionToken, "",MSWisepadController.networkSource);
		    			
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final CashHistoryDetailsResponseData response = new CashHistoryDetailsResponseData();
		        	response.setResponseStatus(false);
		        	
		        	SessionState.busy = false;
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final CashHistoryDetailsResponseData response = new CashHistoryDetailsResponseData();
					response.setResponseStatus(false);
					SessionState.busy = false;
					response.setResponseFailureReason(e.getLocalizedMessage());
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	
	public void getCashHistory(final String userName,final String sessionToken, String searchDate, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				com.mivanor.wisepad.sdk.manager.transaction2.CashHistoryRequest request = new com.mivanor.wisepad.sdk.manager.transaction2.CashHistoryRequest(this.context,callback);
		    	// Cash history with the caller's search date.
		    	request.requestHistory(userName, sessionToken, searchDate,MSWisepadController.networkSource);
		    			
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final CashHistoryDetailsResponseData response = new CashHistoryDetailsResponseData();
		        	response.setResponseStatus(false);
		        	
		        	SessionState.busy = false;
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final CashHistoryDetailsResponseData response = new CashHistoryDetailsResponseData();
					response.setResponseStatus(false);
					SessionState.busy = false;
					response.setResponseFailureReason(e.getLocalizedMessage());
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	/**
	 * This is used to get Bank History.
	 * @param userName
	 * @param sessionToken
	 * @param callback
	 */
	
	public void getBankHistory(final String userName,final String sessionToken, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				com.mivanor.wisepad.sdk.manager.transaction2.BankHistoryRequest request = new com.mivanor.wisepad.sdk.manager.transaction2.BankHistoryRequest(this.context,callback);
		    	// Bank history with an empty search date.
		    	request.requestHistory(userName, sessionToken, "",MSWisepadController.networkSource);
		    			
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final BankHistoryDetailsResponseData response = new BankHistoryDetailsResponseData();
		        	response.setResponseStatus(false);
		        	
		        	SessionState.busy = false;
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final BankHistoryDetailsResponseData response = new BankHistoryDetailsResponseData();
					response.setResponseStatus(false);
					SessionState.busy = false;
					response.setResponseFailureReason(e.getLocalizedMessage());
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	
	public void getBankHistory(final String userName,final String sessionToken, String searchDate, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				com.mivanor.wisepad.sdk.manager.transaction2.BankHistoryRequest request = new com.mivanor.wisepad.sdk.manager.transaction2.BankHistoryRequest(this.context,callback);
		    	// Bank history with the caller's search date.
		    	request.requestHistory(userName, sessionToken, searchDate,MSWisepadController.networkSource);
		    			
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final BankHistoryDetailsResponseData response = new BankHistoryDetailsResponseData();
		        	response.setResponseStatus(false);
		        	
		        	SessionState.busy = false;
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final BankHistoryDetailsResponseData response = new BankHistoryDetailsResponseData();
					response.setResponseStatus(false);
					SessionState.busy = false;
					response.setResponseFailureReason(e.getLocalizedMessage());
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	/**
	 * This is used to get the Card sale summary details.
	 * @param userName
	 * @param sessionToken
	 * @param fromDate
	 * @param callback
	 */
	public void getCardSummary(final String userName,final String sessionToken, String fromDate, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				SummaryRequest request = new SummaryRequest(this.context,callback);
		    	// Sale code "C" with an empty to-date, so only fromDate is given; the
		    	// four-argument overload below passes a to-date as well.
		    	request.requestSummary(userName, sessionToken, fromDate,"","C",MSWisepadController.networkSource);
  			
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final SummaryDetailsResponseData response = new SummaryDetailsResponseData();
		        	response.setResponseStatus(false);
		        	
		        	SessionState.busy = false;
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final SummaryDetailsResponseData response = new SummaryDetailsResponseData();
					response.setResponseStatus(false);
					SessionState.busy = false;
					response.setResponseFailureReason(e.getLocalizedMessage());
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	
	public void getQRSaleSummary(final String userName,final String sessionToken, String fromDate, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				SummaryRequest request = new SummaryRequest(this.context,callback);
		    	// Same SummaryRequest as the card summary but with code "M", the code the history
		    	// methods use for qrsale.
		    	request.requestSummary(userName, sessionToken, fromDate,"","M",MSWisepadController.networkSource);
  			
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final SummaryDetailsResponseData response = new SummaryDetailsResponseData();
		        	response.setResponseStatus(false);
		        	
		        	SessionState.busy = false;
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final SummaryDetailsResponseData response = new SummaryDetailsResponseData();
					response.setResponseStatus(false);
					SessionState.busy = false;
					response.setResponseFailureReason(e.getLocalizedMessage());
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	
	public void getLinkSaleSummary(final String userName,final String sessionToken, String fromDate, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				SummaryRequest request = new SummaryRequest(this.context,callback);
		    	// Summary with code "I", the code the history methods use for linksale; the
		    	// to-date is empty.
		    	request.requestSummary(userName, sessionToken, fromDate,"","I",MSWisepadController.networkSource);
  			
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final SummaryDetailsResponseData response = new SummaryDetailsResponseData();
		        	response.setResponseStatus(false);
		        	
		        	SessionState.busy = false;
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final SummaryDetailsResponseData response = new SummaryDetailsResponseData();
					response.setResponseStatus(false);
					SessionState.busy = false;
					response.setResponseFailureReason(e.getLocalizedMessage());
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	
	public void getCardSummary(final String userName,final String sessionToken, String fromDate, String toDate, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				SummaryRequest request = new SummaryRequest(this.context,callback);
		    	// Card summary over a range: both dates are forwarded with code "C".
		    	request.requestSummary(userName, sessionToken, fromDate,toDate,"C",MSWisepadController.networkSource);
  			
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final SummaryDetailsResponseData response = new SummaryDetailsResponseData();
		        	response.setResponseStatus(false);
		        	
		        	SessionState.busy = false;
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final SummaryDetailsResponseData response = new SummaryDetailsResponseData();
					response.setResponseStatus(false);
					SessionState.busy = false;
					response.setResponseFailureReason(e.getLocalizedMessage());
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	
	public void getCashSummary(final String userName,final String sessionToken, String fromDate,  final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				com.mivanor.wisepad.sdk.manager.transaction2.CashSummaryRequest request = new com.mivanor.wisepad.sdk.manager.transaction2.CashSummaryRequest(this.context,callback);
		    	// Cash summary with an empty to-date through the transaction2 request class.
		    	request.requestSummary(userName, sessionToken, fromDate,  "",MSWisepadController.networkSource);
  			
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final CashSummaryDetailsResponseData response = new CashSummaryDetailsResponseData();
		        	response.setResponseStatus(false);
		        	
		        	SessionState.busy = false;
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final CashSummaryDetailsResponseData response = new CashSummaryDetailsResponseData();
					response.setResponseStatus(false);
					SessionState.busy = false;
					response.setResponseFailureReason(e.getLocalizedMessage());
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
		
	public void getCashSummary(final String userName,final String sessionToken, String fromDate, String toDate, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				com.mivanor.wisepad.sdk.manager.transaction2.CashSummaryRequest request = new com.mivanor.wisepad.sdk.manager.transaction2.CashSummaryRequest(this.context,callback);
		    	// Cash summary over the caller's date range.
		    	request.requestSummary(userName, sessionToken, fromDate, toDate,  MSWisepadController.networkSource);
  			
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final CashSummaryDetailsResponseData response = new CashSummaryDetailsResponseData();
		        	response.setResponseStatus(false);
		        	
		        	SessionState.busy = false;
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final CashSummaryDetailsResponseData response = new CashSummaryDetailsResponseData();
					response.setResponseStatus(false);
					SessionState.busy = false;
					response.setResponseFailureReason(e.getLocalizedMessage());
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	/**
	 * This is used to get bank Summary.
	 * @param userName
	 * @param sessionToken
	 * @param fromDate
	 * @param callback
	 */
	public void getBankSummary(final String userName,final String sessionToken, String fromDate,  final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				com.mivanor.wisepad.sdk.manager.transaction2.BankSummaryRequest request = new com.mivanor.wisepad.sdk.manager.transaction2.BankSummaryRequest(this.context,callback);
		    	// Bank summary with an empty to-date.
		    	request.requestSummary(userName, sessionToken, fromDate,  "",MSWisepadController.networkSource);
  			
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final BankSummaryDetailsResponseData response = new BankSummaryDetailsResponseData();
		        	response.setResponseStatus(false);
		        	
		        	SessionState.busy = false;
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final BankSummaryDetailsResponseData response = new BankSummaryDetailsResponseData();
					response.setResponseStatus(false);
					SessionState.busy = false;
					response.setResponseFailureReason(e.getLocalizedMessage());
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
		
	public void getBankSummary(final String userName,final String sessionToken, String fromDate, String toDate, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				com.mivanor.wisepad.sdk.manager.transaction2.BankSummaryRequest request = new com.mivanor.wisepad.sdk.manager.transaction2.BankSummaryRequest(this.context,callback);
		    	// Bank summary over the caller's date range.
		    	request.requestSummary(userName, sessionToken, fromDate, toDate,  MSWisepadController.networkSource);
  			
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final BankSummaryDetailsResponseData response = new BankSummaryDetailsResponseData();
		        	response.setResponseStatus(false);
		        	
		        	SessionState.busy = false;
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final BankSummaryDetailsResponseData response = new BankSummaryDetailsResponseData();
					response.setResponseStatus(false);
					SessionState.busy = false;
					response.setResponseFailureReason(e.getLocalizedMessage());
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	/**
	 * This is used to send the card sale receipt when triggered.
	 * @param userName
	 * @param sessionToken
	 * @param invoiceNo
	 * @param referenceNo
	 * @param rrnNumber
	 * @param callback
	 */
	@Deprecated
	public void processResendReceipt(final String userName,final String sessionToken, String invoiceNo,String referenceNo, String rrnNumber, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				
				ResendReceiptRequest request = new ResendReceiptRequest(this.context,callback);
		    	// Deprecated resend sends only invoice, reference and RRN. The overload below also
		    	// sends a mobile number and email through ResendReceiptRequest2.
		    	request.resend(userName, sessionToken, invoiceNo, referenceNo,rrnNumber,MSWisepadController.networkSource);
		    			
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final ResendReceiptResponsedata response = new ResendReceiptResponsedata();
		        	response.setResponseStatus(false);
		        	
		        	SessionState.busy = false;
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final ResendReceiptResponsedata response = new ResendReceiptResponsedata();
					response.setResponseStatus(false);
					SessionState.busy = false;
					response.setResponseFailureReason(e.getLocalizedMessage());
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	public void processResendReceipt(final String userName,final String sessionToken, String invoiceNo,String referenceNo, String rrnNumber, 
			String mobileNo, String emailId, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				
				ResendReceiptRequest2 request = new ResendReceiptRequest2(this.context,callback);
		    	// Mobile number and email follow the RRN, ahead of the network source.
		    	request.resend(userName, sessionToken, invoiceNo, referenceNo,rrnNumber,mobileNo,emailId,MSWisepadController.networkSource);
		    			
	        } catch (ResponseException ee) {
	        	
					final Handler handler = new Handler(Looper.getMainLooper());
					final ResendReceiptResponsedata response = new ResendReceiptResponsedata();
		        	response.setResponseStatus(false);
		        	
		        	SessionState.busy = false;
		        	response.setResponseFailureReason(ee.getLocalizedMessage());
		        	response.setExceptoinStackTrace(ee.getExceptionStackTrace());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
					
	 	        } catch (Exception e) {
					e.printStackTrace();
					final Handler handler = new Handler(Looper.getMainLooper());
					final ResendReceiptResponsedata response = new ResendReceiptResponsedata();
					response.setResponseStatus(false);
					SessionState.busy = false;
					response.setResponseFailureReason(e.getLocalizedMessage());
					StringWriter stackTrace = new StringWriter();
					e.printStackTrace(new PrintWriter(stackTrace));
					response.setExceptoinStackTrace(stackTrace.toString());
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onReponseData(response);	
						}
					});
				}
			
		}
		
	}
	
	
	public void sendMcardOTP(final String userName,final String sessionToken, String invoiceNo,String mobileNo, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				McardOtpRequest request = new McardOtpRequest(this.context,callback);
		    	// Neither the session's network source nor an amount is sent. This method has a
		    	// single catch for all exceptions, which clears busy.
		    	request.requestOtp(userName, sessionToken, invoiceNo, mobileNo);
		    			
	        } catch (Exception e) {
				e.printStackTrace();
				final Handler handler = new Handler(Looper.getMainLooper());
				final McardOTPResponseData response = new McardOTPResponseData();
				response.setResponseStatus(false);
				SessionState.busy = false;
				response.setResponseFailureReason(e.getLocalizedMessage());
				StringWriter stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				response.setExceptoinStackTrace(stackTrace.toString());
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
			}
			
		}
		
	}
	
	
	
	public void verifyMcardOTP(final String userName,final String sessionToken, String invoiceNo,String mobileNo, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				OtpValidator request = new OtpValidator(this.context,callback);
		    	// Validates through OtpValidator with the same four values used to request the
		    	// OTP; the catch returns an McardOTPResponseData.
		    	request.validateOtp(userName, sessionToken, invoiceNo, mobileNo);
		    			
	        } catch (Exception e) {
				e.printStackTrace();
				final Handler handler = new Handler(Looper.getMainLooper());
				final McardOTPResponseData response = new McardOTPResponseData();
				response.setResponseStatus(false);
				SessionState.busy = false;
				response.setResponseFailureReason(e.getLocalizedMessage());
				StringWriter stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				response.setExceptoinStackTrace(stackTrace.toString());
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
			}
			
		}
		
	}
	
	
	
	public void processMCardSaleOnline(final String userName,final String sessionToken, String invoiceNo,String referenceNo, String rrnNumber,final String amount, String currencyCode,
			String cardholdername, String cardNo, String customFieldOne, String customFieldTwo, 
			String customFieldThree,String customFieldFour,String customFieldFive,String customFieldSix, 
			String customFieldSeven,String customFieldEight, String customFieldNine,
			String customFieldTen,String customFieldEleven,String eMailId, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
		    	McardSaleRequest request = new McardSaleRequest(this.context,callback);
				// Argument order differs from this method's parameters: referenceNo comes before
				// amount and invoiceNo, and custom fields one and two come before the card number
				// and RRN.
				request.sendMcardSale(userName, sessionToken, referenceNo, amount, invoiceNo, customFieldOne, customFieldTwo, cardNo, rrnNumber,
						currencyCode, cardholdername, customFieldThree, customFieldFour, customFieldFive,
						customFieldSix,customFieldSeven,customFieldEight,customFieldNine, customFieldTen, customFieldEleven, eMailId, MSWisepadController.networkSource);
		    			
	        } catch (Exception e) {
				// The failure response is a CardSaleResponseData, the same type the card sale
				// paths return.
				e.printStackTrace();
				final Handler handler = new Handler(Looper.getMainLooper());
				final CardSaleResponseData response = new CardSaleResponseData();
				response.setResponseStatus(false);
				SessionState.busy = false;
				response.setResponseFailureReason(e.getLocalizedMessage());
				StringWriter stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				response.setExceptoinStackTrace(stackTrace.toString());
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
			}
			
		}
		
	}
	
	public void processMcardSaleReceipt(final String userName,final String sessionToken, String invoiceNo,String referenceNo, String rrnNumber,final String amount, String currencyCode,
			String cardNo, Bitmap bitmap,final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
		    	CardSaleReceiptUploader request = new CardSaleReceiptUploader(this.context,callback);
		    	// The bitmap is passed through as received together with the transaction
		    	// identifiers. No network source is sent.
		    	request.uploadReceipt(userName, sessionToken, invoiceNo, referenceNo,rrnNumber,amount,currencyCode,cardNo,bitmap);
		    	
		    			
	        } catch (Exception e) {
				e.printStackTrace();
				final Handler handler = new Handler(Looper.getMainLooper());
				final CardSaleReceiptResponseData response = new CardSaleReceiptResponseData();
				response.setResponseStatus(false);
				SessionState.busy = false;
				response.setResponseFailureReason(e.getLocalizedMessage());
				StringWriter stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				response.setExceptoinStackTrace(stackTrace.toString());
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
			}
			
		}
		
	}
	
	
	
	
	public void getBQRIds(final String userName,final String sessionToken, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				BqrIdsRequest request = new BqrIdsRequest(this.context,callback);
				// A fixed type string is sent with the request in place of a caller-chosen value.
				request.requestBqrIds(userName, sessionToken, "mvisa", MSWisepadController.networkSource);
		    			
	        } catch (Exception e) {
				e.printStackTrace();
				final Handler handler = new Handler(Looper.getMainLooper());
				final BQRIdsResponseData response = new BQRIdsResponseData();
				response.setResponseStatus(false);
				SessionState.busy = false;
				response.setResponseFailureReason(e.getLocalizedMessage());
				StringWriter stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				response.setExceptoinStackTrace(stackTrace.toString());
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
			}
			
		}
		
	}
	
	public void mapBQRId(final String userName,final String sessionToken, String bqrId , final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				// Uses the TransactionRequest from the manager.request package, not the
				// transaction2 class used by processZeroAmountSale. The failure response is a
				// BQRIdsResponseData.
				com.mivanor.wisepad.sdk.manager.request.TransactionRequest request = new com.mivanor.wisepad.sdk.manager.request.TransactionRequest(this.context,callback);
				request.sendRequest(userName, sessionToken, bqrId, MSWisepadController.networkSource);
		    			
	        } catch (Exception e) {
				e.printStackTrace();
				final Handler handler = new Handler(Looper.getMainLooper());
				final BQRIdsResponseData response = new BQRIdsResponseData();
				response.setResponseStatus(false);
				SessionState.busy = false;
				response.setResponseFailureReason(e.getLocalizedMessage());
				StringWriter stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				response.setExceptoinStackTrace(stackTrace.toString());
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
			}
			
		}
		
	}
	
	
	public void generateBQRCode(final String userName,final String sessionToken, String amount, String currencyCode,String tipAmount, String cardNo, String orderId,String orderNumber,String referenceNo, String extraData1, String extraData2, String extraData3,
			String extraData4,String extraData5,String extraData6,int netWidth,int netHeight, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				BqrCodeRequest request = new BqrCodeRequest(this.context,callback);
				// An empty string is inserted between tipAmount and cardNo, and netWidth and
				// netHeight are passed last. No network source is sent.
				request.requestQrCode(userName, sessionToken, amount, currencyCode, tipAmount,"",cardNo,orderId,orderNumber,referenceNo, extraData1, 
						extraData2, extraData3,
						extraData4, extraData5,
						extraData6, netWidth, netHeight);
		    			
	        } catch (Exception e) {
				e.printStackTrace();
				final Handler handler = new Handler(Looper.getMainLooper());
				final BQRResponseData response = new BQRResponseData();
				response.setResponseStatus(false);
				SessionState.busy = false;
				response.setResponseFailureReason(e.getLocalizedMessage());
				StringWriter stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				response.setExceptoinStackTrace(stackTrace.toString());
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
			}
			
		}
		
	}
	
	
	public void getBQRSaleStatus(final String userName,final String sessionToken, String bqrId , final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				BqrTxnDetailRequest request = new BqrTxnDetailRequest(this.context,callback);
				// Status is looked up by the BQR id alone; no network source is sent.
				request.requestTxnDetail(userName, sessionToken, bqrId);
		    			
	        } catch (Exception e) {
				e.printStackTrace();
				final Handler handler = new Handler(Looper.getMainLooper());
				final BQRResponseData response = new BQRResponseData();
				response.setResponseStatus(false);
				SessionState.busy = false;
				response.setResponseFailureReason(e.getLocalizedMessage());
				StringWriter stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				response.setExceptoinStackTrace(stackTrace.toString());
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
			}
			
		}
		
	}
	
	public void getBQRTrxList(final String userName,final String sessionToken, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				BqrTrxListRequest request = new BqrTrxListRequest(this.context,callback);
				// A fixed filter string is sent before the network source, so the list cannot be
				// narrowed from this method.
				request.requestTrxList(userName, sessionToken,"P",MSWisepadController.networkSource);
		    			
	        } catch (Exception e) {
				e.printStackTrace();
				final Handler handler = new Handler(Looper.getMainLooper());
				final BQRResponseData response = new BQRResponseData();
				response.setResponseStatus(false);
				SessionState.busy = false;
				response.setResponseFailureReason(e.getLocalizedMessage());
				StringWriter stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				response.setExceptoinStackTrace(stackTrace.toString());
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
			}
			
		}
		
	}
	
	
	public void getIPGBankList(final String userName,final String sessionToken, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				BankListRequest request = new BankListRequest(this.context,callback);
				// Bank list request with only session identity and network source.
				request.requestBankList(userName, sessionToken,MSWisepadController.networkSource);
		    			
	        } catch (Exception e) {
				e.printStackTrace();
				final Handler handler = new Handler(Looper.getMainLooper());
				final IPGBankResponseData response = new IPGBankResponseData();
				response.setResponseStatus(false);
				SessionState.busy = false;
				response.setResponseFailureReason(e.getLocalizedMessage());
				StringWriter stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				response.setExceptoinStackTrace(stackTrace.toString());
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
			}
			
		}
		
	}
	
	public void sendIPGBankOTP(final String userName,final String sessionToken, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				OtpRequest request = new OtpRequest(this.context,callback);
				// A fixed purpose string is sent with the OTP request, so this OTP belongs to the
				// bank-details flow.
				request.sendOtpRequest(userName, sessionToken,"mpgbank",MSWisepadController.networkSource);
		    			
	        } catch (Exception e) {
				e.printStackTrace();
				final Handler handler = new Handler(Looper.getMainLooper());
				final OTPResponseData response = new OTPResponseData();
				response.setResponseStatus(false);
				SessionState.busy = false;
				response.setResponseFailureReason(e.getLocalizedMessage());
				StringWriter stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				response.setExceptoinStackTrace(stackTrace.toString());
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
			}
			
		}
		
	}
	
	
	public void updateIPGBankDetails(final String userName,final String sessionToken,String bankCode, String bankName, String acNumber, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				GatewayClient request = new GatewayClient(this.context,callback);
				// The bank code, name and account number are sent through GatewayClient without a
				// network source.
				request.sendRequest(userName, sessionToken, bankCode, bankName, acNumber);
		    			
	        } catch (Exception e) {
				e.printStackTrace();
				final Handler handler = new Handler(Looper.getMainLooper());
				final IPGBankResponseData response = new IPGBankResponseData();
				response.setResponseStatus(false);
				SessionState.busy = false;
				response.setResponseFailureReason(e.getLocalizedMessage());
				StringWriter stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				response.setExceptoinStackTrace(stackTrace.toString());
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
			}
			
		}
		
	}
	
	public void generatePayByLink(final String userName,final String sessionToken,String orderNo, String refNo, String amount, String currencyCode, String customerName,String mobileNo,String emialId,String productDesc, String tipAmount,String x_shopBy , String x_senderCountryId, String x_gmOne, String x_gmTwo, String x_gmThree, String x_gmFour, String x_gmFive, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				PayByLinkRequest request = new PayByLinkRequest(this.context,callback);
				// Parameters are reordered for the request: refNo, amount and orderNo come first,
				// then user name and session token, currency, customer details and the x_ fields.
				request.sendPayByLink(refNo, amount, orderNo, userName, sessionToken, currencyCode, customerName, mobileNo, emialId, productDesc, tipAmount, x_shopBy, x_senderCountryId, x_gmOne, x_gmTwo, x_gmThree, x_gmFour, x_gmFive, MSWisepadController.networkSource);
		    			
	        } catch (Exception e) {
				e.printStackTrace();
				final Handler handler = new Handler(Looper.getMainLooper());
				final PayByLinkResponseData response = new PayByLinkResponseData();
				response.setResponseStatus(false);
				SessionState.busy = false;
				response.setResponseFailureReason(e.getLocalizedMessage());
				StringWriter stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				response.setExceptoinStackTrace(stackTrace.toString());
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
			}
			
		}
		
	}
	
	public void checkPayByLinkStatus(final String userName,final String sessionToken, final String idNtt, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				PayByLinkStatusRequest request = new PayByLinkStatusRequest(this.context,callback);
				// Status is looked up by idNtt with the network source.
				request.requestPayByLinkStatus(userName, sessionToken, idNtt, MSWisepadController.networkSource);
		    			
	        } catch (Exception e) {
				e.printStackTrace();
				final Handler handler = new Handler(Looper.getMainLooper());
				final PayByLinkResponseData response = new PayByLinkResponseData();
				response.setResponseStatus(false);
				SessionState.busy = false;
				response.setResponseFailureReason(e.getLocalizedMessage());
				StringWriter stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				response.setExceptoinStackTrace(stackTrace.toString());
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
			}
			
		}
		
	}
	
	public void getPayByTrxList(final String userName,final String sessionToken, final String mobileNo, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				PayByLinkStatusRequest2 request = new PayByLinkStatusRequest2(this.context,callback);
				// mobileNo is sent before the user name in this request.
				request.sendStatusRequest(mobileNo,userName, sessionToken, MSWisepadController.networkSource);
		    			
	        } catch (Exception e) {
				e.printStackTrace();
				final Handler handler = new Handler(Looper.getMainLooper());
				final PayByLinkResponseData response = new PayByLinkResponseData();
				response.setResponseStatus(false);
				SessionState.busy = false;
				response.setResponseFailureReason(e.getLocalizedMessage());
				StringWriter stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				response.setExceptoinStackTrace(stackTrace.toString());
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
			}
			
		}
		
	}
	
	public void resendPayByLink(final String userName,final String sessionToken, final String mobileNo, final String idNtt, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				PayByLinkResendRequest request = new PayByLinkResendRequest(this.context,callback);
				// Resend takes the mobile number first, then identity, the link id and the network
				// source.
				request.sendResendLink(mobileNo,userName, sessionToken, idNtt, MSWisepadController.networkSource);
		    			
	        } catch (Exception e) {
				e.printStackTrace();
				final Handler handler = new Handler(Looper.getMainLooper());
				final PayByLinkResponseData response = new PayByLinkResponseData();
				response.setResponseStatus(false);
				SessionState.busy = false;
				response.setResponseFailureReason(e.getLocalizedMessage());
				StringWriter stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				response.setExceptoinStackTrace(stackTrace.toString());
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
			}
			
		}
		
	}
	
	
	public void processZeroAmountSale(final String userName,final String sessionToken, String invoiceNumber,String referenceNo, String amount,String currencyCode, String customFieldOne,
			String customFieldTwo, String customFieldThree,	String customFieldFour,String customFieldFive, 
			String customFieldSix,String customFieldSeven,String customFieldEight, String customFieldNine, 
			String customFieldTen, String customFieldEleven, String customFieldTwelve, final MSWisepadControllerResponseListener callback)
	{
		synchronized(this)
		{
			try
			{
				TransactionRequest request = new TransactionRequest(this.context,callback);
				// All twelve custom fields are forwarded in order after amount and currency.
				request.sendTransaction(userName, sessionToken, invoiceNumber, referenceNo, amount, currencyCode, customFieldOne, customFieldTwo, customFieldThree, customFieldFour, customFieldFive, customFieldSix, customFieldSeven, customFieldEight, customFieldNine, customFieldTen, customFieldEleven, customFieldTwelve, MSWisepadController.networkSource);
		    			
	        } catch (Exception e) {
				// This catch does not touch SessionState, so busy and timestamp are unchanged
				// after a failure here.
				e.printStackTrace();
				final Handler handler = new Handler(Looper.getMainLooper());
				final TransactionResponseData response = new TransactionResponseData();
				response.setResponseStatus(false);
				response.setResponseFailureReason(e.getLocalizedMessage());
				StringWriter stackTrace = new StringWriter();
				e.printStackTrace(new PrintWriter(stackTrace));
				response.setExceptoinStackTrace(stackTrace.toString());
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.onReponseData(response);	
					}
				});
			}
			
		}
		
	}
	
	/**
	 * This is used broadcast Issuer Script result.
	 * @param issuerScript
	 */
	private void broadcastIssuerScript(String issuerScript) {
		// Broadcast on the stored context with the issuer script under the key issuerScript; the
		// card-sale failure paths pass null, so receivers get a null extra. This runs inside those
		// paths' posted Runnables, so an exception here is thrown on the main thread, outside
		// their catch blocks, and the listener call after it is skipped.
		Intent broadCastIntent = new Intent("NOTIFICAION_sendOnlineProcessResultNotification");
		String key="issuerScript";
		String data = issuerScript;
		broadCastIntent.putExtra(key, data);
		context.sendBroadcast(broadCastIntent);
	}
	
	/**
	 * Enumerated list of Transaction types.
	 *
	 */
	public enum SaleType
	{
		/**card*/
		card,
		/**cash*/
		cash,
		/**bank*/
		bank,
		/**qrsale*/
		qrsale,
		/**linksale*/
		linksale
	};
	
}
