package ru.weltarel.wolfy.tv.appcore.utils;

public class DimmExceptionHandler implements Thread.UncaughtExceptionHandler {

    public DimmExceptionHandler() {
        // The previous default handler is fetched but not kept, so exceptions are not passed on to
        // it.
        Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // Only logs the exception; the thread's termination is left as is.
        Logger.captureException(e);
    }
}
