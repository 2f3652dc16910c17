package host;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The system's part that Robolectric leaves to its user: it creates the services the app binds or
 * starts, starts the activities the app asks for, lets the main looper's clock follow real time
 * while background work answers, and looks at the screen.
 */
public final class Host {

    /**
     * One controller per service class, shared by every test in the JVM until bindableServices
     * clears it. Cleared controllers are dropped without being destroyed.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Only activities started through launch are here, and entries are never removed. cover and
     * pauseAndResume fail with a NullPointerException for any other activity.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> activities = new HashMap<>();
    /**
     * Zero means no pump has run yet, so the first pump advances the clock by the 1 ms minimum
     * only.
     */
    private static long lastPump;

    private Host() {
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The service of this class, created on first use and handed to bindService. */
    @SuppressWarnings("unchecked")
    public static <S extends Service> S service(Class<S> serviceClass) {
        // The binder is registered once, when the service is created, so every later bindService
        // for this class gets the same binder from this one onBind call.
        ServiceController<? extends Service> controller = services.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass, controller);
            Service service = controller.get();
            Intent intent = new Intent(app(), serviceClass);
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                    intent, new ComponentName(app(), serviceClass), service.onBind(intent));
        }
        return (S) controller.get();
    }

    /** Declares the services of the manifest that the app binds, before any activity binds them. */
    public static void bindableServices(Class<?>... serviceClasses) {
        // Forgets the services of earlier tests, so each call starts with new instances.
        services.clear();
        for (Class<?> serviceClass : serviceClasses) {
            service(serviceClass.asSubclass(Service.class));
        }
    }

    /** Starts an activity as the launcher does and lets it settle. */
    public static <A extends Activity> A launch(Class<A> activityClass) {
        return launch(activityClass, new Intent(app(), activityClass));
    }

    public static <A extends Activity> A launch(Class<A> activityClass, Intent intent) {
        // Set before setup, so the first pump moves the looper clock forward by the real time that
        // setup took.
        lastPump = System.currentTimeMillis();
        ActivityController<A> controller = Robolectric.buildActivity(activityClass, intent).setup();
        activities.put(controller.get(), controller);
        pump();
        return controller.get();
    }

    /** Runs what is due on the main looper, its clock following real time, and the services the app started or stopped. */
    public static void pump() {
        long now = System.currentTimeMillis();
        // The looper clock moves by the real time since the last pump, and by at least 1 ms. Pumps
        // 20 ms apart advance it 20 ms, so delayed posts come due as they would on a device.
        long elapsed = lastPump == 0 ? 0 : now - lastPump;
        lastPump = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(elapsed, 1)));
        ShadowApplication shadowApp = shadowOf(app());
        Intent started;
        // Each start request creates the service if needed, then delivers onStartCommand with
        // flags 0. The start id is always 1.
        while ((started = shadowApp.getNextStartedService()) != null) {
            Class<? extends Service> serviceClass = serviceClass(started);
            if (serviceClass != null) {
                service(serviceClass);
                services.get(serviceClass).withIntent(started).startCommand(0, 1);
            }
        }
        Intent stopped;
        while ((stopped = shadowApp.getNextStoppedService()) != null) {
            Class<? extends Service> serviceClass = serviceClass(stopped);
            // A stop request destroys the service only if it was created here and no connection to
            // any service is still bound. Otherwise the request is dropped.
            if (serviceClass != null && services.containsKey(serviceClass)
                    && shadowApp.getBoundServiceConnections().isEmpty()) {
                services.remove(serviceClass).destroy();
            }
        }
        // Runs what the start and stop calls above posted for the current time.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        // An implicit intent names no class, so it is skipped.
        if (intent.getComponent() == null) return null;
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Pumps until the condition holds or the time is up; says whether it holds. */
    public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
        // The condition is checked after a pump, so even a zero timeout pumps once. The real wait
        // can run over by one pump plus the 20 ms sleep.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag for the caller and reports the condition as not met.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** What the system does to an activity that another one covers: it is paused and stopped. */
    public static void cover(Activity activity) {
        // The activity must have been started through launch.
        activities.get(activity).pause().stop();
        pump();
    }

    /** What the system does to an activity that a window covers for a while: it is paused, then resumed. */
    public static void pauseAndResume(Activity activity) {
        activities.get(activity).pause();
        pump();
        activities.get(activity).resume();
        pump();
    }

    /** Waits for the app to start an activity, then starts it as the system does; null if none came. */
    public static Activity next(long timeoutMillis) {
        final Intent[] intent = new Intent[1];
        // Each call removes an intent from the queue of started activities. The first one found is
        // kept, and it also ends the wait.
        waitFor(() -> (intent[0] = shadowOf(app()).getNextStartedActivity()) != null, timeoutMillis);
        // A timeout and an intent with no component both give null.
        if (intent[0] == null || intent[0].getComponent() == null) return null;
        try {
            Class<? extends Activity> activityClass =
                    Class.forName(intent[0].getComponent().getClassName()).asSubclass(Activity.class);
            return launch(activityClass, intent[0]);
        } catch (ClassNotFoundException e) {
            // A class named by the app but absent from the classpath is a setup error, not a "none
            // came".
            throw new IllegalStateException(e);
        }
    }

    /** Hands a finished activity's result to the activity that started it for a result, as the system does. */
    public static void deliverResult(Activity caller, Activity finished) {
        // The finished activity's own intent is matched against the caller's
        // startActivityForResult request.
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        pump();
    }

    /** The texts shown on the activity's window, then on the latest dialog and toast. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog adds nothing. The latest toast is read even if it is no longer on
        // screen.
        if (dialog != null && dialog.isShowing()) {
            texts.add("[dialog]");
            collect(dialog.getWindow().getDecorView(), texts);
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            texts.add("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A hidden view is skipped together with all its children. Empty texts are not listed.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window at 1280x720 into a PNG file. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The size is fixed and does not depend on the activity's configuration. At mdpi it
        // matches StartApp's w1280dp-h720dp qualifiers one to one.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // mkdirs returns false when the directory already exists, so its result is ignored.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
