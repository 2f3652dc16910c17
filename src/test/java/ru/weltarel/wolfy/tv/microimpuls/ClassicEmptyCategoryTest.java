/*
 * Chooses the category "Спорт" on the classic channels tab and waits for the newest alert dialog
 * to show the categoryIsEmpty text. It presses that dialog's negative button and checks that the
 * next started activity is an ACTION_VIEW intent for the test server's /tariffs/ page.
 */
package ru.weltarel.wolfy.tv.microimpuls;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import host.Host;
import host.HostRunner;
import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.microimpuls.fragments.ChannelsTabFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ClassicEmptyCategoryTest extends ClassicLists {

    /** Job 8: a category without channels shows the dialog whose button opens the tariff page. */
    @Test
    public void emptyCategoryDialogOpensTariffs() {
        View tab = fragment(ChannelsTabFragment.class).getView();
        selectCategory(tab, "Спорт");
        // getLatestAlertDialog returns the last dialog created, which may be another or an already
        // closed one. So the dialog must exist, be showing and carry the message.
        assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView())
                .contains(main.getString(R.string.categoryIsEmpty)), 10000));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Host.pump lets the click's work run before the started intent is read.
        Host.pump();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The expected page is the test server's base URL with /tariffs/ appended.
        assertEquals(HostRunner.server().getUrl() + "/tariffs/", intent.getDataString());
    }
}
