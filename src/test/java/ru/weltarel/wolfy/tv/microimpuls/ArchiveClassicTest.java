/*
 * Opens the classic guide's programme list, steps back one day and plays that day's first
 * programme, which the server marks as recorded. The programme's begin and end, read from the
 * list's cursor, must arrive as the player's intent extras, and the player must request a stream
 * at the begin time. A seek through the player's SeekBar listener must then ask PROGRAM_URL for a
 * new address at the sought time and request that stream. The waits poll the server's received
 * requests through Host.waitFor, using the helpers imported from GuideAndSearch.
 */
package ru.weltarel.wolfy.tv.microimpuls;

import android.app.Activity;
import android.database.Cursor;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import host.Host;
import host.HostRunner;
import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenActivity;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import ru.weltarel.wolfy.tv.vlc.VideoPlayer;

import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.weltarel.wolfy.tv.microimpuls.GuideAndSearch.*;

/** Job 14: a recorded programme of the classic guide plays in VideoPlayer with its begin and end; a seek asks for a new URL. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ArchiveClassicTest {

    @Before
    public void setUp() throws Exception {
        // Uses the same preparation as the GuideAndSearch tests.
        GuideAndSearch.setUp();
    }

    @Test
    public void recordedProgrammePlaysAndSeeks() {
        Activity main = classicMain();
        // Opens the programme list by clicking the view that shows the programsString text.
        viewWithText(main.getWindow().getDecorView(), main.getString(R.string.programsString)).performClick();
        ListView programs = (ListView) main.findViewById(R.id.listViewPrograms);
        // The list counts as loaded only when it is shown, has more than one row, and its items
        // are Cursor rows.
        assertTrue(Host.waitFor(() -> programs.isShown() && programs.getCount() > 1
                && programs.getItemAtPosition(0) instanceof Cursor, 15000));
        // Yesterday's first programme (channel 1 keeps three days) is recorded.
        main.findViewById(R.id.imageButtonPrev).performClick();
        String yesterday = day(-1);
        // Waits until a programmes request for yesterday's date has been received and the list's
        // first row reads hasRecord = 1; an older cursor from today could otherwise still be in
        // the list.
        assertTrue(Host.waitFor(() -> HostRunner.server().received(PROGRAMS).stream()
                .anyMatch(p -> yesterday.equals(p.get("date"))) && programs.getItemAtPosition(0) instanceof Cursor
                && ((Cursor) programs.getItemAtPosition(0)).getInt(
                        ((Cursor) programs.getItemAtPosition(0)).getColumnIndex("hasRecord")) == 1, 10000));
        // begin and end are read before the click so they can be compared with the player's
        // extras; the default -1 makes a missing extra fail.
        Cursor row = (Cursor) programs.getItemAtPosition(0);
        long begin = row.getLong(row.getColumnIndex("programBeginTime"));
        long end = row.getLong(row.getColumnIndex("programEndTime"));
        programs.performItemClick(programs.getChildAt(0), 0, 0);
        Activity player = Host.next(10000);
        assertTrue(player instanceof VideoPlayer);
        assertEquals(begin, player.getIntent().getLongExtra(VideoPlayer.PLAY_EXTRA_ARCHIVE_BEGIN_TIME, -1));
        assertEquals(end, player.getIntent().getLongExtra(VideoPlayer.PLAY_EXTRA_ARCHIVE_END_TIME, -1));
        // The first stream must be requested with "time" set to the programme's begin.
        assertTrue(Host.waitFor(() -> HostRunner.server().received("/stream/").stream()
                .anyMatch(p -> String.valueOf(begin).equals(p.get("time"))), 10000));
        // Twenty minutes in: a URL from begin + 1200 s, then that stream.
        SeekBar seekBar = find(player.getWindow().getDecorView(), SeekBar.class, true);
        // The progress 1200000 is in milliseconds and is sent as fromUser = true; 1200000 / 1000 =
        // 1200 is added to begin, so begin 5000 would give time "6200".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1200000, true);
        assertTrue(Host.waitFor(() -> !HostRunner.server().received(PROGRAM_URL).isEmpty(), 10000));
        // The first request received at PROGRAM_URL must carry that seek time.
        assertEquals(String.valueOf(begin + 1200), HostRunner.server().received(PROGRAM_URL).get(0).get("time"));
        // Then the stream at the new time must also be requested.
        assertTrue(Host.waitFor(() -> HostRunner.server().received("/stream/").stream()
                .anyMatch(p -> String.valueOf(begin + 1200).equals(p.get("time"))), 10000));
    }
}
