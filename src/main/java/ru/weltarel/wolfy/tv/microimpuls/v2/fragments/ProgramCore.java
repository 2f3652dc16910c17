/*
 * Holds a channel ID set through setArgsChannelID and read back by getChannelID; the fragment
 * passed to the constructor is not used.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.fragments;

import android.support.v4.app.Fragment;

@Deprecated
public class ProgramCore {
    private int channelID;

    public ProgramCore(Fragment fragment) {

    }

    public void setArgsChannelID(int argsInt) {
        channelID = argsInt;
    }

    public int getChannelID() {
        return channelID;
    }
}
