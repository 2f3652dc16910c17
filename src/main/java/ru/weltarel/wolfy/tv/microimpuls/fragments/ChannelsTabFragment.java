/*
 * Shows channels under a category spinner, with a button that swaps the content between a list
 * fragment and a card fragment hosted as a child fragment. The fragment is retained; a
 * ChannelsPresenterHelper driven from the lifecycle binds a ChannelsListPresenter through
 * onViewBounded, and the presenter sits on the event bus while the fragment is resumed. The
 * ChannelsListView methods set the spinner directly or forward to whichever content fragment is
 * current, while a pull to refresh only posts a RequestUpdateChannelsListEvent. Each resume or
 * toggle builds a new content fragment and then asks the presenter to reset its adapter.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.Dialogs;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.CategoriesSpinnerAdapter;
import ru.weltarel.wolfy.tv.microimpuls.mvp.presenters.ChannelsListPresenter;
import ru.weltarel.wolfy.tv.microimpuls.mvp.views.ChannelCardViewContentFragment;
import ru.weltarel.wolfy.tv.microimpuls.mvp.views.ChannelListContentFragment;
import ru.weltarel.wolfy.tv.microimpuls.mvp.views.ChannelsListView;
import ru.weltarel.wolfy.tv.microimpuls.mvp.views.IChannelsListViewContent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestUpdateChannelsListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.ChannelsPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

public class ChannelsTabFragment extends Fragment implements ChannelsListView,
        PresenterHelper.PresenterConnectedCallback {

    /**
     * Static, so the list or card choice is shared by every instance and survives recreation; it
     * is taken from the resource only while no choice has been made (null).
     */
    private static Boolean isListView;

    /**
     * Made on the first onCreateView only; with the instance retained it lives across
     * configuration changes.
     */
    private ChannelsPresenterHelper helper;
    @Nullable private ChannelsListPresenter presenter;
    private Spinner dropDownList;
    private SwipeRefreshLayout refreshLayout;
    private ImageButton imageButton;
    /**
     * The current list or card content, replaced on every setChannelsLayout; while it is null the
     * forwarding methods do nothing.
     */
    IChannelsListViewContent iChannelsListViewContent;
    private Bundle savedState;
    /**
     * Last runnable posted by refreshMessageShowDelayed, kept so refreshMessageStop can remove it.
     */
    private Runnable showRefreshMessage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Kept for onResume and onViewBounded, which hand it to the helper and the presenter.
        savedState = savedInstanceState;

        if (helper == null) {
            helper = new ChannelsPresenterHelper(this);
        }

        View root = inflater.inflate(R.layout.layout_channels_list, container, false);
        dropDownList = ( Spinner ) root.findViewById(R.id.spinnerDropDownCategories);
        refreshLayout = (SwipeRefreshLayout) root.findViewById(R.id.refresh_layout);
        imageButton = (ImageButton) root.findViewById(R.id.viewSwitchButton);

        //setup change view listener
        Resources res = getResources();
        boolean isCardViewEnabled = res.getBoolean(R.bool.isChannelsCardViewEnabled);

        // With card view allowed, the toggle is shown and the first choice defaults to cards;
        // without it, list mode is forced and the toggle hidden, overriding any earlier static
        // choice.
        if(isCardViewEnabled) {
            imageButton.setVisibility(View.VISIBLE);
            if (isListView == null) isListView = false;
        } else {
            imageButton.setVisibility(View.GONE);
            isListView = true;
        }

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Flips the shared choice and rebuilds the child content at once.
                isListView = !isListView;
                setChannelsLayout(isListView);

            }
        });

        //refresh listener
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Goes through the event bus rather than the presenter field, so no bound
                // presenter is needed here; the subscriber to RequestUpdateChannelsListEvent
                // handles it.
                BusProvider.postDefault(new RequestUpdateChannelsListEvent());
            }
        });

        //Empty view
        //TODO need move to control by presenter (MVP)

        ImageView img = new ImageView(getActivity());
        img.setImageDrawable(res.getDrawable(R.drawable.logo));

        // attach the empty view to the categories spinner, beside it in the bar
        ((ViewGroup) dropDownList.getParent()).addView(img, 0);
        // The spinner hides itself and shows this logo while its adapter is empty.
        dropDownList.setEmptyView(img);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Built before the helper resumes, so a content fragment exists when calls start being
        // forwarded to it.
        setChannelsLayout(isListView);

        if(presenter != null)
            BusProvider.register(presenter);

        helper.onResume(this, savedState, presenter);
    }

    @Override
    public void onPause() {
        // The helper is paused and the presenter taken off the bus before super.onPause, so no bus
        // events reach the presenter while paused.
        helper.onPause();

        if(presenter != null)
            BusProvider.unregister(presenter);

        super.onPause();
    }

    @Override
    public void refreshMessageStop() {
        // A delayed show that has not run yet is dropped, so it cannot turn the spinner back on.
        refreshLayout.removeCallbacks(showRefreshMessage);
        refreshLayout.post(new Runnable() {
            @Override public void run() {
                if (refreshLayout != null)
                    refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void refreshMessageShowDelayed(long delay) {
        if (refreshLayout != null) {
            // The runnable is stored as it is posted so a later stop can cancel it; for example,
            // with a delay of 500 ms and a stop after 200 ms the indicator never appears.
            refreshLayout.postDelayed(showRefreshMessage = new Runnable() {
                @Override
                public void run() {
                    // refreshMessageStop removes it while it waits.
                    refreshLayout.setRefreshing(true);
                }
            }, delay);
        }
    }

    @Override
    public void setCategoriesAdapter(CategoriesSpinnerAdapter categoriesListAdapter) {
        dropDownList.setAdapter(categoriesListAdapter);
    }

    @Override
    public void setActiveCategoryPosition(int selectedCategoryPosition) {
        dropDownList.setSelection(selectedCategoryPosition);
        // The tag records the position being set, so the selection event this setSelection
        // triggers is ignored by the listener below instead of being read as a user choice.
        dropDownList.setTag(selectedCategoryPosition);
        dropDownList.setSelected(true);
    }

    @Override
    public void setOnCategoriesItemClickListener(final OnCategoriesItemClickListener onCategoriesItemClickListener) {
        dropDownList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) {
                // Only a position different from the tag counts: with tag 3, a selection of 3 is
                // ignored, while picking 5 stores 5 and reports 5. Nothing is reported while the
                // tag is null, that is before setActiveCategoryPosition.
                if (parent.getTag() != null && ((Integer) parent.getTag()) != selectedItemPosition) {
                    parent.setTag(selectedItemPosition);
                    if(onCategoriesItemClickListener != null)
                        onCategoriesItemClickListener.onItemClick(selectedItemPosition);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }

        });
    }

    @Override
    public void showCategoryEmptyDialog() {
        if(getActivity() != null)
        {
            Dialogs.showCategoryEmptyDialog(getActivity(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Pressing the button and cancelling both fall back to the first category;
                    // this goes through the selection listener, which reports 0 unless 0 is
                    // already the tagged position.
                    dropDownList.setSelection(0);
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dropDownList.setSelection(0);
                }
            });
        }

    }

    @Override
    public void setOnItemClickListener(IChannelsListViewContent.OnChannelsItemClickListener onChannelsItemClickListener) {
        // Each forwarder here does nothing when no content fragment exists yet.
        if(iChannelsListViewContent != null)
            iChannelsListViewContent.setOnItemClickListener(onChannelsItemClickListener);
    }

    @Override
    public void setOnItemLongClickListener(IChannelsListViewContent.OnChannelsItemClickListener onChannelsItemClickListener) {
        if(iChannelsListViewContent != null)
            iChannelsListViewContent.setOnItemLongClickListener(onChannelsItemClickListener);
    }

    @Override
    public void setOnScrollListener(AbsListView.OnScrollListener onScrollListener) {
        if(iChannelsListViewContent != null)
            iChannelsListViewContent.setOnScrollListener(onScrollListener);
    }

    @Override
    public void updateContent() {
        if(iChannelsListViewContent != null)
            iChannelsListViewContent.updateContent();
    }

    @Override
    public void setAdapterDataSource(FasterBaseAdapter.FasterAdapterDataSource adapter, @Nullable SparseArray<String> headerMap) {
        if(iChannelsListViewContent != null)
            iChannelsListViewContent.setAdapterDataSource(adapter, headerMap);
    }

    @Override
    public void setEmptyText(@StringRes int emptyTextId) {
        if(iChannelsListViewContent != null)
            iChannelsListViewContent.setEmptyText(emptyTextId);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, keeping helper and presenter; only the
        // views are rebuilt through onCreateView.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Helper state is written before the presenter's, both into the same bundle.
        helper.onSaveInstanceState(outState);
        if(presenter != null)
            presenter.saveState(outState);
        super.onSaveInstanceState(outState);
    }

    private void setChannelsLayout(boolean isListView)
    {
        android.support.v4.app.Fragment f = getFragmentAndInitView(isListView);

        // Same top-only rule for pull-to-refresh; the listener is set on the new content before it
        // is attached.
        iChannelsListViewContent.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView baseAdapter, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int topRowVerticalPosition = (baseAdapter == null || baseAdapter.getChildCount() == 0) ?
                        0 : baseAdapter.getChildAt(0).getTop();
                if (refreshLayout != null)
                    refreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        transactFragmentToView(f);

        // After the child is attached, the presenter resets its adapter so the new content gets
        // data; this is skipped while no presenter is bound.
        if(presenter != null)
            presenter.resetCurrentAdapter();
    }

    private android.support.v4.app.Fragment getFragmentAndInitView(boolean isListView)
    {
        android.support.v4.app.Fragment f;
        if(isListView)
        {
            // List mode shows the grid icon and starts with pull-to-refresh enabled; card mode
            // shows the list icon with refresh disabled.
            imageButton.setImageResource(R.drawable.grid_view_black);
            refreshLayout.setEnabled(true);
            ChannelListContentFragment channelListContent = new ChannelListContentFragment();
            f = channelListContent;
            iChannelsListViewContent = channelListContent;

        }
        else
        {
            imageButton.setImageResource(R.drawable.list_view_black);
            refreshLayout.setEnabled(false);
            ChannelCardViewContentFragment channelCardContent = new ChannelCardViewContentFragment();
            f = channelCardContent;
            iChannelsListViewContent = channelCardContent;
        }

        return f;
    }

    private void transactFragmentToView(android.support.v4.app.Fragment f)
    {
        FragmentManager manager = getChildFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        // The null check adds the content when the child manager reports no fragment list, and
        // replaces the current content otherwise.
        if(manager.getFragments() == null)
            fragmentTransaction.add(R.id.childFragment, f);
        else
            fragmentTransaction.replace(R.id.childFragment, f);

        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE);
        fragmentTransaction.commit();
        try {
            // Runs the commit now rather than later, so the new content is attached before
            // resetCurrentAdapter; a failure is logged and not rethrown.
            manager.executePendingTransactions();
        } catch (Exception ex) {
            Logger.captureException(ex, Logger.ErrorLevel.ERROR, "channels list on swap channels list view type");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removes the listener so spinner events during teardown do not reach the category
        // listener.
        dropDownList.setOnItemSelectedListener(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dropDownList = null;
    }

    @Override
    public void onViewBounded(BasePresenter presenter) {
        this.presenter = (ChannelsListPresenter) presenter;
        if(this.presenter != null) {
            // The presenter is put on the bus only if it is not already registered, and gets the
            // saved bundle so it can restore its state.
            BusProvider.registerIfNotExists(this.presenter);
            this.presenter.setSavedStateBundle(savedState);
        }
    }
}
