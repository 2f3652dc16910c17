package ru.weltarel.wolfy.tv.appcore.model;

import android.app.Application;

import ru.weltarel.wolfy.tv.appcore.utils.DimmExceptionHandler;

public abstract class AppContext extends Application {

    @Override
    public void onCreate() {
        // Crash reporting is set up before the uncaught-exception handler is installed, so
        // exceptions routed to it can already be captured.
        initSentry();

        // Replaces the process-wide default handler, so every uncaught exception goes to
        // DimmExceptionHandler first, then to the handler it replaced.
        Thread.setDefaultUncaughtExceptionHandler(new DimmExceptionHandler());
        super.onCreate();
    }

    public abstract Variables getAppVariables();

    public abstract void initSentry();

}
