/*
 * Starts offline card, cash and bank sales, and uploads of card, cash and bank sales recorded
 * earlier, by passing each to a CardSaleRequest or OfflineSaleRequest built from the stored
 * context and the caller's listener. The methods share the static SessionState fields busy and
 * timestamp. Uploads go ahead only when busy is clear and at least 2000 ms have passed since the
 * last timestamp. Cash and bank sales check only the 2000 ms window, and card sales check neither.
 * Any Exception thrown while starting a request becomes a failed response object, posted to the
 * main looper for the listener after busy is cleared and the timestamp restarted.
 * getSharedMSWisepadController has to run first, because it supplies the context and network
 * source that every request method passes along.
 */
package com.mivanor.wisepad.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.mivanor.sdk.network.MSGatewayConnectionListener;
import com.mivanor.sdk.network.NetworkConnectionHelper;
import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.data.PreferenceStore;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;
import com.mivanor.wisepad.sdk.exception.ResponseException;
import com.mivanor.wisepad.sdk.exception.ValidationException;
import com.mivanor.wisepad.sdk.exception.WisepadException;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;
import com.mivanor.wisepad.sdk.manager.transaction.CardSaleRequest;
import com.mivanor.wisepad.sdk.manager.transaction2.OfflineSaleRequest;
import com.mivanor.wisepad.sdk.tlv.SdkUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Singleton subclass of MSWisepadController. context, setNetworkSource and
 * mIsMultipelRequestTrxResposeEnable are used here but not declared in this class, so they come
 * from the superclass.
 */
public class MSWisepadOfflineController extends MSWisepadController {

    /**
     * Created lazily by getSharedMSWisepadController and reused afterwards. Only its context
     * changes on later calls to that method.
     */
    private static MSWisepadOfflineController sharedInstance;
    /**
     * Network source passed to every request built in this class. It starts as SIM and is
     * overwritten only when the singleton is first created, so a later call with another
     * network_source leaves it unchanged.
     */
    protected static NETWORK_SOURCE mNetworkSource = NETWORK_SOURCE.SIM;

    /**
     * Returns the one shared controller, creating it on first use. Configuration that depends on
     * the arguments is applied once, while context and listener are refreshed on every call.
     */
    public static MSWisepadOfflineController getSharedMSWisepadController(Context context, GATEWAY_ENVIRONMENT gateway_environment, NETWORK_SOURCE network_source, MSGatewayConnectionListener lstn) {
        // Runs before the singleton check, so SessionState is initialised with each context passed
        // in, not only the first one.
        SessionState.getInstance().initialize(context);


        // The network source and gateway endpoints are set only inside this branch. A second call
        // with a different gateway_environment therefore keeps the endpoints chosen by the first
        // call.
        if (MSWisepadOfflineController.sharedInstance == null) {
            MSWisepadOfflineController.sharedInstance = new MSWisepadOfflineController();
            // Both the inherited setter and the static field below receive the source. The request
            // methods in this class read the static field.
            setNetworkSource(network_source);
            mNetworkSource = network_source;
            PreferenceStore.configureEndpoints(gateway_environment);
        }
        // Context is replaced on every call, so requests built afterwards use the most recent
        // context handed in, even though the instance already existed.
        MSWisepadOfflineController.sharedInstance.context = context;
        // A null listener is skipped, leaving whatever gateway listener NetworkConnectionHelper
        // already holds in place.
        if (lstn != null) {
            NetworkConnectionHelper.getInstance(context).setGatewayConnectionListener(lstn);
        }
        return MSWisepadOfflineController.sharedInstance;
    }

    /**
     * Offline card sale entry point. It forwards straight to sendCardSale, so no busy flag or 2000
     * ms window is checked for card sales.
     */
    public void processCardsaleOffline(String accountAmount, String invoiceNumber, String cardNumber, String expiryDate, String cardCVV, String cardHolderName, String terminalId, String merchantId, boolean isCardSwipe, boolean isChip, String message, double latitude, double longittude, String customValue2, String customValue3, String customValue4, String customValue5, String customValue6, String serialNumberOfDevice,
                                        String tipAmount, String serviceCode, String cardType, String iccData, String track2Data, String bluetoothPairedId, String bluetoothPairingAddress, final MSWisepadControllerResponseListener listener) {
        // Passes 0 for both coordinates, false for the contactless, pin pad and signature upload
        // flags, and empty strings for additional data, signature data and the first two custom
        // values. customValue3 to customValue6 and all later arguments pass through in their
        // original order.
        sendCardSale(accountAmount, invoiceNumber, cardNumber, expiryDate, cardCVV, cardHolderName, terminalId, merchantId, isCardSwipe, isChip, message, 0, 0, false, false, "", false, "", "", "", customValue3, customValue4, customValue5, customValue6, serialNumberOfDevice, tipAmount, serviceCode, cardType, iccData, track2Data, bluetoothPairedId, bluetoothPairingAddress, listener);
    }

    /**
     * Starts the upload of one stored card sale. It proceeds only when no upload is marked busy
     * and the 2000 ms window since the last timestamp has closed; otherwise it takes one of the
     * refusal branches.
     */
    public void uploadOfflineCardSaleData(String accountAmount, String invoiceNumber, String last4digit, String batchNumber, String rrn, final MSWisepadControllerResponseListener listener) {
        try {
            // Holding this object's monitor makes the read of busy and timestamp and their update
            // one step, relative to the other synchronized blocks in this class run on the same
            // shared instance.
            synchronized (this) {
                // While busy is set by an earlier upload, no request is built here, whatever the
                // time difference.
                if (!SessionState.busy) {
                    // Example: a last timestamp of 10,000 ms and a current time of 11,500 ms give
                    // 1,500, which is under 2000, so the call is refused. At 12,000 ms the
                    // difference is exactly 2000 and the upload proceeds.
                    if (System.currentTimeMillis() - SessionState.timestamp >= 2000) {
                        // busy is raised before the request is built, so an overlapping upload
                        // entering this block sees it. Within this method it is lowered again only
                        // by the window refusal branch and the catch blocks.
                        SessionState.busy = true;
                        // Stamping the time here also opens a new 2000 ms window that the cash and
                        // bank sale methods check.
                        SessionState.timestamp = System.currentTimeMillis();
                        // The listener reaches the request through this constructor, not through
                        // the upload call below.
                        CardSaleRequest cardSaleRequest = new CardSaleRequest(context, listener, true);
                        // The last four digits, batch number and rrn go to the request together
                        // with the shared network source.
                        cardSaleRequest.uploadOfflineCardSale(accountAmount, invoiceNumber, last4digit, batchNumber, rrn, mNetworkSource);
                    } else {
                        // When the inherited flag is false, a refused call returns silently,
                        // leaving busy and timestamp exactly as they were.
                        if (mIsMultipelRequestTrxResposeEnable) {
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            // Failure data: status false, a reason and an error code each taken
                            // from SdkUtils.getErrorMessage, an empty stack trace and error number
                            // 105.
                            CardSaleResponseData cardSaleData = new CardSaleResponseData();
                            cardSaleData.setResponseStatus(false);
                            cardSaleData.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20006));
                            cardSaleData.setExceptoinStackTrace("");
                            cardSaleData.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
                            cardSaleData.setErrorNo(105);
                            // This branch clears busy and restarts the window. A caller retrying
                            // too early therefore pushes its next accepted attempt back. Example:
                            // refused at 11,500 ms, the next call is accepted only from 13,500 ms.
                            SessionState.busy = false;
                            SessionState.timestamp = System.currentTimeMillis();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                    }
                } else {
                    // Reached while busy is still set. It builds the same failure data as the
                    // window refusal branch.
                    if (mIsMultipelRequestTrxResposeEnable) {
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        CardSaleResponseData cardSaleData = new CardSaleResponseData();
                        cardSaleData.setResponseStatus(false);
                        cardSaleData.setResponseFailureReason(SdkUtils.getErrorMessage(context, 20006));
                        cardSaleData.setExceptoinStackTrace("");
                        cardSaleData.setErrorCode(SdkUtils.getErrorMessage(context, 20001));
                        cardSaleData.setErrorNo(105);
                        // The busy flag stays with the earlier upload that set it; only the
                        // 2000 ms window is restarted here.
                        SessionState.timestamp = System.currentTimeMillis();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }
            }
        } catch (final ValidationException e) {
            // The three SDK exception types are caught before Exception, which has to come last,
            // since Java rejects catch clauses made unreachable by an earlier wider one. This
            // handler copies the message, stack trace text, error code and error number from the
            // exception.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardSaleResponseData cardSaleData = new CardSaleResponseData();
            cardSaleData.setResponseStatus(false);
            cardSaleData.setResponseFailureReason(e.getLocalizedMessage());
            cardSaleData.setExceptoinStackTrace(e.getStackTraceString());
            cardSaleData.setErrorCode(e.getErrorCode());
            cardSaleData.setErrorNo(e.getErrorNo());
            // Lowering busy lets a later upload through, but only after the 2000 ms window
            // restarted on the next line has passed.
            SessionState.busy = false;
            SessionState.timestamp = System.currentTimeMillis();
            // Posting to the main looper runs the listener on the main thread. When this method
            // itself is called on the main thread, the listener runs only after the method has
            // returned.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Amount state is cleared before the listener is called, so the listener
                    // already sees it reset when the failure arrives.
                    SessionState.clearAmountState();
                    listener.onReponseData(cardSaleData);
                }
            });
        } catch (final WisepadException e) {
            // Same mapping and state reset as the validation case, applied to WisepadException.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardSaleResponseData cardSaleData = new CardSaleResponseData();
            cardSaleData.setResponseStatus(false);
            cardSaleData.setResponseFailureReason(e.getLocalizedMessage());
            cardSaleData.setExceptoinStackTrace(e.getStackTraceString());
            cardSaleData.setErrorCode(e.getErrorCode());
            cardSaleData.setErrorNo(e.getErrorNo());
            SessionState.busy = false;
            SessionState.timestamp = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    SessionState.clearAmountState();
                    listener.onReponseData(cardSaleData);
                }
            });
        } catch (final ResponseException e) {
            // Same mapping and state reset as the validation case, applied to ResponseException.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardSaleResponseData cardSaleData = new CardSaleResponseData();
            cardSaleData.setResponseStatus(false);
            cardSaleData.setResponseFailureReason(e.getLocalizedMessage());
            cardSaleData.setExceptoinStackTrace(e.getStackTraceString());
            cardSaleData.setErrorCode(e.getErrorCode());
            cardSaleData.setErrorNo(e.getErrorNo());
            SessionState.busy = false;
            SessionState.timestamp = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    SessionState.clearAmountState();
                    listener.onReponseData(cardSaleData);
                }
            });
        } catch (Exception e) {
            // Fallback for any other Exception. No error code or number is set, and the reason is
            // written twice with the same value.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardSaleResponseData cardSaleData = new CardSaleResponseData();
            cardSaleData.setResponseStatus(false);
            cardSaleData.setResponseFailureReason(e.getLocalizedMessage());
            cardSaleData.setResponseFailureReason(e.getLocalizedMessage());
            // A plain Exception offers no getStackTraceString, so the trace is printed into a
            // StringWriter to get it as text.
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            cardSaleData.setExceptoinStackTrace(writer.toString());
            // busy and timestamp are reset just as in the typed handlers, so a failure of any kind
            // leaves the upload gate in the same state.
            SessionState.busy = false;
            SessionState.timestamp = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    SessionState.clearAmountState();
                    listener.onReponseData(cardSaleData);
                }
            });
        }
    }

    /**
     * Shared card sale path. It chooses chip or non-chip processing from the card scheme result
     * SessionState already holds, and performs no busy or time check of its own.
     */
    private void sendCardSale(String accountAmount, String invoiceNumber, String cardNumber, String expiryDate,
                              String cardCVV, String cardHolderName, String terminalId, String merchantId, boolean isCardSwipe, boolean isChip,
                              String message, double latitude, double longittude, boolean isContactless, boolean hasPinPad, String additionalData,
                              boolean isSignatureUpload, String signatureData,
                              String customValue1, String customValue2, String customValue3, String customValue4,
                              String customValue5, String customValue6, String serialNumberOfDevice,
                              String tipAmount, String serviceCode, String cardType, String iccData,
                              String track2Data, String bluetoothPairedId, String bluetoothPairingAddress, final MSWisepadControllerResponseListener listener) {
        try {
            // The lock covers building the request and starting it. The catch blocks below run
            // after it has been released.
            synchronized (this) {
                // One request is built before branching, so both paths use the same listener and
                // constructor flag.
                CardSaleRequest cardSaleRequest = new CardSaleRequest(context, listener, true);
                // Only an ICC_CARD result selects the chip path. Every other scheme result goes to
                // processCardSale.
                if (SessionState.getCardSchemeResult() == MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD) {
                    // The chip flag is set in SessionState before the chip sale starts and is not
                    // reset anywhere in this method.
                    SessionState.setChip(true);
                    // The chip call takes no message argument. message is used only on the
                    // non-chip path.
                    cardSaleRequest.processChipCardSale(accountAmount, invoiceNumber, cardHolderName, cardNumber, expiryDate, cardCVV, terminalId, merchantId, isCardSwipe, isChip, latitude, longittude, isContactless, hasPinPad, additionalData, isSignatureUpload, signatureData, customValue1, customValue2, customValue3, customValue4, customValue5, customValue6, serialNumberOfDevice, tipAmount, serviceCode, cardType, iccData, track2Data, bluetoothPairedId, bluetoothPairingAddress, mNetworkSource);
                } else {
                    // Non-chip path: message goes between isChip and latitude, and the remaining
                    // arguments match the chip call.
                    cardSaleRequest.processCardSale(accountAmount, invoiceNumber, cardHolderName, cardNumber, expiryDate, cardCVV, terminalId, merchantId, isCardSwipe, isChip, message, latitude, longittude, isContactless, hasPinPad, additionalData, isSignatureUpload, signatureData, customValue1, customValue2, customValue3, customValue4, customValue5, customValue6, serialNumberOfDevice, tipAmount, serviceCode, cardType, iccData, track2Data, bluetoothPairedId, bluetoothPairingAddress, mNetworkSource);
                }
            }
        } catch (final ValidationException e) {
            // Failure handling matches uploadOfflineCardSaleData, including lowering busy and
            // restarting the window, although this method never raises busy itself.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardSaleResponseData cardSaleData = new CardSaleResponseData();
            cardSaleData.setResponseStatus(false);
            cardSaleData.setResponseFailureReason(e.getLocalizedMessage());
            cardSaleData.setExceptoinStackTrace(e.getStackTraceString());
            cardSaleData.setErrorCode(e.getErrorCode());
            cardSaleData.setErrorNo(e.getErrorNo());
            // Restarting the window here also delays the next upload, cash sale or bank sale by
            // 2000 ms after a failed card sale.
            SessionState.busy = false;
            SessionState.timestamp = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Amount state is cleared before the listener is told of the failure, as in
                    // the upload handlers.
                    SessionState.clearAmountState();
                    listener.onReponseData(cardSaleData);
                }
            });
        } catch (final WisepadException e) {
            // Same mapping as the validation case, applied to WisepadException.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardSaleResponseData cardSaleData = new CardSaleResponseData();
            cardSaleData.setResponseStatus(false);
            cardSaleData.setResponseFailureReason(e.getLocalizedMessage());
            cardSaleData.setExceptoinStackTrace(e.getStackTraceString());
            cardSaleData.setErrorCode(e.getErrorCode());
            cardSaleData.setErrorNo(e.getErrorNo());
            SessionState.busy = false;
            SessionState.timestamp = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    SessionState.clearAmountState();
                    listener.onReponseData(cardSaleData);
                }
            });
        } catch (final ResponseException e) {
            // Same mapping as the validation case, applied to ResponseException.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardSaleResponseData cardSaleData = new CardSaleResponseData();
            cardSaleData.setResponseStatus(false);
            cardSaleData.setResponseFailureReason(e.getLocalizedMessage());
            cardSaleData.setExceptoinStackTrace(e.getStackTraceString());
            cardSaleData.setErrorCode(e.getErrorCode());
            cardSaleData.setErrorNo(e.getErrorNo());
            SessionState.busy = false;
            SessionState.timestamp = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    SessionState.clearAmountState();
                    listener.onReponseData(cardSaleData);
                }
            });
        } catch (Exception e) {
            // Fallback for other Exception types. No error code or number is set, and the trace
            // text comes from a StringWriter.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CardSaleResponseData cardSaleData = new CardSaleResponseData();
            cardSaleData.setResponseStatus(false);
            cardSaleData.setResponseFailureReason(e.getLocalizedMessage());
            cardSaleData.setResponseFailureReason(e.getLocalizedMessage());
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            cardSaleData.setExceptoinStackTrace(writer.toString());
            SessionState.busy = false;
            SessionState.timestamp = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    SessionState.clearAmountState();
                    listener.onReponseData(cardSaleData);
                }
            });
        }
    }

    /**
     * Offline cash sale entry point, delegating to startCashOrBankSale.
     */
    public void processCashSaleOffline(String accountAmount, String invoiceNumber, String accountNumber, String terminalId, String cardNumber, String last4digit, String batchNumber,
                                       String branchCode, String bankNarration, String userDefined6, String userDefined7, String userDefined8, String userDefined9,
                                       String userDefined10, String userDefined11, String userDefined12, String serialNumberOfDevice, String excessCash, String tipAmount,
                                       final MSWisepadControllerResponseListener listener) {
        // Sends isSale false and empty strings for receiver name, mobile and address. Of those,
        // only receiverAddress is passed on by startCashOrBankSale, so the cash request receives
        // an empty address.
        startCashOrBankSale(accountAmount, invoiceNumber, accountNumber, terminalId, cardNumber, last4digit, batchNumber, false, "", "", "", branchCode, bankNarration, userDefined6, userDefined7, userDefined8, userDefined9, userDefined10, userDefined11, userDefined12, serialNumberOfDevice, excessCash, tipAmount, listener);
    }


    /**
     * Cash sale starter guarded only by the 2000 ms window. It never reads or raises busy, so it
     * can start while an upload is marked busy.
     */
    private void startCashOrBankSale(String accountAmount, String invoiceNumber, String accountNumber, String terminalId, String cardNumber, String last4digit, String batchNumber,
                                     boolean isSale, String receiverName, String receiverMobile, String receiverAddress, String branchCode, String bankNarration, String userDefined6, String userDefined7,
                                     String userDefined8, String userDefined9, String userDefined10, String userDefined11, String userDefined12, String serialNumberOfDevice, String excessCash,
                                     String tipAmount, final MSWisepadControllerResponseListener listener) {
        try {
            synchronized (this) {
                // A call inside the window returns without calling the listener and without a
                // failure response. Example: a timestamp of 5,000 ms and a call at 6,999 ms give
                // 1,999, so nothing is sent.
                if (System.currentTimeMillis() - SessionState.timestamp >= 2000) {
                    // Stamping now makes a second cash or bank sale, or an upload, wait another
                    // 2000 ms.
                    SessionState.timestamp = System.currentTimeMillis();
                    OfflineSaleRequest usbSaleRequest = new OfflineSaleRequest(context, listener);
                    // The order here differs from this method's own parameters: terminalId,
                    // cardNumber and last4digit come before accountNumber, and receiverAddress
                    // comes right after batchNumber.
                    usbSaleRequest.processOfflineCashSale(accountAmount, invoiceNumber,
                            terminalId, cardNumber, last4digit,
                            accountNumber, batchNumber, receiverAddress, branchCode, bankNarration,
                            userDefined6, userDefined7, userDefined8, userDefined9, userDefined10, userDefined11, userDefined12,
                            serialNumberOfDevice, excessCash, tipAmount, mNetworkSource);
                }
            }
        } catch (final ResponseException e) {
            // Only ResponseException has its own handler. Cash responses carry no error code or
            // number, and amount state is not cleared, unlike the card handlers.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CashSaleResponseData cashSaleData = new CashSaleResponseData();
            cashSaleData.setResponseStatus(false);
            cashSaleData.setResponseFailureReason(e.getLocalizedMessage());
            cashSaleData.setExceptoinStackTrace(e.getStackTraceString());
            // busy is lowered even though this path never raised it, which also releases any
            // upload still marked busy.
            SessionState.busy = false;
            SessionState.timestamp = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener receives the failure on the main thread through the posted
                    // runnable.
                    listener.onReponseData(cashSaleData);
                }
            });
        } catch (Exception e) {
            // The trace goes to standard error as well as into the response below.
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CashSaleResponseData cashSaleData = new CashSaleResponseData();
            cashSaleData.setResponseStatus(false);
            cashSaleData.setResponseFailureReason(e.getLocalizedMessage());
            // busy and timestamp are reset before the trace text is captured. The listener sees
            // only the built response.
            SessionState.busy = false;
            SessionState.timestamp = System.currentTimeMillis();
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            cashSaleData.setExceptoinStackTrace(writer.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onReponseData(cashSaleData);
                }
            });
        }
    }

    /**
     * Offline bank sale entry point. Unlike the cash sale, receiver name and mobile are forwarded.
     */
    public void processBankSaleOffline(String accountAmount, String invoiceNumber, String accountNumber, String terminalId, String cardNumber, String last4digit, String batchNumber,
                                       String receiverName, String receiverMobile, String branchCode, String bankNarration, String userDefined6, String userDefined7, String userDefined8, String userDefined9,
                                       String userDefined10, String userDefined11, String userDefined12, String serialNumberOfDevice, String excessCash, String tipAmount,
                                       final MSWisepadControllerResponseListener listener) {
        // Sends isSale true and an empty receiverAddress. isSale is not read by startBankSale.
        startBankSale(accountAmount, invoiceNumber, accountNumber, terminalId, cardNumber, last4digit, batchNumber, true, receiverName, receiverMobile, "", branchCode, bankNarration, userDefined6, userDefined7, userDefined8, userDefined9, userDefined10, userDefined11, userDefined12, serialNumberOfDevice, excessCash, tipAmount, listener);
    }

    /**
     * Bank sale starter with the same 2000 ms gate as startCashOrBankSale and no busy check.
     */
    private void startBankSale(String accountAmount, String invoiceNumber, String accountNumber, String terminalId, String cardNumber, String last4digit, String batchNumber,
                               boolean isSale, String receiverName, String receiverMobile, String receiverAddress, String branchCode, String bankNarration, String userDefined6, String userDefined7,
                               String userDefined8, String userDefined9, String userDefined10, String userDefined11, String userDefined12, String serialNumberOfDevice, String excessCash,
                               String tipAmount, final MSWisepadControllerResponseListener listener) {
        try {
            synchronized (this) {
                // Example: a timestamp of 20,000 ms and a call at 21,000 ms give 1,000, so the
                // call returns without contacting the listener. From 22,000 ms it proceeds.
                if (System.currentTimeMillis() - SessionState.timestamp >= 2000) {
                    // The new timestamp is shared with the upload and cash sale gates.
                    SessionState.timestamp = System.currentTimeMillis();
                    OfflineSaleRequest usbSaleRequest = new OfflineSaleRequest(context, listener);
                    // receiverName, receiverMobile and receiverAddress are passed in that order
                    // after batchNumber, and terminalId, cardNumber and last4digit come before
                    // accountNumber.
                    usbSaleRequest.processOfflineBankSale(accountAmount, invoiceNumber,
                            terminalId, cardNumber, last4digit,
                            accountNumber, batchNumber, receiverName, receiverMobile, receiverAddress,
                            branchCode, bankNarration, userDefined6,
                            userDefined7, userDefined8, userDefined9, userDefined10, userDefined11, userDefined12,
                            serialNumberOfDevice, excessCash, tipAmount, mNetworkSource);
                }
            }
        } catch (final ResponseException e) {
            // Same ResponseException handling as the cash sale: no error code or number and no
            // amount state reset.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CashSaleResponseData cashSaleData = new CashSaleResponseData();
            cashSaleData.setResponseStatus(false);
            cashSaleData.setResponseFailureReason(e.getLocalizedMessage());
            cashSaleData.setExceptoinStackTrace(e.getStackTraceString());
            // Lowering busy here can release an upload that another call marked busy.
            SessionState.busy = false;
            SessionState.timestamp = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onReponseData(cashSaleData);
                }
            });
        } catch (Exception e) {
            // The trace is printed to standard error and also captured as text for the response.
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CashSaleResponseData cashSaleData = new CashSaleResponseData();
            cashSaleData.setResponseStatus(false);
            cashSaleData.setResponseFailureReason(e.getLocalizedMessage());
            SessionState.busy = false;
            SessionState.timestamp = System.currentTimeMillis();
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            cashSaleData.setExceptoinStackTrace(writer.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onReponseData(cashSaleData);
                }
            });
        }
    }

    /**
     * Uploads a stored cash sale behind the same busy flag and 2000 ms gate as
     * uploadOfflineCardSaleData. Card, cash and bank uploads share the flag, so only one of them
     * can be marked busy at a time.
     */
    public void uploadOfflineCashSale(String accountAmount, String receiverAddress, String final6digit,
                                      String serialNumberOfDevice, final MSWisepadControllerResponseListener listener) {
        try {
            synchronized (this) {
                if (!SessionState.busy) {
                    // Example: an upload accepted at 30,000 ms raises busy. A cash upload at
                    // 33,000 ms is still refused by the busy check even though 3,000 ms have
                    // passed.
                    if (System.currentTimeMillis() - SessionState.timestamp >= 2000) {
                        // busy is raised before the request is built, so an overlapping upload is
                        // refused from this point on.
                        SessionState.busy = true;
                        SessionState.timestamp = System.currentTimeMillis();
                        OfflineSaleRequest cashSaleRequest = new OfflineSaleRequest(context, listener);
                        // The shared network source goes with the amount, receiver address,
                        // final6digit and serial number. The listener came through the
                        // constructor.
                        cashSaleRequest.uploadOfflineCashSale(accountAmount, receiverAddress, final6digit, serialNumberOfDevice,
                                mNetworkSource);
                    } else {
                        // With the inherited flag false, a refused call leaves busy and timestamp
                        // untouched and reports nothing.
                        if (mIsMultipelRequestTrxResposeEnable) {
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            CashSaleResponseData cashSaleData = new CashSaleResponseData();
                            cashSaleData.setResponseStatus(false);
                            // Cash refusals carry this fixed text instead of a looked-up message,
                            // and no error code or number.
                            cashSaleData.setResponseFailureReason("Multiple request exceeds...");
                            cashSaleData.setExceptoinStackTrace("");
                            // Clearing busy and restarting the window means each early retry moves
                            // the next accepted moment 2000 ms past that retry.
                            SessionState.busy = false;
                            SessionState.timestamp = System.currentTimeMillis();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                    }
                } else {
                    // Reached while another upload holds busy. Only the window restarts; busy is
                    // left for the holder.
                    if (mIsMultipelRequestTrxResposeEnable) {
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        CashSaleResponseData cashSaleData = new CashSaleResponseData();
                        cashSaleData.setResponseStatus(false);
                        cashSaleData.setResponseFailureReason("Multiple request exceeds...");
                        cashSaleData.setExceptoinStackTrace("");
                        SessionState.timestamp = System.currentTimeMillis();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }
            }
        } catch (final ResponseException e) {
            // ResponseException gets its own handler, without error code or number, and amount
            // state is not cleared.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CashSaleResponseData cashSaleData = new CashSaleResponseData();
            cashSaleData.setResponseStatus(false);
            cashSaleData.setResponseFailureReason(e.getLocalizedMessage());
            cashSaleData.setExceptoinStackTrace(e.getStackTraceString());
            // Lowering busy lets the next upload through once the window restarted on the next
            // line expires.
            SessionState.busy = false;
            SessionState.timestamp = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onReponseData(cashSaleData);
                }
            });
        } catch (Exception e) {
            // Fallback for other Exception types. The trace is printed to standard error and
            // captured as text.
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CashSaleResponseData cashSaleData = new CashSaleResponseData();
            cashSaleData.setResponseStatus(false);
            cashSaleData.setResponseFailureReason(e.getLocalizedMessage());
            SessionState.busy = false;
            SessionState.timestamp = System.currentTimeMillis();
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            cashSaleData.setExceptoinStackTrace(writer.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onReponseData(cashSaleData);
                }
            });
        }
    }

    /**
     * Bank counterpart of uploadOfflineCashSale, with the same gate, shared busy flag and failure
     * shapes, calling OfflineSaleRequest.uploadOfflineBankSale.
     */
    public void uploadOfflineBankSale(String accountAmount, String receiverAddress, String final6digit,
                                      String serialNumberOfDevice, final MSWisepadControllerResponseListener listener) {
        try {
            synchronized (this) {
                if (!SessionState.busy) {
                    // Example: a timestamp of 40,000 ms with busy clear lets a call at 42,000 ms
                    // proceed, while a call at 41,999 ms is refused.
                    if (System.currentTimeMillis() - SessionState.timestamp >= 2000) {
                        // Raised before the request starts, so a card or cash upload arriving
                        // meanwhile is refused by its busy check.
                        SessionState.busy = true;
                        SessionState.timestamp = System.currentTimeMillis();
                        OfflineSaleRequest cashSaleRequest = new OfflineSaleRequest(context, listener);
                        // Arguments match the cash upload one for one, and the same shared network
                        // source is passed.
                        cashSaleRequest.uploadOfflineBankSale(accountAmount, receiverAddress, final6digit, serialNumberOfDevice,
                                mNetworkSource);
                    } else {
                        // With the inherited flag false, a refused call returns and leaves the
                        // shared state as it was.
                        if (mIsMultipelRequestTrxResposeEnable) {
                            Handler mHandler = new Handler(Looper.getMainLooper());
                            CashSaleResponseData cashSaleData = new CashSaleResponseData();
                            cashSaleData.setResponseStatus(false);
                            // Same fixed refusal text as the cash upload.
                            cashSaleData.setResponseFailureReason("Multiple request exceeds...");
                            cashSaleData.setExceptoinStackTrace("");
                            // This branch lowers busy and restarts the window, as the other upload
                            // methods do for a window refusal.
                            SessionState.busy = false;
                            SessionState.timestamp = System.currentTimeMillis();
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                }
                            });
                        }
                    }
                } else {
                    // busy stays with the upload that raised it; only the window restarts.
                    if (mIsMultipelRequestTrxResposeEnable) {
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        CashSaleResponseData cashSaleData = new CashSaleResponseData();
                        cashSaleData.setResponseStatus(false);
                        cashSaleData.setResponseFailureReason("Multiple request exceeds...");
                        cashSaleData.setExceptoinStackTrace("");
                        SessionState.timestamp = System.currentTimeMillis();
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                            }
                        });
                    }
                }
            }
        } catch (final ResponseException e) {
            // Same ResponseException handling as the cash upload, posting the failure to the
            // listener on the main thread.
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CashSaleResponseData cashSaleData = new CashSaleResponseData();
            cashSaleData.setResponseStatus(false);
            cashSaleData.setResponseFailureReason(e.getLocalizedMessage());
            cashSaleData.setExceptoinStackTrace(e.getStackTraceString());
            // Resetting busy and timestamp here frees the shared gate for the next upload after
            // 2000 ms.
            SessionState.busy = false;
            SessionState.timestamp = System.currentTimeMillis();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onReponseData(cashSaleData);
                }
            });
        } catch (Exception e) {
            // Fallback for other Exception types: the trace is printed and captured, busy is
            // lowered and the listener gets the failure on the main thread.
            e.printStackTrace();
            Handler mHandler = new Handler(Looper.getMainLooper());
            final CashSaleResponseData cashSaleData = new CashSaleResponseData();
            cashSaleData.setResponseStatus(false);
            cashSaleData.setResponseFailureReason(e.getLocalizedMessage());
            SessionState.busy = false;
            SessionState.timestamp = System.currentTimeMillis();
            StringWriter writer = new StringWriter();
            e.printStackTrace(new PrintWriter(writer));
            cashSaleData.setExceptoinStackTrace(writer.toString());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onReponseData(cashSaleData);
                }
            });
        }
    }

}
