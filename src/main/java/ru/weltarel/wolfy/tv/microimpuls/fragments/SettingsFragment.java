/*
 * Shows the app's preference screen and reacts to changes made on it. onCreate loads the XML
 * screen and registers this fragment as a listener on its SharedPreferences. It fills the version,
 * time offset and hardware acceleration summaries, and adds or removes entries according to build
 * resources. onSharedPreferenceChanged then acts by key: it sends a new parent PIN through a save
 * request, refreshes list and switch summaries, keeps the acceleration switch enabled only for the
 * default player, and shows a restart notice for the icon cache setting. onDestroy unregisters the
 * listener and dismisses that notice if it exists.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.SwitchPreference;
import android.support.v4.app.FragmentActivity;
import android.support.v4.preference.PreferenceFragment;
import android.widget.Toast;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.appcore.utils.Phone;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.Dialogs;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.ParentPinSettingSave;

public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Kept as a field so preference changes can re-evaluate the switch's enabled state and
     * summary.
     */
    private SwitchPreference enableHw;
    /**
     * First entry of playerSelectionValuesIntegers; hardware acceleration can be toggled only
     * while the stored player selection equals this value.
     */
    private String defaultPlayer;
    /**
     * The last restart notice, kept so onDestroy can dismiss it.
     */
    private AlertDialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_screen);
        SharedPreferences sharedPrefs = getPreferenceScreen().getSharedPreferences();
        // Paired with the unregister in onDestroy; without this registration none of the updates
        // in onSharedPreferenceChanged would run.
        sharedPrefs.registerOnSharedPreferenceChangeListener(this);
        String version = getString(R.string.version) + " " + AppVariables.getVersionName();
        Preference aboutPreference = findPreference(getString(R.string.preferenceKeyVersion));
        aboutPreference.setSummary(version);
        aboutPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                startVlcAboutActivity();
                // Returning false leaves the click unconsumed after the about screen is started.
                return false;
            }
        });

        PreferenceCategory applicationPreferencesCategory = (PreferenceCategory) findPreference(
                getString(R.string.preferenceCategoryApplication));

        if (getResources().getBoolean(R.bool.isImpulsTvFlavor)) {
            // для этого варианта сборки блок "Оценить приложение" всегда доступен в настройках
            Preference rateAppPreference = new Preference(getActivity());
            rateAppPreference.setKey("rateApp");
            rateAppPreference.setSummary("Оставить отзыв");
            rateAppPreference.setTitle("Оценить приложение");
            applicationPreferencesCategory.addPreference(rateAppPreference);
            rateAppPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Dialogs.showRateAppDialog(getActivity(), getString(R.string.supportEmail),
                                              0,
                                              true);
                    return true;
                }
            });
        }

        // The offset summary is filled once here and again whenever deviceTimeOffset changes.
        updateDeviceTimeOffsetSummary(sharedPrefs);
        boolean playerChoiceEnabled = getResources().getBoolean(R.bool.isPlayerChoiceEnabled);
        // Must be set before changeHWToggleEnabled, which compares the stored player selection
        // with it.
        defaultPlayer = getResources().getStringArray(R.array.playerSelectionValuesIntegers)[0];
        enableHw = (SwitchPreference) findPreference(
                getString(R.string.preferenceKeyEnablePlayerHWAcceleration));
        if (playerChoiceEnabled) {
            changeHWToggleEnabled(enableHw, sharedPrefs);
            // The summary is updated only on API 14 and later, matching the TargetApi mark on
            // updateHwSwitchSummary; the enabled state above is set on every version.
            if (Phone.getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                updateHwSwitchSummary(enableHw);
            }
        } else {
            ListPreference playerSelectionPreference = (ListPreference) findPreference(
                    getString(R.string.preferenceKeyPlayerSelection));
            String defaultPlayerSelectionValue = getResources().getString(
                    R.string.playerSelectionDefaultValueInteger);
            // With player choice off, the default is set on the entry before the entry is removed
            // from the category, so the player cannot be changed here. The switch's enabled state
            // is not evaluated in this branch.
            playerSelectionPreference.setDefaultValue(defaultPlayerSelectionValue);
            applicationPreferencesCategory.removePreference(playerSelectionPreference);
        }

    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void updateHwSwitchSummary(SwitchPreference enableHw) {
        if (enableHw.isChecked()) {
            enableHw.setSummary(R.string.hwAccelEnabledSummary);
        } else {
            enableHw.setSummary(R.string.hwAccelDisabledSummary);
        }
    }

    private void updateDeviceTimeOffsetSummary(SharedPreferences sharedPrefs) {
        int timeDiffValue = sharedPrefs.getInt("deviceTimeOffset", 0);
        String summary = "";
        // Offset is in seconds. Java division truncates toward zero, so -5400 gives hours -1 and
        // minutes 30, shown as "-1:30", and -1800 gives "-0:30"; 3600 gives "+1:00". Minutes
        // below 10 get a leading zero, e.g. 3900 gives "+1:05". Zero gives an empty summary.
        if (timeDiffValue != 0) {
            // Positive values get "+". A negative offset shorter than one hour has hhPart 0, which
            // prints without a sign, so "-" is added here; from -3600 down, the sign comes from
            // hhPart itself.
            if (timeDiffValue > 0) {
                summary = "+";
            } else if (timeDiffValue > -3600) {
                summary = "-";
            }
            int hhPart = timeDiffValue / 3600;
            // Math.abs is needed because % keeps the sign of the dividend and would otherwise
            // print negative minutes.
            int mmPart = Math.abs(timeDiffValue % 3600) / 60;
            summary += hhPart + ":";
            if (mmPart < 10) {
                summary += "0";
            }
            summary += mmPart;
        }
        Preference timeDiffPreference = findPreference(
                getString(R.string.preferenceKeyDeviceTimeOffset));
        timeDiffPreference.setSummary(summary);
    }

    private void changeHWToggleEnabled(SwitchPreference enableHw, SharedPreferences prefs) {
        if (enableHw != null) {
            String preferenceKeyPlayerSelection
                    = getString(R.string.preferenceKeyPlayerSelection);
            // Logs the stored player value, or "PREFS" when none is stored.
            Logger.debugCapture(prefs.getString(preferenceKeyPlayerSelection, "PREFS"));
            // A stored selection equal to defaultPlayer enables the switch. Any other stored value
            // disables it, and an absent key reads as "-1".
            if (prefs.getString(preferenceKeyPlayerSelection, "-1").equals(defaultPlayer)) {
                enableHw.setEnabled(true);
            } else {
                enableHw.setEnabled(false);
            }
        }
    }

    private void startVlcAboutActivity() {
        Intent intent = new Intent();
        FragmentActivity activity = getActivity();
        // The about screen is addressed by a class name string in another package, so nothing
        // checks at compile time that it exists.
        intent.setClassName(activity.getApplicationContext(),
                "ru.weltarel.wolfy.tv.vlc.AboutActivity");
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Logger.captureException(e, Logger.ErrorLevel.DEBUG,
                                    "Exception on start AboutActivity");
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(getString(R.string.preferenceKeyChangeParentPassword))) {
            // The new PIN is sent together with the settings save URL; if the stored value is
            // missing, null is passed on.
            new ParentPinSettingSave(getActivity()).execute(AppVariables.getSettingsSaveUrl(),
                    sharedPreferences.getString(key, null));
        } else if (key.equals(getString(R.string.preferenceKeyChannelsNameSortType))
                || key.equals(getString(R.string.preferenceKeyPlayerSelection))) {
            // One branch serves both list preferences: an unset value falls back to the first
            // entry, and then the summary shows the chosen entry's label.
            ListPreference listPreference = (ListPreference) findPreference(key);
            if (listPreference.getValue() == null) {
                listPreference.setValueIndex(0);
            }
            listPreference.setSummary(listPreference.getEntry());
            // Runs for sort type changes too, although only the player selection affects the
            // switch.
            changeHWToggleEnabled(enableHw, sharedPreferences);
        } else if (key.equals(getString(R.string.preferenceKeyUseChannelIconsCache))) {
            // The dialog's message says the change applies after a restart; its single button has
            // no action beyond closing it.
            dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.alert)
                    .setMessage(R.string.changesWillAppliedAfterRestart)
                    .setPositiveButton(android.R.string.yes, null).create();
            // Any exception from show is only logged at INFO; the preference change itself is
            // already stored.
            try {
                dialog.show();
            } catch (Exception e) {
                Logger.debugCapture(
                        "SettingsFragment dialog exception: onShowErrorDialog",
                        Logger.ErrorLevel.INFO);
            }
        } else if (key.equals(getString(R.string.preferenceKeyDeviceTimeOffset))) {
            updateDeviceTimeOffsetSummary(sharedPreferences);
        } else if (key.equals(getString(R.string.preferenceKeyEnablePlayerHWAcceleration))) {
            updateHwSwitchSummary(enableHw);
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, so no change callback reaches the fragment while it
        // is being destroyed.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

}
