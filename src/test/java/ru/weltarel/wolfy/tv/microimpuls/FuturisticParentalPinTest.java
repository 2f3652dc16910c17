/*
 * Reaches the protected channel's card through FuturisticCards and answers the PIN dialog with
 * ClassicPlayback.enterPin. First a wrong PIN must be refused, then the right one must open and
 * play the channel.
 */
package ru.weltarel.wolfy.tv.microimpuls;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import host.Host;
import host.HostRunner;
import im.micro.dimm.R;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 19's PIN in the futuristic UI: the protected channel 5 asks for the parental PIN. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class FuturisticParentalPinTest {

    private static final String PROTECTED = "Ночной 18+";

    @Test
    public void wrongPinIsRefusedAndTheRightOnePlays() throws Exception {
        Activity main = FuturisticCards.loginFuturistic();
        FuturisticCards.openCategoryShowing(main, PROTECTED);

        FuturisticCards.tap(main, PROTECTED);
        ClassicPlayback.enterPin("0000");
        // Host.texts reports toasts with a "[toast] " prefix, so the codeIncorrect message is
        // looked up that way.
        assertTrue(Host.texts(main).contains("[toast] " + main.getString(R.string.codeIncorrect)));
        assertFalse("a wrong PIN opens no channel screen", Host.texts(main).contains("Archive"));

        // A second tap asks for the PIN again. "Archive" on screen together with a recorded stream
        // request for 5 shows that the channel screen opened and played.
        FuturisticCards.tap(main, PROTECTED);
        ClassicPlayback.enterPin("1234");
        assertTrue(Host.waitFor(() -> Host.texts(main).contains("Archive") && ClassicPlayback.streamed("5"), 15000));
    }
}
