/*
 * Holds a boxed Boolean load flag that is set in the constructor and can be replaced later through
 * the setter.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

/**
 * Carries whether customer info loaded.
 */
public class OnCustomerInfoLoadedEvent {
    /**
     * Boxed, so null is possible besides true and false.
     */
    private Boolean customerInfoLoaded;
    public OnCustomerInfoLoadedEvent(Boolean customerInfoLoaded) {
        this.customerInfoLoaded = customerInfoLoaded;
    }
    public void setCustomerInfoLoaded(Boolean customerInfoLoaded) {
        this.customerInfoLoaded = customerInfoLoaded;
    }
    public Boolean getCustomerInfoLoaded() {
        return customerInfoLoaded;
    }
}
