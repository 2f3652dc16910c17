package ru.weltarel.wolfy.tv.appcore.utils;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.View;

import java.lang.ref.WeakReference;

public class UiHider {
    /**
     * Bound to the looper of the thread that builds this object, so every task runs on that
     * thread.
     */
    private final Handler handler = new Handler();
    private View content;

    /** Конструктор без параметров (для наследников). */
    protected UiHider() { }

    /**
     * Held weakly so this object does not keep the activity alive. Once it is collected, the
     * action bar steps do nothing.
     */
    private WeakReference<Activity> activity;

    public UiHider(Activity activity) { this.activity = new WeakReference<Activity>(activity); }

    /**
     * Каждый раз при вызове метода перезапускает отсчёт,
     * по окончании которого скрываются панель действий и системный интерфейс.
     * @param fullscreenContent Контент, который отображается.
     * @param delayMillis Количество миллисекунд задержки до полного скрытия интерфейса.
     */
    public void delayedHide(@NonNull View fullscreenContent, int delayMillis) {
        // Both system UI tasks act on the view stored here, so the latest view passed in is the
        // one changed.
        content = fullscreenContent;
        // Dropping the pending hide first means repeated calls restart the countdown instead of
        // stacking hides; a pending show is dropped too, so it cannot undo this hide.
        handler.removeCallbacks(showTask);
        handler.removeCallbacks(hideTask);
        handler.postDelayed(hideTask, delayMillis);
    }
    /**
     * Отменяет отложенное скрытие и запускает отсчёт,
     * по окончании которого отображаются панель действий и системный интерфейс.
     * @param fullscreenContent Контент, который отображается.
     * @param delayMillis Количество миллисекунд задержки до полного отображения интерфейса.
     */
    public void delayedShow(@NonNull View fullscreenContent, int delayMillis) {
        content = fullscreenContent;
        // Cancels a pending hide so it cannot undo this show. A show already queued is not
        // cancelled.
        handler.removeCallbacks(hideTask);
        handler.postDelayed(showTask, delayMillis);
    }

    /** Задача отображения плашки и элементов управления просмотром. */
    private final Runnable showTask = new Runnable() {
        @Override public void run() { show(); }
    };

    /** Задача полного скрытия интерфейса. */
    private final Runnable hideTask = new Runnable() {
        @Override public void run() { hide(); }
    };

    @SuppressLint("InlinedApi")
    private final Runnable hideSystemUiTask = new Runnable() {
        @Override public void run() {
            // With sticky immersive mode, a swipe brings the bars back only briefly before they
            // hide again.
            content.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    };

    @SuppressLint("InlinedApi")
    private final Runnable showSystemUiTask = new Runnable() {
        // Clears every flag set by the hide task.
        @Override public void run() { content.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE); }
    };

    protected void hideActionBar() {
        Activity t = activity.get();

        if (t != null) {
            ActionBar bar = t.getActionBar();
            if (bar != null) bar.hide();
        }
    }

    protected void showActionBar() {
        Activity t = activity.get();

        if (t != null) {
            ActionBar bar = t.getActionBar();
            if (bar != null) bar.show();
        }
    }

    private void hide() {
        hideActionBar();
        // The system UI follows the action bar 300 ms later.
        handler.postDelayed(hideSystemUiTask, 300);
    }

    private void show() {
        showActionBar();
        handler.postDelayed(showSystemUiTask, 300);
    }
}
