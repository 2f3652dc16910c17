package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

/**
 * Carries whether customer info loaded; the accessor names say channels list but read the customer
 * info flag.
 */
public class OnCustomerInfoLoadedEvent {
    private Boolean customerInfoLoaded;
    public OnCustomerInfoLoadedEvent(Boolean channelsListLoaded) {
        this.customerInfoLoaded = channelsListLoaded;
    }
    public void setChannelsListLoaded(Boolean customerInfoLoaded) {
        this.customerInfoLoaded = customerInfoLoaded;
    }
    public Boolean getChannelsListLoaded() {
        return customerInfoLoaded;
    }
}
