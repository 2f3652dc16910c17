// Stand-in for VLC's DebugLogActivity: shows the player's log, the events PlaybackService
// relayed in this process.
package org.videolan.vlc.gui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * VLC's debug log screen reads logcat and has buttons to start, stop, clear and copy the log; this
 * one only lists lines passed to log().
 */
public class DebugLogActivity extends Activity {
    private static final int MAX_LINES = 500;
    private static final ArrayList<String> sLog = new ArrayList<>();

    private TextView mLogView;

    public static synchronized void log(String line) {
        if (sLog.size() == MAX_LINES)
            sLog.remove(0);
        sLog.add(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + line);
    }

    private static synchronized String logText() {
        StringBuilder text = new StringBuilder();
        for (String line : sLog)
            text.append(line).append('\n');
        return text.toString();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        mLogView = new TextView(this);
        mLogView.setTextIsSelectable(true);
        scroll.addView(mLogView);
        setContentView(scroll);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mLogView.setText(logText());
    }
}
