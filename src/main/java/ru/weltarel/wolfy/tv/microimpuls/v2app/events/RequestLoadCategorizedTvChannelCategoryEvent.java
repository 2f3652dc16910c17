/*
 * Immutable request naming a category id to load, plus a flag telling the handler whether to show
 * a loading animation meanwhile.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.events;

public class RequestLoadCategorizedTvChannelCategoryEvent {
    private final int categoryId;
    private final boolean showLoadingAnim;
    public RequestLoadCategorizedTvChannelCategoryEvent(int categoryId, boolean showLoadingAnim) {
        this.categoryId = categoryId;
        this.showLoadingAnim = showLoadingAnim;
    }
    public int getCategoryId() {
        return categoryId;
    }
    public boolean isShowLoadingAnim() {
        return showLoadingAnim;
    }
}
