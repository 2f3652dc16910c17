package ru.weltarel.wolfy.tv.microimpuls.v2.interfaces;

public interface NavButtons {
    void setClientLogoUrl(String logoUrl);

    /**
     * The listener receives the button ids returned by addButton.
     */
    void setOnCheckListener(NavButtonFragmentOnCheckListener listener);

    int getButtonsCount();

    // buttonId becomes the view id of the new button
    // return value: button id (can be used for example to set checked manually)
    int addButton(String text, int buttonId);

    // check button manually
    // button ID is returned by addButton method
    void manualCheckButton (int buttonId, boolean smoothScroll);

    /**
     * Receives the id that addButton returned for the checked button.
     */
    interface NavButtonFragmentOnCheckListener {
        void onCheckedNavButton(int buttonId);
    }
}
