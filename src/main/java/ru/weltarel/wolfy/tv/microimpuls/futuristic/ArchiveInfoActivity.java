/*
 * Shows one archived programme. It reads the programme, channel and day from the launching intent
 * and loads the programme's details from the database. It then fills the info fragment, configures
 * the player fragment and asks ProgramUrlLoader for a stream address, which it hands to the
 * player. Playback runs in VOD mode only when a database row supplied a begin time. While started,
 * the activity is registered on the event bus: fullscreen events hide or restore the info panel,
 * menu bar and padding, and a sticky window-focus event is consumed and removed.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic;

import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import im.micro.dimm.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.greenrobot.eventbus.Subscribe;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.GoFullscreenEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.OutFullscreenEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.PlayerFragment;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ProgramInfoViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.IOnProgramUrlRequestDoneListener;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.ProgramUrlLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

public class ArchiveInfoActivity extends AppCompatActivity {

    private RelativeLayout menuBar;
    private ScrollView channelInfoScrollFragment;
    private LinearLayout wrapper;
    /**
     * Set false on entering fullscreen and true on leaving it.
     */
    private boolean channelInfoLayoutVisibility = true;
    /**
     * Filled from intent extras in onCreate; these fields stay at their defaults (0 or null) when
     * the intent has no extras.
     */
    private int programId;
    private String programDay;
    private int channelId;
    private String streamUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_archive_info);

        FrameLayout closeButton = (FrameLayout) findViewById(R.id.closeView);
        TextView backButton = (TextView) findViewById(R.id.returnButton);
        TextView nameChannel = (TextView) findViewById(R.id.textView7);
        wrapper = (LinearLayout) findViewById(R.id.fragmentWrapLayout);
        menuBar = (RelativeLayout) findViewById(R.id.menuBar);



        channelInfoScrollFragment = (ScrollView) findViewById(R.id.channelInfoScrollFragment);

        backButton.setText("");

        // The selected state lets the title scroll as a marquee if the layout ellipsizes it that
        // way.
        nameChannel.setSelected(true);

        if (channelInfoScrollFragment != null) {
            channelInfoScrollFragment.setVisibility(View.VISIBLE);
        }

        final Bundle extras = getIntent().getExtras();

        if (extras != null) {
            String extrasNameChannel = extras.getString("infoProgram");
            nameChannel.setText(extrasNameChannel);
            programId = extras.getInt("programId");
            programDay = extras.getString("programDay");
            channelId = extras.getInt("channelId");
            streamUrl = extras.getString("streamUrl");
        }

        FragmentManager fragmentManager = getFragmentManager();
        ProgramInfoViewFragment programInfoViewFragment = (ProgramInfoViewFragment) fragmentManager.findFragmentById(R.id.fragmentChannelInfo);

        String desc = "";
        String name = "";
        String programTime = "";
        String programMeta = "";
        String programPreview = "";
        // -1 marks that no database row was found; the player setup below checks it to choose VOD
        // or non-VOD mode.
        long programBeginTime = -1;
        long programEndTime = -1;

        DBHelper instance = DBHelper.getInstance();
        // Without a database instance, every field keeps its empty default.
        if (instance != null) {

            Cursor cursor = instance.getProgramChannelInfoForArchive(programId);

            // Only the first row is read; the cursor is closed whether or not it had rows.
            if (cursor.getCount() > 0) {
                cursor.moveToFirst();
                desc = cursor.getString(cursor.getColumnIndex("programDescription"));
                name = cursor.getString(cursor.getColumnIndex("programName"));
                programBeginTime = cursor.getLong(cursor.getColumnIndex("programBeginTime"));
                programEndTime = cursor.getLong(cursor.getColumnIndex("programEndTime"));
                programTime = getProgramTime(programBeginTime, programEndTime);
                programMeta = cursor.getString(cursor.getColumnIndex("programMeta"));
                programPreview = cursor.getString(cursor.getColumnIndex("programPreview"));
            }

            cursor.close();
        }

        if (programInfoViewFragment != null) {
            // getFormatDay ends with a space, so the day and the time range join into one string.
            // If the day fails to parse, only the time remains, and with no database row only the
            // day is shown.
            programInfoViewFragment.setChannelInfo(desc, name, getFormatDay(programDay) + programTime, programMeta);
        }

        android.support.v4.app.FragmentManager supportFragmentManager = getSupportFragmentManager();

        final PlayerFragment playerFragment = (PlayerFragment) supportFragmentManager.findFragmentById(R.id.fragmentPlayer1);

        if (playerFragment != null) {

            // The device time offset comes from shared preferences, defaulting to 0, and is passed
            // to the player along with the begin and end seconds.
            if (programBeginTime != -1) {
                SharedPreferences sharedPreferences = AppVariables.getAppSharedPreferences(getApplication());
                int timeOffset = sharedPreferences.getInt("deviceTimeOffset", 0);
                playerFragment.setVodModeEnabled(true);
                playerFragment.setVodTime(programBeginTime, programEndTime, AppVariables.getAuthKey(), programId, timeOffset);
            } else {
                playerFragment.setVodModeEnabled(false);
            }

            playerFragment.setPreview(programPreview);


            // The time argument is the programme's begin in server time (the stored begin less the
            // device time offset), as the players send it.
            ProgramUrlLoader programUrlLoader = new ProgramUrlLoader(this, channelId, AppVariables.getAuthKey(), programId, programBeginTime - AppVariables.getAppSharedPreferences(this).getInt("deviceTimeOffset", 0), new IOnProgramUrlRequestDoneListener() {

                @Override
                public void onProgramRequestDone(String urlResult) {

                    // A null result means no address came back, and the player is then left
                    // without stream data.
                    if (urlResult != null) {
                        playerFragment.setStreamData(urlResult, channelId, false);
                    }
                }
            });

            String programUrl = AppVariables.getProgramUrl();
            // The request goes to the programme URL address held in AppVariables; the callback
            // above runs when it completes.
            programUrlLoader.execute(programUrl);
        }

        // Close finishes this activity directly, while back goes through onBackPressed and any
        // back handling it has.
        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    /**
     * Formats begin and end, given in seconds, as two HH:mm clock times in the device time zone,
     * joined by " - ".
     */
    private String getProgramTime (Long programBeginTime, Long programEndTime) {

        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        String programTime = formatter.format(programBeginTime * 1000);
        programTime += " - ";
        programTime += formatter.format(programEndTime * 1000);

        return programTime;
    }

    /**
     * Turns a dd.MM.yyyy day into a locale-dependent weekday, day number and month name with a
     * trailing space. The first letter is upper-cased for locales that write day names in lower
     * case, and a parse failure yields an empty string.
     */
    private String getFormatDay (String date) {

        SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy");
        String dateText = "";

        try {
            SimpleDateFormat formatter2 = new SimpleDateFormat("E, d MMMM ");
            dateText = formatter2.format(formatter.parse(date).getTime());
            dateText = dateText.substring(0,1).toUpperCase() + dateText.substring(1);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return dateText;
    }

    /**
     * Fullscreen removes the info panel, the menu bar and the wrapper padding so the player takes
     * the whole window.
     */
    @Subscribe
    public void onPlayerFullscreenEvent(GoFullscreenEvent event) {
        if (channelInfoScrollFragment != null) {
            channelInfoScrollFragment.setVisibility(View.GONE);
        }

        if (menuBar != null) {
            menuBar.setVisibility(View.GONE);
        }

        if (wrapper != null) {
            wrapper.setPadding(0, 0, 0, 0);
        }

        channelInfoLayoutVisibility = false;
    }

    @Subscribe
    public void onOutFullscreenEvent(OutFullscreenEvent event) {
        if (channelInfoScrollFragment != null) {
            channelInfoScrollFragment.setVisibility(View.VISIBLE);
        }

        if (menuBar != null) {
            menuBar.setVisibility(View.VISIBLE);
        }

        if (wrapper != null) {

            // getDimension returns pixels, and the value is applied to all four sides.
            int paddingInPixels = (int) getResources().getDimension(R.dimen.channelViewFramePadding);
            wrapper.setPadding(paddingInPixels, paddingInPixels, paddingInPixels, paddingInPixels);
        }

        channelInfoLayoutVisibility = true;

    }

    /**
     * Sticky delivery happens on registration; removing the event keeps it from reaching later
     * subscribers again.
     */
    @Subscribe(sticky = true)
    public void onStickyEvent(OnWindowFocusChanged event) {
        handleStickyEvent(event);
    }

    /**
     * Non-sticky posts of the same event are accepted and ignored.
     */
    @Subscribe
    public void onEvent(OnWindowFocusChanged event) {
        // do nothing
    }

    private void handleStickyEvent(OnWindowFocusChanged event) {
        BusProvider.removeStickyEvent(event);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering first lets the sticky handler run; the lookup below then removes any sticky
        // event still held.
        BusProvider.register(this);

        OnWindowFocusChanged stickyEvent
                = BusProvider.getStickyEvent(OnWindowFocusChanged.class);
        if (stickyEvent != null) {
            handleStickyEvent(stickyEvent);
        }
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop stops event delivery once the activity is no longer
        // visible.
        BusProvider.unregister(this);
        super.onStop();
    }
}
