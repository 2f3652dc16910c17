package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.support.annotation.Nullable;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

/**
 * Holds the video surface and its frame only through weak references, so the presenter never keeps
 * the views alive after they are destroyed.
 */
public abstract class BaseVlcPresenter<S extends SurfaceView, F extends FrameLayout> {

    private WeakReference<S> surface = null;
    private WeakReference<F> frame = null;

    /**
     * Method for setting references for View (SurfaceView + FrameLayout's) to use it in presenter
     *
     * @param mSurfaceView SurfaceView
     * @param mSurfaceFrame FrameLayout
     */
    public void setViews(S mSurfaceView, F mSurfaceFrame) {
        // A null argument leaves the previous reference in place, so passing null never clears a
        // view that was set earlier.
        if (mSurfaceView != null)
            surface = new WeakReference<>(mSurfaceView);
        if (mSurfaceFrame != null)
            frame = new WeakReference<>(mSurfaceFrame);
        // Runs after both references are stored, so initViews() can read surface() and frame().
        initViews();
    }

    /**
     * Override method to realize stuff like {@link Fragment}'s onViewCreated(View, Bundle) method:
     * init views, resize views etc...
     */
    protected abstract void initViews();

    public abstract void onStart();

    public abstract void onStop();

    /**
     * Closable method for more safe using WeakReference field
     */
    @Nullable
    protected S surface() {
        // Null both before setViews() ever stored a surface and after the view has been collected;
        // callers must check.
        return surface == null ? null : surface.get();
    }

    /**
     * Closable method for more safe using WeakReference field
     */
    protected F frame() {
        // Same rule as surface(): null when never set or already collected.
        return frame == null ? null : frame.get();
    }

}
