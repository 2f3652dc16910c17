/*
 * Shows the TV channel list and its category spinner, filling the view from the channels and
 * categories database tables and keeping it current through the event bus. The selected spinner
 * position is the shared state: setSavedStateBundle restores it, initView or an active-state event
 * applies it through setStateToView, and saveState writes it back, so setSavedStateBundle must run
 * before initView for a restored position to show on first display. Two Handlers keep the list
 * fresh. One posts a timeline-progress event that re-arms itself on each receipt. The other
 * requests a channel-list update shortly after the nearest program end time stored in the
 * database.
 */
package ru.weltarel.wolfy.tv.microimpuls.mvp.presenters;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseArray;

import im.micro.dimm.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.CategoriesSpinnerAdapter;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.mvp.views.ChannelsListView;
import ru.weltarel.wolfy.tv.microimpuls.mvp.views.IChannelsListViewContent;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.ChannelRow;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnCallChannelContextMenuEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsAndCategoriesListStateSetsActiveEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsListDatabaseEntriesUpdatedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestStartPlayerEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestUpdateChannelsListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestUpdateTimelineProgressEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

public class ChannelsListPresenter extends BasePresenter<ServiceModuleCommon, ChannelsListView> {

    /**
     * Bundle key under which lastSelectedCategoryPosition is saved and restored.
     */
    private final static String LAST_SELECTED_CATEGORY = "lastSelectedCategoryPosition";

    private Application application = null;

    /**
     * Fires one RequestUpdateChannelsListEvent per schedule; it is replaced by a new instance each
     * time scheduleNextChannelsListUpdate runs with a valid time.
     */
    private Handler channelsListCallRequestUpdateHandler = null;
    /**
     * Drives the periodic progress refresh; regUpdateProgressHandler clears and replaces it, so
     * only one loop runs per presenter.
     */
    private Handler channelsListViewUpdateHandler = null;

    /**
     * A spinner position, not a category id; getCategoryIdByCurrentSpinnerPosition maps it to an
     * id through DBHelper.getCategoryIdByPosition.
     */
    private int lastSelectedCategoryPosition = 0;


    public ChannelsListPresenter(Application application) {
        super();
        this.application = application;
    }

    /**
     * Channels and categories became active, so the full view state is rebuilt and the next list
     * update is scheduled.
     */
    @SuppressWarnings("UnusedParameters")
    @Subscribe
    public void onEvent(OnChannelsAndCategoriesListStateSetsActiveEvent event) {
        onChannelsDataLoadSuccess();
    }

    /**
     * Together with UpdateProgressHandler this forms a loop: the handler posts this event, and
     * this method queues the next message after CHANNELS_PROGRESSBAR_UPDATE_PERIOD_MILLISECONDS
     * before refreshing the view, so the cycle continues until the handler's messages are removed.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestUpdateTimelineProgressEvent event) {
        if (channelsListViewUpdateHandler != null) {
            channelsListViewUpdateHandler.sendMessageDelayed(channelsListViewUpdateHandler.obtainMessage(), AppVariables.CHANNELS_PROGRESSBAR_UPDATE_PERIOD_MILLISECONDS);
        }
        ChannelsListView listView = view();
        if (listView != null) {
            listView.updateContent();
        }
    }

    /**
     * New database rows arrived; the view is refreshed only while attached, and rescheduling
     * happens inside onChannelsListUpdated.
     */
    @SuppressWarnings("UnusedParameters")
    @Subscribe
    public void onEvent(OnChannelsListDatabaseEntriesUpdatedEvent event) {
        ChannelsListView listView = view();
        if (listView != null) {
            onChannelsListUpdated(listView);
        }
    }

    /**
     * The presenter's only reaction to an update request is the refresh message, shown after 2000
     * ms and only when the user preference allows it.
     */
    @SuppressWarnings("UnusedParameters")
    @Subscribe
    public void onEvent(RequestUpdateChannelsListEvent event) {
        boolean isNeedDisplayProgress = isChannelsRefreshMessageAllowed();
        ChannelsListView listView = view();
        if (isNeedDisplayProgress && listView != null) {
            listView.refreshMessageShowDelayed(2000);
        }
    }


    /**
     * The refresh message is stopped and the next update scheduled even when model is null; only
     * the state restore needs the model.
     */
    private void onChannelsDataLoadSuccess() {
        ChannelsListView listView = view();
        if (listView != null) {
            listView.refreshMessageStop();
        }
        if (model != null) {
            restoreState();
        }
        scheduleNextChannelsListUpdate();
    }

    private void restoreState() {
        setStateToView(lastSelectedCategoryPosition);
    }

    /**
     * The field must be updated before resetCurrentAdapter, because the category id is looked up
     * from lastSelectedCategoryPosition.
     */
    private void onCategoryPositionSelected(int position) {
        Logger.debugCapture("Spinner triggered position: " + position);
        lastSelectedCategoryPosition = position;
        resetCurrentAdapter();
    }

    /**
     * When channels and categories are not ACTIVE the list is cleared with a null data source;
     * otherwise it is rebuilt for the current category and the click handlers are reinstalled.
     */
    public void resetCurrentAdapter() {
        ChannelsListView listView = view();
        if (listView != null && model != null) {
            if ( model.getChannelsAndCategoriesStatus() == ServiceModuleCommon.State.ACTIVE) {
                int categoryId = getCategoryIdByCurrentSpinnerPosition();
                updateAdapter(categoryId, listView);
                listView.setOnItemClickListener(new IChannelsListViewContent.OnChannelsItemClickListener() {
                    @Override
                    public void onItemClick(ChannelRow channelRow) {
                        String url = channelRow.getUrl();
                        int channelId = channelRow.getChannelId();
                        int parentControl = channelRow.getParentControl();
                        String programTitle = channelRow.getProgramTitle();
                        // Rows with a negative channel id start no playback; the long-click
                        // handler below applies the same check before opening the context menu.
                        if (channelId >= 0) {
                            BusProvider.postDefault(new RequestStartPlayerEvent(parentControl, channelId, url, programTitle));
                        }
                    }
                });
                listView.setOnItemLongClickListener(new IChannelsListViewContent.OnChannelsItemClickListener() {
                    @Override
                    public void onItemClick(ChannelRow channelRow) {
                        int channelId = channelRow.getChannelId();
                        if (channelId >= 0) {
                            BusProvider.postDefault(new OnCallChannelContextMenuEvent(channelId));
                        }
                    }
                });
            } else {
                listView.setAdapterDataSource(null, null);
            }
        }
    }

    /**
     * The categories adapter is installed before the position is set, so the spinner has rows to
     * select; onCategoryPositionSelected then loads the channels for that position.
     */
    private void setStateToView(int lastSelectedCategoryPosition) {
        ChannelsListView listView = view();
        if (listView != null) {
            listView.setCategoriesAdapter(getCategoriesListAdapter());
            regUpdateProgressHandler();
            listView.setActiveCategoryPosition(lastSelectedCategoryPosition);
            onCategoryPositionSelected(lastSelectedCategoryPosition);
            listView.setOnCategoriesItemClickListener(new ChannelsListView.OnCategoriesItemClickListener() {
                @Override
                public void onItemClick(int position) {
                    onCategoryPositionSelected(position);
                }
            });
        }
    }

    /**
     * A category id of -1 selects the combined list of all categories with header labels; any
     * other id gives one category without headers. The cursor from getRowIds is used only for its
     * row count and is closed here. An empty result shows the empty text and dialog and clears the
     * adapter.
     */
    private void updateAdapter( int categoryId, ChannelsListView view ) {
        FasterBaseAdapter.FasterAdapterDataSource dataSource;
        SparseArray<String> headersAndPositions = null;
        if ( categoryId == -1 ) {
            headersAndPositions = new SparseArray<>();
            dataSource = modifyHeadersListAndGetAllCategoriesChannelsDataSource(headersAndPositions);
        } else {
            dataSource = getSelectedCategoryChannelsDataSource(categoryId);
        }
        Cursor cursor = dataSource.getRowIds();
        if (cursor.getCount() > 0) {
            view.setAdapterDataSource(dataSource, headersAndPositions);
        } else {
            view.setEmptyText(R.string.categoryIsEmpty);
            view.showCategoryEmptyDialog();
            view.setAdapterDataSource(null, null);
        }
        cursor.close();
    }

    /**
     * A null token removes every pending message and callback of that handler.
     */
    private void removeChannelsListUpdateScheduler() {
        if (channelsListCallRequestUpdateHandler != null) {
            channelsListCallRequestUpdateHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void resetState(){
        super.resetState();
    }

    @Override
    protected void initView() {
        // If data is already active, the view is filled and the stored nearest end time is
        // checked: a delay of zero or less means a program has already ended, so an update is
        // requested at once. Without active data, only the refresh message is shown while waiting.
        if ( model != null && model.getChannelsAndCategoriesStatus() == ServiceModuleCommon.State.ACTIVE ) {
            onChannelsDataLoadSuccess();
            long nextUpdateTime = getNextChannelTelecastCompleteTime();
            long nextUpdateDelay = getNextUpdateDelayRelativeToSystemTime(nextUpdateTime);
            if ( nextUpdateDelay <= 0 ) {
                showRefreshMessageImmediately();
                BusProvider.postDefault(new RequestUpdateChannelsListEvent());
            }
        } else {
            showRefreshMessageImmediately();
        }
    }

    private void showRefreshMessageImmediately() {
        ChannelsListView listView = view();
        if (listView != null) {
            listView.refreshMessageShowDelayed(0);
        }
    }

    /**
     * Stops the refresh message, redraws the current rows and schedules the next update; the
     * caller has already checked the view for null.
     */
    private void onChannelsListUpdated(ChannelsListView listView) {
        listView.refreshMessageStop();
        listView.updateContent();
        scheduleNextChannelsListUpdate();
    }

    /**
     * A negative time from the database leaves any earlier schedule in place. Otherwise the delay
     * is the time to the program end plus 10 s, never below 20 s. Example: an end 5000 ms away
     * gives 15000, raised to 20000; an end 60000 ms away gives 70000.
     */
    private void scheduleNextChannelsListUpdate() {
        long nextUpdateTime = getNextChannelTelecastCompleteTime();
        long nextUpdateDelay;
        if ( nextUpdateTime >= 0 ) {
            removeChannelsListUpdateScheduler();
            channelsListCallRequestUpdateHandler = new ChannelsListDownloadUpdateScheduler();
            nextUpdateDelay = getNextUpdateDelayRelativeToSystemTime(nextUpdateTime);
            nextUpdateDelay += 10000;
            if ( nextUpdateDelay < 20000 ) {
                nextUpdateDelay = 20000;
            }
            channelsListCallRequestUpdateHandler.sendMessageDelayed(channelsListCallRequestUpdateHandler.obtainMessage(), nextUpdateDelay);
        }
    }

    /**
     * The argument is in seconds and is scaled to milliseconds before subtracting the current time
     * and adding the app's timezone offset. Example: end 1000000 s, now 999990000 ms, offset 0
     * gives 10000 ms.
     */
    private long getNextUpdateDelayRelativeToSystemTime(long nextTvProgramCompleteTimeUTS) {
        return 1000 * nextTvProgramCompleteTimeUTS - System.currentTimeMillis() + AppVariables.getTimezoneOffsetMilliseconds();
    }

    /**
     * The old handler is cleared first so repeated calls never leave two progress loops running.
     */
    private void regUpdateProgressHandler() {
        removeChannelsListViewUpdateHandler();
        channelsListViewUpdateHandler = new UpdateProgressHandler();
        channelsListViewUpdateHandler.sendMessageDelayed(channelsListViewUpdateHandler.obtainMessage(), AppVariables.CHANNELS_PROGRESSBAR_UPDATE_PERIOD_MILLISECONDS);
    }

    private void removeChannelsListViewUpdateHandler() {
        if ( channelsListViewUpdateHandler != null ) {
            channelsListViewUpdateHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Pending messages of both handlers are removed when the presenter is collected.
     */
    @Override
    protected void finalize() throws Throwable {
        removeChannelsListUpdateScheduler();
        removeChannelsListViewUpdateHandler();
        super.finalize();
    }

    /**
     * A null bundle keeps the current position; a bundle without the key gives position 0.
     */
    public void setSavedStateBundle(Bundle savedInstanceState) {
        if ( savedInstanceState != null ) {
            lastSelectedCategoryPosition = savedInstanceState.getInt(LAST_SELECTED_CATEGORY, 0);
        }
    }

    /**
     * outState is written without a null check, so callers must pass a real Bundle.
     */
    public void saveState(Bundle outState) {
        outState.putInt(LAST_SELECTED_CATEGORY, lastSelectedCategoryPosition);
    }

    /**
     * Метод формирует текст sql-запроса для отображения категорий и дочерних ячеек
     *
     * @param headersAndPositions набор данных в виде SparseArray, где указываются позции и названия элементов,
     * которые нужно обозначить отдельно стоящими в виде заголовков (заголовки категорий)
     */
    @NonNull
    private FasterBaseAdapter.FasterAdapterDataSource modifyHeadersListAndGetAllCategoriesChannelsDataSource( @NonNull SparseArray<String> headersAndPositions ) {
        // Categories are read in table order. Each adds one SELECT to a UNION ALL query and one
        // header whose key is the running total of visible channels before it. Example: category A
        // with 3 visible channels then B with 2 gives headers {0: A, 3: B} and a query returning 5
        // ids.
        String orderingType = getOrderingType();
        DBHelper dbHelper = DBHelper.getInstance();
        String entryTitle = application.getString(R.string.channelsGroupOthersTitle);
        String query = "";
        int sumCategoriesItemsCounter = 0;

        Cursor categoriesCursor = null;
        if (dbHelper != null) {
            categoriesCursor = dbHelper.rawQuery("SELECT * FROM categories", new String[]{});
        }

        if (categoriesCursor != null) {
            categoriesCursor.moveToFirst();
            while (!categoriesCursor.isAfterLast()) {
                String categoryName         = categoriesCursor.getString(categoriesCursor.getColumnIndex("name"));
                int categoryId              = categoriesCursor.getInt(categoriesCursor.getColumnIndex("categoryId"));
                String categoryIdString     = String.valueOf(categoryId);
                // A category with id -1 or an empty name is labelled with the "others" group
                // title.
                if (-1 == categoryId || "".equals(categoryName)) {
                    categoryName = entryTitle;
                }
                if (!"".equals(query)) {
                    query += " UNION ALL ";
                }

                // When ordering is set, each category's SELECT is wrapped in a subselect so the
                // ORDER BY sorts that category alone inside the UNION ALL instead of reordering
                // the whole combined result.
                if (orderingType == null) {
                    query += "SELECT _id FROM channels WHERE categoryId = " + categoryId + " AND isHidden != 1 ";
                } else {
                    query += "select _id from ( SELECT _id, channelName FROM channels WHERE categoryId = " + categoryId + " AND isHidden != 1 " + orderingType + ") ";
                }

                Cursor channelsOfCategoryNumCursor = dbHelper.rawQuery(
                        "SELECT count(*) FROM channels WHERE categoryId = ? AND isHidden != 1 "
                        , new String[]{categoryIdString}
                );
                if (channelsOfCategoryNumCursor != null) {
                    channelsOfCategoryNumCursor.moveToFirst();
                    if (channelsOfCategoryNumCursor.getCount() > 0) {
                        // The header key is the count before this category is added, which is the
                        // list position of its first channel.
                        headersAndPositions.append(sumCategoriesItemsCounter, categoryName);
                        int relatedChannelsCount = channelsOfCategoryNumCursor.getInt(0);
                        sumCategoriesItemsCounter += relatedChannelsCount;
                    }
                    channelsOfCategoryNumCursor.close();
                }
                categoriesCursor.moveToNext();
            }
            categoriesCursor.close();
        }
        // The final copy lets the anonymous data source capture the finished query.
        final String resultQuery = query;
        return new FasterBaseAdapter.FasterAdapterDataSource() {
            @Override
            public Cursor getRowIds() {
                DBHelper instance = DBHelper.getInstance();
                return instance != null ? instance.rawQuery(resultQuery, new String[]{}) : new MatrixCursor(new String[]{"_id"});
            }

            @Override
            public Cursor getRowById(long id) {
                DBHelper instance = DBHelper.getInstance();
                return instance != null ? instance.getChannelRowCursorById(id) : new MatrixCursor(new String[]{"_id"});
            }
        };
    }

    @NonNull
    private FasterBaseAdapter.FasterAdapterDataSource getSelectedCategoryChannelsDataSource( int categoryId ) {
        String orderingType = getOrderingType();
        if (orderingType == null) {
            orderingType = "";
        }
        final String channelsOnCategorySelectQuery;
        channelsOnCategorySelectQuery = "SELECT _id FROM channels WHERE categoryId = " + categoryId
                + " AND isHidden != 1 " + orderingType;

        return new FasterBaseAdapter.FasterAdapterDataSource() {

            // getRowIds caches the helper here. getRowById reads rows only through this cached
            // helper; before getRowIds has run it just fetches the instance and returns null.
            private DBHelper dbHelper;

            @Override
            public Cursor getRowIds() {
                dbHelper = DBHelper.getInstance();
                return dbHelper != null ? dbHelper.rawQuery( channelsOnCategorySelectQuery, new String[]{}) : new MatrixCursor(new String[]{"_id"});
            }

            @Override
            public Cursor getRowById(long id) {
                if (dbHelper != null) {
                    return dbHelper.getChannelRowCursorById(id);
                }
                dbHelper = DBHelper.getInstance();
                return null;
            }
        };
    }

    /**
     * The spinner's data source queries the category tables on every call and falls back to an
     * empty _id cursor when no DBHelper exists.
     */
    private CategoriesSpinnerAdapter getCategoriesListAdapter(){
        FasterBaseAdapter.FasterAdapterDataSource categoriesAdapterDataSource = new FasterBaseAdapter.FasterAdapterDataSource(){
            @Override
            public Cursor getRowIds() {
                DBHelper instance = DBHelper.getInstance();
                return instance!=null ? instance.getCategoryRowIdsCursor() : new MatrixCursor(new String[]{"_id"});
            }

            @Override
            public Cursor getRowById(long id) {
                DBHelper instance = DBHelper.getInstance();
                return instance!=null ?  instance.getCategoryRowCursorById(id) : new MatrixCursor(new String[]{"_id"});
            }
        };

        return new CategoriesSpinnerAdapter(application, categoriesAdapterDataSource);
    }

    /**
     * Returns -1 when no DBHelper exists, and updateAdapter treats -1 as the all-categories list.
     */
    private int getCategoryIdByCurrentSpinnerPosition() {
        int updatedCategoryID = -1;
        DBHelper instance = DBHelper.getInstance();
        if (instance!=null) {
            updatedCategoryID = instance.getCategoryIdByPosition(lastSelectedCategoryPosition);
        }
        return updatedCategoryID;
    }

    @Nullable
    private String getOrderingType() {
        String orderingType = null;
        SharedPreferences defaultSharedPreferences = AppVariables.getAppSharedPreferences(application);
        String sortType = defaultSharedPreferences.getString(application.getString(R.string.preferenceKeyChannelsNameSortType), "");
        if (sortType.equals("ASC") || sortType.equals("DESC")) {
            orderingType = " ORDER BY channelName " + sortType;
        }
        return orderingType;
    }

    /**
     * Defaults to false when the preferences object is null or the key is missing.
     */
    private boolean isChannelsRefreshMessageAllowed() {
        boolean isNeedDisplayProgress = false;
        SharedPreferences defaultSharedPreferences = AppVariables.getAppSharedPreferences(application);
        if (defaultSharedPreferences != null) {
            isNeedDisplayProgress = defaultSharedPreferences.getBoolean(application.getString(R.string.preferenceKeyDisplayChannelsAutoUpdateNotification), false);
        }
        return isNeedDisplayProgress;
    }

    /**
     * Returns -1 without a DBHelper, which scheduleNextChannelsListUpdate takes as nothing to
     * schedule.
     */
    private long getNextChannelTelecastCompleteTime() {
        DBHelper dbHelper = DBHelper.getInstance();
        long resultNextTime = -1;
        if (dbHelper != null) {
            resultNextTime = dbHelper.getNearCompletionTimeOfProgramInUTS();
        }
        return resultNextTime;
    }

    /**
     * Each message only posts a RequestUpdateTimelineProgressEvent; the next message is queued by
     * the main-thread subscriber, not here. The no-argument Handler constructor binds to the
     * Looper of the thread that creates it.
     */
    private static class UpdateProgressHandler extends Handler {

        UpdateProgressHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            BusProvider.postDefault(new RequestUpdateTimelineProgressEvent());
        }
    }

    /**
     * One-shot trigger: it posts the update request once, and the next schedule is set only when
     * the list is updated or the data becomes active again.
     */
    private static class ChannelsListDownloadUpdateScheduler extends Handler {

        ChannelsListDownloadUpdateScheduler() {
        }

        @Override
        public void handleMessage(Message msg) {
            BusProvider.postDefault(new RequestUpdateChannelsListEvent());
        }
    }
}
