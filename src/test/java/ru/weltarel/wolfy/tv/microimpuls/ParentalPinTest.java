/*
 * Taps protected channel 5 in the classic list and answers the PIN dialog wrongly, then rightly.
 * The outcomes are checked through the toast text, the next started activity and the recorded
 * stream requests.
 */
package ru.weltarel.wolfy.tv.microimpuls;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

import host.Host;
import host.HostRunner;
import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.MainActivity;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.vlc.VideoPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.weltarel.wolfy.tv.microimpuls.ClassicPlayback.*;

/** Job 13: a protected channel plays only after the parental PIN from login. */
@RunWith(HostRunner.class)
public class ParentalPinTest {

    @Test
    public void wrongPinIsRefusedAndTheRightOnePlays() throws Exception {
        MainActivity main = start();
        clickChannel(main, 5, false);
        enterPin("0000");
        assertTrue(Host.texts(main).contains("[toast] " + main.getString(R.string.codeIncorrect)));
        // No activity may start within 1 s of the wrong PIN.
        assertNull(Host.next(1000));

        clickChannel(main, 5, false);
        enterPin("1234");
        // The right PIN must start VideoPlayer, and the server must then record a stream request
        // for 5.
        assertTrue(Host.next(10000) instanceof VideoPlayer);
        assertTrue(Host.waitFor(() -> streamed("5"), 10000));
    }
}
