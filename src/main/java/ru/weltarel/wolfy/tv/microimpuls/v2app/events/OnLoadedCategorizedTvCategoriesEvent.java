/*
 * Carries one Boolean load result for categorized categories, set in the constructor and never
 * changed.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

public class OnLoadedCategorizedTvCategoriesEvent {
    private Boolean categorizedCategoriesListLoaded;
    public OnLoadedCategorizedTvCategoriesEvent(Boolean categorizedCategoriesListLoaded) {
        this.categorizedCategoriesListLoaded = categorizedCategoriesListLoaded;
    }
    public Boolean getCategorizedCategoriesListLoaded() {
        return categorizedCategoriesListLoaded;
    }
}
