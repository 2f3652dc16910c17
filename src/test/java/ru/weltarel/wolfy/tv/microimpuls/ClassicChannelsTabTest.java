/*
 * Drives the classic channels tab through card view, list view, the category spinner and pull to
 * refresh. The cards' texts are checked first. The view switch must then bring up listChannels,
 * and filtering by news and back to all channels must change which names show. Last, with the
 * update notice on and the server clock shifted, a pull must send a new channel list request,
 * change the texts and leave the spinner off.
 */
package ru.weltarel.wolfy.tv.microimpuls;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import org.junit.Test;

import java.util.List;

import host.Host;
import host.HostRunner;
import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.microimpuls.fragments.ChannelsTabFragment;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ClassicChannelsTabTest extends ClassicLists {

    /** Job 8: the channels with their programmes (cards, then list), the spinner filter, pull to refresh. */
    @Test
    public void channelsTabShowsFiltersSwitchesAndRefreshes() throws Exception {
        View tab = fragment(ChannelsTabFragment.class).getView();
        List<String> cards = texts(tab);
        assertTrue(cards.toString(), cards.contains("Первый тестовый") && cards.contains("Ночной 18+"));
        assertNotNull(tab.findViewById(R.id.categoriesGridView));
        screenshot("iss4-channels-card");

        tab.findViewById(R.id.viewSwitchButton).performClick();
        assertTrue(Host.waitFor(() -> tab.findViewById(R.id.listChannels) != null
                && texts(tab).contains("Первый тестовый"), 10000));
        screenshot("iss4-channels-list");

        // Filtering to "Новости" must drop "Кинозал", and going back to "Все каналы" must bring it
        // back.
        selectCategory(tab, "Новости");
        assertTrue(Host.waitFor(() -> texts(tab).contains("Новости 24") && !texts(tab).contains("Кинозал"), 10000));
        selectCategory(tab, "Все каналы");
        assertTrue(Host.waitFor(() -> texts(tab).contains("Кинозал"), 10000));

        List<String> before = texts(tab);
        // The settings' update notice is on: its spinner comes 2 s after a request, unless the
        // update has arrived first.
        AppVariables.getAppSharedPreferences(main).edit()
                .putBoolean(main.getString(R.string.preferenceKeyDisplayChannelsAutoUpdateNotification), true).commit();
        // Shifting the server clock by 3 h (10800 s) lets the refreshed channels carry other
        // programmes, so the texts can differ from before.
        HostRunner.server().setClockShift(3 * 3600);
        // The request count is taken before the pull, so only a request sent by the pull satisfies
        // the wait below.
        int requests = HostRunner.server().received("/tvmiddleware/api/channels/list/").size();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) tab.findViewById(R.id.refresh_layout);
        pullDown(refresh);
        assertTrue(Host.waitFor(() -> HostRunner.server().received("/tvmiddleware/api/channels/list/").size() > requests,
                10000));
        assertTrue(before + " -> " + texts(tab), Host.waitFor(() -> !texts(tab).equals(before) && !refresh.isRefreshing(),
                15000));
        // waitFor must stay false for 3 s, which covers the spinner's 2 s delay, so the spinner
        // never comes back after the update.
        assertFalse("the spinner stays off once the update is in", Host.waitFor(refresh::isRefreshing, 3000));
    }
}
