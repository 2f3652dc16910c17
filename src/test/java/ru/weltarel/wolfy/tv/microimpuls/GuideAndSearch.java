/*
 * Shared steps for the guide, search and archive tests. setUp resets the server, makes TvService
 * and PlaybackService bindable and clears AppVariables' logout flag, client id and portal
 * settings. futuristicMain or classicMain then logs in as 1001 on either UI. openChannelBySearch
 * runs a search in MainScreenActivity and taps the single result, waiting for the guide list to
 * fill. The rest find views by type or text in the shown tree, read channel columns through
 * DBHelper and build date strings relative to today.
 */
package ru.weltarel.wolfy.tv.microimpuls;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import org.videolan.vlc.PlaybackService;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import host.Host;
import host.HostRunner;
import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.LoginViewActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.MainScreenActivity;
import ru.weltarel.wolfy.tv.microimpuls.impuls.LoginActivity;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * What the guide, search and archive tests share: logging in, opening a channel, finding views.
 * One test per class: each class runs in a fresh JVM, a fresh process for the app.
 */
final class GuideAndSearch {

    /**
     * Request paths whose recorded requests the guide and archive tests read back.
     */
    static final String PROGRAMS = "/tvmiddleware/api/programs/list/";
    static final String PROGRAM_URL = "/tvmiddleware/api/program/url/";

    private GuideAndSearch() {
    }

    static void setUp() throws Exception {
        HostRunner.server().reset();
        Host.bindableServices(TvService.class, PlaybackService.class);
        // Clears the stored logout flag, client id and portal settings so that login starts with
        // none of them saved.
        AppVariables.setLogoutCalledFlag(false);
        AppVariables.setClientId(null);
        AppVariables.removePortalSettings();
    }

    static MainScreenActivity futuristicMain() {
        Activity login = Host.launch(LoginViewActivity.class);
        Host.waitFor(() -> ((TextView) login.findViewById(R.id.textViewHelloText)).getText().length() > 0, 10000);
        ((EditText) login.findViewById(R.id.editTextLogin)).setText("1001");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("1111");
        login.findViewById(R.id.button).performClick();
        MainScreenActivity main = (MainScreenActivity) Host.next(15000);
        assertNotNull(main);
        // Login counts as done when a shown GridView has exactly 6 items, so this wait times out
        // if the category count differs.
        assertTrue(Host.waitFor(() -> grid(main) != null && grid(main).getCount() == 6, 15000));
        return main;
    }

    static Activity classicMain() {
        Activity login = Host.launch(LoginActivity.class);
        Host.waitFor(() -> ((TextView) login.findViewById(R.id.textViewLink)).getText().length() > 0, 10000);
        ((EditText) login.findViewById(R.id.editTextLogin)).setText("1001");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("1111");
        login.findViewById(R.id.button).performClick();
        // Unlike ClassicPlayback.loginClassic, no wait for the lists or the news dialog follows.
        Activity main = Host.next(15000);
        assertNotNull(main);
        return main;
    }

    /** Searches the channel by name and taps it in the results: the channel screen opens. */
    static void openChannelBySearch(MainScreenActivity main, String channelName) {
        // Calls onSearchClick directly with a null view to bring up the search field.
        main.onSearchClick(null);
        submit(main, searchView(main), channelName);
        GridView results = grid(main);
        // The query must match exactly one result.
        assertEquals(1, results.getCount());
        clickItem(results, 0);
        // Counts the guide as ready only with more than one row and a Cursor at position 0.
        assertTrue(Host.waitFor(() -> guide(main) != null && guide(main).getCount() > 1
                && guide(main).getItemAtPosition(0) instanceof Cursor, 15000));
        assertTrue(Host.texts(main).contains(channelName));
    }

    static SearchView searchView(Activity main) {
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.searchField) != null, 5000));
        return (SearchView) main.findViewById(R.id.searchField);
    }

    static void submit(Activity main, SearchView search, String query) {
        search.setIconified(false);
        search.setQuery(query, true);
        assertTrue(Host.waitFor(() -> Host.texts(main).contains(main.getString(R.string.searchViewSearchResultLabel))
                || Host.texts(main).contains(main.getString(R.string.searchViewSearchNoResultLabel)), 10000));
    }

    static GridView grid(Activity activity) {
        return find(activity.getWindow().getDecorView(), GridView.class);
    }

    static StickyListHeadersListView guide(Activity activity) {
        return find(activity.getWindow().getDecorView(), StickyListHeadersListView.class);
    }

    static void clickItem(AdapterView<?> list, int position) {
        // Also uses the position as the child index, so the list must show position 0 as its first
        // child; the id comes from the adapter.
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
    }

    /** The current programme of the channel, as the channels list gave it. */
    static String currentProgramme(int channelId) {
        return channelColumn(channelId, "programName");
    }

    /** That column of the channel's row, as the channels list gave it. */
    static String channelColumn(int channelId, String column) {
        // Reads the first row of the cursor that DBHelper returns for the channel; the cursor is
        // closed before returning.
        Cursor c = DBHelper.getInstance().getChannelRowCursorByChannelId(channelId);
        c.moveToFirst();
        String name = c.getString(c.getColumnIndex(column));
        c.close();
        return name;
    }

    static String headerText(StickyListHeadersListView guide, int position) {
        // Asks the adapter for a new header with no view to reuse. That view is not attached, so
        // isShown is false, and hidden views must be searched too.
        View header = guide.getAdapter().getHeaderView(position, null, guide);
        return find(header, TextView.class, true).getText().toString();
    }

    static int historyPosition(ListView history, String text) {
        // Searches only rows laid out on screen, matching historyText exactly, and returns the
        // child index.
        for (int i = 0; i < history.getChildCount(); i++) {
            TextView t = (TextView) history.getChildAt(i).findViewById(R.id.historyText);
            if (text.equals(t.getText().toString())) return i;
        }
        throw new AssertionError(text + " not in the history");
    }

    /** dd.MM.yyyy of today plus the given days, as the guide asks for it. */
    static String day(int plusDays) {
        return format("dd.MM.yyyy", plusDays);
    }

    /** The classic guide's date text, e.g. "Saturday, 12 December". */
    static String dateText(int plusDays) {
        // EEEEEEE gives the full weekday name; its first letter is then upper-cased, because
        // locales such as Russian give it in lower case.
        return capitalized(format("EEEEEEE, dd MMMM", plusDays));
    }

    static String format(String pattern, int plusDays) {
        // Uses the default time zone and locale. Adding to DAY_OF_MONTH carries over month and
        // year ends.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, plusDays);
        return new SimpleDateFormat(pattern).format(c.getTime());
    }

    static String capitalized(String text) {
        // Throws on an empty string, since substring(0, 1) needs one character.
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    static View viewWithText(View view, String text) {
        // Matches ignoring case, and only a shown TextView counts. Hidden groups are still
        // searched, unlike in find.
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = viewWithText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T> T find(View view, Class<T> type) {
        return find(view, type, false);
    }

    static <T> T find(View view, Class<T> type, boolean hiddenToo) {
        // Without hiddenToo, a hidden view ends the search of its branch. The first match in
        // depth-first order is returned, and that may be the root itself.
        if (!hiddenToo && !view.isShown()) return null;
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type, hiddenToo);
                if (found != null) return found;
            }
        }
        return null;
    }
}
