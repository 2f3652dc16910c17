/*
 * Builds a read-only account screen showing the login, user name, account id and days of paid
 * access left. The values come from AppVariables, Variables and the app's shared preferences.
 * Everything is read once in onCreateView, so values that change later appear only when the view
 * is recreated. Build resources and portal settings decide whether the logo is replaced by one
 * from the portal, and rapid repeated taps on the logo reveal the developer name view.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.appcore.model.Variables;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.IconViewWorker;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;

public class InformationFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final SharedPreferences sharedPrefs = AppVariables.getAppSharedPreferences(getActivity());
        View linearLayout = inflater.inflate(R.layout.layout_info, container, false);
        ImageView imageViewLogo = (ImageView) linearLayout.findViewById(R.id.imageViewLogo);
        TextView textViewLogin = (TextView) linearLayout.findViewById(R.id.textViewLogin);
        TextView textViewUserNameLabel = (TextView) linearLayout.findViewById(R.id.textViewNameLabel);
        TextView textViewUserName = (TextView) linearLayout.findViewById(R.id.textViewFirstName);
        TextView textViewAccountId = (TextView) linearLayout.findViewById(R.id.textViewAccountId);
        TextView textViewPayFor = (TextView) linearLayout.findViewById(R.id.textViewPayFor);
        final TextView textViewDevName = (TextView) linearLayout.findViewById(R.id.developerName);

        Bundle portalSettings = AppVariables.getPortalSettings();
        boolean updateLogoFromPortal = getResources().getBoolean(R.bool.useLogoFromPortal);
        // The portal logo is used only when the build resource enables it and portal settings are
        // present; otherwise the layout's own image stays.
        if (updateLogoFromPortal && portalSettings != null) {
            String clientLogoUrl = portalSettings.getString("client_logo_url");
            // Loads client_logo_url into the logo through IconViewWorker, trying the cache first,
            // with R.drawable.logo set as its default image.
            new IconViewWorker(getActivity(), true).setDefaultImage(R.drawable.logo).setIconFromCacheOrReload(
                    imageViewLogo, clientLogoUrl);
        }

        // Turns off the click sound for the logo taps counted below.
        imageViewLogo.setSoundEffectsEnabled(false);
        imageViewLogo.setOnClickListener(new View.OnClickListener() {
            private short clickCounter = 0;
            private long lastPressed = 0;

            @Override
            public void onClick(View v) {
                // A gap of more than 500 ms resets the count, and each faster tap adds one. The
                // check runs before the increment, so the view appears on the eighth tap of a run:
                // the first tap resets the count to 0, taps two to seven raise it to 6, and the
                // eighth tap sees 6 > 5.
                if (System.currentTimeMillis() > lastPressed + 500) {
                    clickCounter = 0;
                } else {
                    if (clickCounter > 5) {
                        textViewDevName.setVisibility(View.VISIBLE);
                    }
                    clickCounter++;
                }
                // The time is stored after the check, so each tap is measured from the previous
                // tap, not from the first tap of the run.
                lastPressed = System.currentTimeMillis();
            }
        });

        // Falls back to the localized "not specified" text when no login has been stored.
        String login = sharedPrefs.getString("userLastLogin", getResources().getString(R.string.notSpecified));
        String userName = AppVariables.getLastName() + " " + AppVariables.getFirstName();
        int accountId = Variables.getAccountIdVariable();
        int activationDayLeft = AppVariables.getActivationDayLeft();
        String payFor;
        textViewLogin.setText(login);
        // The name is the last name and first name joined by a space, so two empty parts give " ",
        // which hides both the name and its label.
        if (!TextUtils.isEmpty(userName) && !" ".equals(userName)) {
            textViewUserNameLabel.setVisibility(View.VISIBLE);
            textViewUserName.setVisibility(View.VISIBLE);
            textViewUserName.setText(userName);
        } else {
            textViewUserNameLabel.setVisibility(View.GONE);
            textViewUserName.setVisibility(View.GONE);
        }
        textViewAccountId.setText(String.valueOf(accountId));
        // A negative day count means no payment is needed. Otherwise the count is shown as text;
        // for example, 12 becomes "12 " followed by the short word for days.
        if (activationDayLeft < 0) {
            payFor = getString(R.string.accountPaymentNotRequired);
        } else {
            payFor = activationDayLeft + " " + getString(R.string.daysShort);
        }
        textViewPayFor.setText(payFor);

        return linearLayout;
    }
}
