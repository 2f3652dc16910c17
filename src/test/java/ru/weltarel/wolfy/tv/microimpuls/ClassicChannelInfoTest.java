/*
 * Reads the programme shown under "Новости 24" on the channels tab, opens that channel's context
 * menu at item 0, and waits for the newest alert dialog to show the same programme.
 */
package ru.weltarel.wolfy.tv.microimpuls;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import host.Host;
import ru.weltarel.wolfy.tv.microimpuls.fragments.ChannelsTabFragment;

import static org.junit.Assert.assertTrue;

public class ClassicChannelInfoTest extends ClassicLists {

    /** Job 11: the context menu's info dialog shows the channel's current programme. */
    @Test
    public void channelInfoDialogShowsProgramme() {
        List<String> card = texts(fragment(ChannelsTabFragment.class).getView());
        // The text after the channel name on its card is the programme, and it may start with an
        // HH:MM time and a space. That prefix is cut, so "12:30 News" becomes "News".
        String programme = card.get(card.indexOf("Новости 24") + 1).replaceFirst("^\\d\\d:\\d\\d ", "");
        contextMenu("Новости 24", 0);
        AlertDialog info = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(Host.waitFor(() -> texts(info.getWindow().getDecorView()).contains(programme), 10000));
    }
}
