package host;

import android.app.Activity;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import im.micro.dimm.R;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.LoginViewActivity;
import ru.weltarel.wolfy.tv.microimpuls.impuls.LoginActivity;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.TvService;
import org.videolan.vlc.PlaybackService;

/**
 * Starts the app the way the launcher does, on Robolectric, against the stand-in middleware:
 * -Dui=classic (LoginActivity) or -Dui=futuristic (LoginViewActivity). With -Dlogin and
 * -Dpassword it also types them, presses the login button and follows to the next screen.
 * Each screen is saved as a PNG under target/screens/ and its texts are printed.
 */
@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Any value other than "futuristic" starts the classic login screen.
        String ui = System.getProperty("ui", "classic");
        Class<? extends Activity> launcher =
                "futuristic".equals(ui) ? LoginViewActivity.class : LoginActivity.class;
        // Registered before launch, so the login screen's bindService gets these services'
        // binders.
        Host.bindableServices(TvService.class, PlaybackService.class);

        Activity screen = Host.launch(launcher);
        // The condition never holds, so this pumps for the full 3 s and returns false. It lets the
        // screen load before the screenshot.
        Host.waitFor(() -> false, 3000);
        show(screen, ui + "-1-login");

        String login = System.getProperty("login");
        if (login != null) {
            ((EditText) screen.findViewById(R.id.editTextLogin)).setText(login);
            ((EditText) screen.findViewById(R.id.editTextPassword)).setText(System.getProperty("password", ""));
            screen.findViewById(R.id.button).performClick();
            Activity next = Host.next(10000);
            // No new activity within 10 s: the login screen is captured again, for example to show
            // a refusal.
            if (next == null) {
                Host.waitFor(() -> false, 2000);
                show(screen, ui + "-2-after-login");
            } else {
                Host.waitFor(() -> false, 5000);
                show(next, ui + "-2-" + next.getClass().getSimpleName());
            }
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        // The path is relative to the working directory. Host.screenshot creates the directory.
        File png = new File("target/screens/" + name + ".png");
        Host.screenshot(activity, png);
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + png + ")");
        for (String text : Host.texts(activity)) {
            System.out.println("  " + text);
        }
    }
}
