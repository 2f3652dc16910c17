/*
 * Checks the futuristic channel screen's player controls. loginAndOpenChannel opens the channel
 * through the category cards and waits until its stream is requested and playerShadow is gone. The
 * test then drives fullscreen with synthetic double taps, cycles the aspect button, toggles the
 * lock and pauses. It asserts on view visibility, the overlay text and the container's size. Each
 * step relies on the state the previous one left, so their order matters.
 */
package ru.weltarel.wolfy.tv.microimpuls;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;


import host.Host;
import host.HostRunner;
import im.micro.dimm.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.weltarel.wolfy.tv.microimpuls.FuturisticCards.*;

/** Job 25: on the channel screen a double tap toggles fullscreen, the aspect button cycles, lock locks. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class FuturisticPlayerScreenTest {

    @Test
    public void doubleTapFullscreenAspectAndLock() throws Exception {
        Activity main = loginAndOpenChannel();
        // Uses channelInfoLayout being shown throughout as the sign that the player is not
        // fullscreen.
        View info = main.findViewById(R.id.channelInfoLayout);
        View container = main.findViewById(R.id.vlcContainer);
        assertTrue(info.isShown());

        doubleTap(main, container);
        assertFalse("fullscreen hides the channel panels", info.isShown());
        assertFalse(main.findViewById(R.id.channelProgramFragment).isShown());
        // Judges fullscreen by fragmentPlayer1 being as tall as the decor view.
        assertEquals("the player fills the window", main.getWindow().getDecorView().getHeight(),
                main.findViewById(R.id.fragmentPlayer1).getHeight());

        View size = main.findViewById(R.id.player_overlay_size);
        TextView shown = (TextView) main.findViewById(R.id.player_overlay_textinfo);
        size.performClick();
        assertEquals("16:9", shown.getText().toString());
        size.performClick();
        assertEquals("4:3", shown.getText().toString());
        // Pumps layout before measuring: at 4:3 the container's width over height must be within
        // 0.01 of 1.333.
        Host.pump();
        assertEquals(4.0 / 3, container.getWidth() / (double) container.getHeight(), 0.01);

        View lock = main.findViewById(R.id.lock_overlay_button);
        lock.performClick();
        assertEquals(main.getString(R.string.locked), shown.getText().toString());
        // While locked, the aspect button is disabled and a double tap must not leave fullscreen.
        assertFalse(size.isEnabled());
        doubleTap(main, container);
        assertFalse("a locked player stays fullscreen", info.isShown());

        lock.performClick();
        assertEquals(main.getString(R.string.unlocked), shown.getText().toString());
        doubleTap(main, container);
        assertTrue("a second double tap leaves fullscreen", info.isShown());

        // Back in fullscreen the controls show, then fade; paused meanwhile, they stay up.
        doubleTap(main, container);
        View playPause = main.findViewById(R.id.player_overlay_play);
        assertTrue(playPause.isShown());
        playPause.performClick();
        // The condition never holds, so this waits out the full 5 s; the controls must still show
        // after that time.
        Host.waitFor(() -> false, 5000);
        assertTrue("the paused player keeps its controls", playPause.isShown());
    }

    static Activity loginAndOpenChannel() throws Exception {
        Activity main = loginFuturistic();
        openCategoryShowing(main, "Новости 24");
        tap(main, "Новости 24");
        // Takes playerShadow being GONE as the sign that the video is showing; the stream request
        // alone is not enough.
        assertTrue(Host.waitFor(() -> ClassicPlayback.streamed("2")
                && main.findViewById(R.id.playerShadow).getVisibility() == View.GONE, 15000));
        return main;
    }

    /** Two quick taps on the middle of the view, delivered through the window as the screen would. */
    private static void doubleTap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Aims the taps at the view's centre in window coordinates.
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        // Spaces the events 50 ms apart within a tap and 100 ms between taps. Each event's
        // downTime is the time of the latest ACTION_DOWN, as a real gesture reports it.
        long[] times = {t, t + 50, t + 150, t + 200};
        long down = t;
        for (int i = 0; i < actions.length; i++) {
            if (actions[i] == MotionEvent.ACTION_DOWN) down = times[i];
            MotionEvent event = MotionEvent.obtain(down, times[i], actions[i], x, y, 0);
            // Dispatches from the decor view so the events take the normal touch path down the
            // window's views rather than going to one view directly.
            activity.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
        Host.pump();
    }
}
