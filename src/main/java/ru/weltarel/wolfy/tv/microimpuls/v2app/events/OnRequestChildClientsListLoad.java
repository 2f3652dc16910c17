/*
 * Deprecated marker class with no fields; an instance carries no data.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

@Deprecated
public class OnRequestChildClientsListLoad {
}
