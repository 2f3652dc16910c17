/*
 * Keeps one TvService connection per activity and passes its connect and disconnect callbacks on
 * to presenter helpers that sign up over the event bus. The activity lifecycle drives it:
 * onActivityStart creates the client if needed, connects it and registers on the bus,
 * onActivityResume registers again, onActivityPause unregisters, and onActivityStop disconnects.
 * Subscribe and unsubscribe events arrive on the main thread and change the shared callback list.
 * mService holds the current service, so a helper that registers late is still told it is
 * connected.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.activities;

import android.content.Context;
import android.support.annotation.MainThread;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.SubscribeToActivityHelperRequestEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.UnsubscribeFromActivityHelperRequestEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

public class ActivityTvHelper {

    // Forwards service connection state to every registered presenter helper
    private TvService.ServiceClient.ServiceConnectionCallback dispatcher = new TvService.ServiceClient.ServiceConnectionCallback() {
        @Override
        public void onConnected(TvService service) {
            // Stored before the loop so that helpers registering afterwards get this service
            // through registerPresenterHelper.
            mService = service;
            for (TvService.ServiceClient.ServiceConnectionCallback connectCb : presenterHelperCallbacks) {
                connectCb.onConnected(mService);
            }
        }
        @Override
        public void onDisconnected() {
            // Cleared so later registrants are not sent onConnected with a service that has gone.
            mService = null;
            for (TvService.ServiceClient.ServiceConnectionCallback connectCb : presenterHelperCallbacks) {
                connectCb.onDisconnected();
            }
        }
    };

    private TvService.ServiceClient serviceClient;
    private TvService mService;
    private ArrayList<TvService.ServiceClient.ServiceConnectionCallback> presenterHelperCallbacks = new ArrayList<>();

    @Deprecated
    public void onActivityCreate() {
    }

    public void onActivityResume() {
        BusProvider.registerIfNotExists(this);
    }

    public void onActivityPause() {
        BusProvider.unregister(this);
    }

    @Deprecated
    public void onActivityDestroy() {
    }

    @MainThread
    private void registerPresenterHelper(TvService.ServiceClient.ServiceConnectionCallback callback) {
        if (callback == null)
            throw new IllegalArgumentException("callback can't be null");
        // indexOf uses equals, so a callback already in the list is not added twice and is
        // notified once per event; re-registering while connected still triggers another
        // onConnected below.
        if (presenterHelperCallbacks.indexOf(callback) < 0) {
            presenterHelperCallbacks.add(callback);
        }
        // Lets a helper that arrives after the connection catch up at once instead of waiting for
        // the next connect.
        if (mService != null)
            callback.onConnected(mService);
    }

    @MainThread
    public void unregisterPresenterHelper(TvService.ServiceClient.ServiceConnectionCallback callback) {
        // onDisconnected goes out only while connected, so a helper gets a matching close for the
        // onConnected it received; removing a callback that is not in the list does nothing.
        if (mService != null)
            callback.onDisconnected();
        presenterHelperCallbacks.remove(callback);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(SubscribeToActivityHelperRequestEvent event) {
        TvService.ServiceClient.ServiceConnectionCallback callback = event.getCallback();
        registerPresenterHelper(callback);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(UnsubscribeFromActivityHelperRequestEvent event) {
        TvService.ServiceClient.ServiceConnectionCallback callback = event.getCallback();
        unregisterPresenterHelper(callback);
    }

    @MainThread
    public void onActivityStart(Context context) {
        // Created once and reused on later starts, always with the same dispatcher.
        if (serviceClient == null)
            serviceClient = new TvService.ServiceClient(context, dispatcher);
        if (!serviceClient.isConnected()) {
            serviceClient.connect();
        }
        // Registering here as well as on resume lets subscription events reach the helper between
        // start and resume.
        BusProvider.registerIfNotExists(this);
    }

    @MainThread
    public void onActivityStop() {
        // Expects onActivityStart to have run first, because serviceClient is created there.
        serviceClient.disconnect();
    }
}
