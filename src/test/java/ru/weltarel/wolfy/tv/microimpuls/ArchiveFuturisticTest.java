package ru.weltarel.wolfy.tv.microimpuls;

import android.app.Activity;
import android.database.Cursor;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import host.Host;
import host.HostRunner;
import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenActivity;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.weltarel.wolfy.tv.microimpuls.GuideAndSearch.*;

/** Job 21: an open channel's archive by day, an item played from its begin, a seek asks for a new URL. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ArchiveFuturisticTest {

    /**
     * Each test of this class starts from the shared guide fixtures, so it does not depend on what
     * another test left behind.
     */
    @Before
    public void setUp() throws Exception {
        GuideAndSearch.setUp();
    }

    @Test
    public void archiveListsByDayPlaysAndSeeks() {
        MainScreenActivity main = futuristicMain();
        // A device time offset shifts the stored times; the server still gets its own times.
        ru.weltarel.wolfy.tv.microimpuls.model.AppVariables.getAppSharedPreferences(main).edit()
                .putInt("deviceTimeOffset", 600).commit();
        // The offset is committed before the channel is opened, so the archive is read with it in
        // force.
        openChannelBySearch(main, "Новости 24");
        main.findViewById(R.id.archiveButton).performClick();
        Activity list = Host.next(5000);
        Host.cover(main);
        assertTrue(list instanceof ru.weltarel.wolfy.tv.microimpuls.futuristic.ArchiveListActivity);
        android.support.v7.widget.RecyclerView days =
                find(list.getWindow().getDecorView(), android.support.v7.widget.RecyclerView.class);
        // Wait until the list holds more than three items before reading its texts.
        assertTrue(Host.waitFor(() -> days.getAdapter().getItemCount() > 3, 10000));
        // Channel 2 keeps two days: headers for today, yesterday and the day before, newest first;
        // under each its programmes, the latest first (before 04:00 today has only one so far).
        List<String> texts = Host.texts(list);
        // indexOf gives -1 for a missing header, so the assert below checks that both headers are
        // shown and that today's comes before yesterday's.
        int today = texts.indexOf(header(0));
        int yesterday = texts.indexOf(header(-1));
        assertTrue(texts.toString(), today >= 0 && yesterday > today);
        List<String> rows = new ArrayList<>();
        // The prefix "1 " marks today's rows and "0 " yesterday's, so plain string order puts
        // every today row above every yesterday row; e.g. "1 03:00" > "0 23:00".
        String day = "1 ";
        for (String text : texts.subList(today + 1, texts.size())) {
            if (text.equals(header(-1))) day = "0 ";
            else if (text.equals(header(-2))) break;
            else if (text.matches("\\d\\d:\\d\\d")) rows.add(day + text);
        }
        assertTrue(rows.toString(), rows.size() > 1);
        // Strictly descending means newest first, with no duplicate start times.
        for (int i = 1; i < rows.size(); i++) assertTrue(rows.toString(), rows.get(i - 1).compareTo(rows.get(i)) > 0);

        // The latest programme of today may still run: a finished one is today's second row, or
        // yesterday's first (after its header) when today has only one so far.
        View row = days.getChildAt(rows.get(1).startsWith("1 ") ? 2 : 3);
        // Child 0 is today's header. If the second row is today's, it is child 2. Otherwise child
        // 1 is today's only row, child 2 is yesterday's header and child 3 is yesterday's first
        // row.
        String name = ((TextView) row.findViewById(R.id.programName)).getText().toString();
        row.findViewById(R.id.openPvrPlayer).performClick();
        Activity info = Host.next(5000);
        assertTrue(info instanceof ru.weltarel.wolfy.tv.microimpuls.futuristic.ArchiveInfoActivity);
        // Exactly one URL request so far: opening the item asks once, before anything is played.
        assertTrue(Host.waitFor(() -> HostRunner.server().received(PROGRAM_URL).size() == 1, 10000));
        Map<String, String> asked = HostRunner.server().received(PROGRAM_URL).get(0);
        long begin = Long.parseLong(asked.get("time"));
        assertEquals("2", asked.get("cid"));
        // The news programmes begin on the hour in server time (the stored begin less the offset).
        assertEquals(0, begin % 3600);
        assertTrue(Host.texts(info).contains(name));
        // The user starts it: the recording plays from the programme's begin.
        info.findViewById(R.id.playerShadow).performClick();
        assertTrue(Host.waitFor(() -> HostRunner.server().received("/stream/").stream()
                .anyMatch(p -> String.valueOf(begin).equals(p.get("time"))), 10000));
        // Seeking ten minutes in asks for a URL from begin + 600 s and plays it.
        SeekBar seekBar = (SeekBar) info.findViewById(R.id.player_overlay_seekbar);
        // The seek bar counts milliseconds: 600000 ms = 600 s, so the request must carry begin +
        // 600.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600000, true);
        assertTrue(Host.waitFor(() -> HostRunner.server().received(PROGRAM_URL).size() == 2, 10000));
        assertEquals(String.valueOf(begin + 600), HostRunner.server().received(PROGRAM_URL).get(1).get("time"));
        assertTrue(Host.waitFor(() -> HostRunner.server().received("/stream/").stream()
                .anyMatch(p -> String.valueOf(begin + 600).equals(p.get("time"))), 10000));
        // One second further is within what the player reads ahead: no new URL.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 601000, true);
        // A plain 1.5 s wait, so that a late URL request would have reached the server before the
        // count is checked.
        Host.waitFor(() -> false, 1500);
        assertEquals(2, HostRunner.server().received(PROGRAM_URL).size());

        // West of Greenwich the days still start at local midnight, today first.
        TimeZone zone = TimeZone.getDefault();
        // The default zone is process-wide; the finally block restores it whatever the asserts do.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // The archive is opened again from the same main screen, so the day split is computed
            // anew under this zone.
            main.findViewById(R.id.archiveButton).performClick();
            Activity west = Host.next(5000);
            assertTrue(Host.waitFor(() -> Host.texts(west).contains(header(0)), 10000));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** The archive list's day header, e.g. "Saturday, 12.12.2026". */
    private static String header(int plusDays) {
        // plusDays counts from today, e.g. -1 gives yesterday's header.
        return capitalized(format("EEEE, dd.MM.yyyy", plusDays));
    }
}
