/*
 * An event carrying a nullable Integer error code for a program list period load. The setter may
 * replace it, including with null.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.events;

import android.support.annotation.Nullable;

public class ProgramListPeriodLoaderEvent {
    @Nullable
    private Integer errorCode;

    public ProgramListPeriodLoaderEvent(Integer errorCode) {
        this.errorCode = errorCode;
    }

    @Nullable
    public Integer getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(Integer errorCode) {
        this.errorCode = errorCode;
    }
}
