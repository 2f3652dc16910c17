/*
 * Holds a window-focus flag, set once in the constructor and read through isHasFocus.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic;

public class OnWindowFocusChanged {
    private boolean hasFocus;

    public OnWindowFocusChanged(boolean hasFocus) {
        this.hasFocus = hasFocus;
    }

    public boolean isHasFocus() {
        return hasFocus;
    }
}
