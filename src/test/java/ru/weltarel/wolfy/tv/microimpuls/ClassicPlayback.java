/*
 * Drives the classic UI from a test. start() resets the server, makes TvService and
 * PlaybackService bindable and logs in through LoginActivity. play, clickChannel and enterPin then
 * act on the MainActivity it returns. Channel rows are found by walking the shown view tree for an
 * AdapterView whose Cursor items carry a matching channelId column. reportsPushes and streamed
 * read back the requests the server recorded, so a test can wait on them after a tap. start() has
 * to run first in a test, because the other helpers expect a logged-in screen.
 */
package ru.weltarel.wolfy.tv.microimpuls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;
import org.videolan.vlc.PlaybackService;

import java.util.Map;

import host.Host;
import host.HostRunner;
import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.MainActivity;
import ru.weltarel.wolfy.tv.microimpuls.impuls.LoginActivity;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The user's steps in the classic UI that the playback tests share: log in, tap or long-press a
 * channel, answer the parental PIN dialog. Each playback test class logs in once in its own JVM.
 */
final class ClassicPlayback {

    /**
     * Path whose recorded requests reportsPushes scans; tests also query it directly to tell other
     * senders' pushes apart.
     */
    static final String STAT_PUSH = "/reports/api/stat/push/";

    private ClassicPlayback() {
    }

    /** A fresh process against a fresh stand-in, logged in as 1001 on the channels tab. */
    static MainActivity start() throws Exception {
        HostRunner.server().reset();
        Host.bindableServices(TvService.class, PlaybackService.class);
        return loginClassic();
    }

    /**
     * Counts only recorded pushes that carry a timeshift_offset key and whose channel_id equals
     * the id. For example, three pushes for "1", one of them without that key, give 2.
     */
    static int reportsPushes(String channelId) {
        int count = 0;
        for (Map<String, String> push : HostRunner.server().received(STAT_PUSH)) {
            if (push.containsKey("timeshift_offset") && channelId.equals(push.get("channel_id"))) count++;
        }
        return count;
    }

    /**
     * Becomes true once any recorded /stream/ request has a channel parameter equal to the id,
     * compared as a string such as "2".
     */
    static boolean streamed(String channelId) {
        for (Map<String, String> request : HostRunner.server().received("/stream/")) {
            if (channelId.equals(request.get("channel"))) return true;
        }
        return false;
    }

    /**
     * Waits until the login screen's textViewLink has text before typing, though the wait's result
     * is not asserted. It then expects MainActivity to be the next activity within 20 s.
     */
    static MainActivity loginClassic() {
        Activity login = Host.launch(LoginActivity.class);
        Host.waitFor(() -> ((TextView) login.findViewById(R.id.textViewLink)).getText().length() > 0, 10000);
        ((EditText) login.findViewById(R.id.editTextLogin)).setText("1001");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("1111");
        login.findViewById(R.id.button).performClick();
        MainActivity main = (MainActivity) Host.next(20000);
        assertNotNull(main);
        // Uses channel 5 as a readiness check: the lists count as loaded once a shown AdapterView
        // holds that channel.
        assertTrue(Host.waitFor(() -> channelList(main, 5) != null, 20000));
        // The operator's pop message comes with the lists; the user closes it.
        assertTrue(Host.waitFor(() -> Host.texts(main).contains("Новости оператора"), 10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs pending work so that the closed dialog has taken effect before the activity is
        // returned.
        Host.pump();
        return main;
    }

    /**
     * Fails if no activity starts within 10 s. Protected channels bring up a PIN dialog instead,
     * so tests use clickChannel and enterPin for them.
     */
    static Activity play(MainActivity main, int channelId) {
        clickChannel(main, channelId, false);
        Activity player = Host.next(10000);
        assertNotNull(player);
        return player;
    }

    /**
     * Only types and confirms; the caller asserts what the PIN led to.
     */
    static void enterPin(String pin) {
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.editTextPin) != null, 10000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextPin)).setText(pin);
        dialog.findViewById(R.id.button_yes).performClick();
        Host.pump();
    }

    /** Taps (or long-presses) the channel's row in the channels list shown on the screen. */
    static void clickChannel(Activity activity, int channelId, boolean longClick) {
        // Fails, with the channel id in the message, when no shown list holds the channel.
        AdapterView<?> list = channelList(activity, channelId);
        assertNotNull("channel " + channelId + " not shown", list);
        for (int position = 0; position < list.getCount(); position++) {
            if (channelId == channelIdAt(list, position)) {
                // getChildAt takes an on-screen index, so the first visible position is
                // subtracted. For example, position 7 with position 5 first visible gives child 2.
                // The row is null when the position is off screen.
                View row = list.getChildAt(position - list.getFirstVisiblePosition());
                long id = list.getItemIdAtPosition(position);
                if (longClick) {
                    // Calls the long-press listener directly rather than through a touch, so the
                    // list must have one set.
                    list.getOnItemLongClickListener().onItemLongClick(list, row, position, id);
                } else {
                    list.performItemClick(row, position, id);
                }
                // Pumps pending work so the click's effects are applied before returning; rows
                // after the match are not looked at.
                Host.pump();
                return;
            }
        }
    }

    static AdapterView<?> channelList(Activity activity, int channelId) {
        return find(activity.getWindow().getDecorView(), channelId);
    }

    static AdapterView<?> find(View view, int channelId) {
        // Skips hidden views and their subtrees, so a list on a hidden tab is never returned.
        if (!view.isShown()) return null;
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            // Matches an AdapterView when any of its positions holds the channel. The search is
            // depth-first and returns the first match.
            for (int position = 0; position < list.getCount(); position++) {
                if (channelIdAt(list, position) == channelId) return list;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AdapterView<?> found = find(((ViewGroup) view).getChildAt(i), channelId);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Gives -1 for items that are not Cursors, and for a cursor without a channelId column or with
     * no rows. Only the first row is read, and the cursor is closed afterwards.
     */
    static int channelIdAt(AdapterView<?> list, int position) {
        Object item = list.getItemAtPosition(position);
        if (!(item instanceof Cursor)) return -1;
        Cursor cursor = (Cursor) item;
        int column = cursor.getColumnIndex("channelId");
        int channelId = column >= 0 && cursor.moveToFirst() ? cursor.getInt(column) : -1;
        cursor.close();
        return channelId;
    }
}
