/*
 * Logs in through the futuristic LoginViewActivity and opens the user profile. It checks the
 * account and money texts served by the test middleware server. Then it exercises the payment
 * field. An empty amount and one past the int range are refused locally with a toast and send no
 * merchant request. "0" reaches the server and comes back as an error with no payment created.
 * "300" creates an unpaid payment and opens its URL. Last, the logout dialog's No and Yes buttons
 * are checked against the server's logout requests. Request order matters, because the merchant
 * requests are read back by index.
 */
package ru.weltarel.wolfy.tv.microimpuls.settings;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.videolan.vlc.PlaybackService;

import java.io.File;
import java.util.List;
import java.util.Map;

import host.Host;
import host.HostRunner;
import im.micro.dimm.R;
import middleware.MiddlewareServer;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.LoginViewActivity;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 23, 24 and the logout dialog of 26: the futuristic user info screen, a payment and the
 * logout dialog, from the futuristic launcher (one login per JVM: the app's singletons outlive a
 * test).
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class UserInfoPaymentTest {

    /**
     * Prefix of every middleware path checked here.
     */
    private static final String API = "/tvmiddleware/api";

    @Before
    public void setUp() throws Exception {
        // Clears recorded requests, so the indexes into received lists below count only this
        // test's requests.
        HostRunner.server().reset();
        Host.bindableServices(TvService.class, PlaybackService.class);
    }

    @Test
    public void userInfoPaymentAndLogout() throws Exception {
        MiddlewareServer server = HostRunner.server();
        Activity login = Host.launch(LoginViewActivity.class);
        ((EditText) login.findViewById(R.id.editTextLogin)).setText("1001");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("1111");
        login.findViewById(R.id.button).performClick();
        Activity main = Host.next(20000);
        assertNotNull(main);
        // The condition is never true, so this is a fixed 2 s pause before opening the profile.
        Host.waitFor(() -> false, 2000);
        main.findViewById(R.id.userProfileMenuEntry).performClick();

        // Job 23: the account and the server's monetary data.
        assertTrue(Host.waitFor(() -> Host.texts(main).contains("Balance: 150.50 RUB"), 10000));
        Host.screenshot(main, new File("target/screens/iss89-userinfo.png"));
        List<String> texts = Host.texts(main);
        assertTrue(texts.contains("Account number: 1001"));
        assertTrue(texts.contains("Login: 1001"));
        assertTrue(texts.contains("Days left: 25"));
        assertTrue(texts.contains("Monthly payment: 300.00 RUB"));
        assertTrue(texts.contains("Current debt: 0.00 RUB"));
        EditText amount = (EditText) main.findViewById(R.id.paymentAmount);
        // The field starts with 300, matching the monthly payment shown above.
        assertEquals("300", amount.getText().toString());

        // Amount validation: an empty field asks for an amount and sends nothing.
        amount.setText("");
        main.findViewById(R.id.payButton).performClick();
        Host.pump();
        assertEquals(main.getString(R.string.PaymentAmountError), ShadowToast.getTextOfLatestToast());
        // The empty amount is refused before any merchant request is sent.
        assertTrue(server.received(API + "/payment/merchant_url/").isEmpty());
        // So does an amount past the int range.
        ShadowToast.reset();
        // 10000000000 exceeds the int maximum of 2147483647.
        amount.setText("10000000000");
        main.findViewById(R.id.payButton).performClick();
        Host.pump();
        assertEquals(main.getString(R.string.PaymentAmountError), ShadowToast.getTextOfLatestToast());
        assertTrue(server.received(API + "/payment/merchant_url/").isEmpty());

        // A merchant error answer shows the server's message, and no payment is created.
        amount.setText("0");
        // "0" passes the local checks and goes to the server, whose error text is appended after
        // the alert string and ": ".
        main.findViewById(R.id.payButton).performClick();
        assertTrue(Host.waitFor(() -> (main.getString(R.string.serverNotReturnJsonAlert) + ": wrong amount")
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(server.payments().isEmpty());

        // Job 24: merchant URL, payment created, the system asked to open the filled URL.
        amount.setText("300");
        main.findViewById(R.id.payButton).performClick();
        // A one-element array lets the lambda hand out the intent it polled.
        Intent[] view = new Intent[1];
        assertTrue(Host.waitFor(() -> (view[0] = shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()) != null, 10000));
        assertEquals(Intent.ACTION_VIEW, view[0].getAction());
        // Index 1 is the second merchant request: the "0" attempt was the first, and the refused
        // amounts sent none.
        assertEquals("300", server.received(API + "/payment/merchant_url/").get(1).get("amount"));
        List<Map<String, String>> payments = server.payments();
        assertEquals(1, payments.size());
        Map<String, String> payment = payments.get(0);
        assertEquals("unpaid", payment.get("status"));
        // The URL must be the server's base URL with the recorded payment's transaction and
        // session ids and the amount 300.
        assertEquals(server.getUrl() + "/pay/?transaction_id=" + payment.get("transaction_id")
                + "&session_id=" + payment.get("session_id") + "&amount=300", view[0].getDataString());

        // Job 26, logout dialog: No keeps the screen, Yes logs out.
        main.findViewById(R.id.logoutButton).performClick();
        Host.pump();
        // No must close the dialog and send no logout request.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_logout_no).performClick();
        Host.pump();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(server.received(API + "/logout/").isEmpty());
        main.findViewById(R.id.logoutButton).performClick();
        Host.pump();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_logout_yes).performClick();
        // Yes must lead to a logout request within 10 s and leave the activity finishing.
        assertTrue(Host.waitFor(() -> !server.received(API + "/logout/").isEmpty(), 10000));
        assertTrue(main.isFinishing());
    }
}
