/*
 * Has no fields; posting an instance is the whole signal.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

public class OnHandledLoginCompleteEvent {
    public OnHandledLoginCompleteEvent() {
    }
}
