/*
 * Test steps for the futuristic UI. loginFuturistic resets the server, makes TvService and
 * PlaybackService bindable, logs in through LoginViewActivity and returns the next activity once
 * its news text shows. openCategoryShowing then opens each category card in turn, backing out
 * until the channel's name appears. tap clicks a card in categoriesGridView by matching any text
 * inside it. Cards are read from the grid's child views, so only cards laid out on screen can be
 * found or tapped.
 */
package ru.weltarel.wolfy.tv.microimpuls;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.videolan.vlc.PlaybackService;

import java.util.ArrayList;
import java.util.List;

import host.Host;
import host.HostRunner;
import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.LoginViewActivity;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The futuristic UI's steps that the channel tests share: log in, find a channel's category card, tap a card. */
final class FuturisticCards {

    private FuturisticCards() {
    }

    /** A fresh process against a fresh stand-in, logged in as 1001 on the categories tab. */
    static Activity loginFuturistic() throws Exception {
        HostRunner.server().reset();
        Host.bindableServices(TvService.class, PlaybackService.class);
        Activity login = Host.launch(LoginViewActivity.class);
        // Waits up to 10 s for textViewHelloText to get text before typing; the wait's result is
        // not asserted.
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
        // Collects all category names, each the first non-empty text of its card, before any tap.
        // Opening a category fills the same grid with that category's channels.
        List<String> categories = new ArrayList<>();
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.categoriesGridView);
        for (int i = 0; i < grid.getChildCount(); i++) categories.add(texts(grid.getChildAt(i)).get(0));
        for (String category : categories) {
            tap(main, category);
            // Treats a category as open once its name shows in upper case and the grid either has
            // items or shows the no-channels message.
            assertTrue(Host.waitFor(() -> Host.texts(main).contains(category.toUpperCase())
                    && (gridCount(main) > 0 || Host.texts(main).contains(main.getString(R.string.categoryHasNotChannels))), 10000));
            if (Host.texts(main).contains(channelName)) return;
            // Going back must bring the category cards back; the last category's name showing is
            // taken as the sign.
            main.onBackPressed();
            assertTrue(Host.waitFor(() -> Host.texts(main).contains(categories.get(categories.size() - 1)), 10000));
        }
        // Reached only after every collected category was opened without the channel's name
        // showing.
        throw new AssertionError(channelName + " is in no category");
    }

    private static int gridCount(Activity main) {
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.categoriesGridView);
        // Counts a missing grid, or one without an adapter, as 0 items.
        return grid == null || grid.getAdapter() == null ? 0 : grid.getCount();
    }

    /** Taps the card that shows the text. */
    static void tap(Activity main, String text) {
        AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.categoriesGridView);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (texts(grid.getChildAt(i)).contains(text)) {
                // Turns the child index into an adapter position by adding the first visible
                // position. For example, child 2 with position 4 first visible is position 6.
                int position = grid.getFirstVisiblePosition() + i;
                grid.performItemClick(grid.getChildAt(i), position, grid.getItemIdAtPosition(position));
                Host.pump();
                return;
            }
        }
        // Reached when no laid-out card contains the text.
        throw new AssertionError("no card " + text);
    }

    /**
     * Collects non-empty texts of the view and its descendants, depth-first in child order, so
     * get(0) is the first text in a card.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }
}
