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

/** Job 13: three player launches in a row that end at once show the playback problem dialog. */
@RunWith(HostRunner.class)
public class PlayerLaunchFailuresTest {

    @Test
    public void thirdFailedLaunchShowsTheErrorDialog() throws Exception {
        MainActivity main = start();
        for (int launch = 1; launch <= 3; launch++) {
            // Channel 3's stream ends at once: the player leaves before it has run a second.
            final Activity player = play(main, 3);
            assertTrue(Host.waitFor(player::isFinishing, 10000));
            // The count is read only after the player's result reaches the main screen, so each
            // launch is delivered before the next one starts.
            Host.deliverResult(main, player);
            // The count grows by one per launch: 1, then 2, then 3.
            assertEquals(launch, AppVariables.getPlayerLaunchErrorCount());
            // Only the third launch may show the dialog; it must be absent after the first two.
            assertEquals(launch == 3, Host.texts(main).contains("Проблема воспроизведения видеопотока"));
        }
    }
}
