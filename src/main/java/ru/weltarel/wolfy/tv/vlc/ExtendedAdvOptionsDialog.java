/*
 * Replaces the player's advanced options list with a shorter one (sleep timer, audio delay and a
 * settings entry) and opens the settings screen when that entry is clicked. The list is rebuilt
 * each time the playback service connects.
 */
package ru.weltarel.wolfy.tv.vlc;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import im.micro.dimm.R;

import org.videolan.vlc.PlaybackService;
import org.videolan.vlc.gui.dialogs.AdvOptionsDialog;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;

public class ExtendedAdvOptionsDialog extends AdvOptionsDialog {

    /**
     * The same constant names the settings option in onConnected and is compared with the clicked
     * view's id in onClick.
     */
    private static final int ID_SETTINGS = 12;
    private TextView mSettings;

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // The parent handles every click first. Here only the settings id is acted on, and a
        // failure to open the screen is logged rather than thrown, which leaves the dialog open.
        if (v.getId() == ID_SETTINGS) {
            try {
                getActivity().startActivity(new Intent(getActivity(), CustomPreferencesActivity.class));
                dismiss();
            } catch (Exception e) {
                Logger.captureException(e, "Unable to start settings");
            }
        }
    }


    @Override
    public void onConnected(PlaybackService service) {
        // Clearing first drops any options the parent added, so only the three options below are
        // shown.
        mAdapter.clear();
        mService = service;
        int large_items = 0;

        // option ids: 1 - sleep timer, 3 - audio delay
        mAdapter.addOption(new Option(1, R.attr.ic_sleep_normal_style, getString(R.string.sleep_title)));
        mAdapter.addOption(new Option(3, R.attr.ic_audiodelay, getString(R.string.audio_delay)));

        mAdapter.addOption(new Option(ID_SETTINGS, R.attr.ic_settings_normal_style, getString(R.string.preferences)));

        setDialogDimensions(large_items);
    }
}
