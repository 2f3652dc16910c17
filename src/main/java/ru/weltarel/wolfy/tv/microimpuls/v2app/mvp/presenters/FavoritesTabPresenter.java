/*
 * Fills the favorites tab with the channels returned by the database's favorites join. On first
 * bind it either shows a refresh message until channel data is active or builds the list at once.
 * Afterwards three EventBus events, for updated channel entries, a changed favorites list and the
 * channel data turning active, each hide the message and rebuild the adapter on the main thread.
 * Each rebuild creates a new adapter whose data source reads row ids from the join and each row
 * from the channels table.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.app.Application;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.fragments.FavoritesFragment;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.adapters.StickyListHeadersListViewAdapterWithoutHeaders;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsAndCategoriesListStateSetsActiveEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsListDatabaseEntriesUpdatedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnFavoritesListModifyEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

public class FavoritesTabPresenter extends BasePresenter<ServiceModuleCommon, FavoritesFragment> {
    private Application application;

    /**
     * Package-private: FavoritesTabPresenterHelper in the same package creates it.
     */
    FavoritesTabPresenter(Application application) {
        super();
        this.application = application;
    }

    @Override
    protected void initView() {
        FavoritesFragment favoritesFragment = view();
        // Only acts once the fragment is attached. A missing model counts as not ready, so the
        // refresh message shows until one of the events arrives.
        if (favoritesFragment != null && favoritesFragment.isAdded())
            if (model == null || model.getChannelsAndCategoriesStatus() != ServiceModuleCommon.State.ACTIVE)
                showRefreshMessage();
            else onChannelsDataLoadSuccess();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnChannelsListDatabaseEntriesUpdatedEvent event) {
        onChannelsDataLoadSuccess();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(OnFavoritesListModifyEvent event) {
        onChannelsDataLoadSuccess();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChannelsDatabaseLoadedEvent(OnChannelsAndCategoriesListStateSetsActiveEvent event) {
        onChannelsDataLoadSuccess();
    }

    private void showRefreshMessage() {
        FavoritesFragment favoritesFragment = view();
        if (favoritesFragment != null)
            favoritesFragment.refreshMessageShowDelayed(0);
    }

    private void onChannelsDataLoadSuccess() {
        FavoritesFragment favoritesFragment = view();
        if (favoritesFragment != null)
            favoritesFragment.refreshMessageStop();
        updateAdapter();
    }

    /**
     * An empty result clears the tab's list instead of setting an adapter with no rows.
     */
    private void updateAdapter() {
        FavoritesFragment favoritesFragment = view();
        if (favoritesFragment != null) {
            StickyListHeadersListViewAdapterWithoutHeaders channelsListAdapter = createChannelsListAdapter();
            if (channelsListAdapter.getCount() > 0)
                favoritesFragment.setChannelsList(channelsListAdapter);
            else {
                favoritesFragment.clearChannelsList();
            }
        }
    }

    private StickyListHeadersListViewAdapterWithoutHeaders createChannelsListAdapter() {
        // Without a DBHelper both methods return an empty cursor with only an _id column rather
        // than null.
        FasterBaseAdapter.FasterAdapterDataSource channelsAdapterDataSource = new FasterBaseAdapter.FasterAdapterDataSource() {
            @Override
            public Cursor getRowIds() {
                DBHelper dbHelper;
                Cursor cursor;
                dbHelper = DBHelper.getInstance();
                if (dbHelper != null)
                    cursor = dbHelper.getChannelsFavoritesJoin();
                else cursor = new MatrixCursor(new String[]{"_id"});
                return cursor;
            }

            @Override
            public Cursor getRowById(long id) {
                DBHelper dbHelper = DBHelper.getInstance();
                if (dbHelper != null) {
                    final String select = "SELECT * FROM channels WHERE _id = " + Long.toString(id);
                    return dbHelper.rawQuery(select, null);
                } else
                    return new MatrixCursor(new String[]{"_id"});
            }
        };

        return new StickyListHeadersListViewAdapterWithoutHeaders(application, channelsAdapterDataSource, AppVariables.isSettingsChannelsIconsCacheEnabled());

    }

}
