/*
 * Shows a grid of channel categories or channels and picks the column count from screen size and
 * orientation. It remembers the scroll position of each list in app shared preferences. Callers
 * pass an adapter to setAdapter together with a type (0 or 1 in the code) and a category id. The
 * type from the previous call, kept in typeAdapter, decides what is saved before the swap and what
 * is restored after it. Saved positions live under two keys, are applied once and are then
 * overwritten with -1. Taps and long taps on Cursor items become callbacks, and an optional
 * handler refreshes the adapter every 20 seconds until it is stopped or the fragment is destroyed.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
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

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.mvp.views.IChannelsListViewContent;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.ChannelRow;

public class GridViewAndroidFragment extends Fragment {

    private GridView channelsGridView;
    private TextView emptyListTextView;
    private Handler channelsListViewUpdateHandler;

    /**
     * These are stored even before the view exists; onCreateView and the setters both install them
     * on the grid.
     */
    private ProgramCategoriesViewFragment.OnCategoriesListClick onChannelsItemClickListener;
    private IChannelsListViewContent.OnChannelsItemClickListener onChannelsItemLongClickListener;
    private AbsListView.OnScrollListener onChannelsItemScrollListener;

    /**
     * Static, so the last channel category id outlives fragment instances; -1 means no category
     * has been seen yet in this process.
     */
    private static int selectedCategory = -1;
    /**
     * Static, so the reset of both saved positions to 0 runs on the first setAdapter call of the
     * process, not once per fragment.
     */
    private static Boolean isFirstStart = true;
    /**
     * Type passed to the previous setAdapter call; it is -1 right after the view is created, so
     * nothing is saved on the first swap.
     */
    private int typeAdapter;

    SharedPreferences gridViewCategoriesPosition, gridViewChannelsPosition;

    final String GRID_VIEW_CHANNELS_POSITION = "grid_view_channels_position";
    final String GRID_VIEW_CATEGORIES_POSITION = "grid_view_categories_position";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View inflatedView = inflater.inflate(R.layout.layout_grid_view_android_fragment, container, false);
        channelsGridView = (GridView) inflatedView.findViewById(R.id.categoriesGridView);
        emptyListTextView = (TextView) inflatedView.findViewById(android.R.id.empty);
        int numColumns = determineColumnsCount();
        channelsGridView.setNumColumns(numColumns);
        channelsGridView.setEmptyView(emptyListTextView);
        setViewItemClickListener(channelsGridView);
        setViewItemLongClickListener(channelsGridView);
        channelsGridView.setOnScrollListener(onChannelsItemScrollListener);

        // Both fields come from the same AppVariables call; only the key used with each one keeps
        // their values apart.
        gridViewCategoriesPosition = AppVariables.getAppSharedPreferences(getContext());
        gridViewChannelsPosition = AppVariables.getAppSharedPreferences(getContext());

        typeAdapter = -1;

        return inflatedView;
    }

    public void setEmptyText(@StringRes int emptyTextId) {
        emptyListTextView.setText(emptyTextId);
    }

    public void setAdapter(ListAdapter adapter, int stateAdapter, int isCategorySelected) {

        // Must run before the adapter is replaced, because it reads the first visible position of
        // the grid that still shows the old list.
        saveCategoriesState(adapter, stateAdapter);

        emptyListTextView.setText(R.string.listLoadingMessage);

        try {
            channelsGridView.setAdapter(adapter);
        } catch (Exception e) {
            Logger.captureException(e);
        }

        // Runs after the new adapter is set so that setSelection acts on the new items.
        restorePositionAdapters(stateAdapter, isCategorySelected);
    }

    private void saveCategoriesState(ListAdapter adapter, int stateAdapter) {

        if (isFirstStart) {
            setNullState(gridViewCategoriesPosition, GRID_VIEW_CATEGORIES_POSITION);
            setNullState(gridViewChannelsPosition, GRID_VIEW_CHANNELS_POSITION);
            isFirstStart = false;
        }

        // Leaving a type-0 list with a null adapter records where that list was scrolled, so the
        // position can be restored when a type-0 adapter comes back.
        if (typeAdapter == 0) {
            if (adapter == null) {
                saveState(gridViewCategoriesPosition, GRID_VIEW_CATEGORIES_POSITION);
            }
        }
        typeAdapter = stateAdapter;
    }

    /**
     * By now typeAdapter equals stateAdapter. Type 0 restores the categories position. Type 1 with
     * a real category id restores the channels position only when the id matches the previous
     * call's; a different id reads the key "0" instead. For example, category 5 followed by 5
     * again restores the channel scroll, but 5 followed by 7 does not read it.
     */
    private void restorePositionAdapters(int stateAdapter, int isCategorySelected) {

        if (typeAdapter == 0) {
            setPosition(gridViewCategoriesPosition, GRID_VIEW_CATEGORIES_POSITION);
        } else if (stateAdapter == 1 && isCategorySelected != -1) {
            if (selectedCategory != isCategorySelected) {
                setPosition(gridViewChannelsPosition, String.valueOf(0));
            } else {
                setPosition(gridViewChannelsPosition, GRID_VIEW_CHANNELS_POSITION);
            }
            // Remembered for the next call even when no position was restored.
            selectedCategory = isCategorySelected;
        }
    }

    /**
     * Applies a saved position once. If the key holds 12, the grid selects item 12 and the key
     * becomes -1, so later calls do nothing until saveState or setNullState writes it again. A
     * missing key or a value of -1 leaves the grid as it is.
     */
    private void setPosition(SharedPreferences gridViewPosition, String position) {

        if (gridViewPosition.contains(position)) {
            int gridViewPos = gridViewPosition.getInt(position, 0);
            if (gridViewPos != -1) {
                channelsGridView.setSelection(gridViewPos);
                SharedPreferences.Editor editor = gridViewPosition.edit();
                editor.putInt(position, -1);
                editor.apply();
            }
        }
    }

    public ListAdapter getAdapter() {
        return channelsGridView.getAdapter();
    }

    /**
     * Passing null removes every pending message and callback, which ends the 20-second refresh
     * loop.
     */
    public void stopProgramTimeProgressUpdate() {
        if (channelsListViewUpdateHandler != null) {
            channelsListViewUpdateHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Needs an adapter already set, because the handler holds only a weak reference to it and
     * stops reposting once that reference is null. The first refresh comes after 20000 ms, and
     * after that the handler reposts itself every 20000 ms.
     */
    public void startProgramTimeProgressUpdate() {
        channelsListViewUpdateHandler = new ProgramCategoriesViewFragment.UpdateProgressHandler((BaseAdapter) channelsGridView.getAdapter());
        channelsListViewUpdateHandler.sendMessageDelayed(channelsListViewUpdateHandler.obtainMessage(), 20000);
    }

    /**
     * Re-installing lets a listener given after onCreateView take effect; before the view exists
     * only the field is set, and onCreateView installs it later.
     */
    public void setOnItemClickListener(ProgramCategoriesViewFragment.OnCategoriesListClick onChannelsItemClickListener) {
        this.onChannelsItemClickListener = onChannelsItemClickListener;
        setViewItemClickListener(channelsGridView);
    }

    public void setOnItemLongClickListener(IChannelsListViewContent.OnChannelsItemClickListener onChannelsItemClickListener) {
        this.onChannelsItemLongClickListener = onChannelsItemClickListener;
        setViewItemLongClickListener(channelsGridView);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        this.onChannelsItemScrollListener = onScrollListener;
        if (channelsGridView != null) {
            channelsGridView.setOnScrollListener(onScrollListener);
        }

    }

    public void updateContent() {
        if (channelsGridView != null) {
            BaseAdapter adapter = (BaseAdapter) channelsGridView.getAdapter();
            if(adapter != null){
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Three columns by default. Large and extra-large screens get 4 in landscape, and smaller
     * screens get 2 in portrait, so a normal phone shows 2 in portrait and 3 in landscape. The
     * fragment must be attached, since this reads the activity's configuration.
     */
    private int determineColumnsCount() {
        int columns = 3;
        Configuration configuration = getActivity().getResources().getConfiguration();
        boolean isLandscape = (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);
        switch (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                if (isLandscape)
                    columns = 4;
                break;
            default:
                if (!isLandscape)
                    columns = 2;
                break;
        }
        return columns;
    }

    private void setViewItemLongClickListener(GridView channelsGridView) {
        if (channelsGridView != null && onChannelsItemLongClickListener != null) {
            channelsGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    boolean isLongClicked = false;
                    ListAdapter wrappedAdapter = (ListAdapter) parent.getAdapter();
                    // Only Cursor items count; any other item leaves isLongClicked false, so the
                    // long press is reported as not handled.
                    if (wrappedAdapter.getItem(position) instanceof Cursor) {
                        isLongClicked = true;
                        Cursor channelRowCursor = (Cursor) wrappedAdapter.getItem(position);
                        if (channelRowCursor != null && onChannelsItemLongClickListener != null) {
                            // The ChannelRow is built before the cursor is closed, so the callback
                            // receives the row rather than the cursor.
                            ChannelRow channelRow = new ChannelRow(channelRowCursor);
                            channelRowCursor.close();
                            onChannelsItemLongClickListener.onItemClick(channelRow);
                        }
                    }
                    return isLongClicked;
                }
            });
        }
    }

    private void setViewItemClickListener(GridView channelsGridView) {

        if (channelsGridView != null && onChannelsItemClickListener != null) {

            channelsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    ListAdapter wrappedAdapter = (ListAdapter) parent.getAdapter();
                    if (wrappedAdapter.getItem(position) instanceof Cursor) {
                        Cursor channelRowCursor = (Cursor) wrappedAdapter.getItem(position);
                        // Cursors with no rows are skipped.
                        if (channelRowCursor != null && channelRowCursor.getCount() > 0 && onChannelsItemClickListener != null) {
                            // The cursor is closed as soon as the callback returns, so listeners
                            // must read what they need during the call and must not keep it.
                            onChannelsItemClickListener.onItemClick(channelRowCursor);
                            channelRowCursor.close();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        // Saves the first visible position of the current list under the key for its type, so
        // setPosition can return to it later; type 0 also needs an adapter, while type 1 does not
        // check.
        if (typeAdapter == 0 && (getAdapter() != null)) {
            saveState(gridViewCategoriesPosition, GRID_VIEW_CATEGORIES_POSITION);
        } else if (typeAdapter == 1) {
            saveState(gridViewChannelsPosition, GRID_VIEW_CHANNELS_POSITION);
        }
        super.onPause();
    }

    /**
     * Writing 0 makes the next restore scroll to the top.
     */
    private void setNullState(SharedPreferences gridViewPosition, String position) {
        SharedPreferences.Editor editor = gridViewPosition.edit();
        editor.putInt(position, 0);
        editor.apply();
    }

    /**
     * Stores the index of the first visible item, not of the selected one.
     */
    private void saveState(SharedPreferences gridViewPosition, String position) {
        SharedPreferences.Editor editor = gridViewPosition.edit();
        editor.putInt(position, channelsGridView.getFirstVisiblePosition());
        editor.apply();
    }

    @Override
    public void onDestroy() {
        // Stops the refresh loop so that the handler posts nothing after the fragment is gone.
        stopProgramTimeProgressUpdate();
        super.onDestroy();
    }

}
