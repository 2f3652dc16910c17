/*
 * Carries no data; posting an instance is the whole signal.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

public class OnCategorizedTvCategoriesLoadingError {
}
