/*
 * Launches each login activity after the server is reset and its services are made bindable. It
 * then waits up to 10 s for the greeting text in that screen's TextView. setUp runs before each
 * test, so both tests start from the same server state.
 */
package ru.weltarel.wolfy.tv.microimpuls;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.videolan.vlc.PlaybackService;

import host.Host;
import host.HostRunner;
import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.LoginViewActivity;
import ru.weltarel.wolfy.tv.microimpuls.impuls.LoginActivity;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

import static org.junit.Assert.assertTrue;

/** Job 1: each launcher's login screen shows the operator's greeting from the portal settings. */
@RunWith(HostRunner.class)
public class LauncherTest {

    private static final String GREETING = "Добро пожаловать в Dimm TV!";

    @Before
    public void setUp() throws Exception {
        HostRunner.server().reset();
        Host.bindableServices(TvService.class, PlaybackService.class);
    }

    @Test
    public void classicLauncherShowsGreeting() {
        assertGreeting(Host.launch(LoginActivity.class), R.id.textViewLink);
    }

    @Test
    public void futuristicLauncherShowsGreeting() {
        assertGreeting(Host.launch(LoginViewActivity.class), R.id.textViewHelloText);
    }

    /**
     * Passes only if the view's text contains GREETING within the wait. viewId must name a
     * TextView in that activity's layout.
     */
    private static void assertGreeting(final Activity activity, final int viewId) {
        assertTrue(Host.waitFor(() -> ((TextView) activity.findViewById(viewId)).getText().toString()
                .contains(GREETING), 10000));
    }
}
