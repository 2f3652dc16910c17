/*
 * Keeps presenters in one process-wide map under increasing ids. savePresenter stores a presenter
 * and writes its id into the outgoing Bundle. restorePresenter reads that id back and removes the
 * entry, so each saved presenter is returned at most once. getInstance and both methods are
 * synchronized.
 */
package ru.weltarel.wolfy.tv.microimpuls.mvp;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;

/**
 * Keeps presenters across activity re-creation: the saved instance state carries only an id, the
 * presenter itself stays in memory until it is restored.
 */
public class PresenterManager {

    private static final String SIS_KEY_PRESENTER_ID = "presenter_id";

    private static PresenterManager instance;

    private final AtomicLong currentId = new AtomicLong();
    private final Map<Long, BasePresenter<?, ?>> presenters = new HashMap<>();

    private PresenterManager() {
    }

    public static synchronized PresenterManager getInstance() {
        if (instance == null) {
            instance = new PresenterManager();
        }
        return instance;
    }

    public synchronized void savePresenter(BasePresenter<?, ?> presenter, Bundle outState) {
        // The counter starts at zero, so the first save gets id 1 and the next gets 2.
        long presenterId = currentId.incrementAndGet();
        presenters.put(presenterId, presenter);
        outState.putLong(SIS_KEY_PRESENTER_ID, presenterId);
    }

    @SuppressWarnings("unchecked")
    public synchronized <P extends BasePresenter<?, ?>> P restorePresenter(Bundle savedInstanceState) {
        if (!savedInstanceState.containsKey(SIS_KEY_PRESENTER_ID)) {
            return null;
        }
        long presenterId = savedInstanceState.getLong(SIS_KEY_PRESENTER_ID);
        // Removing rather than getting frees the map entry, and a second restore of the same id
        // returns null.
        return (P) presenters.remove(presenterId);
    }
}
