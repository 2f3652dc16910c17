/*
 * Deprecated callback receiving the item count from a programs-list load.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments;

@Deprecated
public interface IProgramsListLoader {
    void onProgramsListLoaded(Integer programsListItemsCount);
}
