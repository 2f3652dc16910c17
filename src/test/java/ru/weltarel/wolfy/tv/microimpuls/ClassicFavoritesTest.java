package ru.weltarel.wolfy.tv.microimpuls;

import org.junit.Test;

import host.Host;
import ru.weltarel.wolfy.tv.microimpuls.fragments.FavoritesFragment;

import static org.junit.Assert.assertTrue;

public class ClassicFavoritesTest extends ClassicLists {

    /** Job 10: add and remove from the context menu; the favorites tab follows and the server is told. */
    @Test
    public void favoritesAddAndRemoveFromContextMenu() throws Exception {
        // Item 3 toggles the favourite. Channel 1 is not a favourite after login, so this adds it.
        contextMenu("Первый тестовый", 3);
        // The app turns to the favorites tab on a change.
        assertTrue(Host.waitFor(() -> texts(fragment(FavoritesFragment.class)).contains("Первый тестовый")
                && texts(fragment(FavoritesFragment.class)).contains("Новости 24"), 10000));
        // The server got a save with fav_channel=1.
        assertTrue(Host.waitFor(() -> saved("fav_channel", "1"), 10000));
        screenshot("iss4-favorites");

        // Back to the channels tab, because contextMenu reads that tab's grid.
        clickText("TV channels");
        // Channel 2 is a favourite from login, so the same item removes it.
        contextMenu("Новости 24", 3);
        assertTrue(Host.waitFor(() -> saved("unfav_channel", "2")
                && !texts(fragment(FavoritesFragment.class)).contains("Новости 24")
                && texts(fragment(FavoritesFragment.class)).contains("Первый тестовый"), 10000));
    }
}
