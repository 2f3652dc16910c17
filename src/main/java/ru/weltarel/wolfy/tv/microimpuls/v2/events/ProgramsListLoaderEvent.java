/*
 * An event carrying a boxed item count for a program list load. Being an Integer, it may be null,
 * and the setter may replace it.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.events;

public class ProgramsListLoaderEvent {
    private Integer programListItemsCount;

    public ProgramsListLoaderEvent(Integer programListItemsCount) {
        this.programListItemsCount = programListItemsCount;
    }

    public Integer getProgramListItemsCount() {
        return programListItemsCount;
    }

    public void setProgramListItemsCount(Integer programListItemsCount) {
        this.programListItemsCount = programListItemsCount;
    }
}
