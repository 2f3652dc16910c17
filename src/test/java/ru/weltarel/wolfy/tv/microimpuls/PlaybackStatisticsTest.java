/*
 * Plays channel 1 in the classic UI. The test then waits for the player's statistics pushes and
 * checks the request recorded at the meter path.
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

/** Job 27: while channel 1 plays, the player reports every 15 s and the Mediascope meter is hit. */
@RunWith(HostRunner.class)
public class PlaybackStatisticsTest {

    @Test
    public void playingReportsAndHitsTheMeter() throws Exception {
        MainActivity main = start();
        play(main, 1);
        // At least two pushes with timeshift_offset for channel 1 must arrive within 25 s.
        // AccountingService's push lacks that key and does not count.
        assertTrue(Host.waitFor(() -> reportsPushes("1") >= 2, 25000));
        java.util.List<java.util.Map<String, String>> meter = HostRunner.server().received("/V13a");
        assertFalse(meter.isEmpty());
        // Checks that the first recorded meter request's path contains the expected segment.
        assertTrue(meter.get(0).get("path").contains("**dimm/ru/UTF-8/tmsec=dimm_first/"));
    }
}
