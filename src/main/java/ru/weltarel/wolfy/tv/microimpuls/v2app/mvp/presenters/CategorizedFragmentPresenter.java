/*
 * Drives the categorized TV tab: it lists categories from the local database, asks for one
 * category's channels through bus events, and shows them when the service module reports that they
 * are loaded. Control runs from initView or a category pick into loadSelectedCategory, which posts
 * a load request; the module's callback onChannelsListLoaded then calls displayChannelsList only
 * if the loaded id still matches the selected position. While a non-empty list is shown, a Handler
 * is armed to post a fresh load request shortly after the earliest program end time stored in
 * programCategoryChannelList, and the tab's progress timer runs alongside. The single handler
 * field is shared state: scheduling, loading a valid category position, an empty result and unbind
 * each cancel its pending messages first.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import im.micro.dimm.R;

import java.lang.ref.WeakReference;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.fragments.CategorizedTvTab;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.adapters.StickyListHeadersListViewAdapterWithoutHeaders;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadCategorizedTvCategoriesEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadCategorizedTvChannelCategoryEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCategorizedTv;

/**
 * Implements the module callback so the module can report category and channel loads back. It
 * holds the Application rather than a view context for adapters, preferences and the reload
 * handler.
 */
@SuppressWarnings("FieldCanBeLocal")
public class CategorizedFragmentPresenter extends BasePresenter<ServiceModuleCategorizedTv, CategorizedTvTab> implements ServiceModuleCategorizedTv.ServiceModuleCategorizedTvCallback {
    private Application application;
    /**
     * Null until the first reload is scheduled. Each schedule replaces it with a new handler,
     * after the old one's queued messages are cleared.
     */
    private Handler channelsListCallRequestUpdateHandler = null;

    public CategorizedFragmentPresenter(@NonNull Application application) {
        super();
        this.application = application;
    }

    @Override
    protected void initView() {
        if (model != null) {
            // Unless the categories are already in the database (either loaded state), ask for
            // them and show the spinner; onCategoriesListLoaded finishes the setup later.
            // Otherwise the list is built right away.
            if (model.getState() != ServiceModuleCategorizedTv.State.ALL_LISTS_LOADED && model.getState() != ServiceModuleCategorizedTv.State.CATEGORIES_LIST_LOADED) {
                BusProvider.postDefault(new RequestLoadCategorizedTvCategoriesEvent());
                CategorizedTvTab categorizedTab = view();
                if (categorizedTab != null)
                    categorizedTab.showRefreshing();
            } else setUpCategoriesListView();
            // With every list loaded but zero channels stored, the tab gets the empty-category
            // text.
            if (model.getState() == ServiceModuleCategorizedTv.State.ALL_LISTS_LOADED) {
                DBHelper instance = DBHelper.getInstance();
                if (instance != null && instance.getCategorizedTvChannelsCount() <= 0) {
                    CategorizedTvTab categorizedTvTab = view();
                    if (categorizedTvTab != null)
                        categorizedTvTab.setEmptyText(R.string.categoryHasNotChannels);
                }
            }
        }
    }

    @Override
    public void onCategoriesListLoaded() {
        setUpCategoriesListView();
    }

    @Override
    public void onChannelsListLoaded(int loadedCategoryId) {
        if (model != null) {
            DBHelper dbHelper = DBHelper.getInstance();
            if (dbHelper != null)
                if (model.getState() == ServiceModuleCategorizedTv.State.ALL_LISTS_LOADED) {
                    Cursor categoriesCursor = dbHelper.getSimpleCategorizedTvCategoriesListCursor();
                    int selectedItemPosition = model.getCurrentCategoryPosition();
                    // Maps the currently selected position back to a category id. If the user
                    // picked another category while this load ran, the ids differ and the stale
                    // result is not shown: a load for id 7 arriving after the selection moved to a
                    // position holding id 9 is dropped.
                    int currentSelectedCategoryId = getCategoryIdByPosition(categoriesCursor, selectedItemPosition);
                    categoriesCursor.close();
                    if (loadedCategoryId == currentSelectedCategoryId)
                        displayChannelsList(currentSelectedCategoryId);
                }
        }
        // Runs whether or not the result was shown, so the spinner stops and the drawer closes
        // after each finished load.
        CategorizedTvTab categorizedTab = view();
        if (categorizedTab != null) {
            categorizedTab.closeDrawer();
            categorizedTab.stopRefreshing();
        }
    }

    @Override
    public void onChannelsListLoadingStart(boolean showLoadingAnim) {
        // Silent reloads pass false and leave the tab untouched here.
        if (showLoadingAnim) {
            CategorizedTvTab categorizedTab = view();
            if (categorizedTab != null)
                categorizedTab.showRefreshing();
        }
    }

    @Override
    public void unbindView() {
        {
            // The pending reload and the tab's progress timer are cancelled before the base class
            // unbinds the view.
            CategorizedTvTab categorizedTvTab = view();
            removeUpdateHandlers(categorizedTvTab);
        }
        super.unbindView();
    }

    /**
     * Shows the categories at the module's remembered position, or 0 without a model. With no
     * channels stored yet it requests that category's load with a spinner; otherwise it shows the
     * stored channels at once.
     */
    private void setUpCategoriesListView() {
        int position = 0;
        if (model != null)
            position = model.getCurrentCategoryPosition();

        CategorizedTvTab categorizedTab = view();
        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper != null && categorizedTab != null) {
            Cursor categoriesCursor = dbHelper.getSimpleCategorizedTvCategoriesListCursor();
            // The cursor goes to the tab's list, so it stays open here and is reused below to read
            // the label and id.
            categorizedTab.displayCategoriesList(categoriesCursor, position);

            if (dbHelper.getCategorizedTvChannelsCount() <= 0)
                loadSelectedCategory(categoriesCursor, position, true);
            else {
                String categoryName = getCategoryNameByListPosition(categoriesCursor, position);
                categorizedTab.setCategoryLabel(categoryName);
                int categoryId = getCategoryIdByPosition(categoriesCursor, position);
                displayChannelsList(categoryId);
            }
        }
    }

    /**
     * Re-requests the current category without the spinner. The cursor is only needed to look up
     * the label and id, so it is closed right after.
     */
    public void refreshChannelsList() {
        if (model != null) {
            DBHelper dbHelper = DBHelper.getInstance();
            if (dbHelper != null) {
                Cursor categoriesCursor = dbHelper.getSimpleCategorizedTvCategoriesListCursor();
                int categoryPosition = model.getCurrentCategoryPosition();
                loadSelectedCategory(categoriesCursor, categoryPosition, false);
                categoriesCursor.close();
            }
        }

    }

    /**
     * The position is stored first so onChannelsListLoaded compares the incoming id against this
     * pick, and the list is emptied so the previous category's channels don't show while loading.
     */
    public void onCategorySelected(Cursor categoriesCursor, int categoryPosition) {
        if (model != null) {
            model.setCurrentCategoryPosition(categoryPosition);
        }
        CategorizedTvTab categorizedTab = view();
        if (categorizedTab != null)
            categorizedTab.displayChannelsListAdapter(null);

        loadSelectedCategory(categoriesCursor, categoryPosition, true);
    }

    /**
     * Needs a cursor and a non-negative position; otherwise it only stops the spinner. Pending
     * reloads and progress timers are cancelled before posting, so a timer armed for the previous
     * category can't fire a request for it.
     */
    private void loadSelectedCategory(Cursor categoriesCursor, int categoryPosition, boolean showLoadingAnim) {
        if (categoriesCursor != null && categoryPosition >= 0) {
            CategorizedTvTab categorizedTab = view();
            if (categorizedTab != null) {

                String categoryName = getCategoryNameByListPosition(categoriesCursor, categoryPosition);
                categorizedTab.setCategoryLabel(categoryName);
            }
            removeUpdateHandlers(categorizedTab);

            int categoryId = getCategoryIdByPosition(categoriesCursor, categoryPosition);
            BusProvider.postDefault(new RequestLoadCategorizedTvChannelCategoryEvent(categoryId, showLoadingAnim));
        } else {
            CategorizedTvTab categorizedTab = view();
            if (categorizedTab != null)
                categorizedTab.stopRefreshing();
        }
    }

    /**
     * Moves the cursor to the row and reads categoryId. Returns -1 for a position outside
     * 0..count-1 or a missing column; with 5 rows, position 5 gives -1.
     */
    private int getCategoryIdByPosition(Cursor categoriesCursor, int categoryPosition) {
        int categoryId = -1;
        if (categoryPosition >= 0 && categoriesCursor.getCount() > categoryPosition) {
            categoriesCursor.moveToPosition(categoryPosition);
            int categoryIdIndex = categoriesCursor.getColumnIndex("categoryId");
            if (categoryIdIndex >= 0)
                categoryId = categoriesCursor.getInt(categoryIdIndex);
        }
        return categoryId;
    }

    /**
     * Same lookup for the name column, returning an empty string when out of range. Both helpers
     * leave the cursor moved to the requested row.
     */
    private String getCategoryNameByListPosition(Cursor categoriesCursor, int categoryPosition) {
        String categoryName = "";
        if (categoryPosition >= 0 && categoriesCursor.getCount() > categoryPosition) {
            categoriesCursor.moveToPosition(categoryPosition);
            int categoryNameIndex = categoriesCursor.getColumnIndex("name");
            if (categoryNameIndex >= 0)
                categoryName = categoriesCursor.getString(categoryNameIndex);
        }
        return categoryName;
    }

    /**
     * Rebuilds the adapter from the database. Its query does not filter by categoryId; the id only
     * feeds the reload timer. Timers run only while the list has rows; an empty list shows the
     * no-channels text and cancels them.
     */
    private void displayChannelsList(int categoryId) {
        CategorizedTvTab categorizedTvTab = view();
        if (categorizedTvTab != null) {
            StickyListHeadersListViewAdapterWithoutHeaders channelsListAdapter = makeChannelsListAdapter();
            if (channelsListAdapter.getCount() > 0) {
                categorizedTvTab.displayChannelsListAdapter(channelsListAdapter);
                regUpdateHandlers(categorizedTvTab, categoryId);
            } else {
                categorizedTvTab.displayChannelsListAdapter(null);
                categorizedTvTab.setEmptyText(R.string.categoryHasNotChannels);
                removeUpdateHandlers(categorizedTvTab);
            }
        }
    }

    private StickyListHeadersListViewAdapterWithoutHeaders makeChannelsListAdapter() {

        String selectSql = "SELECT _id FROM programCategoryChannelList WHERE isHidden != 1 ";
        String orderSql = "";
        {
            SharedPreferences sharedPreferences = AppVariables.getAppSharedPreferences(application);
            // Only the exact values ASC or DESC add an ORDER BY on channelName; any other stored
            // value, including the default empty string, leaves the database order, and no other
            // preference text reaches the SQL.
            String channelNameSortType = sharedPreferences.getString(application.getString(R.string.preferenceKeyChannelsNameSortType), "");
            if (channelNameSortType.equals("ASC") || channelNameSortType.equals("DESC"))
                orderSql = " ORDER BY channelName " + channelNameSortType;
        }
        final String channelsOnCategorySelectQuery = selectSql + orderSql;

        // getRowIds returns the ids of non-hidden rows, or an empty cursor with just an _id column
        // when no DBHelper exists. getRowById reuses the DBHelper stored by the latest getRowIds
        // and returns null when there is none.
        FasterBaseAdapter.FasterAdapterDataSource channelsAdapterDataSource = new FasterBaseAdapter.FasterAdapterDataSource() {
            private DBHelper dbHelper;

            @Override
            public Cursor getRowIds() {
                dbHelper = DBHelper.getInstance();

                if (dbHelper != null)
                    return dbHelper.rawQuery(channelsOnCategorySelectQuery, new String[0]);
                dbHelper = DBHelper.getInstance();
                return new MatrixCursor(new String[]{"_id"});
            }

            @Override
            public Cursor getRowById(long id) {

                if (dbHelper != null)
                    return dbHelper.rawQuery("SELECT * FROM programCategoryChannelList WHERE _id = ?", new String[]{Long.toString(id)});
                dbHelper = DBHelper.getInstance();
                return null;
            }
        };

        return new StickyListHeadersListViewAdapterWithoutHeaders(application, channelsAdapterDataSource, AppVariables.isSettingsChannelsIconsCacheEnabled());
    }

    /**
     * Paired with removeUpdateHandlers: the tab's progress timer and the reload handler are
     * started and stopped together.
     */
    private void regUpdateHandlers(@NonNull CategorizedTvTab categorizedTvTab, int categoryId) {
        categorizedTvTab.startProgramTimeProgressUpdate();
        startUpdateChannelsListHandler(categoryId);

    }

    /**
     * Accepts a missing tab: the tab's timer is skipped, but the pending reload is still
     * cancelled.
     */
    private void removeUpdateHandlers(@Nullable CategorizedTvTab categorizedTvTab) {
        if (categorizedTvTab != null)
            categorizedTvTab.stopProgramTimeProgressUpdate();
        removeUpdateChannelsListHandler();
    }

    /**
     * Schedules one reload of categoryId at the earliest stored program end plus 10 s, never
     * sooner than 20 s from now. If no program end is stored, nothing is scheduled and any
     * previous handler stays cleared.
     */
    private void startUpdateChannelsListHandler(int categoryId) {
        removeUpdateChannelsListHandler();
        long nearestProgramEndTimestamp = getNearestProgramEndTimestamp();
        if (nearestProgramEndTimestamp != -1) {
            channelsListCallRequestUpdateHandler = new UpdateCategorizedChannelsListHandler(application, categoryId);
            // programEndTime is in seconds. Example: an end 30 s from now gives 30000 + 10000 =
            // 40000 ms; an end 5 s away gives 15000, raised to 20000; an end already past gives a
            // negative delay, also raised to 20000.
            long reqUpdateInMillis = nearestProgramEndTimestamp * 1000;
            long nowTime = System.currentTimeMillis();
            reqUpdateInMillis = reqUpdateInMillis - nowTime;
            reqUpdateInMillis += 10 * 1000;
            if (reqUpdateInMillis < 20000) reqUpdateInMillis = 20000;
            Logger.debugCapture("categorized sender reg", Logger.ErrorLevel.INFO);
            channelsListCallRequestUpdateHandler.sendMessageDelayed(channelsListCallRequestUpdateHandler.obtainMessage(), reqUpdateInMillis);
        }
    }

    /**
     * Returns the smallest programEndTime above 100 across the whole table, or -1 when there is no
     * DBHelper or the query returns no row.
     */
    private long getNearestProgramEndTimestamp() {
        long result = -1;
        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper != null) {
            final String getNearestProgramEndTimeQuery = "SELECT programEndTime FROM programCategoryChannelList " +
                    "WHERE programEndTime > 100 " +
                    "ORDER BY programEndTime ASC " +
                    " LIMIT 1 ";

            Cursor c = dbHelper.rawQuery(getNearestProgramEndTimeQuery, new String[0]);
            if (c != null) {
                // On an empty result moveToFirst leaves the cursor after the last row, so the
                // check skips the read and -1 stays.
                c.moveToFirst();
                if (!c.isAfterLast()) {
                    int programEndTimeIndex = c.getColumnIndex("programEndTime");
                    result = c.getLong(programEndTimeIndex);
                }
                c.close();
            }

        }
        return result;
    }

    /**
     * Removes every queued message and callback of the current handler; the handler object itself
     * is kept.
     */
    private void removeUpdateChannelsListHandler() {
        if (channelsListCallRequestUpdateHandler != null) {
            channelsListCallRequestUpdateHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Static nested class, so a queued message keeps no reference to the presenter or the tab, and
     * the context is held weakly. The no-argument Handler constructor binds it to the Looper of
     * the thread that creates it.
     */
    private static final class UpdateCategorizedChannelsListHandler extends Handler {
        private final WeakReference<Context> contextWeakReference;
        private final int categoryId;

        UpdateCategorizedChannelsListHandler(Context context, int categoryId) {
            super();
            this.categoryId = categoryId;
            contextWeakReference = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = contextWeakReference.get();
            Logger.debugCapture("categorized sender fire done", Logger.ErrorLevel.INFO);
            boolean isNeedDisplayProgress = false;
            if (context != null) {
                SharedPreferences sharedPreferences = AppVariables.getAppSharedPreferences(context);
                if (sharedPreferences != null) {
                    String keyChannelsListDisplayUpdateProgress = context.getString(R.string.preferenceKeyDisplayChannelsAutoUpdateNotification);
                    isNeedDisplayProgress = sharedPreferences.getBoolean(keyChannelsListDisplayUpdateProgress, false);
                }
            }
            BusProvider.postDefault(new RequestLoadCategorizedTvChannelCategoryEvent(categoryId, isNeedDisplayProgress));
        }
    }

}
