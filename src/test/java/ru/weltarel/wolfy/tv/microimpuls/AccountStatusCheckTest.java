/*
 * Logs in with the futuristic UI through AccountJobsTest's helpers, then follows the periodic
 * account check through two states. First it waits for the pop message dialog, checks that a
 * secure link in its web view opens as an ACTION_VIEW intent, and closes the dialog. Then it
 * blocks the account on the server, moves the main looper's clock ahead so the check runs again,
 * and expects the blocked dialog, whose button must finish the main screen and log out. setUp and
 * tearDown match AccountJobsTest's, so the server, the bindable services and the app's static
 * state start fresh for every test.
 */
package ru.weltarel.wolfy.tv.microimpuls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.videolan.vlc.PlaybackService;

import java.lang.reflect.Field;

import host.Host;
import host.HostRunner;
import middleware.MiddlewareServer;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.LoginViewActivity;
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

    private MiddlewareServer server;

    @Before
    public void setUp() throws Exception {
        server = HostRunner.server();
        server.reset();
        // Registers the services for bindService before the login screen binds them.
        Host.bindableServices(TvService.class, PlaybackService.class);
    }

    /** The process ends: the next test's application starts with the app's static state fresh. */
    @After
    public void tearDown() throws Exception {
        AppUtils.stopAccountCheckFunction();
        AppVariables.setAppVariablesBundle(new Bundle());
        // Setting EventBus's private static defaultInstance to null makes the next getDefault()
        // build a new bus without this test's subscribers.
        Field defaultBus = EventBus.class.getDeclaredField("defaultInstance");
        defaultBus.setAccessible(true);
        defaultBus.set(null, null);
    }

    @Test
    public void periodicCheckShowsPopMessageThenBlocksMidSession() {
        final Activity main = AccountJobsTest.logIn(LoginViewActivity.class, "1001", "1111");
        // The first pop message must come from the periodic check after login, without any user
        // action.
        AccountJobsTest.waitFor(() -> AccountJobsTest.dialogText().contains("С понедельника в пакете новый канал."));
        // A secure link in the message opens in the browser.
        WebView message = GuideAndSearch.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), WebView.class);
        // Calls the dialog web view's client as a tapped link would; the app must start a view
        // intent for the link.
        shadowOf(message).getWebViewClient().shouldOverrideUrlLoading(message, "https://dimm.example/news");
        // Reading the started activity also removes it from the queue, so later Host.next calls
        // will not see it.
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("the link opens", view != null && Intent.ACTION_VIEW.equals(view.getAction()));
        assertEquals("https://dimm.example/news", view.getDataString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // From now on the server reports this account as blocked.
        server.setAccountState("1001", "blocked");
        // Host.pump advances the looper only by the real time that has passed, so the two-minute
        // jump is needed to bring the check's next run due now.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.MINUTES);
        AccountJobsTest.waitFor(() -> AccountJobsTest.dialogText().contains("заблокирован по вашей заявке"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The blocked dialog's positive button must both finish the main screen and send /logout/.
        AccountJobsTest.waitFor(() -> main.isFinishing() && !server.received(API + "/logout/").isEmpty());
    }
}
