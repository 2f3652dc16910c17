/*
 * Lets a component hand out the shared AppVariables instance.
 */
package ru.weltarel.wolfy.tv.microimpuls.model;

public interface ImpulsAppContext {
    AppVariables getAppVariables();
}
