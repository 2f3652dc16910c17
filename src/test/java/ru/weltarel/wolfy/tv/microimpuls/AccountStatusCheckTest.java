package ru.weltarel.wolfy.tv.microimpuls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.videolan.vlc.PlaybackService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Host;
import host.HostRunner;
import im.micro.dimm.R;
import middleware.MiddlewareServer;
import ru.weltarel.wolfy.tv.microimpuls.activities.RegisterActivity;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.MainActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.ChildClientSelectorActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.LoginViewActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenActivity;
import ru.weltarel.wolfy.tv.microimpuls.impuls.LoginActivity;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 6, mid-session: the periodic account status check shows pop messages and a blocked account's dialog. */
@RunWith(HostRunner.class)
public class AccountStatusCheckTest {

    private static final String API = "/tvmiddleware/api";
    private static final long WAIT = 20000;

    private MiddlewareServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = HostRunner.server();
        server.reset();
        Host.bindableServices(TvService.class, PlaybackService.class);
        app = RuntimeEnvironment.getApplication();
    }

    /** The process ends: the next test's application starts with the app's static state fresh. */
    @After
    public void tearDown() throws Exception {
        AppUtils.stopAccountCheckFunction();
        AppVariables.setAppVariablesBundle(new Bundle());
        Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
        defaultBus.setAccessible(true);
        defaultBus.set(null, null);
    }

    @Test
    public void periodicCheckShowsPopMessageThenBlocksMidSession() {
        final Activity main = logIn(LoginViewActivity.class, "1001", "1111");
        waitFor(() -> dialogText().contains("С понедельника в пакете новый канал."));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        server.setAccountState("1001", "blocked");
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.MINUTES);
        waitFor(() -> dialogText().contains("заблокирован по вашей заявке"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> main.isFinishing() && !server.received(API + "/logout/").isEmpty());
    }

    /* ------------------------------ helpers ------------------------------ */

    /** Back on the main screen, then the exit dialog's button: /logout/ is called and the main screen closes. */
    private void assertLeaves(final Activity main, int button, int logoutCalls) {
        final int logouts = server.received(API + "/logout/").size();
        final String exitTitle = app.getString(R.string.exitApplicationAlertTitle);
        // Back until the exit dialog shows (the futuristic screen shows it from its categories).
        waitFor(() -> {
            if (!dialogText().contains(exitTitle)) main.onBackPressed();
            return dialogText().contains(exitTitle);
        });
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // (a main screen of an earlier login in this test, finished but not destroyed here, may answer too)
        waitFor(() -> main.isFinishing() && (logoutCalls == 0
                ? server.received(API + "/logout/").size() == logouts
                : server.received(API + "/logout/").size() > logouts));
    }

    private void assertStatusDialog(Activity login, String abonement, String password, String text) {
        int logins = server.received(API + "/login/").size();
        type(login, abonement, password);
        waitFor(() -> server.received(API + "/login/").size() == logins + 1 && dialogText().contains(text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    private Activity logIn(Class<? extends Activity> launcher, String abonement, String password) {
        Activity login = Host.launch(launcher);
        type(login, abonement, password);
        Activity main = Host.next(WAIT);
        assertTrue("no main screen after login", main != null);
        return main;
    }

    private static void type(Activity login, String abonement, String password) {
        ((EditText) login.findViewById(R.id.editTextLogin)).setText(abonement);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        login.findViewById(R.id.button).performClick();
    }

    private Map<String, String> last(String path) {
        List<Map<String, String>> list = server.received(path);
        assertTrue("nothing received at " + path, !list.isEmpty());
        return list.get(list.size() - 1);
    }

    private void assertToast(int stringId) {
        final String expected = app.getString(stringId);
        waitFor(() -> toastText().contains(expected));
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) {
        assertTrue(Host.waitFor(condition, WAIT));
    }

    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return "";
        List<String> texts = new ArrayList<>();
        if (ShadowToast.getTextOfLatestToast() != null) texts.add(ShadowToast.getTextOfLatestToast());
        if (toast.getView() != null) collect(toast.getView(), texts);
        return texts.toString();
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return "";
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadData() != null) {
            texts.add(shadowOf((WebView) view).getLastLoadData().data);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
