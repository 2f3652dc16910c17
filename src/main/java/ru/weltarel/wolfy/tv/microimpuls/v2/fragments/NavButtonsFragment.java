/*
 * Builds a horizontally scrolling row of toggle buttons, one per tab, and keeps at most one of
 * them checked and disabled at a time. Callers add buttons with addButton once the view exists,
 * using the tab number as the view ID, and hear the user's picks through the registered listener.
 * manualCheckButton selects a button from code without telling that listener. Each selection is
 * also written to shared preferences. An optional logo opens, in a browser, a link parsed from a
 * string resource, and setClientLogoUrl can replace the logo's image when two resource flags allow
 * it.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.fragments;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.ToggleButton;

import im.micro.dimm.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.IconViewWorker;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.NavButtons;

public class NavButtonsFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, NavButtons {

    /**
     * Receives the tab ID of a button the user picked; it is set to null while manualCheckButton
     * runs so that selections made from code are not reported.
     */
    private NavButtonFragmentOnCheckListener navButtonFragmentOnCheckListener;

    private HorizontalScrollView horizontalScrollView;

    private LinearLayout buttonContainerLinearLayout;

    private ImageView clientLogo;

    /**
     * Right margin placed after every added button: 5 dp converted to pixels in onCreateView.
     */
    private int paddingInPx;

    /**
     * Keys and values are both the tab number used as a button's view ID. The keys drive the
     * uncheck loop and the size is the button count. It is created in onCreateView, so addButton
     * and getButtonsCount need the view to exist first.
     */
    SparseIntArray buttonsArray;

    private static final String PREFERENCE_SELECTED_BUTTON_ID = "navButtonsSelectedButtonId";

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View inflatedButtonsView = inflater.inflate(R.layout.v2_nav_buttons_fragment,
                container, false);
        //HorizontalScrollView — это ViewGroup, в который можно поместить один ViewGroup,
        // который может быть больше экрана и прокручивается по горизонтали.
        horizontalScrollView = (HorizontalScrollView) inflatedButtonsView.findViewById(
                R.id.buttonScroll);
        clientLogo = (ImageView) inflatedButtonsView.findViewById(R.id.imageView);
        buttonContainerLinearLayout = (LinearLayout)
                inflatedButtonsView.findViewById(R.id.tabButtonsContainer);
        buttonsArray = new SparseIntArray();
        int selectedButtonId =
                AppVariables.getAppSharedPreferences(getActivity()).getInt(
                        PREFERENCE_SELECTED_BUTTON_ID, 0);

        // В зависимости от состояния булеана отобразить или спрятать лого
        Resources resources = getResources();
        boolean isLogoVisible = resources.getBoolean(R.bool.isNavButtonsLogoVisibility);
        // GONE also frees the logo's space, so the buttons can use the whole width.
        if (!isLogoVisible) clientLogo.setVisibility(View.GONE);

        final float scale = resources.getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. Density 1.5 gives 5*1.5+0.5 =
        // 8.0, which becomes 8, and density 2 gives 10.5, which becomes 10.
        paddingInPx = (int) (5 * scale + 0.5f);
        clientLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = parseHrefHtml(getString(R.string.companyLink));
                // parseHrefHtml returns null when no address is found, and then a click does
                // nothing.
                if (url != null && url.length() > 0) {
                    try {
                        if (!url.startsWith("http://") && !url.startsWith("https://")) {
                            url = "http://" + url;
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setData(Uri.parse(url));
                        // The new-task flag is required because the activity is started from the
                        // application context rather than from an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            v.getContext().getApplicationContext().startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            // Shown when no installed app can handle the browsable view intent.
                            Toast.makeText(v.getContext(), "Unable to open web browser",
                                    Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // Any other failure while building or starting the intent is only logged.
                        Logger.captureException(e);
                    }
                }
            }
        });
        return inflatedButtonsView;
    }

    private String parseHrefHtml(String htmlText) {
        String urlStr = null;
        if (htmlText != null) {
            String regex = "\\(?\\b(http://|https://|www[.])[-A-Za-z0-9+&amp;@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&amp;@#/%=~_()|]";
            Pattern p = Pattern.compile(regex);
            Matcher m = p.matcher(htmlText);
            if (m.find()) {
                urlStr = m.group();
                if (urlStr.startsWith("(") && urlStr.endsWith(")")) {
                    urlStr = urlStr.substring(1, urlStr.length() - 1);
                }
            }
        }
        return urlStr;
    }

    /**
     * Enables and unchecks every added button, found by the IDs stored in buttonsArray. It does
     * nothing while no view exists.
     */
    private void checkOffAllButtons() {
        View view = getView();
        if (view != null) {
            int buttonsCount = buttonsArray.size();
            for (int i = 0; i < buttonsCount; i++) {
                ToggleButton toggleButton = (ToggleButton) view.findViewById(buttonsArray.keyAt(i));
                toggleButton.setEnabled(true);
                toggleButton.setChecked(false);
            }
        }
    }

    /**
     * Disabling the checked button stops a second press from unchecking it, so a tab can only be
     * left by picking another one. The ID is stored with apply, which writes asynchronously.
     */
    private void checkButton(CompoundButton toggleButton) {
        toggleButton.setEnabled(false);
        toggleButton.setChecked(true);
        SharedPreferences defaultSharedPreferences =
                AppVariables.getAppSharedPreferences(getActivity());
        defaultSharedPreferences.edit().putInt(PREFERENCE_SELECTED_BUTTON_ID, toggleButton.getId())
                .apply();

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only a change to checked matters, so the unchecked events caused by checkOffAllButtons
        // are ignored. All buttons are cleared first and then the pressed one is checked again,
        // which leaves it as the single checked, disabled button before the listener gets its ID.
        if (isChecked) {
            checkOffAllButtons();
            checkButton(buttonView);
            if (navButtonFragmentOnCheckListener != null)
                navButtonFragmentOnCheckListener.onCheckedNavButton(buttonView.getId());
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void manualCheckButton(int tabNumCorrespondingButton,
                                  boolean smoothScroll)
    {
        // The listener is detached so that the checked-change callback triggered by checkButton
        // does not report this selection made from code. It is restored at the end.
        NavButtonFragmentOnCheckListener savedListener = navButtonFragmentOnCheckListener;
        navButtonFragmentOnCheckListener = null;
        checkOffAllButtons();
        ToggleButton toggleButton = null;
        View view = getView();
        if (view != null) {
            try {
                // The cast fails if the ID belongs to a view that is not a ToggleButton. That case
                // is logged and treated like a missing button, so every button stays unchecked.
                toggleButton = (ToggleButton) view.findViewById(tabNumCorrespondingButton);
            } catch (Exception e) {
                Logger.debugCapture("incorrect button Id", Logger.ErrorLevel.ERROR);
            }
        }
        if (toggleButton != null) {
            checkButton(toggleButton);
            // Scrolls so that the button's left edge sits at the start of the scroll view.
            if (smoothScroll)
                horizontalScrollView.smoothScrollTo(toggleButton.getLeft(),
                        toggleButton.getScrollY());
        }
        navButtonFragmentOnCheckListener = savedListener;
    }

    @Override
    public int addButton(String buttonDisplayText, int tabNumCorrespondingButton) {
        // The same text for both states keeps the label fixed. The view ID is the tab number, so
        // manualCheckButton and checkOffAllButtons can find the button with findViewById.
        ToggleButton toggleButton = new ToggleButton(getActivity());
        toggleButton.setTextOn(buttonDisplayText);
        toggleButton.setTextOff(buttonDisplayText);
        toggleButton.setOnCheckedChangeListener(this);
        toggleButton.setId(tabNumCorrespondingButton);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams linearLayoutParams =
                new LinearLayout.LayoutParams(layoutParams);
        linearLayoutParams.setMargins(0, 0, paddingInPx, 0);
        buttonContainerLinearLayout.addView(toggleButton, linearLayoutParams);
        buttonsArray.append(tabNumCorrespondingButton, toggleButton.getId());
        return toggleButton.getId();
    }

    @Override
    public int getButtonsCount() {
        return buttonsArray.size();
    }

    @Override
    public void setOnCheckListener(NavButtonFragmentOnCheckListener navButtonFragmentOnCheckListener) {
        this.navButtonFragmentOnCheckListener = navButtonFragmentOnCheckListener;
    }


    @Override
    public void setClientLogoUrl(String logoUrl) {
        Resources resources = getResources();
        boolean isLogoVisible = resources.getBoolean(R.bool.isNavButtonsLogoVisibility);
        boolean updateLogoFromPortal = resources.getBoolean(R.bool.useLogoFromPortal);
        // The image is replaced only when the logo is shown and the portal-logo flag is on;
        // otherwise the URL is ignored and the layout's image stays.
        if (isLogoVisible && updateLogoFromPortal) {
            IconViewWorker iconViewWorker = new IconViewWorker(getActivity().getApplicationContext(), true);
            iconViewWorker.setIconFromCacheOrReload(clientLogo, logoUrl);
        }
    }
}
