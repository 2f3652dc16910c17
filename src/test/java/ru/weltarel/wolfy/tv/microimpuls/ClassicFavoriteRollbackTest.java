/*
 * Makes the server refuse a favourite save and checks that the change is undone. The server is
 * reset so the logged-in session is gone, then "Кинозал" is added through item 3 of its context
 * menu. The refused save must bring the connection error toast, and the favorites tab must still
 * hold "Новости 24" and not "Кинозал".
 */
package ru.weltarel.wolfy.tv.microimpuls;


import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import host.Host;
import host.HostRunner;
import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.microimpuls.fragments.FavoritesFragment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ClassicFavoriteRollbackTest extends ClassicLists {

    /** Job 10's rule: a save the server refuses (its session gone) rolls the local change back. */
    @Test
    public void refusedFavoriteSaveRollsBack() throws Exception {
        // After this reset the server no longer knows the session that setUp logged in with, so
        // the save below is refused.
        HostRunner.server().reset();
        contextMenu("Кинозал", 3);
        assertTrue(Host.waitFor(() -> main.getString(R.string.connectionEstablishingError)
                .equals(ShadowToast.getTextOfLatestToast()), 10000));
        clickText("Favorites");
        assertTrue(Host.waitFor(() -> texts(fragment(FavoritesFragment.class)).contains("Новости 24"), 10000));
        assertFalse(texts(fragment(FavoritesFragment.class)).contains("Кинозал"));
    }
}
