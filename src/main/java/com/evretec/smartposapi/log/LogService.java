/*
 * Client for a log collector service reached over AIDL. bind2 resolves the one service answering
 * SERVICE_ACTION, binds to it explicitly and reports through ConnectListener: 16 on connection, 64
 * when no single service resolves, 32 when binding is refused. setStateListener registers a remote
 * callback that relays setup, start, stop and clear events to a StateListener. start and stop
 * report 48 to that listener when unbound. startService and stopService reduce the sync results to
 * 0 or an ERROR_ constant.
 */
package com.evretec.smartposapi.log;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.evretec.aidl.logger.CollectorConfig;
import com.evretec.aidl.logger.ILogAidlInterface;
import com.evretec.aidl.logger.LogConfig;
import com.evretec.aidl.logger.OnLoggerRunningListenner;
import com.evretec.utils.Log;

import java.util.List;

public class LogService {
    private ILogAidlInterface service;
    private Context context;
    /**
     * volatile so a change made in the connection callbacks is seen by threads calling the other
     * methods.
     */
    private volatile boolean bound;
    private ServiceConnection connection;
    private ConnectListener connectListener;
    private StateListener stateListener;

    private final static String SERVICE_ACTION = "com.evretec.logcollector";
    public static final int ERROR_NO_SERVICE = -22000;
    public static final int ERROR_NOT_BOUND = -22001;
    public static final int ERROR_START_FAILED = -22002;
    public static final int ERROR_STOP_FAILED = -22003;
    public static final int ERROR_TIMEOUT = -22004;
    public static final int ERROR_UNKNOWN = 286331153;
    public static final int ERROR_GENERIC = -22999;

    public interface StateListener {
        void onSetup2(int result);

        void onStarted2(int result);

        void onStopped(int result);

        void onClear2(int resCode, CollectorConfig collectorConfig,
                      List<LogConfig> logConfigs);
    }

    public LogService(Context context) {
        this.context = context;
        this.connection = new LogServiceConnection();

    }

    private class LogServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ILogAidlInterface.Stub.asInterface(binder);
            // service is written before the volatile flag, so any thread that reads bound as true
            // also sees the interface.
            bound = true;
            if (null != connectListener) {
                connectListener.onResult(16);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; service keeps its old value, so startSync and stopSync
            // still call through it.
            bound = false;
            Log.d("", "LogService disconnected");
        }
    }

    public interface ConnectListener {
        void onResult(int result);
    }

    public void bind2(ConnectListener listener) {
        this.connectListener = listener;
        Intent intentService = new Intent(SERVICE_ACTION);
        // The implicit intent must resolve to exactly one service, whose component is then set
        // explicitly, as recent Android releases require for bindService.
        Intent implicitSerivce = resolveService(context, intentService);

        if (implicitSerivce == null) {
            if (null != connectListener) {
                connectListener.onResult(64);
            }
            return;
        }
        Intent explicitService = new Intent(implicitSerivce);
        boolean success = context.bindService(explicitService, connection,
                Context.BIND_AUTO_CREATE);
        // A true result only means the request was accepted; the 16 result arrives later from
        // onServiceConnected.
        if (!success && null != connectListener) {
            connectListener.onResult(32);
        }
    }

    public void setStateListener(StateListener listener) {
        this.stateListener = listener;
        try {
            // service is used without a bound check, so this must run after the connection is
            // made. Each call registers a new stub, and that stub reads stateListener when each
            // event arrives.
            service.setCallback(new OnLoggerRunningListenner.Stub() {
                @Override
                public void onSetup(int result) throws RemoteException {
                    if (null != stateListener) {
                        stateListener.onSetup2(result);
                    }
                }

                @Override
                public void onStarted(int result) throws RemoteException {
                    if (null != stateListener) {
                        stateListener.onStarted2(result);
                    }
                }

                @Override
                public void onStoped(int result) throws RemoteException {
                    if (null != stateListener) {
                        stateListener.onStopped(result);
                    }
                }

                @Override
                public void onClear(int resCode,
                                    CollectorConfig collectorConfig, List<LogConfig> logConfigs)
                        throws RemoteException {
                    if (null != stateListener) {
                        stateListener.onClear2(resCode, collectorConfig,
                                logConfigs);
                    }
                }
            });
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void setup2(CollectorConfig collector, LogConfigList logConfigList) {
        if (collector == null) {
            throw new IllegalArgumentException("Collector is null!");
        }
        // logConfigList must be non-null. An empty list or an unbound service throws before
        // anything reaches the service.
        if (logConfigList.size() <= 0) {
            throw new IllegalArgumentException(
                    "LogConfig's size is less than or equals to zero!");
        }
        if (!bound) {
            throw new IllegalStateException(
                    "Please invoke bind() before setup(),and make sure service has been connected");
        }

        // The service receives a new list of cloned configs, so later adds and removes in
        // logConfigList do not affect what was sent.
        List<LogConfig> logConfigs = logConfigList.copy();
        try {
            Log.d("LogService", "SDK给的配置：" + collector + "," + logConfigs);
            service.setup(collector, logConfigs);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private Intent resolveService(Context ctx, Intent service) {
        PackageManager pm = ctx.getPackageManager();
        List<ResolveInfo> resolveInfo = pm.queryIntentServices(service, 0);
        // Zero or several matching services both give null, which bind2 reports as 64.
        if (resolveInfo == null || resolveInfo.size() != 1) {
            return null;
        }
        ResolveInfo serviceInfo = resolveInfo.get(0);
        String packageName = serviceInfo.serviceInfo.packageName;
        String ClassName = serviceInfo.serviceInfo.name;
        ComponentName componentName = new ComponentName(packageName, ClassName);
        Intent i = new Intent(service);
        i.setComponent(componentName);
        return i;
    }

    public boolean isBound() {
        return bound;
    }

    public void start() {
        if (!bound) {
            if (null != stateListener) {
                // Reports 48 through onStarted2 instead of throwing; with no listener the call
                // does nothing.
                stateListener.onStarted2(48);
            }
            return;
        }
        try {
            service.start();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike start, this checks the service rather than the bound flag, and returns
     * ERROR_NOT_BOUND when there is none.
     */
    public int startSync() {
        if (service == null) {
            return ERROR_NOT_BOUND;
        }
        try {
            return service.startSync();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // Reached only when the remote call throws.
        return ERROR_UNKNOWN;
    }

    public void stop() {
        if (!bound) {
            if (null != stateListener) {
                stateListener.onStopped(48);
            }
            return;
        }
        try {
            Log.e("LogService","SDK停止服务");
            service.stop();

        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public int stopSync() {
        if (service == null) {
            return ERROR_NOT_BOUND;
        }
        try {
            return service.stopSync();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return ERROR_UNKNOWN;
    }

    public boolean getStatus() {
        if (bound) {
            try {
                return service.getStatus();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        // False both when the service reports false and when it is unbound or the call fails.
        return false;
    }

    public void unbind() {
        if (bound) {
            context.unbindService(connection);
            // The flag is cleared here because onServiceDisconnected is not called for a
            // deliberate unbind.
            bound = false;
        }
    }

    public void clear() {
        if (bound) {
            try {
                service.clear();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    public CollectorConfig getCollectorConfig() {
        if (!bound) {
            return null;
        }

        try {
            return service.getCollectorConfig();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public List<LogConfig> getLogConfigs() {
        if (!bound) {
            return null;
        }

        try {
            return service.getLogConfigs();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getLogFilePath() {
        if (bound) {
            CollectorConfig collectorConfig = getCollectorConfig();
            List<LogConfig> logConfigs = getLogConfigs();
            if (collectorConfig == null || logConfigs.size() == 0) {
                return "";
            }
            LogConfig logConfig = logConfigs.get(0);
            if (TextUtils.isEmpty(collectorConfig.getLogPath()) ||
                    TextUtils.isEmpty(logConfig.getPath())) {
                return "";
            }
            // Joins the collector's log directory and the first config's path with no separator
            // added; "logs/" and "app.txt" give "logs/app.txt".
            return collectorConfig.getLogPath() + logConfig.getPath();
        }
        return "";
    }

    public int startService() {
        // Only a startSync result of 0 counts as success; any other code, including
        // ERROR_NOT_BOUND, becomes ERROR_START_FAILED.
        if (bound && startSync() == 0) {
            return 0;
        }

        return ERROR_START_FAILED;
    }

    public int stopService() {
        // Success here requires stopSync to return 256, unlike the 0 expected from startSync; any
        // other result becomes ERROR_STOP_FAILED.
        if (bound && stopSync() == 256) {
            return 0;
        }

        return ERROR_STOP_FAILED;
    }

}
