package ru.weltarel.wolfy.tv.microimpuls.futuristic.events;

/**
 * Event requesting that the categories view restore its state after channels mode.
 */
@SuppressWarnings("unused")
public class RequestRestoreCategoriesViewEvent {

}
