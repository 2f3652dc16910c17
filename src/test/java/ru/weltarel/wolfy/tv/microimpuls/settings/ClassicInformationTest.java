/*
 * Logs in through the classic LoginActivity against the test middleware server and opens the
 * Information tab on the next activity. It checks the account values that follow each label. It
 * then checks that the developer name appears only on the eighth logo tap. The find helper returns
 * the shown TextView with a given text. The tab label itself may not take clicks, so the test
 * climbs to the nearest clickable ancestor. A screenshot is written under target/screens, which
 * relies on the native graphics mode set on the class.
 */
package ru.weltarel.wolfy.tv.microimpuls.settings;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.videolan.vlc.PlaybackService;

import java.io.File;
import java.util.List;

import host.Host;
import host.HostRunner;
import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.microimpuls.impuls.LoginActivity;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Job 16: the classic information tab, from the classic launcher. */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class ClassicInformationTest {

    @Before
    public void setUp() throws Exception {
        // Clears the server's recorded requests, then lets the app bind TvService and
        // PlaybackService in the hosted run.
        HostRunner.server().reset();
        Host.bindableServices(TvService.class, PlaybackService.class);
    }

    /** Login, name, account id, days paid for; the developer name after eight quick logo taps. */
    @Test
    public void informationTabShowsAccount() throws Exception {
        Activity screen = Host.launch(LoginActivity.class);
        ((EditText) screen.findViewById(R.id.editTextLogin)).setText("1001");
        ((EditText) screen.findViewById(R.id.editTextPassword)).setText("1111");
        screen.findViewById(R.id.button).performClick();
        // Up to 20 s for the activity started after login.
        Activity main = Host.next(20000);
        assertNotNull(main);
        // Up to 15 s for the tab label to be shown.
        assertTrue(Host.waitFor(() -> find(main.getWindow().getDecorView(), "Information") != null, 15000));
        View button = find(main.getWindow().getDecorView(), "Information");
        // Climbs parents until a clickable view is found; the label alone may not handle clicks.
        while (!button.isClickable()) {
            button = (View) button.getParent();
        }
        button.performClick();
        Host.pump();
        Host.screenshot(main, new File("target/screens/iss89-info.png"));

        List<String> texts = Host.texts(main);
        // Texts come in layout order with labels and values alternating, so the values sit at
        // offsets 1, 3, 5 and 7 after "Login": login, name, account id and days.
        int login = texts.indexOf("Login");
        assertEquals("1001", texts.get(login + 1));
        assertEquals("Петров Иван", texts.get(login + 3));
        assertEquals("1001", texts.get(login + 5));
        assertEquals("25 days", texts.get(login + 7));

        View developer = main.findViewById(R.id.developerName);
        // Seven quick taps must leave the name hidden, and the eighth must show it.
        for (int i = 0; i < 7; i++) {
            main.findViewById(R.id.imageViewLogo).performClick();
        }
        assertFalse(developer.isShown());
        main.findViewById(R.id.imageViewLogo).performClick();
        assertTrue(developer.isShown());
    }

    private static View find(View view, String text) {
        // isShown skips hidden views with the same text, for example labels on tabs that are not
        // selected.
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
}
