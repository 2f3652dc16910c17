/*
 * Checks the futuristic main screen's category cards. Starting from six cards, it opens each in
 * turn until one lists the channel "Новости 24", and that card must show a text ending in the
 * channel's current programme. GuideAndSearch.setUp prepares the shared state before the run, and
 * futuristicMain opens the screen. After every card the test goes back and waits for the six cards
 * to return before the next click.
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

/** Job 18: a category card shows the channels whose current programme is of that category. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class CategoryCardsTest {

    @Before
    public void setUp() throws Exception {
        GuideAndSearch.setUp();
    }

    @Test
    public void categoryCardShowsItsChannelsWithCurrentProgramme() {
        MainScreenActivity main = futuristicMain();
        GridView cards = grid(main);
        assertEquals(6, cards.getCount());
        // The news channel's current programme decides which card it is on: find that card.
        String current = currentProgramme(2);
        boolean found = false;
        // The grid is looked up again each round, not taken from cards, because going back
        // rebuilds the screen before the next card is opened.
        for (int i = 0; i < grid(main).getCount() && !found; i++) {
            clickItem(grid(main), i);
            // A condition that never holds makes waitFor simply let 1.5 s pass, so the card's
            // channels can load before the texts are read.
            Host.waitFor(() -> false, 1500);
            List<String> texts = Host.texts(main);
            if (texts.contains("Новости 24")) {
                found = true;
                // A channel row's text ends in a space and the programme name, so endsWith matches
                // it against the programme found for channel 2.
                assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.endsWith(" " + current)));
            }
            main.onBackPressed();
            // Without this wait, the next round could click a grid that is not yet back to its six
            // cards.
            Host.waitFor(() -> grid(main) != null && grid(main).getCount() == 6, 5000);
        }
        assertTrue(found);
    }
}
