/*
 * Walks the classic settings tab after a classic login, one preference after another in a single
 * test. Each step is checked against shared preferences, AppVariables, toasts, started activities
 * or requests recorded by the test middleware server. The order matters: the Z to A sort chosen
 * first is the order the channels show after the reload caused by the time offset. Likewise, the
 * programme text for channel 1 read before any change is the baseline for the one-hour shift. The
 * helpers log in and open a tab, find preferences by title in the android.R.id.list adapter, press
 * a dialog's positive button and search the view tree by text or by class.
 */
package ru.weltarel.wolfy.tv.microimpuls.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.videolan.vlc.PlaybackService;

import java.util.List;
import java.util.Map;

import host.Host;
import host.HostRunner;
import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.microimpuls.impuls.LoginActivity;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import ru.weltarel.wolfy.tv.vlc.AboutActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: the classic settings tab, from the classic launcher. */
@RunWith(HostRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ClassicSettingsTest {

    /**
     * Paths of the settings-save and channel-list requests, read back from the server's record.
     */
    private static final String SETTINGS_SAVE = "/tvmiddleware/api/settings/save/";
    private static final String CHANNELS = "/tvmiddleware/api/channels/list/";

    @Before
    public void setUp() throws Exception {
        // Each test starts with no recorded requests and with both services bindable.
        HostRunner.server().reset();
        Host.bindableServices(TvService.class, PlaybackService.class);
        // A fresh process: the app's static state from an earlier test of this JVM is gone.
        AppVariables.setLogoutCalledFlag(false);
        AppVariables.setClientId(null);
        AppVariables.removePortalSettings();
    }

    /**
     * Job 15, each entry in turn (one login per JVM: the app's singletons outlive a test): sort
     * order, icon cache, player choice, parental password, device time offset, version, rating.
     */
    @Test
    public void settingsEntriesGiveTheirResults() {
        // Logs in as 1001 and opens the Settings tab.
        Activity main = tab("1001", "1111", "Settings");
        List<String> before = Host.texts(main);
        // Channel 1's current programme, e.g. "22:00 Концерт", then at the offset one hour on.
        String current = before.get(before.indexOf("Первый тестовый") + 1);
        // For "22:00 Концерт": 22:00 plus one hour gives "23:00", with " Концерт" appended again;
        // 23:30 would wrap to "00:30".
        String hourOn = java.time.LocalTime.parse(current.substring(0, 5)).plusHours(1) + current.substring(5);
        // The baseline must have an HH:MM time, and Кинозал must come before Ночной 18+ in the
        // starting order.
        assertTrue(current.matches("\\d\\d:\\d\\d .+") && before.indexOf("Кинозал") < before.indexOf("Ночной 18+"));

        clickPreference(main, "Channels sort order");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Host.pump();
        // Item 1 of the sort dialog stores DESC, which the summary shows as "Z to A".
        assertEquals("DESC", prefs().getString("channelsNameSortType", null));
        assertTrue(Host.texts(main).contains("Z to A"));

        clickPreference(main, "Cache channel icons");
        // The default is true, so a missing key fails too; the tap must have stored false.
        assertFalse(prefs().getBoolean("useChannelIconsCache", true));
        assertTrue(Host.texts(main).contains(main.getString(R.string.changesWillAppliedAfterRestart)));
        // Dismisses the restart notice shown for the icon cache change.
        positive();

        clickPreference(main, "Player");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Host.pump();
        // Item 1 of the player dialog stores "1", and the hardware acceleration switch is then
        // disabled.
        assertEquals("1", prefs().getString("playerSelection", null));
        assertFalse(((SwitchPreference) preference(main, "Hardware acceleration")).isEnabled());

        EditTextPreference password = (EditTextPreference) clickPreference(main, "Parent password");
        // The new code goes into the preference's edit field, and the positive button below
        // submits it.
        password.getEditText().setText("4321");
        positive();
        assertTrue(Host.waitFor(() -> "The parental code has been changed.".equals(ShadowToast.getTextOfLatestToast()), 10000));
        List<Map<String, String>> saved = HostRunner.server().received(SETTINGS_SAVE);
        // The latest settings-save request must carry the new parent_code, and AppVariables must
        // hold the same value.
        assertEquals("4321", saved.get(saved.size() - 1).get("parent_code"));
        assertEquals("4321", AppVariables.getParentCode());

        // The number of channel-list requests before the change, so a reload shows up as growth.
        int loads = HostRunner.server().received(CHANNELS).size();
        clickPreference(main, "Device time offset");
        Dialog picker = ShadowDialog.getLatestDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPickerHours)).setValue(13);
        positive();
        // Setting the hours picker to 13 stores an offset of 3600 and shows "+1:00".
        assertEquals(3600, prefs().getInt("deviceTimeOffset", 0));
        // The lists are cleared and loaded again, programme times one hour on, and the reloaded
        // category of two channels in the chosen Z to A order.
        assertTrue(Host.waitFor(() -> HostRunner.server().received(CHANNELS).size() > loads
                && Host.texts(main).contains(hourOn), 15000));
        List<String> texts = Host.texts(main);
        assertTrue(texts.contains("+1:00"));
        // After the reload, the Z to A order puts Ночной 18+ ahead of Кинозал, the reverse of the
        // baseline.
        assertTrue(texts.toString(), texts.indexOf("Ночной 18+") < texts.indexOf("Кинозал"));

        clickPreference(main, "Version");
        // Version opens AboutActivity within 5 s.
        assertTrue(Host.next(5000) instanceof AboutActivity);

        clickPreference(main, "Оценить приложение");
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(main).contains("Пожалуйста, оцените приложение:"));
        ((RatingBar) find(rate.getWindow().getDecorView(), RatingBar.class)).setRating(5);
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("market://details"));
    }

    // ---- helpers ----

    private static Activity settingsTab() {
        return tab("1001", "1111", "Settings");
    }

    private static Activity tab(String login, String password, String tab) {
        Activity screen = Host.launch(LoginActivity.class);
        ((EditText) screen.findViewById(R.id.editTextLogin)).setText(login);
        ((EditText) screen.findViewById(R.id.editTextPassword)).setText(password);
        screen.findViewById(R.id.button).performClick();
        Activity main = Host.next(15000);
        assertNotNull(main);
        // Waits for both the tab label and more than 12 texts, so the main screen has filled
        // before the tab is clicked.
        assertTrue(main + " " + Host.texts(main), Host.waitFor(() -> find(main.getWindow().getDecorView(), tab) != null
                && Host.texts(main).size() > 12, 15000));
        View button = find(main.getWindow().getDecorView(), tab);
        while (!button.isClickable()) {
            button = (View) button.getParent();
        }
        button.performClick();
        Host.pump();
        return main;
    }

    private static SharedPreferences prefs() {
        // Reads the preferences that AppVariables gives for the application.
        return AppVariables.getAppSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static Preference preference(Activity main, String title) {
        // Titles are matched exactly with contentEquals; a missing title fails with the title as
        // the message.
        ListAdapter adapter = ((ListView) main.findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (title.contentEquals(((Preference) adapter.getItem(i)).getTitle())) {
                return (Preference) adapter.getItem(i);
            }
        }
        throw new AssertionError(title);
    }

    /** Clicks the settings row with this title, as a tap on the list does; gives its preference. */
    private static Preference clickPreference(Activity main, String title) {
        ListView list = (ListView) main.findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Preference preference = (Preference) adapter.getItem(i);
            if (title.contentEquals(preference.getTitle())) {
                // Clicks by position and adapter id with a null view, like a list tap, then pumps
                // so any dialog the preference opens is shown.
                list.performItemClick(null, i, adapter.getItemId(i));
                Host.pump();
                return preference;
            }
        }
        throw new AssertionError(title);
    }

    /**
     * Presses the positive button of the latest dialog and pumps so its handlers run.
     */
    private static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.pump();
    }

    private static View find(View view, String text) {
        // Only shown TextViews with exactly this text match; the search is depth-first in child
        // order.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view of this class holding a view with this text (or any, for null). */
    private static View find(View view, Class<?> type, String text) {
        // The view must be of the type and, when text is given, hold a shown TextView with that
        // text, possibly itself.
        if (type.isInstance(view) && (text == null || find(view, text) != null)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The first view of this type, found depth-first, whatever its text.
     */
    private static View find(View view, Class<?> type) {
        return find(view, type, null);
    }
}
