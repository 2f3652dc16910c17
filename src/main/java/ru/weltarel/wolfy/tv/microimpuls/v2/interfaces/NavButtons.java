package ru.weltarel.wolfy.tv.microimpuls.v2.interfaces;

public interface NavButtons {
    void setClientLogoUrl(String logoUrl);

    /**
     * The listener receives the button ids returned by addButton.
     */
    void setOnCheckListener(NavButtonFragmentOnCheckListener listener);

    int getButtonsCount();

    // imageResourceId is the resource id of the button image icon
    // return value: button id (can be used for example to set checked manually)
    int addButton(String text, int imageResourceId);

    // check button manually
    // button ID is returned by addButton method
    void manualCheckButton (int buttonId, boolean enabled);

    /**
     * Receives the id that addButton returned for the checked button.
     */
    interface NavButtonFragmentOnCheckListener {
        void onCheckedNavButton(int buttonId);
    }
}
