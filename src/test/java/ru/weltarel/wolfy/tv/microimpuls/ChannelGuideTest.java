/*
 * Opens the channel "Новости 24" by search on the futuristic main screen and checks its
 * sticky-header guide. The first header must be today's and the last tomorrow's, and the server
 * must have been asked for both days for channel id 2. Tomorrow's first programme must begin at
 * local midnight. Dates come from GuideAndSearch.format and day, given as day offsets from now, so
 * the checks hold on any day the test runs.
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

/** Job 19 (the guide): an open channel shows today's and tomorrow's programmes under their headers. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ChannelGuideTest {

    @Before
    public void setUp() throws Exception {
        GuideAndSearch.setUp();
    }

    @Test
    public void openChannelShowsGuideForTodayAndTomorrow() {
        MainScreenActivity main = futuristicMain();
        openChannelBySearch(main, "Новости 24");
        StickyListHeadersListView guide = guide(main);
        String today = format("EEE, dd MMMM", 0);
        String tomorrow = format("EEE, dd MMMM", 1);
        assertTrue(Host.texts(main).toString(), Host.texts(main).contains("Today  " + today));
        // Both days were asked for, and the list holds both days under their headers.
        List<Map<String, String>> asked = HostRunner.server().received(PROGRAMS);
        assertTrue(asked.stream().anyMatch(p -> day(0).equals(p.get("date")) && "2".equals(p.get("cid"))));
        assertTrue(asked.stream().anyMatch(p -> day(1).equals(p.get("date")) && "2".equals(p.get("cid"))));
        // A header joins the day word and the date with two spaces, the same text the check on the
        // screen texts above expects.
        assertEquals("Today  " + today, headerText(guide, 0));
        assertEquals("Tomorrow  " + tomorrow, headerText(guide, guide.getCount() - 1));
        // Tomorrow's first programme begins at its midnight.
        int firstTomorrow = 0;
        while (guide.getAdapter().getHeaderId(firstTomorrow) == guide.getAdapter().getHeaderId(0)) firstTomorrow++;
        // firstTomorrow is the first position whose header id differs from position 0's. With only
        // today and tomorrow in the list, that is tomorrow's first row.
        Cursor row = (Cursor) guide.getItemAtPosition(firstTomorrow);
        Calendar begin = Calendar.getInstance();
        // programBeginTime is in seconds, so it is multiplied by 1000 for Calendar.
        begin.setTimeInMillis(row.getLong(row.getColumnIndex("programBeginTime")) * 1000);
        Calendar next = Calendar.getInstance();
        next.add(Calendar.DAY_OF_MONTH, 1);
        // Hours times 60 plus minutes is 0 only at 00:00; a begin at 00:05 would give 5 and fail.
        assertEquals(0, begin.get(Calendar.HOUR_OF_DAY) * 60 + begin.get(Calendar.MINUTE));
        // next is now plus one day, so matching its DAY_OF_YEAR ties the midnight to tomorrow and
        // not to today.
        assertEquals(next.get(Calendar.DAY_OF_YEAR), begin.get(Calendar.DAY_OF_YEAR));
    }
}
