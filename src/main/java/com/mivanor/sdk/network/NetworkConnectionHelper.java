package com.mivanor.sdk.network;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.mivanor.sdk.network.status.NetworkStatusMessages;

/**
 * Watches the device's network connection, which is what the gateway connection depends on, and
 * reports each state (10007 connecting, 10008 connected, 10009 not connected) to the
 * MSGatewayConnectionListener on the main thread and as the broadcast
 * "com.mswipeWisepad.connection.status" with the state's text in the extra "state".
 * It watches while the app has started the connection (startConnection) or a screen is
 * registered (register).
 */
public class NetworkConnectionHelper {

    private static final String ACTION_STATUS = "com.mswipeWisepad.connection.status";
    private static final int CONNECTING = 10007;
    private static final int CONNECTED = 10008;
    private static final int NOT_CONNECTED = 10009;

    private static NetworkConnectionHelper instance = null;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MSGatewayConnectionListener listener = null;
    private ConnectivityManager.NetworkCallback networkCallback = null;
    private boolean startedByApp = false;
    private boolean screenRegistered = false;
    private int lastState = 0;

    private NetworkConnectionHelper(Context context) {
        // The application context keeps the singleton from holding on to an activity; the given
        // context is the fallback when there is none.
        Context appContext = context.getApplicationContext();
        this.context = appContext != null ? appContext : context;
    }

    public static synchronized NetworkConnectionHelper getInstance(Context context) {
        if (instance == null) {
            // Only the first caller's context is kept; contexts given later are ignored.
            instance = new NetworkConnectionHelper(context);
        }
        return instance;
    }

    /** Listener for the connection states (MSWisepadController). */
    public synchronized void setConnectionListener(MSGatewayConnectionListener listener) {
        this.listener = listener;
    }

    /** Same as setConnectionListener (the name MSWisepadOfflineController uses). */
    public void setGatewayConnectionListener(MSGatewayConnectionListener listener) {
        setConnectionListener(listener);
    }

    /** The app starts the gateway connection: watching begins and the states are reported. */
    public static void startConnection(Context context) {
        NetworkConnectionHelper helper = getInstance(context);
        synchronized (helper) {
            // Taken before updateWatching: if watching starts now, startWatching reports
            // CONNECTING itself. If it was already running, the last state is reported again so
            // the new listener or screen learns it.
            boolean watching = helper.networkCallback != null;
            helper.startedByApp = true;
            helper.updateWatching();
            // A lastState of 0 means nothing has been reported yet.
            if (watching && helper.lastState != 0) {
                helper.report(helper.lastState);
            }
        }
    }

    /** The app stops the gateway connection: reports "not connected"; watching ends unless a screen is registered. */
    public static void stopConnection() {
        NetworkConnectionHelper helper = existing();
        if (helper == null) {
            return;
        }
        synchronized (helper) {
            helper.startedByApp = false;
            helper.updateWatching();
            // This is reported even when watching goes on for a registered screen; the next
            // network change reports again.
            helper.report(NOT_CONNECTED);
        }
    }

    /** Drops the gateway connection after a failed sale: watching ends for the app and every screen, and "not connected" is reported. */
    public static void disconnect() {
        NetworkConnectionHelper helper = existing();
        if (helper == null) {
            return;
        }
        synchronized (helper) {
            helper.startedByApp = false;
            helper.screenRegistered = false;
            helper.updateWatching();
            helper.report(NOT_CONNECTED);
        }
    }

    /** A screen that shows the connection state becomes visible: watching runs and the current state is broadcast again. */
    public static void register(Context context) {
        NetworkConnectionHelper helper = getInstance(context);
        synchronized (helper) {
            boolean watching = helper.networkCallback != null;
            helper.screenRegistered = true;
            helper.updateWatching();
            if (watching && helper.lastState != 0) {
                helper.report(helper.lastState);
            }
        }
    }

    /** The screen is no longer visible: watching ends unless the app started the connection. */
    public static void unregister() {
        NetworkConnectionHelper helper = existing();
        if (helper == null) {
            return;
        }
        synchronized (helper) {
            helper.screenRegistered = false;
            helper.updateWatching();
        }
    }

    /**
     * Synchronized on the class like getInstance, so it sees the instance that getInstance
     * created; it never creates one.
     */
    private static synchronized NetworkConnectionHelper existing() {
        return instance;
    }

    private void updateWatching() {
        if (startedByApp || screenRegistered) {
            startWatching();
        } else {
            stopWatching();
        }
    }

    private void startWatching() {
        if (networkCallback != null) {
            return;
        }
        // Called under the helper's lock, so a callback that fires during registration waits in
        // onNetworkChanged until networkCallback is set.
        report(CONNECTING);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                onNetworkChanged(CONNECTED);
            }

            @Override
            public void onLost(Network network) {
                // Another network may still be active when one is lost, so the state is checked
                // again rather than assumed lost.
                onNetworkChanged(hasActiveNetwork() ? CONNECTED : NOT_CONNECTED);
            }
        };
        try {
            // From API 24 the default network is followed; before that, any network with internet
            // capability.
            if (Build.VERSION.SDK_INT >= 24) {
                manager.registerDefaultNetworkCallback(callback);
            } else {
                manager.registerNetworkCallback(new android.net.NetworkRequest.Builder()
                        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(), callback);
            }
            // Set only after registration succeeded, so a failed start leaves it null and the next
            // updateWatching tries again.
            networkCallback = callback;
        } catch (RuntimeException e) {
            // no ACCESS_NETWORK_STATE permission or no connectivity service: the state is unknown
            report(NOT_CONNECTED);
            return;
        }
        // The callback only reports a network that is there; with none the state is reported here.
        if (!hasActiveNetwork()) {
            report(NOT_CONNECTED);
        }
    }

    private void stopWatching() {
        if (networkCallback == null) {
            return;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            manager.unregisterNetworkCallback(networkCallback);
        } catch (RuntimeException e) {
            // already unregistered
        }
        // Cleared even if unregistering threw, so the next start registers anew.
        networkCallback = null;
    }

    private synchronized void onNetworkChanged(int state) {
        // Callbacks queued before stopWatching are dropped once networkCallback is null.
        if (networkCallback != null) {
            report(state);
        }
    }

    private boolean hasActiveNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo info = manager.getActiveNetworkInfo();
            // No active network, or a lookup that throws, counts as not connected.
            return info != null && info.isConnected();
        } catch (RuntimeException e) {
            return false;
        }
    }

    private void report(final int state) {
        // Kept for register and startConnection, which report it again.
        lastState = state;
        final String text = NetworkStatusMessages.getStatusMessage(context, state);
        Intent intent = new Intent(ACTION_STATUS);
        // The broadcast goes only to this app's own receivers.
        intent.setPackage(context.getPackageName());
        intent.putExtra("state", text);
        context.sendBroadcast(intent);

        // The listener is read once under the lock, so the post reaches the listener set when the
        // state was reported. Posts run on the main thread in report order.
        final MSGatewayConnectionListener target = listener;
        if (target == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state == CONNECTED) {
                    target.Connected(text);
                } else if (state == CONNECTING) {
                    target.Connecting(text);
                } else {
                    // Every other state, NOT_CONNECTED included, goes to disConnect.
                    target.disConnect(text);
                }
            }
        });
    }
}
