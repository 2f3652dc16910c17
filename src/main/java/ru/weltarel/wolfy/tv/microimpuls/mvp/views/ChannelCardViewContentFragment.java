/*
 * Shows channels as a grid of cards and turns taps and long presses on cursor-backed items into
 * ChannelRow callbacks. Each listener setter stores its listener in a field and attaches it only
 * if the grid already exists. onCreateView attaches whatever was stored, so listeners can be set
 * before or after the view is created. setAdapterDataSource and setEmptyText use the views without
 * null checks, so onCreateView must have run first; updateContent does nothing until then.
 */
package ru.weltarel.wolfy.tv.microimpuls.mvp.views;

import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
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
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.AndroidGridViewAdapter;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.ChannelRow;

public class ChannelCardViewContentFragment extends Fragment implements IChannelsListViewContent {

    private GridView channelsGridView;
    private TextView emptyListTextView;
    /**
     * Kept in a field so a listener set before the view exists can still be attached in
     * onCreateView.
     */
    private OnChannelsItemClickListener onChannelsItemClickListener;
    private OnChannelsItemClickListener onChannelsItemLongClickListener;
    private AbsListView.OnScrollListener onChannelsItemScrollListener;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_channels_cardview_content, container, false);
        channelsGridView = (GridView) root.findViewById(R.id.categoriesGridView);
        emptyListTextView = (TextView) root.findViewById(R.id.empty);
        int numberOfColumns = determineColumnsCount();
        channelsGridView.setNumColumns(numberOfColumns);
        // The grid shows this text view instead of its items while the adapter is absent or has no
        // items, which is how the loading message appears.
        channelsGridView.setEmptyView(emptyListTextView);
        // Attaches listeners that were set before the view existed; each helper skips a listener
        // that is still null.
        setViewItemClickListener(channelsGridView);
        setViewItemLongClickListener(channelsGridView);
        channelsGridView.setOnScrollListener(onChannelsItemScrollListener);

        return root;
    }

    /**
     * Picks the column count from the screen size class and the orientation. Large and extra-large
     * screens get 3 columns in landscape and 2 in portrait, and every other size gets 2 and 1. For
     * example, a normal-size phone held upright ends with a single column. It reads the
     * configuration through getActivity(), so the fragment must be attached.
     */
    private int determineColumnsCount() {
        int columnsCount = 2;
        Configuration configuration = getActivity().getResources().getConfiguration();
        boolean landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // The mask keeps only the size bits of screenLayout and drops the other flags packed into
        // the same int.
        switch (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                columnsCount = landscape ? 3 : 2;
                break;

            default:
                columnsCount = landscape ? 2 : 1;
                break;
        }
        return columnsCount;
    }

    public void setOnItemClickListener(OnChannelsItemClickListener onChannelsItemClickListener) {
        this.onChannelsItemClickListener = onChannelsItemClickListener;
        // Attaches the listener at once if the grid exists; otherwise onCreateView picks it up
        // later.
        setViewItemClickListener(channelsGridView);
    }

    private void setViewItemClickListener(GridView channelsGridView) {
        if (channelsGridView != null && onChannelsItemClickListener != null) {
            channelsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ListAdapter adapter = (ListAdapter) parent.getAdapter();
                    // Items that are not cursors are ignored and produce no callback.
                    if (adapter.getItem(position) instanceof Cursor) {
                        Cursor channelCursor = (Cursor) adapter.getItem(position);
                        if (channelCursor != null && onChannelsItemClickListener != null) {
                            // The ChannelRow is built while the cursor is still open, and the
                            // cursor is closed only after that, before the callback runs.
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
        setViewItemLongClickListener(channelsGridView);
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener onChannelsItemScrollListener) {
        this.onChannelsItemScrollListener = onChannelsItemScrollListener;
        if (channelsGridView != null) {
            channelsGridView.setOnScrollListener(onChannelsItemScrollListener);
        }
    }

    /**
     * Follows the same pattern as the click helper, but handles long presses.
     */
    private void setViewItemLongClickListener(GridView channelsGridView) {
        if (channelsGridView != null && onChannelsItemLongClickListener != null) {
            channelsGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    boolean handled = false;
                    ListAdapter adapter = (ListAdapter) parent.getAdapter();
                    if (adapter.getItem(position) instanceof Cursor) {
                        // Any cursor item consumes the long press, even with no listener set. A
                        // non-cursor item returns false and leaves the press unconsumed.
                        handled = true;
                        Cursor channelCursor = (Cursor) adapter.getItem(position);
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
    public void setAdapterDataSource(@Nullable FasterBaseAdapter.FasterAdapterDataSource channelsAdapterDataSource,
                                     @Nullable SparseArray<String> stickyViewsHeaders) {
        if (channelsAdapterDataSource != null) {
            // The icon cache flag is read each time an adapter is built, so a changed setting
            // applies to the next adapter created here.
            AndroidGridViewAdapter gridViewAdapter = new AndroidGridViewAdapter(getActivity(),
                    channelsAdapterDataSource, AppVariables.isSettingsChannelsIconsCacheEnabled());
            // The text is set before the adapter is attached, so the empty view reads as a loading
            // message while the new adapter has no items.
            emptyListTextView.setText(R.string.listLoadingMessage);
            channelsGridView.setVisibility(View.INVISIBLE);
            channelsGridView.setAdapter(gridViewAdapter);
            channelsGridView.setVisibility(View.VISIBLE);
        } else {
            // With no adapter, the empty view shows whatever text it last had.
            channelsGridView.setAdapter(null);
        }
    }

    @Override
    public void setEmptyText(@StringRes int stringResId) {
        emptyListTextView.setText(stringResId);
    }

    /**
     * Asks the current adapter to redraw from its data source. It does nothing before onCreateView
     * or when no adapter is set. The cast requires the grid's adapter to be a BaseAdapter.
     */
    public void updateContent() {
        if (channelsGridView != null) {
            BaseAdapter adapter = ((BaseAdapter) channelsGridView.getAdapter());
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

}
