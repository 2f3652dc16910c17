/*
 * Stores player selection "1", long-presses channel 4 and picks the second item of the dialog that
 * follows. It expects AndroidPlayerActivity to open with the channel's stream URL.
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

/** Job 13: with the device player chosen, the context menu's Watch plays the channel there. */
@RunWith(HostRunner.class)
public class PlayerChoiceTest {

    @Test
    public void contextMenuWatchStartsTheChosenPlayer() throws Exception {
        MainActivity main = start();
        // commit() writes synchronously, so the choice is stored before the long press.
        AppVariables.getAppSharedPreferences(main).edit()
                .putString(main.getString(R.string.preferenceKeyPlayerSelection), "1").commit();
        // Long-pressing opens an AlertDialog list. Its item at position 1 is clicked with a null
        // view, and the next activity must start within 10 s.
        clickChannel(main, 4, true);
        ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getListView().performItemClick(null, 1, 1);
        Activity player = Host.next(10000);
        assertTrue(player instanceof ru.weltarel.wolfy.tv.microimpuls.player.activities.AndroidPlayerActivity);
        assertTrue(player.getIntent().getData().toString().endsWith("/stream/4"));
    }
}
