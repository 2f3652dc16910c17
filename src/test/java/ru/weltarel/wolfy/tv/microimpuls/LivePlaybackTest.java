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

/** Job 13: a channel tap plays its stream in the VLC player; the player's result is handled. */
@RunWith(HostRunner.class)
public class LivePlaybackTest {

    @Test
    public void channelTapPlaysTheStreamAndAHardwareErrorTurnsAccelerationOff() throws Exception {
        MainActivity main = start();
        VideoPlayer player = (VideoPlayer) play(main, 2);
        // The player is started with the stream URL as its intent data.
        assertTrue(player.getIntent().getData().toString().endsWith("/stream/2"));
        assertTrue(Host.waitFor(() -> streamed("2"), 10000));
        // AccountingService's push carries no timeshift_offset, unlike the player's reports.
        assertTrue(Host.waitFor(() -> HostRunner.server().received(STAT_PUSH).stream()
                .anyMatch(p -> "2".equals(p.get("channel_id")) && !p.containsKey("timeshift_offset")), 10000));

        // The decoder reports that hardware decoding failed; the user leaves the player.
        ((org.videolan.libvlc.IVLCVout.Callback) player).onHardwareAccelerationError(null);
        // Pumped so the player handles the error before the user leaves.
        Host.pump();
        player.onBackPressed();
        // Hands the player's result to the main screen, which turns acceleration off and shows the
        // toast.
        Host.deliverResult(main, player);
        // Defaults to true, so a missing key fails the check instead of passing it.
        assertFalse(AppVariables.getAppSharedPreferences(main)
                .getBoolean(main.getString(R.string.preferenceKeyEnablePlayerHWAcceleration), true));
        assertTrue(Host.texts(main).contains("[toast] " + main.getString(R.string.someDisabled,
                main.getString(R.string.preferenceEnablePlayerHW))));
    }
}
