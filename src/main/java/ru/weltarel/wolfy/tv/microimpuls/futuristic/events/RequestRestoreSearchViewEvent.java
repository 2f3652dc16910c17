package ru.weltarel.wolfy.tv.microimpuls.futuristic.events;

/**
 * Event requesting that the search view be restored.
 */
@SuppressWarnings("unused")
public class RequestRestoreSearchViewEvent {

}
