package ru.weltarel.wolfy.tv.microimpuls;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.videolan.vlc.PlaybackService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import host.Host;
import host.HostRunner;
import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.MainActivity;
import ru.weltarel.wolfy.tv.microimpuls.fragments.ChannelsTabFragment;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 8-11 (one test class each, as each class runs in a fresh JVM, a fresh process for the app): the classic MainActivity's channels tab, categorized TV tab, favorites and the channel
 * context menu, reached by logging in from the classic launcher as 1001 (favourite channel 2).
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public abstract class ClassicLists {

    /**
     * Path of the settings save requests; saved() scans them.
     */
    protected static final String SAVE = "/tvmiddleware/api/settings/save/";
    protected MainActivity main;

    @Before
    public void setUp() throws Exception {
        // A server reset per test, so received requests and sessions start empty.
        HostRunner.server().reset();
        Host.bindableServices(TvService.class, PlaybackService.class);
        // A fresh process: the app's static state from an earlier test of this JVM is gone.
        AppVariables.setLogoutCalledFlag(false);
        AppVariables.setClientId(null);
        AppVariables.removePortalSettings();
        // Also closes the operator's pop message, which else may come over a dialog of the test.
        main = ClassicPlayback.loginClassic();
        // Login counts as done when the channels tab lists "Кинозал". The screen's texts go into
        // the failure message.
        assertTrue(Host.texts(main).toString(),
                Host.waitFor(() -> texts(fragment(ChannelsTabFragment.class)).contains("Кинозал"), 20000));
    }

    /**
     * True if any save request so far carried key=value, including requests made before the
     * current step.
     */
    protected boolean saved(String key, String value) {
        for (Map<String, String> params : HostRunner.server().received(SAVE)) {
            if (value.equals(params.get(key))) return true;
        }
        return false;
    }

    /** Long-presses the channel's card on the channels tab and picks that item of its menu. */
    protected void contextMenu(String channel, int item) {
        contextMenu((AdapterView<?>) fragment(ChannelsTabFragment.class).getView().findViewById(R.id.categoriesGridView),
                channel, item);
    }

    /** Long-presses the channel's row of that list and picks that item of its menu. */
    protected void contextMenu(AdapterView<?> grid, String channel, int item) {
        // Only on-screen children are searched, and only the first match is long-pressed. If no
        // child matches, nothing is pressed and the dialog wait fails.
        assertTrue(Host.waitFor(() -> texts(grid).contains(channel), 10000));
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (texts(grid.getChildAt(i)).contains(channel)) {
                grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(i), i, grid.getItemIdAtPosition(i));
                break;
            }
        }
        // The dialog's title must be the channel, so that a dialog left from an earlier step is
        // not used.
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && channel.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()), 10000));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        Host.pump();
    }

    protected void selectCategory(View tab, String name) {
        Spinner spinner = (Spinner) tab.findViewById(R.id.spinnerDropDownCategories);
        for (int i = 0; i < spinner.getCount(); i++) {
            // A fresh row is built for each position, so rows that are not shown can be read too.
            View row = spinner.getAdapter().getView(i, null, spinner);
            if (texts(row).contains(name)) {
                spinner.setSelection(i);
                // Pumping lets the selection listener run before the caller checks the result.
                Host.pump();
                return;
            }
        }
        // An unknown name fails the test at once.
        throw new AssertionError("no category " + name);
    }

    /** What the user's pull down on the list sets off: the spinner shows and the layout's listener runs. */
    protected static void pullDown(SwipeRefreshLayout layout) throws Exception {
        // The listener is a private field and setRefreshing(true) does not call it, so it is read
        // by reflection and called directly.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        Host.pump();
    }

    /** The texts of an adapter's rows. */
    protected static List<String> rows(AdapterView<?> list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // A null convertView builds every row, including those off screen; a row's texts are
            // joined with spaces.
            rows.add(String.join(" ", texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    protected void clickText(String text) {
        List<View> found = new ArrayList<>();
        // The first match in view-tree order is clicked. With no match, get(0) throws.
        find(main.getWindow().getDecorView(), text, found);
        found.get(0).performClick();
        Host.pump();
    }

    private static void find(View view, String text, List<View> found) {
        // Exact match; unlike collect, hidden views are matched too.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), text, found);
        }
    }

    protected <F extends Fragment> F fragment(Class<F> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        // null when no such fragment is attached; texts(Fragment) turns that into an empty list.
        return null;
    }

    protected static List<String> texts(Fragment fragment) {
        return texts(fragment == null ? null : fragment.getView());
    }

    /** The non-empty texts shown under this view. */
    protected static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A null or non-visible view contributes nothing, and neither do its children.
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    protected void screenshot(String name) throws Exception {
        // The path is relative to the working directory.
        Host.screenshot(main, new File("target/screens/" + name + ".png"));
    }
}
