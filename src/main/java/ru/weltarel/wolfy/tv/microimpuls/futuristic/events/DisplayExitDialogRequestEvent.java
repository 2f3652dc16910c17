package ru.weltarel.wolfy.tv.microimpuls.futuristic.events;

/**
 * Event requesting that the exit dialog be displayed.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class DisplayExitDialogRequestEvent {

}
