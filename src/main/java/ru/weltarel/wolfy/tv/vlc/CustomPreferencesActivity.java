/*
 * Shows the app's player settings screen from the preferences XML, adjusts a few entries while
 * building it, and restarts the player engine when a setting that affects playback changes.
 * onCreate wires per-preference listeners that copy or validate values. onStart binds to the
 * playback service and registers for preference changes, and onStop undoes both in reverse order.
 * The bound service is held only between onConnected and onDisconnected, so a change made while
 * unbound restarts the engine but not the media player.
 */
package ru.weltarel.wolfy.tv.vlc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.MotionEvent;

import org.videolan.libvlc.util.AndroidUtil;
import org.videolan.libvlc.util.HWDecoderUtil;
import org.videolan.vlc.PlaybackService;
import org.videolan.vlc.R;
import org.videolan.vlc.VLCApplication;
import org.videolan.vlc.gui.DebugLogActivity;
import org.videolan.vlc.gui.helpers.UiTools;
import org.videolan.vlc.util.Util;
import org.videolan.vlc.util.VLCInstance;

public class CustomPreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, PlaybackService.Client.Callback {

    /**
     * Set by onConnected and cleared by onDisconnected; it is null whenever the activity is not
     * bound, which restartMediaPlayer checks.
     */
    private PlaybackService mService;
    /**
     * Built with this activity as both context and callback, so onConnected and onDisconnected
     * arrive here once connect is called in onStart.
     */
    private PlaybackService.Client mClient = new PlaybackService.Client(this, this);

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and before any view is inflated, otherwise
        // the black theme would not apply to this screen.
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        if (pref.getBoolean("enable_black_theme", false))
            setTheme(R.style.Theme_VLC_Black);

        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        ListPreference sp = (ListPreference) findPreference("screen_orientation");
        // Copies each chosen orientation into a second key, "screen_orientation_value", written
        // through the support library's default preferences. Returning true lets the list
        // preference store its own value as well.
        sp.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @SuppressWarnings("deprecation")
            @Override
            public final boolean onPreferenceChange(Preference preference, Object newValue) {

                final SharedPreferences preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(CustomPreferencesActivity.this);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("screen_orientation_value", (String) newValue);
                Util.commitPreferences(editor);
                return true;

            }
        });

        ListPreference hdp = (ListPreference) findPreference("aout");

        // When the device reports a fixed AudioTrack or OpenSL ES output, the choice is locked by
        // disabling the preference. Otherwise the list is filled and its stored value is
        // normalised.
        final HWDecoderUtil.AudioOutput out = HWDecoderUtil.getAudioOutputFromDevice();
        if (out == HWDecoderUtil.AudioOutput.AUDIOTRACK || out == HWDecoderUtil.AudioOutput.OPENSLES) {
            findPreference("aout").setEnabled(false);
        } else {
            int aoutEntriesId = R.array.aouts;
            int aoutEntriesIdValues = R.array.aouts_values;

            hdp.setEntries(aoutEntriesId);
            hdp.setEntryValues(aoutEntriesIdValues);

            // A missing stored value, or any value other than "0" or "1", is reset to "0"; for
            // example a saved "2" becomes "0", while "1" is kept.
            String newValue = hdp.getValue();
            if (newValue == null)
                hdp.setValue("0");
            else {
                int i = Integer.parseInt(newValue);
                if (i != 0 && i != 1)
                    hdp.setValue("0");
            }
        }

        EditTextPreference networkCaching = (EditTextPreference) findPreference("network_caching");
        // Stores the typed caching value as an int under "network_caching_value". Text such as
        // "abc" fails to parse, so both the int and the string key are forced to 0 and "0".
        networkCaching.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @SuppressWarnings("deprecation")
            @Override
            public final boolean onPreferenceChange(Preference preference, Object newValue) {
                final SharedPreferences preferences = android.support.v7.preference.PreferenceManager.getDefaultSharedPreferences(CustomPreferencesActivity.this);
                SharedPreferences.Editor editor = preferences.edit();
                try {
                    editor.putInt("network_caching_value", Integer.parseInt((String) newValue));
                } catch (NumberFormatException e) {
                    editor.putInt("network_caching_value", 0);
                    editor.putString("network_caching", "0");
                    Util.commitPreferences(editor);
                    // The "0" stands: the preference does not save the invalid text over it.
                    return false;
                }
                Util.commitPreferences(editor);
                return true;
            }
        });

        EditTextPreference setLocale = (EditTextPreference) findPreference("set_locale");
        // Only shows a notice when the locale text changes; the new value is still saved because
        // the listener returns true.
        setLocale.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public final boolean onPreferenceChange(Preference preference, Object newValue) {
                UiTools.snacker(getListView(), R.string.set_locale_popup);
                return true;
            }
        });

        // The debug log entry can be used only on Jelly Bean or later; on older systems it stays
        // visible but disabled.
        findPreference("debug_logs").setEnabled(AndroidUtil.isJellyBeanOrLater());
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        // The two keys handled here consume the click by reaching the final return true. Every
        // other key is passed to the default handling, and its result is returned as is.
        switch (preference.getKey()) {
            case "quit_app":
                // Exit the application.
                android.os.Process.killProcess(android.os.Process.myPid());
                break;
            case "debug_logs":
                Intent i = new Intent(VLCApplication.getAppContext(), DebugLogActivity.class);
                startActivity(i);
                break;
            default:
                return super.onPreferenceTreeClick(preferenceScreen, preference);
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();

        mClient.connect();
        // Registration happens after connect, so a change can restart the media player only once
        // onConnected has set mService; before that, only the engine restarts.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregistering before disconnecting reverses the order used in onStart, so no change
        // notification is handled after the client has let go of the service.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        mClient.disconnect();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConnected(PlaybackService service) {
        mService = service;
    }

    @Override
    public void onDisconnected() {
        mService = null;
    }

    /**
     * Does nothing while no service is bound, for example before onConnected has arrived.
     */
    private void restartMediaPlayer() {
        if (mService != null)
            mService.restartMediaPlayer();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        // Each key belongs to at most one of the groups below, so a single change restarts the
        // engine and the player at most once. The three hardware keys are matched ignoring case,
        // while the switch cases need an exact match.
        if (key.equalsIgnoreCase("hardware_acceleration")
                || key.equalsIgnoreCase("hardware_deinterlacing")
                || key.equalsIgnoreCase("hardware_deinterlace_mode")) {
            VLCInstance.restart();
            restartMediaPlayer();
        }
        switch (key) {
            case "chroma_format":
            case "deblocking":
            case "enable_frame_skip":
            case "enable_time_stretching_audio":
                VLCInstance.restart();
                restartMediaPlayer();
                break;
        }

        switch (key) {
            case "aout":
            case "network_caching":
            case "vout":
                VLCInstance.restart();
                restartMediaPlayer();
                break;
        }

        switch (key) {
            case "dev_hardware_decoder":
            case "enable_verbose_mode":
                VLCInstance.restart();
                restartMediaPlayer();
                break;
        }


    }

}
