/*
 * Exercises search on the futuristic main screen. It checks the results and their label for a
 * matching query, and the no-result label for a query with no match. Clearing the query must show
 * a history of both queries. Tapping one entry runs it again, and its remove icon deletes another.
 * Setup and the searchView, submit and historyPosition helpers come from GuideAndSearch. Each
 * later step waits on the visible texts instead of checking them at once.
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

/** Job 22: search by name, an empty result, the history, a re-run from it and a row removed. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        GuideAndSearch.setUp();
    }

    @Test
    public void searchFindsByNameKeepsHistoryRerunsAndDeletesRows() {
        MainScreenActivity main = futuristicMain();
        // A null view is passed, since only the click handler's effect of opening the search is
        // needed.
        main.onSearchClick(null);
        SearchView search = searchView(main);
        submit(main, search, "Мульт");
        assertTrue(Host.texts(main).toString(), Host.texts(main).contains("Мультик"));
        assertTrue(Host.texts(main).contains(main.getString(R.string.searchViewSearchResultLabel)));
        // Nothing matches: the label says so.
        submit(main, search, "Нет такого");
        assertTrue(Host.texts(main).contains(main.getString(R.string.searchViewSearchNoResultLabel)));
        // Clearing the query without submitting is what brings the history list back into view.
        search.setQuery("", false);
        ListView history = (ListView) main.findViewById(R.id.listViewHistory);
        // Exactly two rows are expected, the two queries submitted above.
        assertTrue(Host.waitFor(() -> history.isShown() && history.getCount() == 2, 5000));
        assertTrue(Host.texts(main).containsAll(Arrays.asList("Мульт", "Нет такого")));
        // Tapping "Мульт" runs it again.
        int row = historyPosition(history, "Мульт");
        // The row's position doubles as its child index, so the row must be among the visible
        // children counted from the top.
        history.performItemClick(history.getChildAt(row), row, 0);
        assertTrue(Host.waitFor(() -> Host.texts(main).contains("Мультик"), 5000));
        // Its remove icon deletes the row.
        search.setQuery("", false);
        // The count is taken after this wait, so the removal check compares against whatever rows
        // the re-run left.
        assertTrue(Host.waitFor(() -> history.isShown() && history.getCount() >= 2, 5000));
        int rows = history.getCount();
        history.getChildAt(historyPosition(history, "Нет такого")).findViewById(R.id.historyRowRemoveIcon).performClick();
        // Removal must drop the count by exactly one and make the removed query's text disappear.
        assertTrue(Host.waitFor(() -> history.getCount() == rows - 1 && !Host.texts(main).contains("Нет такого"), 5000));
        assertTrue(Host.texts(main).contains("Мульт"));
    }
}
