/*
 * Picks item 2 of the "Кинозал" context menu and checks the guide tab it opens. The channel
 * spinner must show and select "Кинозал", the server must get a programme request for channel id 4
 * and today, and the date text must read today's date.
 */
package ru.weltarel.wolfy.tv.microimpuls;

import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;

import host.Host;
import host.HostRunner;
import im.micro.dimm.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 12: the channel context menu's "programme" entry opens the guide tab on that channel, today. */
public class ClassicGuideMenuTest extends ClassicLists {

    @Test
    public void contextMenuProgrammeOpensGuideOnThatChannel() {
        contextMenu("Кинозал", 2);
        Spinner channels = (Spinner) main.findViewById(R.id.spinner);
        assertTrue(Host.waitFor(() -> channels != null && channels.isShown()
                && texts(channels.getSelectedView()).contains("Кинозал"), 15000));
        // The request is matched on both cid and date, so an earlier request for another channel
        // or day does not count.
        assertTrue(Host.waitFor(() -> HostRunner.server().received(GuideAndSearch.PROGRAMS).stream()
                .anyMatch(p -> "4".equals(p.get("cid")) && GuideAndSearch.day(0).equals(p.get("date"))), 10000));
        assertEquals(GuideAndSearch.dateText(0), ((TextView) main.findViewById(R.id.dateTextView)).getText().toString());
    }
}
