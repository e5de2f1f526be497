/*
 * Bound Android service that uploads transactions stored while offline. A client binds through
 * LocalBinder, calls initOfflineService to store credentials and obtain the offline controller,
 * then getOfflinedata to load the pending list from the DAO, then startSyncProcess.
 * processTransactionsOnline sends one entry, chosen by currentIndex, according to its type.
 * SaleResponseHandler receives the result, deletes or re-marks the stored record, advances
 * currentIndex and calls scheduleNext, which posts the next upload five seconds later on a worker
 * HandlerThread. The listener receives each sale response and then a refreshed list, after which
 * the service stops itself.
 */
package com.mivanor.wisepad.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.mivanor.wisepad.sdk.data.CardSaleResponseData;
import com.mivanor.wisepad.sdk.data.CashSaleResponseData;
import com.mivanor.wisepad.sdk.data.MSDataStore;
import com.mivanor.wisepad.sdk.data.OfflineResponseData;
import com.mivanor.wisepad.sdk.data.OfflineTransationData;
import com.mivanor.wisepad.sdk.data.SessionState;
import com.mivanor.wisepad.sdk.data.OfflineTransactionDao;
import com.mivanor.wisepad.sdk.data.TransactionPayload;
import com.mivanor.wisepad.sdk.device.MSWisepadDeviceControllerResponseListener;
import com.mivanor.wisepad.sdk.listeners.MSWisepadControllerResponseListener;

import java.util.ArrayList;

public class OfflineTransactionUploadService extends Service
{
    /**
     * Receives every outcome: loaded lists, per-transaction sale responses, cancellation and the
     * final list. It may be null; each call site checks it before use.
     */
    public MSWisepadControllerResponseListener mOfflineTransactionResponseListener;
    private IBinder binder = new LocalBinder();
    /**
     * Created in onCreate, so every method that reads the DAO needs the service to have been
     * created first.
     */
    private OfflineTransactionDao dataStore = null;
    private MSWisepadOfflineController offlineController = null;
    /**
     * Snapshot from the DAO, replaced by getOfflinedata, finishSync and scheduleNext; currentIndex
     * points into it and only the response handler advances it.
     */
    private ArrayList<OfflineTransationData> pendingTransactions = new ArrayList<OfflineTransationData>();
    /**
     * Position of the entry being uploaded; startSyncProcess and error 801 reset it to 0.
     */
    private int currentIndex = 0;
    /**
     * Handler on handlerThread; it schedules later uploads and, when sent a message, shuts the
     * thread down.
     */
    private Handler syncHandler = null;
    private HandlerThread handlerThread = null;
    private String apiToken = "";
    private String apiUsername = "";
    private String apiPassword = "";
    /**
     * Cleared by stopSyncProcess but checked only when the next upload begins, so an upload
     * already in flight still completes and reports.
     */
    public boolean mIsSync = false;

    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns the same LocalBinder for every bind, giving in-process clients direct access to
        // this instance.
        return binder;
    }

    @Override
    public void onCreate()
    {
        dataStore = new OfflineTransactionDao(this);
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        return super.onUnbind(intent);
    }

    public void initOfflineService(String apiUsername, String apiPassword,
                                   MSWisepadController.GATEWAY_ENVIRONMENT env,
                                   MSWisepadController.NETWORK_SOURCE networkSource,
                                   MSWisepadControllerResponseListener offlineResponseListener)
    {
        this.apiUsername = apiUsername;
        this.apiPassword = apiPassword;
        // Passes null as the last argument; each upload instead hands the controller its own
        // SaleResponseHandler.
        offlineController = MSWisepadOfflineController
                .getSharedMSWisepadController(getApplicationContext(), env, networkSource, null);
        mOfflineTransactionResponseListener = offlineResponseListener;
    }

    public void getOfflinedata()
    {
        // Posting with zero delay to the main looper runs the DAO read and the listener callback
        // on the main thread, after the caller returns.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Must have run before startSyncProcess, which uploads only what this list holds;
                // until then it is empty.
                pendingTransactions = dataStore.getPendingTransactions();
                OfflineResponseData responseData = new OfflineResponseData();
                responseData.setOfflineTransactions(pendingTransactions);
                responseData.setResponseStatus(true);
                if (mOfflineTransactionResponseListener != null)
                    mOfflineTransactionResponseListener.onReponseData(responseData);
            }
        },0);
    }

    public void deleteOfflineData(String transaction_ids)
    {
        if (dataStore != null)
        {
            dataStore.deleteByIds(transaction_ids);
        }
    }

    public void stopSyncProcess()
    {
        // Only sets the flag; the next processTransactionsOnline call reports cancellation instead
        // of uploading.
        mIsSync = false;
    }

    public class LocalBinder extends Binder
    {
        public OfflineTransactionUploadService getService()
        {
            return OfflineTransactionUploadService.this;
        }
    }

    public void startSyncProcess()
    {
        mIsSync = true;

        // Restarts from the first entry even if an earlier sync stopped partway.
        currentIndex = 0;
        if (pendingTransactions.size() > 0)
        {
            // The thread is reused across syncs until finishSync sends its message, so a second
            // start while one is alive keeps the same thread.
            if (handlerThread == null)
            {
                handlerThread = new HandlerThread("offline-thread");
                handlerThread.start();

                // Any message posted here ends the worker thread
                syncHandler = new Handler(handlerThread.getLooper())
                {
                    @Override
                    public void handleMessage(Message msg)
                    {
                        msg.getData();
                        syncHandler = null;
                        if (handlerThread != null)
                        {
                            handlerThread.quit();
                            handlerThread = null;
                        }
                    }
                };
            }

            // The first upload runs on the calling thread; later ones run on the worker thread
            // through scheduleNext.
            processTransactionsOnline();
        }
        else
        {
            // With nothing loaded, reports the refreshed list at once and stops the service.
            finishSync();
        }
    }

    public void processTransactionsOnline()
    {
        if(mIsSync) {
            // The type picks the upload call (card, cash or bank, compared case-insensitively);
            // any other type sends nothing, so no response arrives and the index does not advance.
            String trxType = pendingTransactions.get(currentIndex).trxtype;
            // The payload is read from the DAO by id; all three parts go to card uploads, while
            // cash and bank uploads take only ptData and pnData.
            TransactionPayload payload = dataStore.getTransactionPayload(pendingTransactions.get(currentIndex).trxid);

            String ptData = payload.getPtData();
            String pnData = payload.getPnData();
            String tvData = payload.getTvData();

            if (trxType.equalsIgnoreCase("card"))
            {
                // Card type "chip" sets the session card scheme to ICC; anything else sets
                // magnetic stripe.
                if (pendingTransactions.get(currentIndex).cardtype.equalsIgnoreCase("chip"))
                    SessionState.setCardSchemeResult(MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.ICC_CARD);
                else
                    SessionState.setCardSchemeResult(MSWisepadDeviceControllerResponseListener.CARDSCHEMERRESULTS.MAG_CARD);

                if (offlineController != null)
                {
                    offlineController.clearTransactionRequestData();
                    offlineController.uploadOfflineCardSaleData(apiUsername, apiPassword,
                               ptData, pnData, tvData,
                            new SaleResponseHandler());
                }

            } else if (trxType.equalsIgnoreCase("cash"))
            {
                if (offlineController != null)
                    offlineController.uploadOfflineCashSale(
                            apiUsername, apiPassword, ptData, pnData, new SaleResponseHandler());

            } else if (trxType.equalsIgnoreCase("bank"))
            {
                if (offlineController != null)
                    offlineController.uploadOfflineBankSale(
                            apiUsername, apiPassword, ptData, pnData, new SaleResponseHandler());
            }
        }
        else
        {
            // When mIsSync is false, a failed response carrying a cancellation reason goes to the
            // listener on the main thread; currentIndex stays where it stopped until
            // startSyncProcess resets it.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    OfflineResponseData responseData = new OfflineResponseData();
                    responseData.setResponseFailureReason("transaction sync process cancelled");
                    responseData.setResponseStatus(false);
                    if(mOfflineTransactionResponseListener!=null)
                        mOfflineTransactionResponseListener.onReponseData(responseData);
                }
            },0);
        }
    }

    /**
     * Reloads the list from the DAO so the listener sees what remains after the uploads, then ends
     * the worker thread and stops the service.
     */
    private void finishSync()
    {
        pendingTransactions = dataStore.getPendingTransactions();
        OfflineResponseData responseData = new OfflineResponseData();
        responseData.setOfflineTransactions(pendingTransactions);
        responseData.setResponseStatus(true);
        if(mOfflineTransactionResponseListener!=null)
            mOfflineTransactionResponseListener.onReponseData(responseData);

        // Sent only when a worker thread exists; its handler quits that thread and clears both
        // fields so the next start creates a fresh one.
        Message msg = new Message();
        if (syncHandler != null)
            syncHandler.sendMessage(msg);

        // A service that still has bound clients keeps running until they unbind, even after
        // stopSelf.
        stopSelf();
    }

    private void scheduleNext()
    {
        // Example: with 3 entries, after the third response currentIndex is 3, so no further
        // upload is posted and the else branch runs.
        if (currentIndex < pendingTransactions.size())
        {
            // Uploads are spaced five seconds apart and run on the worker thread.
            syncHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    processTransactionsOnline();
                }
            }, 5000);
        }
        else
        {
            // If the DAO still reports pending records, the listener gets the refreshed list, but
            // the worker thread stays alive and the service keeps running; otherwise the sync
            // finishes.
            if (dataStore.hasPendingTransactions())
            {
                pendingTransactions = dataStore.getPendingTransactions();
                OfflineResponseData responseData = new OfflineResponseData();
                responseData.setOfflineTransactions(pendingTransactions);
                responseData.setResponseStatus(true);
                if(mOfflineTransactionResponseListener!=null)
                    mOfflineTransactionResponseListener.onReponseData(responseData);
            }
            else
            {
                finishSync();
            }
        }
    }

    /**
     * A new instance is created for every upload. Card and cash responses are handled the same
     * way; a response of any other type is ignored and the loop does not advance.
     */
    class SaleResponseHandler implements MSWisepadControllerResponseListener
    {
        @Override
        public void onReponseData(MSDataStore msDataStore)
        {
            if (msDataStore instanceof CardSaleResponseData)
            {
                CardSaleResponseData saleData = (CardSaleResponseData) msDataStore;
                if (saleData.getResponseStatus())
                {
                    // On success the stored record is deleted and the index advanced before
                    // scheduleNext compares it with the list size.
                    dataStore.deleteById(pendingTransactions.get(currentIndex).trxid);
                    currentIndex = currentIndex + 1;

                    if(mOfflineTransactionResponseListener!=null)
                        mOfflineTransactionResponseListener.onReponseData(saleData);

                    scheduleNext();
                }
                else
                {
                    // Error 100 marks the record failed with the response's reason and moves on to
                    // the next entry.
                    if (saleData.getErrorNo() == 100)
                    {
                        dataStore.updateStatus(pendingTransactions.get(currentIndex).trxid, "failed", saleData.getResponseFailureReason());
                        currentIndex = currentIndex + 1;

                        if(mOfflineTransactionResponseListener!=null)
                            mOfflineTransactionResponseListener.onReponseData(saleData);

                        scheduleNext();
                    }
                    else if (saleData.getErrorNo() == 801)
                    {
                        // Error 801 resets the index and skips scheduleNext, so the loop halts
                        // here with mIsSync still true and the worker thread still alive.
                        currentIndex = 0;
                        if(mOfflineTransactionResponseListener!=null)
                            mOfflineTransactionResponseListener.onReponseData(saleData);
                    }
                    else
                    {
                        // Any other error notifies the listener first, then keeps the record
                        // pending with the reason, clears the controller's request data and moves
                        // on.
                        if(mOfflineTransactionResponseListener!=null)
                            mOfflineTransactionResponseListener.onReponseData(saleData);

                        dataStore.updateStatus(pendingTransactions.get(currentIndex).trxid, "pending", saleData.getResponseFailureReason());
                        currentIndex = currentIndex + 1;

                        if (offlineController != null)
                            offlineController.clearTransactionRequestData();

                        scheduleNext();
                    }
                }
            }
            else if (msDataStore instanceof CashSaleResponseData)
            {
                // Same three outcomes as the card branch: delete on success, mark failed on 100,
                // halt on 801, otherwise keep pending and continue.
                CashSaleResponseData saleData = (CashSaleResponseData) msDataStore;
                if (saleData.getResponseStatus())
                {
                    dataStore.deleteById(pendingTransactions.get(currentIndex).trxid);
                    currentIndex = currentIndex + 1;

                    if(mOfflineTransactionResponseListener!=null)
                        mOfflineTransactionResponseListener.onReponseData(saleData);

                    scheduleNext();
                }
                else
                {
                    if (saleData.getErrorNo() == 100)
                    {
                        dataStore.updateStatus(pendingTransactions.get(currentIndex).trxid, "failed", saleData.getResponseFailureReason());
                        currentIndex = currentIndex + 1;

                        if(mOfflineTransactionResponseListener!=null)
                            mOfflineTransactionResponseListener.onReponseData(saleData);

                        scheduleNext();
                    }
                    else if (saleData.getErrorNo() == 801)
                    {
                        currentIndex = 0;
                        if(mOfflineTransactionResponseListener!=null)
                            mOfflineTransactionResponseListener.onReponseData(saleData);
                    }
                    else
                    {
                        if(mOfflineTransactionResponseListener!=null)
                            mOfflineTransactionResponseListener.onReponseData(saleData);

                        dataStore.updateStatus(pendingTransactions.get(currentIndex).trxid, "pending", saleData.getResponseFailureReason());
                        currentIndex = currentIndex + 1;

                        if (offlineController != null)
                            offlineController.clearTransactionRequestData();

                        scheduleNext();
                    }
                }
            }
        }
    }
}
