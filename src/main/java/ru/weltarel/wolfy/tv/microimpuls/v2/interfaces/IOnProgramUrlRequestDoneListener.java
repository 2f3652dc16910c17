/*
 * Callback that receives the URL resolved for a program request.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.interfaces;

public interface IOnProgramUrlRequestDoneListener {
    void onProgramRequestDone(String url);
}
