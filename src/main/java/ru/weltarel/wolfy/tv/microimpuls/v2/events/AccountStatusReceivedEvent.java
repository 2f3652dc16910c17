/*
 * A mutable event carrying an account status code, a reason text, a message flag and a time value.
 * Setters fill these after construction, and the status starts as active.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.events;

public class AccountStatusReceivedEvent {
    /**
     * The status values that getStatus may return. Nothing here stops setStatus from storing any
     * other int.
     */
    public final static int STATUS_ACTIVE = 0;
    public final static int STATUS_NOT_FOUND_OR_NOT_AUTHORIZED = 1;
    public final static int STATUS_DEACTIVATED = 2;

    private int status = STATUS_ACTIVE;
    private String statusReason;
    private boolean isMessagePresent = false;

    /**
     * Holds -1 until setUtcTime is called.
     */
    private long utcTime = -1;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isMessagePresent() {
        return isMessagePresent;
    }

    public void setMessagePresent(boolean isMessagePresent) {
        this.isMessagePresent = isMessagePresent;
    }

    public long getUtcTime() {
        return utcTime;
    }

    public void setUtcTime(long utcTime) {
        this.utcTime = utcTime;
    }

    public void setStatusReason(String statusReason) {
        this.statusReason = statusReason;
    }

    public String getStatusReason() {
        return statusReason;
    }
}
