/*
 * Logs in to the classic main screen, opens the programmes tab and checks the guide: today's date,
 * a request for today, and programmes as cursor rows. The day buttons then move one day forward
 * and two back, each move asking the server for that day, and a click on the date returns to
 * today. Last, the spinner's second entry must ask for channel id 2 and show "Новости 24" with
 * "Документальный цикл".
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

/** Job 12: the classic guide tab: the day's programmes, previous / next day, back to today, the channel spinner. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ClassicGuideTest {

    @Before
    public void setUp() throws Exception {
        GuideAndSearch.setUp();
    }

    @Test
    public void classicGuideTabShowsDaysAndChannels() {
        Activity main = classicMain();
        // The tab is found by its label from programsString, so the test follows the app's own
        // strings.
        viewWithText(main.getWindow().getDecorView(), main.getString(R.string.programsString)).performClick();
        TextView date = (TextView) main.findViewById(R.id.dateTextView);
        ListView programs = (ListView) main.findViewById(R.id.listViewPrograms);
        // The list counts as loaded only when it is shown, has more than one row and holds Cursor
        // rows.
        assertTrue(Host.waitFor(() -> programs.isShown() && programs.getCount() > 1
                && programs.getItemAtPosition(0) instanceof Cursor, 15000));
        assertEquals(dateText(0), date.getText().toString());
        // day(0) is the date value a request for today carries.
        assertTrue(HostRunner.server().received(PROGRAMS).stream().anyMatch(p -> day(0).equals(p.get("date"))));
        assertTrue(Host.texts(main).contains("Первый тестовый"));
        assertTrue(Host.texts(main).contains("Доброе утро"));
        // Next day, previous twice, then the date goes back to today; each day is asked for.
        main.findViewById(R.id.imageButtonNext).performClick();
        assertTrue(Host.waitFor(() -> dateText(1).equals(date.getText().toString()), 5000));
        assertTrue(Host.waitFor(() -> HostRunner.server().received(PROGRAMS).stream()
                .anyMatch(p -> day(1).equals(p.get("date"))), 10000));
        // Two presses from tomorrow land on yesterday: +1, then 0, then -1.
        main.findViewById(R.id.imageButtonPrev).performClick();
        main.findViewById(R.id.imageButtonPrev).performClick();
        assertTrue(Host.waitFor(() -> dateText(-1).equals(date.getText().toString()), 5000));
        assertTrue(Host.waitFor(() -> HostRunner.server().received(PROGRAMS).stream()
                .anyMatch(p -> day(-1).equals(p.get("date"))), 10000));
        // A click on the date text brings the guide back to today from yesterday.
        date.performClick();
        assertTrue(Host.waitFor(() -> dateText(0).equals(date.getText().toString()), 5000));
        // The channel spinner picks another channel: its guide is asked for and shown.
        ((Spinner) main.findViewById(R.id.spinner)).setSelection(1);
        // Choosing position 1 must send a request with cid 2, which ties that entry to "Новости
        // 24".
        assertTrue(Host.waitFor(() -> HostRunner.server().received(PROGRAMS).stream()
                .anyMatch(p -> "2".equals(p.get("cid"))), 10000));
        assertTrue(Host.waitFor(() -> Host.texts(main).contains("Новости 24")
                && Host.texts(main).contains("Документальный цикл"), 10000));
    }
}
