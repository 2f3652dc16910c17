/*
 * Drives the player's advanced options menu with the app running under HostRunner. The test starts
 * the main screen and plays channel 2 until it is streamed. It then taps option 3, presses "+" in
 * that option's dialog and reads the audio delay back from PlaybackService. Next it taps option
 * 12, expects CustomPreferencesActivity and writes a network caching value there. It passes when
 * the server sees a second stream request. The option helper picks a menu row by its view id, and
 * find walks the view tree for a button by its text.
 */
package ru.weltarel.wolfy.tv.microimpuls;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.videolan.vlc.PlaybackService;

import host.Host;
import host.HostRunner;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.MainActivity;
import ru.weltarel.wolfy.tv.vlc.CustomPreferencesActivity;
import ru.weltarel.wolfy.tv.vlc.VideoPlayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.weltarel.wolfy.tv.microimpuls.ClassicPlayback.*;

/** Job 17: the player's options: audio delay, and the settings screen whose changes restart the player. */
@RunWith(HostRunner.class)
public class PlayerOptionsTest {

    @Test
    public void audioDelayAndSettingsRestartThePlayer() throws Exception {
        MainActivity main = start();
        VideoPlayer player = (VideoPlayer) play(main, 2);
        // Waits up to 10 s for channel 2 to be streamed; the service lookup and both option checks
        // need a running playback.
        assertTrue(Host.waitFor(() -> streamed("2"), 10000));
        PlaybackService service = Host.service(PlaybackService.class);

        option(player, 3);
        // The delay dialog is taken as the latest shown dialog, so no other dialog may open
        // between the tap and this line.
        AlertDialog delay = (AlertDialog) ShadowDialog.getLatestDialog();
        // find gives null when no Button carries exactly "+", and the click below then fails with
        // a NullPointerException.
        Button plus = find(delay.getWindow().getDecorView(), "+");
        plus.performClick();
        // A single tap of "+" must leave the service reporting exactly 50000.
        assertEquals(50000, service.getAudioDelay());

        option(player, 12);
        Activity settings = Host.next(10000);
        assertTrue(settings instanceof CustomPreferencesActivity);
        // commit writes at once; the first /stream/ request came from starting playback, so a
        // second one is the restart caused by this change.
        PreferenceManager.getDefaultSharedPreferences(settings).edit().putString("network_caching", "3000").commit();
        assertTrue(Host.waitFor(() -> HostRunner.server().received("/stream/").size() >= 2, 10000));
    }

    /** Opens the player's options with its button and taps the option of that id. */
    private static void option(VideoPlayer player, int id) {
        player.showAdvancedOptions();
        // Pumping lets the options fragment be added, so the lookup by tag below finds it.
        Host.pump();
        DialogFragment options = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("fragment_adv_options");
        ListView list = (ListView) options.getView();
        // The adapter may fill later, so this waits up to 10 s for at least three rows.
        assertTrue(Host.waitFor(() -> list.getAdapter().getCount() >= 3, 10000));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built afresh with no convertView and matched by their view id rather than
            // their position, so the order of the options does not matter.
            View row = list.getAdapter().getView(i, null, list);
            if (row.getId() == id) {
                row.performClick();
                Host.pump();
                return;
            }
        }
        // The test fails with the id that no row carried.
        throw new AssertionError("no option " + id);
    }

    /**
     * Depth-first search in child order; the first matching Button wins, and null means none.
     */
    private static Button find(View view, String text) {
        if (view instanceof Button && text.equals(((TextView) view).getText().toString())) return (Button) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                Button found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
