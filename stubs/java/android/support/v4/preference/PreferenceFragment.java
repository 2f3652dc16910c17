// Stand-in for the support-v4 PreferenceFragment library: a support Fragment that shows a
// preference screen inflated from an XML resource in a ListView, on the platform's
// android.preference machinery (PreferenceManager, PreferenceScreen).
package android.support.v4.preference;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public class PreferenceFragment extends Fragment {
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager mPreferenceManager;
    private PreferenceScreen mPreferenceScreen;
    private ListView mList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferenceManager = new PreferenceManager(getActivity(), FIRST_REQUEST_CODE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mList = new ListView(inflater.getContext());
        mList.setId(android.R.id.list);
        bindPreferences();
        return mList;
    }

    @Override
    public void onDestroyView() {
        mList = null;
        super.onDestroyView();
    }

    public void addPreferencesFromResource(int preferencesResId) {
        mPreferenceScreen = mPreferenceManager.inflateFromResource(getActivity(), preferencesResId, mPreferenceScreen);
        bindPreferences();
    }

    public PreferenceScreen getPreferenceScreen() {
        return mPreferenceScreen;
    }

    public Preference findPreference(CharSequence key) {
        return mPreferenceScreen == null ? null : mPreferenceScreen.findPreference(key);
    }

    /** Shows the screen in the list; a click on a row goes to its preference. */
    private void bindPreferences() {
        if (mList != null && mPreferenceScreen != null)
            mPreferenceScreen.bind(mList);
    }
}
