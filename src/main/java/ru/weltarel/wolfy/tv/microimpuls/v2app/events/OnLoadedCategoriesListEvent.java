/*
 * Carries one Boolean load result, fixed at construction, with a getter only.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

public class OnLoadedCategoriesListEvent {
    private Boolean categoriesListLoaded;
    public OnLoadedCategoriesListEvent(Boolean categoriesListLoaded) {
        this.categoriesListLoaded = categoriesListLoaded;
    }
    public Boolean getCategoriesListLoaded() {
        return categoriesListLoaded;
    }
}
