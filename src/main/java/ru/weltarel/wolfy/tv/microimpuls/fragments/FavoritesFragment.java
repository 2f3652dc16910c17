/*
 * Shows the favorite channels list with pull-to-refresh, and gets its data through a
 * FavoritesTabPresenter bound by FavoritesTabPresenterHelper. The helper is created with this
 * fragment as its connection callback and receives onResume, onPause and onSaveInstanceState. When
 * it binds a presenter, onViewBounded stores it and registers it on the event bus, and onStart and
 * onStop then register and unregister it. A swipe only posts a RequestUpdateChannelsListEvent on
 * the bus. The public setChannelsList, clearChannelsList, refreshMessageShowDelayed and
 * refreshMessageStop methods fill or clear the list and turn the refresh spinner on or off.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.microimpuls.utils.AppUtils;
import ru.weltarel.wolfy.tv.microimpuls.v2.adapters.StickyListHeadersListViewAdapterWithoutHeaders;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestUpdateChannelsListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.FavoritesTabPresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.FavoritesTabPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class FavoritesFragment extends Fragment implements PresenterHelper.PresenterConnectedCallback {

    /**
     * Kept from onCreateView so onResume can pass the restored state to the helper; it is null on
     * a first creation.
     */
    Bundle savedInstanceState;

    private SwipeRefreshLayout refreshLayout;
    private StickyListHeadersListView listViewChannels;
    private FavoritesTabPresenterHelper helper;
    /**
     * Null until onViewBounded runs. onStart and onStop skip bus registration while it is null,
     * and onResume passes the current value, null or not, to the helper.
     */
    private FavoritesTabPresenter presenter;
    private TextView emptyListTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        View mLinearLayout = inflater.inflate(R.layout.layout_favorited_channels_list, container, false);
        // The helper gets this fragment as its PresenterConnectedCallback, so it can report a
        // bound presenter back through onViewBounded.
        helper = new FavoritesTabPresenterHelper(this);
        listViewChannels = (StickyListHeadersListView) mLinearLayout.findViewById(R.id.listChannels);
        Spinner dropDownList = (Spinner) mLinearLayout.findViewById(R.id.spinnerDropDownCategories);
        refreshLayout = (SwipeRefreshLayout) mLinearLayout.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Swiping does not reload anything here; it only posts a request event on the
                // default bus for whatever subscriber handles channel updates.
                BusProvider.postDefault(new RequestUpdateChannelsListEvent());
            }
        });
        emptyListTextView = (TextView) mLinearLayout.findViewById(R.id.empty);
        // The list shows emptyListTextView whenever its adapter has no items or is null, as it is
        // after clearChannelsList.
        listViewChannels.setEmptyView(emptyListTextView);
        dropDownList.setVisibility(View.GONE);
        return mLinearLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Re-registers the presenter each time the fragment starts again, pairing with the
        // unregister in onStop. Before the first bind the presenter is null, and onViewBounded
        // registers it instead.
        if (presenter != null) {
            BusProvider.register(presenter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs after super.onResume, with the state captured in onCreateView and the presenter
        // bound so far, which may be null.
        helper.onResume(this, savedInstanceState, presenter);
    }

    @Override
    public void onPause() {
        // helper.onPause runs before super.onPause, mirroring onResume, where the helper runs
        // after super.
        helper.onPause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        helper.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        if (presenter != null) {
            BusProvider.unregister(presenter);
        }
        super.onStop();
    }

    /**
     * Posting queues the change on the view's UI thread, so this can be called from another
     * thread. The inner null check repeats the guard at the moment the Runnable runs.
     */
    public void refreshMessageStop() {
        if (refreshLayout != null) {
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (refreshLayout != null) {
                        refreshLayout.setRefreshing(false);
                    }
                }
            });
        }
    }

    public void setChannelsList(StickyListHeadersListViewAdapterWithoutHeaders channelsListAdapter) {
        listViewChannels.setAdapter(channelsListAdapter);
        // Listeners are installed again for each new adapter because clearChannelsList removes the
        // click listeners.
        setListViewClickListeners();
    }

    public void clearChannelsList() {
        // The message is set before the adapter is dropped, so the empty view shown for the null
        // adapter already carries the no-favorites text.
        emptyListTextView.setText(getString(R.string.noChannelsInFavorites));
        listViewChannels.setAdapter(null);
        setListViewClickListenersToNull();
    }

    /**
     * Turns the spinner on after ms milliseconds; for example, 500 delays it by half a second, and
     * 0 still defers it to the next pass of the UI queue.
     */
    public void refreshMessageShowDelayed(long ms) {
        if (refreshLayout != null) {
            refreshLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(true);
                }
            }, ms);
        }
    }

    private void setListViewClickListeners() {
        listViewChannels.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Top edge of the first visible row, or 0 when there are no children, so an empty
                // list still counts as being at the top.
                int topRowVerticalPosition =
                        (view == null || view.getChildCount() == 0) ? 0 : view.getChildAt(0).getTop();
                if (refreshLayout != null) {
                    // Refresh is allowed only at the very top. firstVisibleItem 0 with its top at
                    // 0 enables it, while a first row scrolled up by 20 pixels gives -20 and
                    // disables it, so the swipe gesture does not take over normal upward
                    // scrolling.
                    refreshLayout.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));
                }
            }

        });
        listViewChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Taps and long presses are both handed to AppUtils with the parent view and the
                // position.
                AppUtils.onChannelsListViewItemClick(parent, position);
            }
        });
        listViewChannels.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                           long id) {
                AppUtils.onChannelsListViewItemLongClick(parent, position);
                // Returning true consumes the long press, so no ordinary click follows it.
                return true;
            }
        });
    }

    /**
     * The scroll listener stays in place, so the refresh gesture keeps its top-of-list check after
     * the list is cleared.
     */
    private void setListViewClickListenersToNull() {
        listViewChannels.setOnItemClickListener(null);
        listViewChannels.setOnItemLongClickListener(null);
    }

    @Override
    public void onViewBounded(BasePresenter boundedPresenter) {
        // The cast assumes the helper binds a FavoritesTabPresenter. A null argument leaves the
        // field null and skips registration.
        presenter = (FavoritesTabPresenter) boundedPresenter;
        if (presenter != null) {
            // This covers a presenter bound while the fragment is already started; the plain
            // register in onStart covers later restarts.
            BusProvider.registerIfNotExists(presenter);
        }
    }
}
