/*
 * Binds to the single installed service that answers a fixed intent action and hands its IBinder
 * to callers. init switches to the application context and posts a message to a private
 * HandlerThread, whose handler resolves the action and calls bindService. The state field is
 * shared between that thread, the connection callbacks and callers, and moves between unbound,
 * binding, connected and not-installed. getService restarts binding from the unbound state and,
 * off the main thread, polls until the connection arrives, the service proves missing, or about
 * five seconds pass.
 */
package com.evretec.smartposapi.aidl;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.List;

abstract class ServiceBinder {

    protected Context context;
    // 0 = unbound, 1 = binding, 2 = connected, -1 = service not installed
    protected int state = 0;
    private HandlerThread handlerThread;
    protected Handler handler;
    private static ServiceBinder instance;

    protected abstract boolean bindService(Intent intent);

    abstract IBinder getService() throws PackageManager.NameNotFoundException;

    private static class BoundServiceBinder extends ServiceBinder implements ServiceConnection {
        private IBinder binder;

        @Override
        protected boolean bindService(Intent intent) {
            intent = new Intent(intent);
            // BIND_AUTO_CREATE starts the service if it is not running; a false return means no
            // binding was made, and the handler then leaves state at 0.
            return context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }


        @Override
        public IBinder getService() throws PackageManager.NameNotFoundException {
            if (state == 0) {
                init(context);
            }
            // The wait happens only off the main thread, because onServiceConnected is delivered
            // on the main thread, and blocking there would keep state from ever reaching 2. A
            // main-thread caller gets whatever binder is present, which may be null.
            if (Looper.getMainLooper() != Looper.myLooper()) {
                long start = SystemClock.elapsedRealtime();
                // The loop checks every 10 ms. If state stays 1, it gives up after about 5000 ms
                // (roughly 500 passes) and the null binder is returned, while -1 ends the wait at
                // once with an exception.
                while (state != 2) {
                    switch (state) {
                        case -1:
                            throw new PackageManager.NameNotFoundException("Application not installed");
                        default:
                            break;
                    }
                    SystemClock.sleep(10);
                    if ((SystemClock.elapsedRealtime() - start) > 5000) {
                        break;
                    }
                }
            }

            return binder;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            this.binder = service;
            state = 2;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            binder = null;
            // Resetting to 0 lets the next getService call start a fresh bind.
            state = 0;
        }
    }

    static ServiceBinder getInstance() {
        if (instance == null) {
            synchronized (ServiceBinder.class) {
                if (instance == null) {
                	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                	    instance = new BoundServiceBinder();
                    }else {
                        instance = new BoundServiceBinder();
                    }
                }
            }
        }
        return instance;
    }

    final void init(Context context) {
        if (context == null) {
            return;
        }
        // The application context outlives any activity passed in, so the singleton does not hold
        // on to a shorter-lived context.
        this.context = context.getApplicationContext();
        initHandler();
        handler.sendEmptyMessage(0);
    }

    boolean isConnected() {
        return (state == 2) ? true : false;
    }


    private void initHandler() {
        if (handlerThread == null) {
            handlerThread = new HandlerThread("BindService");
            handlerThread.start();
        }

        if (handler == null) {
            handler = new Handler(handlerThread.getLooper()){
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // Binding starts only from state 0, so extra messages while binding, connected
                    // or marked missing do nothing.
                    if (state == 0) {
                        Intent service = new Intent();
                        service.setAction("com.welbera.smartpos.service");

                        Intent eintent = resolveService(context, service);
                        if (eintent != null) {
                            if (bindService(eintent)) {
                                state = 1;
                            } else {
                                state = 0;
                            }
                        } else {
                            state = -1;
                        }
                    }
                }
            };
        }
    }


    static Intent resolveService(Context context, Intent service) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> rInfos = pm.queryIntentServices(service, 0);
        // Exactly one matching service is required; none or several yields null, which the handler
        // records as state -1.
        if (rInfos != null && rInfos.size() == 1) {
            ResolveInfo rInfo = rInfos.get(0);
            String packageName = rInfo.serviceInfo.packageName;
            String className = rInfo.serviceInfo.name;
            ComponentName cn = new ComponentName(packageName, className);

            // The copy names the component explicitly, because bindService rejects implicit
            // intents on current Android releases.
            Intent eIntent = new Intent(service);
            eIntent.setComponent(cn);

            return eIntent;
        }
        return null;
    }
}
