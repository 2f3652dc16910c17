package ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules;

import android.support.annotation.Nullable;

import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

/**
 * Service modules can be logically separated parts of the service.
 */
public abstract class ServiceModule<CallbackType> {
    protected final TvService tvService;
    @Nullable
    protected CallbackType callback;

    public ServiceModule(TvService tvService) throws IllegalStateException {
        if (tvService == null)
            throw new IllegalStateException("Service can not be null");
        this.tvService = tvService;
        // Registers this module before any subclass constructor has run, so events can only be
        // handled once the object is fully built.
        BusProvider.register(this);
    }

    public void setCallback(@Nullable CallbackType callback) {
        this.callback = callback;
    }

    @Nullable
    protected CallbackType getCallback() {
        return callback;
    }

    @Override
    protected void finalize() throws Throwable {
        // The bus holds every registered module, so a module is only collected, and this only
        // runs, once whoever discards it has unregistered it (TvService.onLowMemory).
        BusProvider.unregister(this);
        super.finalize();
    }
}
