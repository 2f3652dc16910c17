package ru.weltarel.wolfy.tv.microimpuls.futuristic.events;

/**
 * Event requesting that categories be displayed.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class DisplayCategoriesEvent {

}
