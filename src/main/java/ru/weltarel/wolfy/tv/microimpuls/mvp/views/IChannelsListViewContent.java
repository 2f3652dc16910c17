/*
 * Contract shared by the grid and list channel fragments. Callers use it to set listeners, a data
 * source with optional section headers, the empty text and redraw requests without knowing which
 * layout is shown.
 */
package ru.weltarel.wolfy.tv.microimpuls.mvp.views;

import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.util.SparseArray;
import android.widget.AbsListView;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.ChannelRow;

public interface IChannelsListViewContent {

    void setOnItemClickListener(OnChannelsItemClickListener onChannelsItemClickListener);

    void setOnItemLongClickListener(OnChannelsItemClickListener onChannelsItemClickListener);

    void setOnScrollListener(AbsListView.OnScrollListener onChannelsItemScrollListener);

    void setAdapterDataSource(@Nullable FasterBaseAdapter.FasterAdapterDataSource channelsAdapterDataSource, @Nullable SparseArray<String> stickyViewsHeaders);

    void setEmptyText(@StringRes int resId);

    void updateContent();

    /**
     * Receives the channel of a tapped or long-pressed row. Both fragments build the ChannelRow
     * from the item's cursor before calling it.
     */
    public interface OnChannelsItemClickListener {
        void onItemClick(ChannelRow channel);
    }
}
