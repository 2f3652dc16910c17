/*
 * Runs on the classic MainActivity that ClassicLists logs in to. It opens the categorized TV tab
 * and waits for the drawer to hold at least six categories. It then chooses the category now on
 * air on channel 2 and expects the channel list to show "Новости 24" but not "Мультик".
 */
package ru.weltarel.wolfy.tv.microimpuls;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import java.util.List;

import host.Host;
import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.microimpuls.fragments.CategorizedTvTab;

import static org.junit.Assert.assertTrue;

public class ClassicCategorizedTvTest extends ClassicLists {

    /** Job 9: the drawer lists the programme categories; choosing one lists its channels. */
    @Test
    public void categorizedTvListsCategoriesAndTheirChannels() throws Exception {
        clickText("Categories");
        View tab = fragment(CategorizedTvTab.class).getView();
        ListView drawer = (ListView) tab.findViewById(R.id.list_view_inside_nav);
        assertTrue(Host.waitFor(() -> drawer.getAdapter() != null && drawer.getAdapter().getCount() >= 6, 15000));
        tab.findViewById(R.id.listHeader).performClick();
        Host.pump();
        // rows builds each row from the adapter, so it sees every category and not only the rows
        // drawn on screen.
        List<String> names = rows(drawer);
        assertTrue(names.toString(), names.contains("Новости") && names.contains("Познавательное"));
        screenshot("iss4-categorized");
        // The category now on air on "Новости 24" (news most hours, else documentary or sport).
        int news = names.indexOf(GuideAndSearch.channelColumn(2, "programCategory"));
        // performItemClick needs a row view, so one is built from the adapter for that position.
        drawer.performItemClick(drawer.getAdapter().getView(news, null, drawer), news, drawer.getItemIdAtPosition(news));
        View channels = tab.findViewById(R.id.listChannels);
        assertTrue(Host.waitFor(() -> texts(channels).contains("Новости 24") && !texts(channels).contains("Мультик"), 15000));
        screenshot("iss4-categorized-news");
    }
}
