/*
 * An empty marker event. Its constructor only calls Object's constructor.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.events;

public class RequestUpdateTimelineProgressEvent {
    public RequestUpdateTimelineProgressEvent() {
        super();
    }
}
