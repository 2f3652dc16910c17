/*
 * Has no fields; posting an instance is the whole request.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

public class RequestLoadCategorizedTvCategoriesEvent {
    public RequestLoadCategorizedTvCategoriesEvent() {
    }
}
