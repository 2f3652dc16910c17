/*
 * Deprecated callback for reacting when the user chooses to log out.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.interfaces;

@Deprecated
public interface ILogOutListener {
    void onUserSetsLogOut();
}
