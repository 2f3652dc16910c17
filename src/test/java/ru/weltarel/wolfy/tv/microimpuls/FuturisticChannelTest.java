package ru.weltarel.wolfy.tv.microimpuls;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.videolan.vlc.PlaybackService;

import host.Host;
import host.HostRunner;

import static org.junit.Assert.assertTrue;

/** Job 19: a category card, then a channel card, opens the channel screen that plays the channel. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class FuturisticChannelTest {

    @Test
    public void channelCardPlaysTheChannelWithItsGuide() throws Exception {
        Activity main = FuturisticCards.loginFuturistic();
        // The category card of "Новости 24" follows its current programme.
        FuturisticCards.openCategoryShowing(main, "Новости 24");
        FuturisticCards.tap(main, "Новости 24");
        // The "Archive" label marks the channel screen, and streamed("2") shows the stream itself
        // was requested.
        assertTrue(Host.waitFor(() -> Host.texts(main).contains("Archive") && ClassicPlayback.streamed("2"), 15000));
        // A window over the screen pauses it for a while: back in front, the channel plays on.
        PlaybackService player = Host.service(PlaybackService.class);
        // Playing must hold before the pause, or the later check would not prove that playback
        // came back.
        assertTrue(Host.waitFor(player::isPlaying, 10000));
        Host.pauseAndResume(main);
        assertTrue(Host.waitFor(player::isPlaying, 5000));
    }
}
