package ru.weltarel.wolfy.tv.microimpuls.futuristic.events;

/**
 * Event signalling that the user has entered channels mode.
 */
@SuppressWarnings("unused")
public class CategoriesViewEnteredChannelsModeEvent {

}
