/*
 * Thin static wrappers that forward each call to EventBus.getDefault(), so every caller shares one
 * bus and its sticky events.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

import org.greenrobot.eventbus.EventBus;

/**
 * Static access to the application's event bus, the default EventBus, which some classes use
 * directly as well.
 */
public final class BusProvider {

    private BusProvider() {
    }

    public static void register(Object subscriber) {
        EventBus.getDefault().register(subscriber);
    }

    /**
     * EventBus rejects registering the same subscriber twice, so checking first makes repeated
     * calls harmless.
     */
    public static void registerIfNotExists(Object subscriber) {
        EventBus bus = EventBus.getDefault();
        if (!bus.isRegistered(subscriber)) {
            bus.register(subscriber);
        }
    }

    public static void unregister(Object subscriber) {
        EventBus.getDefault().unregister(subscriber);
    }

    public static void postDefault(Object event) {
        EventBus.getDefault().post(event);
    }

    /**
     * A sticky event stays on the bus, one per event class, until it is removed, and
     * getStickyEvent returns the latest one of a type or null.
     */
    public static void postStickyDefault(Object event) {
        EventBus.getDefault().postSticky(event);
    }

    public static <T> T getStickyEvent(Class<T> eventType) {
        return EventBus.getDefault().getStickyEvent(eventType);
    }

    public static void removeStickyEvent(Object event) {
        EventBus.getDefault().removeStickyEvent(event);
    }
}
