/*
 * Logs into the futuristic LoginViewActivity, then presses Back on the main screen twice. The
 * first time, the exit dialog's negative button must close the dialog and keep the activity. The
 * second time, its positive button must send a logout request to the test server and finish the
 * activity. The dialog is recognised by its title text among the screen's texts.
 */
package ru.weltarel.wolfy.tv.microimpuls.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.videolan.vlc.PlaybackService;

import host.Host;
import host.HostRunner;
import im.micro.dimm.R;
import middleware.MiddlewareServer;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.LoginViewActivity;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 26, exit dialog: Back on the category cards asks; No stays, Log out logs out. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class FuturisticExitDialogTest {

    /**
     * Path of the logout request, read back from the server's record.
     */
    private static final String LOGOUT = "/tvmiddleware/api/logout/";

    @Before
    public void setUp() throws Exception {
        // Clears recorded requests so the logout check below sees only this test's requests.
        HostRunner.server().reset();
        Host.bindableServices(TvService.class, PlaybackService.class);
    }

    @Test
    public void backOnCategoriesAsksToExit() {
        MiddlewareServer server = HostRunner.server();
        Activity login = Host.launch(LoginViewActivity.class);
        ((EditText) login.findViewById(R.id.editTextLogin)).setText("1001");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("1111");
        login.findViewById(R.id.button).performClick();
        // Up to 20 s for the activity started after login.
        Activity main = Host.next(20000);
        assertNotNull(main);
        // The condition is never true, so this is a fixed 2 s pause for the main screen to settle
        // before Back.
        Host.waitFor(() -> false, 2000);
        String title = main.getString(R.string.exitApplicationAlertTitle);

        main.onBackPressed();
        assertTrue(Host.waitFor(() -> Host.texts(main).contains(title), 10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.pump();
        // The latest dialog is the exit dialog just answered with No.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // No must keep the main activity running.
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertTrue(Host.waitFor(() -> Host.texts(main).contains(title), 10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both must hold within 10 s: a logout request reached the server and the activity is
        // finishing.
        assertTrue(Host.waitFor(() -> !server.received(LOGOUT).isEmpty() && main.isFinishing(), 10000));
    }
}
