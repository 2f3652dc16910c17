/*
 * Shows channels in a list with optional sticky section headers and turns taps and long presses on
 * cursor rows into ChannelRow callbacks. onPause saves the list state into a static field, and
 * every adapter swap restores it, so the position carries over when the fragment is recreated or
 * its data is replaced. Listener setters store their listener and attach it only when the list
 * exists, and onCreateView attaches whatever was stored. setAdapterDataSource and setEmptyText
 * need the view to exist; updateContent does nothing until then.
 */
package ru.weltarel.wolfy.tv.microimpuls.mvp.views;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.adapters.StickyHeadersChannelsListAdapter;
import ru.weltarel.wolfy.tv.microimpuls.v2.adapters.StickyListHeadersListViewAdapterWithoutHeaders;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.ChannelRow;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ChannelListContentFragment extends Fragment implements IChannelsListViewContent {

    private StickyListHeadersListView channelsListView;
    private TextView emptyListTextView;
    // Kept across instances so the scroll position survives recreation of the fragment
    private static Parcelable channelsListViewState;
    private OnChannelsItemClickListener onChannelsItemClickListener;
    private OnChannelsItemClickListener onChannelsItemLongClickListener;
    private AbsListView.OnScrollListener onChannelsItemScrollListener;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public ChannelListContentFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.layout_channels_listview_content, container, false);
        channelsListView = (StickyListHeadersListView) root.findViewById(R.id.listChannels);
        emptyListTextView = (TextView) root.findViewById(R.id.empty);

        // Single choice mode lets the long-press handler mark one row as checked.
        channelsListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // Rows are not drawn beneath the sticky header.
        channelsListView.setDrawingListUnderStickyHeader(false);
        channelsListView.setAreHeadersSticky(true);
        // Shown in place of the rows while the adapter is absent or empty.
        channelsListView.setEmptyView(emptyListTextView);
        // Attaches listeners that were set before the view existed; each helper skips a null
        // listener.
        setViewItemClickListener(channelsListView);
        setViewItemLongClickListener(channelsListView);
        channelsListView.setOnScrollListener(onChannelsItemScrollListener);

        return root;
    }

    @Override
    public void onPause() {
        // The state is saved before super.onPause, while the list still holds its current
        // position. Because the field is static, the last instance to pause decides what the next
        // setAdapter restores.
        channelsListViewState = channelsListView.onSaveInstanceState();
        super.onPause();
    }

    public void setOnItemClickListener(OnChannelsItemClickListener onChannelsItemClickListener) {
        this.onChannelsItemClickListener = onChannelsItemClickListener;
        // Attaches the listener now if the list exists; otherwise onCreateView does it.
        setViewItemClickListener(channelsListView);
    }

    private void setViewItemClickListener(StickyListHeadersListView channelsListView) {
        if (channelsListView != null && onChannelsItemClickListener != null) {
            channelsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Only cursor items produce a callback; any other item is ignored.
                    if (parent.getItemAtPosition(position) instanceof Cursor) {
                        Cursor channelCursor = (Cursor) parent.getItemAtPosition(position);
                        if (channelCursor != null && onChannelsItemClickListener != null) {
                            // The ChannelRow is built while the cursor is open, and the cursor is
                            // closed only afterwards, before the callback runs.
                            ChannelRow channel = new ChannelRow(channelCursor);
                            channelCursor.close();
                            onChannelsItemClickListener.onItemClick(channel);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void setOnItemLongClickListener(OnChannelsItemClickListener onChannelsItemClickListener) {
        onChannelsItemLongClickListener = onChannelsItemClickListener;
        setViewItemLongClickListener(channelsListView);
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener onChannelsItemScrollListener) {
        this.onChannelsItemScrollListener = onChannelsItemScrollListener;
        if (channelsListView != null) {
            channelsListView.setOnScrollListener(onChannelsItemScrollListener);
        }
    }

    /**
     * The parameter is final so the anonymous handler can call setItemChecked on it.
     */
    private void setViewItemLongClickListener(final StickyListHeadersListView channelsListView) {
        if (channelsListView != null && onChannelsItemLongClickListener != null) {
            channelsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    // The row is checked before its item type is tested, so any long-pressed row
                    // becomes the highlighted one, cursor or not.
                    channelsListView.setItemChecked(position, true);
                    boolean handled = false;
                    if (parent.getItemAtPosition(position) instanceof Cursor) {
                        // Cursor rows consume the long press even with no listener set. Other rows
                        // return false and leave it unconsumed.
                        handled = true;
                        Cursor channelCursor = (Cursor) parent.getItemAtPosition(position);
                        if (channelCursor != null && onChannelsItemLongClickListener != null) {
                            ChannelRow channel = new ChannelRow(channelCursor);
                            channelCursor.close();
                            onChannelsItemLongClickListener.onItemClick(channel);
                        }
                    }
                    return handled;
                }
            });
        }
    }

    @Override
    public void setAdapterDataSource(@Nullable FasterBaseAdapter.FasterAdapterDataSource channelsAdapterDataSource, @Nullable SparseArray<String> stickyViewsHeaders) {

        // A null source clears the adapter through setAdapter, which still applies the saved
        // state.
        if (channelsAdapterDataSource == null) {
            setAdapter(null);
        } else {
            StickyListHeadersAdapter adapter;

            // A header map gives the rows sticky section headers; without one, a variant without
            // headers is used, so the same list view serves both cases. The icon cache flag is
            // read each time an adapter is built.
            if (stickyViewsHeaders != null) {
                adapter = new StickyHeadersChannelsListAdapter(getActivity(), channelsAdapterDataSource,
                        stickyViewsHeaders, AppVariables.isSettingsChannelsIconsCacheEnabled());
            } else {
                adapter = new StickyListHeadersListViewAdapterWithoutHeaders(getActivity(),
                        channelsAdapterDataSource, AppVariables.isSettingsChannelsIconsCacheEnabled());
            }
            setAdapter(adapter);
        }

    }

    /**
     * Hides the list while the adapter is swapped, then applies the state last saved in onPause,
     * if any, so new content opens at the old position instead of the top. For example, a list
     * paused while scrolled to row 40 returns at row 40 under the new adapter. The view must exist
     * before this is called.
     */
    private void setAdapter(StickyListHeadersAdapter adapter) {
        channelsListView.setVisibility(View.INVISIBLE);
        channelsListView.setAdapter(adapter);
        if (channelsListViewState != null) {
            channelsListView.onRestoreInstanceState(channelsListViewState);
        }

        channelsListView.setVisibility(View.VISIBLE);
    }

    @Override
    public void setEmptyText(@StringRes int resId) {
        emptyListTextView.setText(R.string.categoryIsEmpty);
    }

    @Override
    public void updateContent() {
        if (channelsListView != null) {
            BaseAdapter adapter = (BaseAdapter) channelsListView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

}
