/*
 * Extends the channel content contract with a categories selector, the active category position, a
 * refresh message that can be shown after a delay or stopped, and an empty-category dialog.
 */
package ru.weltarel.wolfy.tv.microimpuls.mvp.views;

import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.CategoriesSpinnerAdapter;

public interface ChannelsListView extends IChannelsListViewContent {
    void setCategoriesAdapter(CategoriesSpinnerAdapter categoriesCursorAdapter);

    void setOnCategoriesItemClickListener(OnCategoriesItemClickListener onCategoriesItemClickListener);

    void setActiveCategoryPosition(int position);

    void refreshMessageStop();

    void refreshMessageShowDelayed(long period);

    void showCategoryEmptyDialog();

    /**
     * Callback for a category choice, given the chosen item's id.
     */
    public interface OnCategoriesItemClickListener {
        void onItemClick(int itemId);
    }
}
