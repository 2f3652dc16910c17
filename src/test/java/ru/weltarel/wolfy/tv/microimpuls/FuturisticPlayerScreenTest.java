package ru.weltarel.wolfy.tv.microimpuls;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.videolan.vlc.PlaybackService;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.HostRunner;
import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.LoginViewActivity;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 25: on the channel screen a double tap toggles fullscreen, the aspect button cycles, lock locks. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class FuturisticPlayerScreenTest {

    @Test
    public void doubleTapFullscreenAspectAndLock() throws Exception {
        Activity main = loginAndOpenChannel();
        View info = main.findViewById(R.id.channelInfoLayout);
        View container = main.findViewById(R.id.vlcContainer);
        assertTrue(info.isShown());

        doubleTap(main, container);
        assertFalse("fullscreen hides the channel panels", info.isShown());
        assertFalse(main.findViewById(R.id.channelProgramFragment).isShown());
        assertEquals("the player fills the window", main.getWindow().getDecorView().getHeight(),
                main.findViewById(R.id.fragmentPlayer1).getHeight());

        View size = main.findViewById(R.id.player_overlay_size);
        TextView shown = (TextView) main.findViewById(R.id.player_overlay_textinfo);
        size.performClick();
        assertEquals("16:9", shown.getText().toString());
        size.performClick();
        assertEquals("4:3", shown.getText().toString());
        Host.pump();
        assertEquals(4.0 / 3, container.getWidth() / (double) container.getHeight(), 0.01);

        View lock = main.findViewById(R.id.lock_overlay_button);
        lock.performClick();
        assertEquals(main.getString(R.string.locked), shown.getText().toString());
        assertFalse(size.isEnabled());
        doubleTap(main, container);
        assertFalse("a locked player stays fullscreen", info.isShown());

        lock.performClick();
        assertEquals(main.getString(R.string.unlocked), shown.getText().toString());
        doubleTap(main, container);
        assertTrue("a second double tap leaves fullscreen", info.isShown());
    }

    static Activity loginAndOpenChannel() throws Exception {
        Activity main = loginFuturistic();
        openCategoryShowing(main, "Новости 24");
        tap(main, "Новости 24");
        assertTrue(Host.waitFor(() -> ClassicPlayback.streamed("2")
                && main.findViewById(R.id.playerShadow).getVisibility() == View.GONE, 15000));
        return main;
    }

    /** A fresh process against a fresh stand-in, logged in as 1001 on the categories tab. */
    static Activity loginFuturistic() throws Exception {
        HostRunner.server().reset();
        Host.bindableServices(TvService.class, PlaybackService.class);
        Activity login = Host.launch(LoginViewActivity.class);
        Host.waitFor(() -> ((TextView) login.findViewById(R.id.textViewHelloText)).getText().length() > 0, 10000);
        ((EditText) login.findViewById(R.id.editTextLogin)).setText("1001");
        ((EditText) login.findViewById(R.id.editTextPassword)).setText("1111");
        login.findViewById(R.id.button).performClick();
        Activity main = Host.next(20000);
        assertNotNull(main);
        assertTrue(Host.waitFor(() -> Host.texts(main).contains("Новости"), 20000));
        return main;
    }

    /** The channel's category follows its current programme, so the user looks through the cards. */
    static void openCategoryShowing(Activity main, String channelName) {
        List<String> categories = new ArrayList<>();
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.categoriesGridView);
        for (int i = 0; i < grid.getChildCount(); i++) categories.add(texts(grid.getChildAt(i)).get(0));
        for (String category : categories) {
            tap(main, category);
            assertTrue(Host.waitFor(() -> Host.texts(main).contains(category.toUpperCase())
                    && (gridCount(main) > 0 || Host.texts(main).contains(main.getString(R.string.categoryIsEmpty))), 10000));
            if (Host.texts(main).contains(channelName)) return;
            main.onBackPressed();
            assertTrue(Host.waitFor(() -> Host.texts(main).contains(categories.get(categories.size() - 1)), 10000));
        }
        throw new AssertionError(channelName + " is in no category");
    }

    private static int gridCount(Activity main) {
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.categoriesGridView);
        return grid == null || grid.getAdapter() == null ? 0 : grid.getCount();
    }

    /** Taps the card that shows the text. */
    static void tap(Activity main, String text) {
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.categoriesGridView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (texts(grid.getChildAt(i)).contains(text)) {
                int position = grid.getFirstVisiblePosition() + i;
                grid.performItemClick(grid.getChildAt(i), position, grid.getItemIdAtPosition(position));
                Host.pump();
                return;
            }
        }
        throw new AssertionError("no card " + text);
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** Two quick taps on the middle of the view, delivered through the window as the screen would. */
    private static void doubleTap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
        long[] times = {t, t + 50, t + 150, t + 200};
        long down = t;
        for (int i = 0; i < actions.length; i++) {
            if (actions[i] == MotionEvent.ACTION_DOWN) down = times[i];
            MotionEvent event = MotionEvent.obtain(down, times[i], actions[i], x, y, 0);
            activity.getWindow().getDecorView().dispatchTouchEvent(event);
            event.recycle();
        }
        Host.pump();
    }
}
