package ru.weltarel.wolfy.tv.microimpuls.v2app.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;

import im.micro.dimm.R;

import java.lang.ref.WeakReference;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.ImpulsAppContext;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModule;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCategorizedTv;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleLogin;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleTvProgram;

/**
 * Bound Android service that hands out service modules; modules register on the event bus when
 * built, so each getter reuses one instance instead of making duplicates that would all receive
 * the same events.
 */
public class TvService extends Service {
    private final IBinder tvBinder = new LocalTvBinder();

    private WeakReference<ServiceModuleLogin> loginModuleReference;

    private        ServiceModuleCommon        moduleCommon = new ServiceModuleCommon(this);
    /**
     * Static, so a recreated service keeps returning the module built with the first service
     * instance.
     */
    private static ServiceModuleCategorizedTv serviceModuleCategorizedTv;

    /**
     * A strong static reference, so the program module outlives any single TvService instance and
     * keeps the service that created it.
     */
    private static ServiceModuleTvProgram moduleTvProgram;

    private class LocalTvBinder extends Binder {
        TvService getService() {
            // Return this instance of TvService so clients can call public methods
            return TvService.this;
        }
    }

    @Nullable
    public static TvService getService(IBinder service) {
        // Cast the IBinder and get the TvService instance
        LocalTvBinder binder = (LocalTvBinder) service;
        if (binder != null) {
            return binder.getService();
        } else {
            return null;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return tvBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        init();
        // START_STICKY asks the system to recreate the service after it is killed, and init() runs
        // again on that restart.
        return START_STICKY;
    }

    public void stopService() {
        stopSelf();
    }

    public ServiceModuleCommon getCommonModule(@Nullable ServiceModuleCommon.Callback callback) {
        if (moduleCommon == null) {
            moduleCommon = new ServiceModuleCommon(this);
        }
        if (callback != null) {
            moduleCommon.setCallback(callback);
        }
        return moduleCommon;
    }


    /**
     * Unlike other modules - this module will be used to (re)login in application and is only
     * weakly referenced by the service.
     */
    public ServiceModuleLogin getLoginModule(ServiceModuleLogin.ServiceModuleLoginCallback serviceModuleLoginCallback) {
        // The login module is only weakly held, so it may already be collected; a new one is built
        // whenever the reference is empty or cleared. It is read into a local once, so the module
        // stays strongly reachable until the callback is set and it is returned.
        ServiceModuleLogin serviceModuleLogin = loginModuleReference == null ? null : loginModuleReference.get();
        if (serviceModuleLogin == null) {
            serviceModuleLogin = new ServiceModuleLogin(this);
            loginModuleReference = new WeakReference<>(serviceModuleLogin);
        }
        serviceModuleLogin.setCallback(serviceModuleLoginCallback);
        return serviceModuleLogin;
    }

    /**
     * Synchronized so concurrent callers cannot build two categorized modules; the program getter
     * below has no such guard.
     */
    public synchronized ServiceModule getCategorizedModule(ServiceModuleCategorizedTv.ServiceModuleCategorizedTvCallback categorizedTvCallback) {
        if (serviceModuleCategorizedTv == null) {
            serviceModuleCategorizedTv = new ServiceModuleCategorizedTv(this);
        }
        // The callback is replaced on every call, so only the latest caller is notified.
        serviceModuleCategorizedTv.setCallback(categorizedTvCallback);
        return serviceModuleCategorizedTv;
    }

    public ServiceModule getProgramModule(ServiceModuleTvProgram.Callback callback) {
        if (moduleTvProgram == null) {
            moduleTvProgram = new ServiceModuleTvProgram(this);
        }
        moduleTvProgram.setCallback(callback);
        return moduleTvProgram;
    }

    public AppVariables getAppVariables() {
        // Assumes the application class is ImpulsAppContext; any other application throws
        // ClassCastException.
        final ImpulsAppContext impulsAppContext = (ImpulsAppContext) getApplication();
        return impulsAppContext.getAppVariables();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (loginModuleReference != null) {
            ServiceModuleLogin serviceModuleLogin = loginModuleReference.get();
            if (serviceModuleLogin != null) {
                // The login module is dropped only while it is still in INIT; a module in any
                // other status is left alone.
                if (ServiceModuleLogin.Status.INIT.equals(serviceModuleLogin.getStatus())) {
                    // The bus holds it too: it stops receiving events once dropped here.
                    BusProvider.unregister(serviceModuleLogin);
                    loginModuleReference = null;
                    System.gc();
                }
            }
        }
    }

    private void init() {
        final SharedPreferences sharedPrefs = AppVariables.getAppSharedPreferences(this);
        // Channel icon caching defaults to enabled when the preference has never been stored.
        AppVariables.setSettingsChannelsIconsCacheEnabled(sharedPrefs.getBoolean(
                getString(R.string.preferenceKeyUseChannelIconsCache), true));
    }

    /**
     * Starts and binds {@link TvService}, reporting the connection to a
     * {@link ServiceConnectionCallback}
     */
    public static class ServiceClient {

        boolean mBound = false;

        final ServiceConnectionCallback mCallback;

        final Context mContext;

        /**
         * Sets {@link ServiceConnectionCallback}
         */
        public ServiceClient(Context context, ServiceConnectionCallback callback) {
            if (context == null || callback == null) {
                throw new IllegalArgumentException("Context and callback can't be null");
            }
            //we always use applicationContext (do not let Activity to be leaked)
            mContext = context.getApplicationContext();
            mCallback = callback;
        }

        static Intent getServiceIntent(Context context) {
            return new Intent(context, TvService.class);
        }

        private static void startService(Context context) {
            context.startService(getServiceIntent(context));
        }

        public static void stopService(Context context) {
            context.stopService(getServiceIntent(context));
        }

        final ServiceConnection mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // we've bound to TvService, cast the IBinder and get its instance
                if (mBound) {
                    TvService mService = TvService.getService(service);

                    if (mService != null) {
                        mCallback.onConnected(mService);
                    }
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                //we cannot face this case actually (because it will only be called when the
                // service "crashed") but anyway
                mBound = false;
                mCallback.onDisconnected();
            }
        };

        @MainThread
        public boolean isConnected() {
            return mBound;
        }

        /**
         * Starts the service and tries to bind to it.
         *
         * @throws IllegalStateException when already connected
         */
        @MainThread
        public void connect() throws IllegalStateException {
            if (mBound) {
                throw new IllegalStateException("already connected");
            }
            // The service is started as well as bound, so it keeps running after unbind until
            // stopService is called.
            startService(mContext);
            // A false result means the bind failed, and connect() may then be called again.
            mBound = mContext.bindService(
                    getServiceIntent(mContext), mServiceConnection, Context.BIND_AUTO_CREATE
            );
        }

        /**
         * Tries to disconnect. No-op when already disconnected
         */
        @MainThread
        public void disconnect() {
            if (mBound) {
                // Cleared before unbinding so an onServiceConnected that arrives late is ignored.
                mBound = false;
                mContext.unbindService(mServiceConnection);
                mCallback.onDisconnected();
            }
        }

        @MainThread
        public interface ServiceConnectionCallback {
            void onConnected(TvService workService);

            void onDisconnected();
        }
    }
}
