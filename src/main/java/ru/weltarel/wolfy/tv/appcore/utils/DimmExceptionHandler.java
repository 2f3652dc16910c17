package ru.weltarel.wolfy.tv.appcore.utils;

public class DimmExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previousHandler;

    public DimmExceptionHandler() {
        // The previous default handler is kept, so exceptions are passed on to it.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Logs the exception, then the previous handler ends the process as it would without this
        // one.
        Logger.captureException(e);
        if (previousHandler != null) {
            previousHandler.uncaughtException(t, e);
        }
    }
}
