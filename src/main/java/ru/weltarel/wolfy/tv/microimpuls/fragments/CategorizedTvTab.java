/*
 * Shows a sticky-header channel list beside a drawer of channel categories and passes user actions
 * to a CategorizedFragmentPresenter. A CategorizedFragmentPresenterHelper is made once and driven
 * from onResume, onPause and onSaveInstanceState. onViewBounded, the PresenterConnectedCallback,
 * stores the presenter; until then it is null, and refresh pulls and category picks are dropped.
 * Data comes back in through displayCategoriesList, displayChannelsListAdapter, setCategoryLabel
 * and the refresh methods. A self-rescheduling handler redraws the channel list each update period
 * so program progress stays current, and onDestroyView cancels it.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import im.micro.dimm.R;

import java.lang.ref.WeakReference;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.CategorizedFragmentPresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.CategorizedFragmentPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * This fragment is responsible for the categories list and the channels list.
 * This is MVP - views.
 */
public class CategorizedTvTab extends Fragment implements PresenterHelper.PresenterConnectedCallback {

    /**
     * Created on the first onCreateView only, so a recreated view reuses the same helper.
     */
    CategorizedFragmentPresenterHelper helper;

    private ListView categoriesListView;
    private StickyListHeadersListView channelsListView;
    private TextView categoryLabelText;
    private SwipeRefreshLayout refreshLayout;
    private DrawerLayout drawer;
    private TextView emptyListTextView;

    private Handler channelsListViewUpdateHandler;
    /**
     * Bundle from the latest onCreateView, handed to the helper in onResume; null on a fresh
     * start.
     */
    private Bundle savedState;
    /**
     * Null until onViewBounded runs, so every use checks for null first.
     */
    @Nullable CategorizedFragmentPresenter presenter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        savedState = savedInstanceState;

        if (helper == null) {
            helper = new CategorizedFragmentPresenterHelper(this);
        }

        View root = inflater.inflate(R.layout.layout_categorized_tv, container, false);

        categoryLabelText = (TextView)root.findViewById(R.id.categoryRowName);
        categoriesListView = (ListView) root.findViewById(R.id.list_view_inside_nav);
        channelsListView = (StickyListHeadersListView) root.findViewById(R.id.listChannels);
        emptyListTextView = (TextView) root.findViewById(R.id.empty);
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh_layout);
        LinearLayout categoryLabel = (LinearLayout) root.findViewById(R.id.listHeader);
        drawer = (DrawerLayout) root.findViewById(R.id.drawer_layout);

        //drawer lock swipe and add on click to show drawer
        categoryLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The header row is the way the drawer opens, because edge swiping is locked
                // below.
                if (drawer.isDrawerOpen(Gravity.START))
                    drawer.closeDrawer(Gravity.START);
                else
                    drawer.openDrawer(Gravity.START);
            }
        });

        // LOCK_MODE_LOCKED_CLOSED stops the user from swiping the drawer open, while openDrawer
        // calls from code still work.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        //channels list view
        channelsListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        channelsListView.setDrawingListUnderStickyHeader(false);
        channelsListView.setAreHeadersSticky(true);
        channelsListView.setEmptyView(emptyListTextView);

        channelsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView baseAdapter, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is allowed only while the list shows its very top: first visible
                // item 0 and that row's top edge not above the list. For example, with row 0
                // scrolled up by 12 px its top is -12, so refresh is disabled and a downward drag
                // scrolls the list instead; a list with no child views counts as top 0 and enables
                // it.
                int topRowVerticalPosition = (baseAdapter == null || baseAdapter.getChildCount() == 0) ?
                        0 : baseAdapter.getChildAt(0).getTop();
                if (refreshLayout != null)
                    refreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        channelsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                AppUtils.onChannelsListViewItemClick(adapterView, i);
            }
        });

        channelsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Marks the pressed row as checked before handing it on; returning true consumes
                // the long press so onItemClick does not also fire for it.
                channelsListView.setItemChecked(i, true);
                AppUtils.onChannelsListViewItemLongClick(adapterView, i);
                return true;
            }
        });

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (presenter != null) presenter.refreshChannelsList();
            }
        });

        // categories list view settings.
        categoriesListView.setItemsCanFocus(false);
        // Single choice lets setItemChecked in displayCategoriesList highlight the current
        // category in the checked-row layout.
        categoriesListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

        return root;
    }

    @Override
    public void onPause() {
        // The helper pauses before the fragment's own onPause and resumes only after
        // super.onResume, so it works with the fragment while it is still active at both ends.
        helper.onPause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Gives the helper the presenter already held, possibly null, together with any saved
        // state to restore.
        helper.onResume(this, savedState, presenter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        helper.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Cancels the progress handler's pending redraws so it stops touching the adapter once the
        // view is gone.
        stopProgramTimeProgressUpdate();
        super.onDestroyView();
    }

    public void showRefreshing() {
        // Posted to the layout's queue so it runs on the UI thread after pending layout work; the
        // isRefreshing check keeps a running indicator from being restarted.
        refreshLayout.post(new Runnable() {
            @Override public void run() {
                if (refreshLayout != null && !refreshLayout.isRefreshing()) {
                    refreshLayout.setSize(SwipeRefreshLayout.LARGE);
                    refreshLayout.setRefreshing(true);
                }
            }
        });
    }

    public void stopRefreshing() {
        // Also posted, so a stop queued after a show runs after it and leaves the indicator off.
        refreshLayout.post(new Runnable() {
            @Override public void run() {
                if (refreshLayout != null)
                    refreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Stop percent progress bar show.
     */
    public void stopProgramTimeProgressUpdate() {
        if (channelsListViewUpdateHandler != null) {
            // A null token removes every pending message and runnable of this handler, which also
            // ends its self-rescheduling loop.
            channelsListViewUpdateHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Start or restart percent progress bar show.
     */
    public void startProgramTimeProgressUpdate() {
        // The adapter is captured at this point, so the channels adapter should already be
        // displayed; an adapter set later is not seen by this handler.
        channelsListViewUpdateHandler = new UpdateProgressHandler((BaseAdapter) channelsListView.getAdapter());
        // First refresh comes one period (20 s) after start, not immediately.
        channelsListViewUpdateHandler.sendMessageDelayed(channelsListViewUpdateHandler.obtainMessage(), AppVariables.CHANNELS_PROGRESSBAR_UPDATE_PERIOD_MILLISECONDS);
    }

    /**
     * Provide updates to Programs percent progress every 20 seconds
     * while the adapter is still alive.
     */
    private static class UpdateProgressHandler extends Handler {
        /**
         * Weak, so a pending message does not keep the adapter and the views it holds from being
         * collected.
         */
        private final WeakReference<BaseAdapter> adapterWeakReference;
        UpdateProgressHandler(BaseAdapter adapter) {
            adapterWeakReference = new WeakReference<BaseAdapter>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            // Once the adapter has been collected nothing is rescheduled, so the loop ends on its
            // own.
            BaseAdapter adapter = adapterWeakReference.get();
            if (adapter != null) {
                // update progress by refresh view.
                // but this not very optimal because it refresh whole list
                adapter.notifyDataSetChanged();
                // Reschedules itself one period later, giving one redraw per period until
                // cancelled.
                sendMessageDelayed(obtainMessage(), AppVariables.CHANNELS_PROGRESSBAR_UPDATE_PERIOD_MILLISECONDS);
            }
        }
    }

    /**
     * Set label in string label row above the channels list.
     * @param labelString string that must appear.
     */
    public void setCategoryLabel(String labelString) {
        categoryLabelText.setText(labelString);
    }

    /**
     * Close category drawer if it opened.
     */
    public void closeDrawer() {
        if (drawer.isDrawerOpen(GravityCompat.START))
            drawer.closeDrawer(GravityCompat.START);
    }

    /**
     * Set empty text for empty list text view.
     * @param emptyText text shown when the list is empty.
     */
    public void setEmptyText(@StringRes int emptyText) {
        emptyListTextView.setText(emptyText);
    }

    /**
     * Display categories cursor in navigation drawer.
     * @param categoriesListCursor cursor to display.
     * @param selectedCategoryPosition position that must checked.
     */
    public void displayCategoriesList(Cursor categoriesListCursor, int selectedCategoryPosition) {
        // Maps the cursor's "name" column to text1 of the platform checked-item row; the cursor
        // must have that column and, as CursorAdapter requires, an _id column.
        String[] mFrom = {"name"};
        int[] mTo = {android.R.id.text1};
        // FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch the cursor, so content changes
        // notified on it refresh the drawer list.
        ListAdapter categoriesListViewAdapter = new SimpleCursorAdapter(
                categoriesListView.getContext(),
                android.R.layout.simple_list_item_checked,
                categoriesListCursor, mFrom, mTo,
                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER
        );

        categoriesListView.setAdapter(categoriesListViewAdapter);

        categoriesListView.setItemChecked(selectedCategoryPosition, true);
        // The tag holds the current position so the click listener can tell a new category from a
        // repeat.
        categoriesListView.setTag(selectedCategoryPosition);

        categoriesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A click on the category already selected is ignored. For example, with tag 2,
                // clicking row 2 does nothing, while clicking row 4 stores 4 and asks the
                // presenter to load category 4 from the adapter's cursor.
                if (adapterView.getTag() != null && (Integer) adapterView.getTag() != i) {
                    adapterView.setTag(i);
                    if (presenter != null) {
                        presenter.onCategorySelected(((SimpleCursorAdapter) adapterView.getAdapter()).getCursor(), i);
                    }
                }
            }
        });
    }

    /**
     * Display channels list adapter.
     * @param adapter adapter to display.
     */
    public void displayChannelsListAdapter(StickyListHeadersAdapter adapter) {
        // Progress redraws keep using the adapter captured by startProgramTimeProgressUpdate until
        // that method is called again.
        channelsListView.setAdapter(adapter);
    }

    @Override
    public void onViewBounded(BasePresenter presenter) {
        // The helper must bind a CategorizedFragmentPresenter, or this cast throws.
        this.presenter = (CategorizedFragmentPresenter) presenter;
    }
}
