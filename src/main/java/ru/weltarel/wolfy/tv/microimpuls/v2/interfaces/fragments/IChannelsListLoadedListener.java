/*
 * Deprecated callback reporting whether loading the channels data succeeded.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments;

@Deprecated
public interface IChannelsListLoadedListener {
    void onChannelsDataLoaded(boolean success);
}
