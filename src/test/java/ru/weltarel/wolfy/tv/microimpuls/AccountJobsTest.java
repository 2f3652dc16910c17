/*
 * Drives the app's login screens in both UIs through Host against the middleware server that
 * HostRunner shares across the JVM, then checks what the server received and which toasts, dialogs
 * and activities follow. setUp resets the server and registers the bindable services before any
 * activity starts, and tearDown clears the app's static state so the next test starts fresh. The
 * helpers chain together: logIn types into a login screen and follows Host.next to the activity it
 * starts, and waitFor pumps through Host.waitFor until a condition holds, failing the test after
 * WAIT. toastText and dialogText flatten the latest toast or showing dialog into one searchable
 * string.
 */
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

/** Jobs 2 to 7: login, auto-login, registration, child clients, account status, logout (both UIs). */
@RunWith(HostRunner.class)
public class AccountJobsTest {

    /**
     * Prefix of the middleware API paths; the tests join it with a method path such as "/login/"
     * before calling server.received or last.
     */
    private static final String API = "/tvmiddleware/api";
    /**
     * Timeout in milliseconds for every wait in these tests, passed to Host.next and to
     * Host.waitFor, so a step that stalls fails after 20 s instead of hanging.
     */
    private static final long WAIT = 20000;

    /**
     * The one server from HostRunner.server(), shared by every test class, so each test must reset
     * it before relying on its received lists.
     */
    private MiddlewareServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = HostRunner.server();
        server.reset();
        // Host.bindableServices clears Host's own service map and answers bindService for these
        // two classes, which must happen before the first activity binds them.
        Host.bindableServices(TvService.class, PlaybackService.class);
        app = RuntimeEnvironment.getApplication();
    }

    /** The process ends: the next test's application starts with the app's static state fresh. */
    @After
    public void tearDown() throws Exception {
        // Each step clears static state that would otherwise carry over from this test's
        // application into the next.
        AppUtils.stopAccountCheckFunction();
        AppVariables.setAppVariablesBundle(new Bundle());
        // EventBus keeps its default bus in the private static field defaultInstance; setting it
        // to null makes the next EventBus.getDefault() build a new bus, so subscribers registered
        // by this test's activities are dropped.
        Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
        defaultBus.setAccessible(true);
        defaultBus.set(null, null);
    }

    /* ------------------------------ job 2: log in ------------------------------ */

    @Test
    public void classicLoginOpensMainActivity() {
        Activity main = logIn(LoginActivity.class, "1001", "1111");
        assertTrue(main instanceof MainActivity);
        // last returns the parameters of the most recent /login/ request; the classic screen must
        // send the typed password under "password".
        assertEquals("1111", last(API + "/login/").get("password"));
    }

    @Test
    public void futuristicLoginOpensMainScreen() {
        Activity main = logIn(LoginViewActivity.class, "1002", "2222");
        assertTrue(main instanceof MainScreenActivity);
        // The futuristic screen must send the typed account number under "abonement".
        assertEquals("1002", last(API + "/login/").get("abonement"));
    }

    /** Empty fields are refused before any request; refused logins show the server code's text. */
    @Test
    public void refusedLoginsShowTheirToasts() {
        Activity login = Host.launch(LoginActivity.class);
        // Typing waits until the login screen has requested /portal/settings/list/.
        waitFor(() -> !server.received(API + "/portal/settings/list/").isEmpty());
        type(login, "", "1111");
        assertToast(R.string.loginFieldAreEmpty);
        type(login, "1001", "");
        assertToast(R.string.passwordIsEmpty);
        // Both refusals for empty fields happen in the app, so the server must still have no
        // /login/ request at this point.
        assertTrue(server.received(API + "/login/").isEmpty());

        // These logins do reach the server and are refused there; each refusal must show the toast
        // of its own string resource, LoginError1 or LoginError2.
        type(login, "1001", "9999");
        assertToast(R.string.LoginError1);
        type(login, "1006", "6666");
        assertToast(R.string.LoginError2);
    }

    @Test
    public void deviceClockFarFromServerWarns() {
        // The server's clock is shifted by -13 * 3600 = -46800 before logging in, and the login
        // must then warn about the device's time zone.
        server.setClockShift(-13 * 3600);
        logIn(LoginActivity.class, "1002", "2222");
        assertToast(R.string.incorrectTimeZoneInDeviceSettings);
    }

    /* ------------------------------ job 3: auto-login ------------------------------ */

    @Test
    public void savedCredentialsLogInWithoutTyping() {
        // With stored credentials and no typing, the futuristic login screen must still start
        // MainScreenActivity within WAIT.
        AppUtils.storeLoginAndPassword(app, "1002", "2222");
        Host.launch(LoginViewActivity.class);
        assertTrue(Host.next(WAIT) instanceof MainScreenActivity);
        assertEquals("1002", last(API + "/login/").get("abonement"));
    }

    /* ------------------------------ job 4: registration ------------------------------ */

    @Test
    public void registerByPhoneCreatesTheAccount() {
        Activity login = Host.launch(LoginActivity.class);
        login.findViewById(R.id.buttonRegister).performClick();
        Activity register = Host.next(WAIT);
        assertTrue(register instanceof RegisterActivity);
        ((EditText) register.findViewById(R.id.phoneTextField)).setText("79161234567");
        register.findViewById(R.id.okButton).performClick();
        // Polls the showing dialog's texts until the registration-complete message appears.
        waitFor(() -> dialogText().contains(app.getString(R.string.registrationCompleteMessage)));
        // The "sms" path is used without the API prefix; the first request carries the typed phone
        // number as "abonement".
        assertEquals("79161234567", server.received("sms").get(0).get("abonement"));
        // A leading zero is read as a decimal number, not an octal one.
        ((EditText) register.findViewById(R.id.phoneTextField)).setText("08912345678");
        register.findViewById(R.id.okButton).performClick();
        // Waits for the second request so that get(1) below exists.
        waitFor(() -> server.received("sms").size() == 2);
        assertEquals("8912345678", server.received("sms").get(1).get("abonement"));
    }

    /* ------------------------------ job 5: child clients ------------------------------ */

    @Test
    public void childClientPickReloadsItsSettings() {
        // A client id is stored before the login screen is built; the login screen must then start
        // another activity, which the test launches as the child client selector.
        AppUtils.setClientIdPrefs(app, "100");
        Host.pump();
        // Built directly with Robolectric instead of Host.launch so that the test holds the
        // controller it needs for pause and resume; Host keeps its controllers private.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        final Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, and the one-element array carries
        // it out of the lambda, which cannot assign a local variable.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        login.pause(); // the selector covers the login screen
        // Launching with the captured intent passes the login screen's extras on to the selector.
        ChildClientSelectorActivity selector = Host.launch(ChildClientSelectorActivity.class, started[0]);
        ListView list = selector.findViewById(R.id.childClientsList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Dimm TV Юг", ((Map<?, ?>) list.getAdapter().getItem(1)).get("text"));

        // The row view for position 1 is built fresh by the adapter, then clicked with position 1
        // and id 1, and the selector must finish.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertTrue(selector.isFinishing());
        // Resumed as the system resumes the activity under a finished one; the login screen must
        // then ask for the settings of client 102 and show the chosen client's name in its link
        // text.
        login.resume();
        waitFor(() -> "102".equals(last(API + "/portal/settings/list/").get("client_id")));
        waitFor(() -> ((TextView) login.get().findViewById(R.id.textViewLink)).getText().toString()
                .contains("Dimm TV Юг"));
    }

    /* ------------------------------ job 6: account status ------------------------------ */

    /** BLOCK, DEBT and WAIT at login each show their dialog; its button logs out. */
    @Test
    public void statusReasonsAtLoginShowTheirDialogs() {
        Activity login = Host.launch(LoginActivity.class);
        // Each call waits for one more /login/ request and its own dialog text, presses the
        // dialog's positive button and checks that no activity was started.
        assertStatusDialog(login, "1003", "3333", "заблокирован по вашей заявке");
        assertStatusDialog(login, "1004", "4444", "нехватки средств");
        assertStatusDialog(login, "1005", "5555", "активация аккаунта");
    }

    /* ------------------------------ job 7: logout and exit ------------------------------ */

    @Test
    public void classicLogoutAndExit() {
        // The positive button must cause one new /logout/ request, while the neutral (exit) button
        // must cause none.
        assertLeaves(logIn(LoginActivity.class, "1002", "2222"), DialogInterface.BUTTON_POSITIVE, 1);
        // The classic exit leaves the session open on the server (RequestLogoutEvent(false)).
        assertLeaves(logIn(LoginActivity.class, "1002", "2222"), DialogInterface.BUTTON_NEUTRAL, 0);
    }

    @Test
    public void futuristicLogoutAndExit() {
        assertLeaves(logIn(LoginViewActivity.class, "1002", "2222"), DialogInterface.BUTTON_POSITIVE, 1);
        // Unlike the classic screen, the futuristic exit also calls /logout/.
        assertLeaves(logIn(LoginViewActivity.class, "1002", "2222"), DialogInterface.BUTTON_NEUTRAL, 1);
    }

    /* ------------------------------ helpers ------------------------------ */

    /** Back on the main screen, then the exit dialog's button: /logout/ is called and the main screen closes. */
    private void assertLeaves(final Activity main, int button, int logoutCalls) {
        // Counted before pressing, so /logout/ requests from earlier logins in the same test are
        // not counted again.
        final int logouts = server.received(API + "/logout/").size();
        final String exitTitle = app.getString(R.string.exitApplicationAlertTitle);
        // Back until the exit dialog shows (the futuristic screen shows it from its categories).
        waitFor(() -> {
            // Back is pressed once per pass only while the exit dialog is absent; Host.waitFor
            // pumps between passes, so each press is handled before the next check.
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
        // Requiring exactly one more /login/ request keeps an earlier account's dialog with
        // similar text from satisfying the wait.
        int logins = server.received(API + "/login/").size();
        type(login, abonement, password);
        waitFor(() -> server.received(API + "/login/").size() == logins + 1 && dialogText().contains(text));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the button's logout, pumping must not have started any activity.
        Host.pump();
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    /**
     * Package-visible so other tests can reuse it; fails the test when no activity is started
     * within WAIT.
     */
    static Activity logIn(Class<? extends Activity> launcher, String abonement, String password) {
        Activity login = Host.launch(launcher);
        type(login, abonement, password);
        Activity main = Host.next(WAIT);
        assertTrue("no main screen after login", main != null);
        return main;
    }

    private static void type(Activity login, String abonement, String password) {
        ((EditText) login.findViewById(R.id.editTextLogin)).setText(abonement);
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(password);
        // R.id.button is the login button on both login screens.
        login.findViewById(R.id.button).performClick();
    }

    private Map<String, String> last(String path) {
        List<Map<String, String>> list = server.received(path);
        // Fails with the path in its message when nothing arrived there; otherwise returns the
        // parameters of the last request.
        assertTrue("nothing received at " + path, !list.isEmpty());
        return list.get(list.size() - 1);
    }

    private void assertToast(int stringId) {
        final String expected = app.getString(stringId);
        // Waits up to WAIT for the latest toast to contain the resource's text, and fails
        // otherwise.
        waitFor(() -> toastText().contains(expected));
    }

    static void waitFor(java.util.function.BooleanSupplier condition) {
        // Host.waitFor returns false on timeout or interruption, which this turns into a failed
        // test.
        assertTrue(Host.waitFor(condition, WAIT));
    }

    /**
     * Returns "" when no toast has been shown; otherwise the list's toString, such as "[text, view
     * text]", which callers search with contains.
     */
    private static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return "";
        List<String> texts = new ArrayList<>();
        if (ShadowToast.getTextOfLatestToast() != null) texts.add(ShadowToast.getTextOfLatestToast());
        if (toast.getView() != null) collect(toast.getView(), texts);
        return texts.toString();
    }

    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as no dialog, so an old dialog's text cannot satisfy a wait.
        if (dialog == null || !dialog.isShowing()) return "";
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    /** What the web view shows: loadData's text is a data: URL, whose page ends at its first '#'. */
    private static String page(WebView view) {
        // Text from loadDataWithBaseURL is taken whole, while loadData's text is cut at its first
        // '#': "<p>Hi</p>#more" gives "<p>Hi</p>".
        if (shadowOf(view).getLastLoadDataWithBaseURL() != null) return shadowOf(view).getLastLoadDataWithBaseURL().data;
        return shadowOf(view).getLastLoadData() == null ? "" : shadowOf(view).getLastLoadData().data.split("#")[0];
    }

    /**
     * Unlike Host.collect, this walk also takes hidden views, empty texts and WebView pages.
     */
    private static void collect(View view, List<String> texts) {
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof WebView) texts.add(page((WebView) view));
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
