package ru.weltarel.wolfy.tv.microimpuls;

import android.app.Activity;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.videolan.vlc.PlaybackService;

import host.Host;
import host.HostRunner;
import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.LoginViewActivity;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 19: a category card, then a channel card, opens the channel screen that plays the channel. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class FuturisticChannelTest {

    @Test
    public void channelCardPlaysTheChannelWithItsGuide() throws Exception {
        HostRunner.server().reset();
        Host.bindableServices(TvService.class, PlaybackService.class);
        Activity login = Host.launch(LoginViewActivity.class);
        Host.waitFor(() -> ((TextView) login.findViewById(R.id.textViewHelloText)).getText().length() > 0, 10000);
        ((EditText) login.findViewById(R.id.editTextLogin)).setText("1001");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("1111");
        login.findViewById(R.id.button).performClick();
        Activity main = Host.next(20000);
        assertNotNull(main);
        assertTrue(Host.waitFor(() -> Host.texts(main).contains("Новости"), 20000));

        tapFirst(main);  // the category "Новости"
        assertTrue(Host.waitFor(() -> Host.texts(main).contains("Новости 24"), 10000));
        tapFirst(main);  // its channel "Новости 24"
        assertTrue(Host.waitFor(() -> Host.texts(main).contains("Archive") && ClassicPlayback.streamed("2"), 15000));
    }

    private static void tapFirst(Activity main) {
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.categoriesGridView);
        grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
        Host.pump();
    }
}
