package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Base of the presenters: holds the model (a service module) and a weak reference to the bound
 * view, so a presenter kept across a configuration change does not keep a dead view alive.
 */
public abstract class BasePresenter<M, V> {

    protected M model;

    private WeakReference<V> view;

    public void setModel(M model) {
        // Runs while the old model is still set, so subclasses can still read it while clearing.
        resetState();
        this.model = model;
    }

    public void bindView(@NonNull V view) {
        this.view = new WeakReference<>(view);
        // The view is stored first, so view() already returns it inside initView().
        initView();
    }

    protected void unbindView() {
        this.view = null;
    }

    @Nullable
    protected V view() {
        return view == null ? null : view.get();
    }

    /**
     * Called once a view is bound, to fill it from the model.
     */
    protected abstract void initView();

    /**
     * Called before a new model is set; subclasses drop what they kept from the old one.
     */
    protected void resetState() {
    }

    protected boolean setupDone() {
        // The view can be collected without unbindView(), so a bound presenter can still fail this
        // check.
        return model != null && view() != null;
    }
}
