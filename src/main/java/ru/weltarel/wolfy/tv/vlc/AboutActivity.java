/*
 * Builds the About screen in code, with no layout resource: it reads the application label and the
 * package's version name, then shows them as two centered text views stacked vertically.
 */
package ru.weltarel.wolfy.tv.vlc;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;

/**
 * The About screen of the settings: the application's name and its version.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PackageManager packageManager = getPackageManager();
        CharSequence appName = getApplicationInfo().loadLabel(packageManager);
        // Stays empty if the package lookup fails, so the second line then reads only the version
        // label and a space.
        String versionName = "";
        try {
            versionName = packageManager.getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The lookup is of this app's own package, so the failure is logged as a warning and
            // the screen still shows.
            Logger.captureException(e, Logger.ErrorLevel.WARNING);
        }

        TextView appNameTextView = new TextView(this);
        appNameTextView.setText(appName);
        // Scaled pixels follow the user's font size setting.
        appNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        appNameTextView.setGravity(Gravity.CENTER);

        TextView versionTextView = new TextView(this);
        versionTextView.setText(getString(R.string.version) + " " + versionName);
        versionTextView.setGravity(Gravity.CENTER);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.addView(appNameTextView);
        layout.addView(versionTextView);
        setContentView(layout);
    }
}
