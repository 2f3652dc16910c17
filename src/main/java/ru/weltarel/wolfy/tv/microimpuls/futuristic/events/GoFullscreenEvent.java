package ru.weltarel.wolfy.tv.microimpuls.futuristic.events;

/**
 * Notifies subscribers that fullscreen mode has been entered.
 */
public class GoFullscreenEvent {

}
