/*
 * Checks that tapping a programme in the futuristic guide opens ProgramInfoActivity showing its
 * name, time span, genre, country and year, and director. Shared setup and the futuristicMain,
 * openChannelBySearch and guide helpers come from GuideAndSearch. The row is found by the
 * programName column of the guide's cursor, and that position is clicked on the wrapped inner
 * list.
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.weltarel.wolfy.tv.microimpuls.GuideAndSearch.*;

/** Job 20: a guide row opens the programme info screen with name, time, description and meta fields. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ProgramInfoTest {

    @Before
    public void setUp() throws Exception {
        // Runs the GuideAndSearch setup before each test.
        GuideAndSearch.setUp();
    }

    @Test
    public void guideRowOpensProgrammeInfo() {
        MainScreenActivity main = futuristicMain();
        openChannelBySearch(main, "Первый тестовый");
        StickyListHeadersListView guide = guide(main);
        // "Большой фильм" (12:30-15:00) carries meta: today's or tomorrow's.
        int position = -1;
        // The loop stops at the first match; position stays -1 if no row has that name, and the
        // assert below then fails.
        for (int i = 0; i < guide.getCount() && position < 0; i++) {
            Cursor row = (Cursor) guide.getItemAtPosition(i);
            if ("Большой фильм".equals(row.getString(row.getColumnIndex("programName")))) position = i;
        }
        assertTrue(position >= 0);
        // The click goes to the wrapped list with a null view and id 0; only the position is taken
        // from the search above.
        guide.getWrappedList().performItemClick(null, position, 0);
        Activity info = Host.next(10000);
        assertTrue(info instanceof ru.weltarel.wolfy.tv.microimpuls.futuristic.ProgramInfoActivity);
        // The condition is never true, so this is a fixed 500 ms pause for the info screen to fill
        // its fields.
        Host.waitFor(() -> false, 500);
        List<String> texts = Host.texts(info);
        assertTrue(texts.toString(), texts.contains("Большой фильм"));
        // endsWith allows text before the time span, for example a date prefix ahead of "12:30 -
        // 15:00".
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.endsWith("12:30 - 15:00")));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.contains("драма")));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.contains("Россия, 2015")));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.contains("Иван Режиссёров")));
    }
}
