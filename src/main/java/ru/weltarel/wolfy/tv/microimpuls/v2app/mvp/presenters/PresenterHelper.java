/*
 * Keeps a presenter alive across activity pauses and an asynchronous service connection. onResume
 * prepares the presenter at once if the service is connected. Otherwise it stores the view and the
 * saved state weakly until onConnected arrives. Preparing reuses the current presenter, or
 * restores one from the bundle, or creates a new one, and then binds the model and the view.
 * onPause and onDisconnected unbind the view, and onSaveInstanceState hands the presenter to
 * PresenterManager.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

import ru.weltarel.wolfy.tv.microimpuls.mvp.PresenterManager;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.SubscribeToActivityHelperRequestEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.UnsubscribeFromActivityHelperRequestEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

public abstract class PresenterHelper<Model, ViewType> implements
        TvService.ServiceClient.ServiceConnectionCallback {

    /**
     * Null until the first prepare; after that it is reused on every resume instead of being
     * rebuilt.
     */
    @Nullable
    private BasePresenter<Model, ViewType> presenter;
    /**
     * The view and bundle references are pending input held between onResume and onConnected;
     * being weak, they do not keep a finished activity alive.
     */
    private WeakReference<ViewType> viewReference;
    private PresenterConnectedCallback viewBoundedCallback;
    private WeakReference<Bundle> instanceStateBundleReference;
    private TvService service;

    public PresenterHelper(PresenterConnectedCallback callback) {
        this.viewBoundedCallback = callback;
    }

    @Deprecated
    public PresenterHelper(final Context context, PresenterConnectedCallback callback) {
        this.viewBoundedCallback = callback;
    }

    @Deprecated
    public void onStart() {
        // no operation
    }

    @Deprecated
    public void onStop() {
        // no operation
    }

    public void onResume(final ViewType view, final @Nullable Bundle savedInstanceState,
                         final @Nullable BasePresenter<Model, ViewType> currentPresenter) {
        BusProvider.postDefault(new SubscribeToActivityHelperRequestEvent(this));
        if (service != null) {
            // A presenter from the caller is adopted only when this helper has none yet.
            if (this.presenter == null) this.presenter = currentPresenter;
            preparePresenter(view, savedInstanceState, service);
            // Clearing the pending references stops a later onConnected from preparing a second
            // time.
            viewReference = null;
            instanceStateBundleReference = null;
        }
        else {
            viewReference = new WeakReference<ViewType>(view);
            instanceStateBundleReference = new WeakReference<Bundle>(savedInstanceState);
        }
    }

    public void onPause() {
        BusProvider.postDefault(new UnsubscribeFromActivityHelperRequestEvent(this));
        // Unbinding also drops a pending view, so pausing before the service connects means
        // onConnected will not bind it.
        unbindView();
    }

    public void onSaveInstanceState(Bundle outState) {
        if (presenter != null && outState != null) {
            PresenterManager.getInstance().savePresenter(presenter, outState);
        }
    }

    private void preparePresenter(final @Nullable ViewType view, final @Nullable Bundle savedInstanceState, @NonNull TvService service) {
        // Restore or create happens only once; the model is still rebound on each prepare, so a
        // reconnected service supplies its module.
        if (presenter == null)
            presenter = restoreOrRecreatePresenter(savedInstanceState, service);

        bindModelToPresenter(presenter, service);

        // The view can be null here when its weak reference was already cleared; the presenter is
        // then prepared without a view.
        if (view != null && presenter != null) {
            bindView(view, presenter);
        }
    }

    private void unbindView() {
        if (presenter != null) {
            presenter.unbindView();
        }
        viewReference = null;
    }

    private void bindView(@NonNull ViewType view, @NonNull BasePresenter<Model, ViewType> presenter) {

        // Notify callback listener about completion view bounding
        if (viewBoundedCallback != null) {
            // The listener gets the presenter before the view is bound to it.
            viewBoundedCallback.onViewBounded(presenter);
        }
        presenter.bindView(view);
    }

    private BasePresenter<Model, ViewType> restoreOrRecreatePresenter(final @Nullable Bundle savedInstanceState,
                                                                      TvService service) {

        BasePresenter<Model, ViewType> presenter = null;
        // Example: with no saved bundle, or when the manager returns null, a new presenter comes
        // from instantiatePresenter.
        if (savedInstanceState != null) {
            presenter = PresenterManager.getInstance()
                    .restorePresenter(savedInstanceState);
        }
        if (presenter == null) {
            presenter = instantiatePresenter(service);
        }
        return presenter;
    }

    // Subclasses will have to create their presenter in this method
    protected abstract BasePresenter<Model, ViewType> instantiatePresenter(TvService service);

    // Subclasses will have to configure their presenter in this method
    protected abstract void bindModelToPresenter(BasePresenter<Model, ViewType> presenter, TvService service);

    @Override
    public void onConnected(TvService service) {
        this.service = service;
        // Both references are set together in onResume, so this branch only runs when a prepare
        // was put off.
        if (this.service != null && viewReference != null && instanceStateBundleReference != null) {
            ViewType view = viewReference.get();
            Bundle bundle = instanceStateBundleReference.get();

            viewReference = null;
            instanceStateBundleReference = null;
            preparePresenter(view, bundle, service);
        }
    }

    @Override
    public void onDisconnected() {
        unbindView();
        // With the service cleared, the next onResume puts off preparing until onConnected.
        service = null;
    }

    // Receive presenter connected callback
    public interface PresenterConnectedCallback {

        void onViewBounded(BasePresenter presenter);
    }

}
