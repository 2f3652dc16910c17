/*
 * Presents the categorized TV tab on two levels: a list of categories and, once one is chosen, the
 * channel grid of that category. The selected category lives in a static field, so it outlives
 * presenter instances, and NO_CATEGORY marks the categories level. Selecting a category posts a
 * load request on the event bus; the service module answers through the callback methods, and
 * displayChannelsList then builds a database-backed adapter and schedules a one-shot handler that
 * re-requests the list after the nearest program ends. A DisplayCategoriesEvent steps back from
 * channels to categories, or asks for the exit dialog when already there.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.ListAdapter;

import im.micro.dimm.R;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.Subscribe;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.AndroidGridViewAdapter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters.ProgramCategoriesCardAdapter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.CategoriesViewEnteredChannelsModeEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.DisplayCategoriesEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.DisplayExitDialogRequestEvent;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.RequestStartPlayerAndUpdateNavigation;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ProgramCategoriesViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadCategorizedTvCategoriesEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.RequestLoadCategorizedTvChannelCategoryEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCategorizedTv;

public class ProgramCategoriesPresenter
        extends BasePresenter<ServiceModuleCategorizedTv, ProgramCategoriesViewFragment>
        implements ServiceModuleCategorizedTv.ServiceModuleCategorizedTvCallback {

    /**
     * Integer.MIN_VALUE marks that no category is selected; loadSelectedCategory rejects it along
     * with every negative id other than -1.
     */
    private static int NO_CATEGORY = Integer.MIN_VALUE;
    /**
     * Static, so the chosen category is shared by every instance and survives when the presenter
     * is recreated; initView reads it to decide between showing categories and showing channels.
     */
    private static int currentCategory = NO_CATEGORY;

    private Application application;

    public ProgramCategoriesPresenter(Application application) {
        this.application = application;
    }

    //------------------------------------------------------------------------------------------------------------------
    //   Event Bus Api methods block
    //------------------------------------------------------------------------------------------------------------------

    @Subscribe
    public void onEvent(final DisplayCategoriesEvent event) {
        // At the categories level the back step leaves the tab, so an exit dialog is requested;
        // inside a category it only resets the selection, and the categories list is shown the
        // next time initView runs.
        if (currentCategory == NO_CATEGORY) {
            BusProvider.postDefault(new DisplayExitDialogRequestEvent());
        } else {
            currentCategory = NO_CATEGORY;
        }
    }

    /**
     * Holds the pending one-shot reload for the shown category; replaced each time a reload is
     * scheduled and emptied by removeUpdateChannelsListHandler.
     */
    private Handler channelsListCallRequestUpdateHandler = null;

    //------------------------------------------------------------------------------------------------------------------
    //   Presenter methods block
    //------------------------------------------------------------------------------------------------------------------

    @Override
    protected void initView() {
        // initView runs more than once, also from onCategoriesListLoaded, so registration goes
        // through registerIfNotExists rather than a plain register.
        BusProvider.registerIfNotExists(this);

        new Exception().printStackTrace();
        Logger.debugCapture("initView");

        if (model != null) {
            // Categories level: a loaded categories list is shown at once; otherwise a load is
            // requested unless one is already running, and the refresh indicator stays until
            // onCategoriesListLoaded calls initView again.
            if (currentCategory == NO_CATEGORY) {
                if (model.getState() == ServiceModuleCategorizedTv.State.ALL_LISTS_LOADED
                        || model.getState() == ServiceModuleCategorizedTv.State.CATEGORIES_LIST_LOADED) {
                    setUpCategoriesListView();
                } else {
                    if (model.getState() != ServiceModuleCategorizedTv.State.LOADING
                            && model.getState() != ServiceModuleCategorizedTv.State.CATEGORIES_LIST_LOADED) {
                        BusProvider.postDefault(new RequestLoadCategorizedTvCategoriesEvent());
                    }
                    ProgramCategoriesViewFragment categorizedTab = view();
                    if (categorizedTab != null) {
                        categorizedTab.showRefreshing();
                    }
                }
            } else {
                // Channels level: nothing is shown until the module reports ALL_LISTS_LOADED;
                // onChannelsListLoaded displays the list once that state is reached.
                if (model.getState() == ServiceModuleCategorizedTv.State.ALL_LISTS_LOADED) {
                    DBHelper dbHelper = DBHelper.getInstance();
                    // The channel list is shown when the database reports channels, and also when
                    // no DBHelper instance is available; only a zero count from a live helper
                    // leads to the empty text.
                    if (dbHelper == null || dbHelper.getCategorizedTvChannelsCount() > 0) {
                        ProgramCategoriesViewFragment categorizedTab = view();
                        setupLabel(categorizedTab, currentCategory);
                        BusProvider.postDefault(new CategoriesViewEnteredChannelsModeEvent());
                        displayChannelsList(currentCategory);
                    } else {
                        ProgramCategoriesViewFragment categorizedTvTab = view();
                        if (categorizedTvTab != null) {
                            categorizedTvTab.setEmptyText(R.string.categoryHasNotChannels);
                        }
                    }
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    //   Callback methods block
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public void onCategoriesListLoaded() {
        Logger.debugCapture("onCategoriesListLoaded");
        // initView is re-run only when setupDone() returns true; otherwise the loaded list is
        // picked up when initView next runs.
        if (setupDone()) initView();
    }

    @Override
    public void onChannelsListLoaded(int loadedCategoryId) {
        // The grid is rebuilt only when the loaded id matches currentCategory, so a late answer
        // for a category the user has since left is ignored; the drawer is closed and the refresh
        // indicator stopped in every case.
        if (model != null
                && model.getState() == ServiceModuleCategorizedTv.State.ALL_LISTS_LOADED
                && loadedCategoryId == currentCategory) {
            displayChannelsList(currentCategory);
        }
        ProgramCategoriesViewFragment categorizedTab = view();
        if (categorizedTab != null) {
            categorizedTab.closeDrawer();
            categorizedTab.stopRefreshing();
        }
    }

    @Override
    public void onChannelsListLoadingStart(boolean showLoadingAnim) {
        if(showLoadingAnim) {
            ProgramCategoriesViewFragment categorizedTab = view();
            if (categorizedTab != null) {
                categorizedTab.showRefreshing();
            }
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    //   Inner methods block
    //------------------------------------------------------------------------------------------------------------------

    /**
     * Method to unbind presenter from View
     */
    @Override
    public void unbindView() {
        // Unregistering keeps bus events such as DisplayCategoriesEvent from reaching a detached
        // presenter, and removing the handlers cancels the pending channel reload so it cannot
        // post a load request after unbinding.
        BusProvider.unregister(this);
        ProgramCategoriesViewFragment categorizedTab = view();
        removeUpdateHandlers(categorizedTab);
        super.unbindView();
    }

    /**
     * init adapter with categories names
     */
    private void setUpCategoriesListView() {
        ProgramCategoriesViewFragment categorizedTab = view();
        if (categorizedTab != null) {
            // Clicking a category moves the handed row cursor to its first row, reads its
            // categoryId column and switches to that category.
            categorizedTab.setOnItemClickListener(new ProgramCategoriesViewFragment.OnCategoriesListClick() {
                @Override
                public void onItemClick(Cursor selectedRow) {
                    selectedRow.moveToFirst();
                    final int categoryId = selectedRow.getInt(selectedRow.getColumnIndex("categoryId"));
                    onCategorySelected(categoryId);
                }
            });
            // The second argument is 0 for the categories list, 1 for a channel grid and -1 when
            // the adapter is cleared; the third carries the category id, or -1 when none applies.
            categorizedTab.setAdapter(makeProgramCategoriesListAdapter(), 0, -1);
            categorizedTab.setCategoryLabel(application.getString(R.string.categoriesLabel));
        }
    }

    private ListAdapter makeProgramCategoriesListAdapter() {
        // getRowIds fetches DBHelper on every call and keeps it in a field for getRowById. Without
        // a helper it returns an empty cursor with only an _id column, and getRowById returns null
        // while retrying DBHelper.getInstance for later calls.
        FasterBaseAdapter.FasterAdapterDataSource channelsAdapterDataSource = new FasterBaseAdapter.FasterAdapterDataSource() {
            private DBHelper dbHelper;

            @Override
            public Cursor getRowIds() {
                Cursor rowIdsCursor;
                dbHelper = DBHelper.getInstance();
                if (dbHelper != null) {
                    rowIdsCursor = dbHelper.getCategorizedTvCategoriesListIdsCursor();
                } else {
                    dbHelper = DBHelper.getInstance();
                    rowIdsCursor = new MatrixCursor(new String[]{"_id"});
                }
                return rowIdsCursor;
            }

            @Override
            public Cursor getRowById(long id) {
                Cursor channelsCursor = null;
                if (dbHelper != null) {
                    channelsCursor = dbHelper.getCategorizedTvCategoryRowByCategoryId(id);
                } else {
                    dbHelper = DBHelper.getInstance();

                }
                return channelsCursor;
            }
        };
        return new ProgramCategoriesCardAdapter(application, channelsAdapterDataSource);
    }

    /**
     * handler on selection category from list of categories
     * int categoryId - selected id category
     */
    private void onCategorySelected(int categoryId) {
        // currentCategory is set before the load request is posted so that onChannelsListLoaded
        // recognises the answer; the categories adapter is cleared so the old list does not stay
        // on screen while channels load.
        BusProvider.postDefault(new CategoriesViewEnteredChannelsModeEvent());
        currentCategory = categoryId;
        ProgramCategoriesViewFragment categorizedTab = view();
        if (categorizedTab != null) {
            categorizedTab.setAdapter(null, -1, -1);
        }
        loadSelectedCategory(categoryId, true);
    }

    private void loadSelectedCategory(int categoryId, boolean showProgress) {
        // Only ids from zero up and the value -1 are requested; any other negative id, NO_CATEGORY
        // included, just stops the refresh indicator. Handlers are removed first so no reload for
        // a previous category fires later.
        if (categoryId >= 0 || categoryId == -1) {
            ProgramCategoriesViewFragment categorizedTab = view();
            setupLabel(categorizedTab, categoryId);
            removeUpdateHandlers(categorizedTab);
            BusProvider.postDefault(new RequestLoadCategorizedTvChannelCategoryEvent(categoryId, showProgress));
        } else {
            ProgramCategoriesViewFragment categorizedTab = view();
            if (categorizedTab != null) {
                categorizedTab.stopRefreshing();
            }
        }
    }

    /**
     * Looks up the name for categoryId in programCategoriesList and shows it as the label; nothing
     * changes when the fragment or DBHelper is missing or the query returns a null cursor.
     */
    private void setupLabel(@Nullable ProgramCategoriesViewFragment categorizedTab, int categoryId) {
        Cursor channelRowCursor;
        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper != null && categorizedTab != null) {
            channelRowCursor = dbHelper.rawQuery(
                    "SELECT * FROM programCategoriesList"
                            + " WHERE categoryId = ?",
                    new String[]{Long.toString(categoryId)});
            if(channelRowCursor != null) {
                channelRowCursor.moveToFirst();
                final String channelTitle = channelRowCursor.getString(channelRowCursor.getColumnIndex("name"));
                channelRowCursor.close();
                categorizedTab.setCategoryLabel(channelTitle);
            }
        }
    }

    private void displayChannelsList(int selectedCategoryId) {
        ProgramCategoriesViewFragment categorizedTv = view();
        if (categorizedTv != null) {
            // With rows, the grid, the periodic reload and the channel click listener are
            // installed together; an empty result clears the grid, shows the empty text and
            // cancels the updates so nothing keeps reloading an empty category.
            AndroidGridViewAdapter channelsListAdapter = makeChannelsListAdapter();
            if (channelsListAdapter.getCount() > 0) {
                categorizedTv.setAdapter(channelsListAdapter, 1, selectedCategoryId);
                regUpdateHandlers(categorizedTv, selectedCategoryId);
                categorizedTv.setOnItemClickListener(new ProgramCategoriesViewFragment.OnCategoriesListClick() {
                    @Override
                    public void onItemClick(Cursor channelRowCursor) {
                        // The clicked row supplies url, channelId, parentControl and programName,
                        // which are posted together as one request to start the player.
                        if (channelRowCursor != null) {
                            channelRowCursor.moveToFirst();
                            final String channelUrl = channelRowCursor.getString(channelRowCursor.getColumnIndex("url"));
                            final int channelId = channelRowCursor.getInt(channelRowCursor.getColumnIndex("channelId"));
                            final int parentControl = channelRowCursor.getInt(channelRowCursor.getColumnIndex("parentControl"));
                            final String programTitle = channelRowCursor.getString(channelRowCursor.getColumnIndex("programName"));
                            BusProvider.postDefault(new RequestStartPlayerAndUpdateNavigation(parentControl, channelId, channelUrl, programTitle));
                        }
                    }
                });
            } else {
                categorizedTv.setAdapter(null, -1, -1);
                categorizedTv.setEmptyText(R.string.categoryHasNotChannels);
                removeUpdateHandlers(categorizedTv);
            }
        }
    }

    private AndroidGridViewAdapter makeChannelsListAdapter() {
        // Only the exact values ASC and DESC add an ORDER BY clause, so no other preference text
        // reaches the SQL; for example DESC gives " ORDER BY channelName DESC", while an empty or
        // unknown value leaves the query unordered.
        String orderBy = "";
        SharedPreferences sharedPreferences = AppVariables.getAppSharedPreferences(application);
        String order = sharedPreferences.getString(application.getString(R.string.preferenceKeyChannelsNameSortType), "");
        if (order.equals("ASC") || order.equals("DESC")) {
            orderBy = " ORDER BY channelName " + order;
        }
        // The query has no category filter: it takes every row of programCategoryChannelList whose
        // isHidden is not 1, so the grid shows whatever channel rows that table holds.
        final String channelsOnCategorySelectQuery = "SELECT _id "
                + "FROM programCategoryChannelList"
                + " WHERE isHidden != 1 " + orderBy;

        // Follows the categories source: row ids come from the query above and each row is fetched
        // by _id; when DBHelper is missing, getRowIds returns an empty _id-only cursor and
        // getRowById returns null until a helper is found.
        FasterBaseAdapter.FasterAdapterDataSource channelsAdapterDataSource = new FasterBaseAdapter.FasterAdapterDataSource() {

            private DBHelper dbHelper;

            @Override
            public Cursor getRowIds() {
                Cursor rowIdsCursor;
                dbHelper = DBHelper.getInstance();
                if (dbHelper != null) {
                    rowIdsCursor = dbHelper.rawQuery(channelsOnCategorySelectQuery, new String[]{});
                } else {
                    dbHelper = DBHelper.getInstance();
                    rowIdsCursor = new MatrixCursor(new String[]{"_id"});
                }
                return rowIdsCursor;
            }

            @Override
            public Cursor getRowById(long id) {
                Cursor channelsCursor = null;
                if (dbHelper != null) {
                    channelsCursor = dbHelper.rawQuery(
                            "SELECT * FROM programCategoryChannelList"
                                    + " WHERE _id = ?",
                            new String[]{Long.toString(id)});
                } else {
                    dbHelper = DBHelper.getInstance();

                }
                return channelsCursor;
            }
        };
        return new AndroidGridViewAdapter(application, channelsAdapterDataSource,
                AppVariables.isSettingsChannelsIconsCacheEnabled()
        );
    }


    /**
     * Posts a channel load request for the stored category when its message arrives. The Context
     * is held only through a WeakReference, and if it is gone the request is still sent with the
     * progress flag false.
     */
    private static final class UpdateCategorizedChannelsListHandler extends Handler {
        private final WeakReference<Context> adapterWeakReference;
        private final int categoryId;

        UpdateCategorizedChannelsListHandler(Context context, int categoryId) {
            this.categoryId = categoryId;
            this.adapterWeakReference = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            Context context = adapterWeakReference.get();
            Logger.debugCapture("categorized sender fire done", Logger.ErrorLevel.DEBUG);
            boolean showUpdateProgress = false;
            if (context != null) {
                SharedPreferences sharedPreferences = AppVariables.getAppSharedPreferences(context);
                if (sharedPreferences != null) {
                    // The progress flag follows the auto-update notification preference,
                    // defaulting to false when the key is absent.
                    showUpdateProgress = sharedPreferences.getBoolean(
                            context.getString(R.string.preferenceKeyDisplayChannelsAutoUpdateNotification), false);
                }
            }
            BusProvider.postDefault(new RequestLoadCategorizedTvChannelCategoryEvent(categoryId, showUpdateProgress));
        }
    }

    private void regUpdateHandlers(@NonNull ProgramCategoriesViewFragment categorizedTvTab, int selectedCategoryId) {
        // Existing updates are cancelled first, so displaying a list again never leaves two reload
        // messages pending.
        removeUpdateHandlers(categorizedTvTab);
        categorizedTvTab.startProgramTimeProgressUpdate();
        startUpdateChannelsListHandler(selectedCategoryId);
    }

    private void removeUpdateHandlers(@Nullable ProgramCategoriesViewFragment categorizedTvTab) {
        if (categorizedTvTab != null) {
            categorizedTvTab.stopProgramTimeProgressUpdate();
        }
        removeUpdateChannelsListHandler();
    }

    private void startUpdateChannelsListHandler(int selectedCategoryId) {
        removeUpdateChannelsListHandler();
        long videoStopTime = getNearestProgramEndTimestamp();
        // When no end time is found (-1), no reload is scheduled at all.
        if (videoStopTime != -1) {
            channelsListCallRequestUpdateHandler = new UpdateCategorizedChannelsListHandler(application, selectedCategoryId);
            // Reload the list shortly after the nearest program ends, but never sooner than 20 seconds
            long sendTime = videoStopTime * 1000 - System.currentTimeMillis() + 10000;
            // programEndTime is read as seconds and the delay is in milliseconds, with 10 s added
            // after the end. For example, a program ending 60 s from now gives 60000 + 10000 =
            // 70000 ms; one that ended 30 s ago gives -20000, which is raised to 20000.
            if (sendTime < 20000) {
                sendTime = 20000;
            }
            Logger.debugCapture("categorized sender reg", Logger.ErrorLevel.DEBUG);
            channelsListCallRequestUpdateHandler.sendMessageDelayed(channelsListCallRequestUpdateHandler.obtainMessage(), sendTime);
        }
    }

    /**
     * Returns the smallest programEndTime above 100 in the channel table, or -1 when DBHelper is
     * missing, the cursor is null or no row matches. That smallest value may already lie in the
     * past, which the caller's 20-second minimum covers.
     */
    private long getNearestProgramEndTimestamp() {
        long endTime = -1;
        DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper != null) {
            Cursor programTimeCursor = dbHelper.rawQuery(
                    "SELECT programEndTime"
                            + " FROM programCategoryChannelList"
                            + " WHERE programEndTime > 100"
                            + " ORDER BY programEndTime ASC "
                            + " LIMIT 1 ",
                    new String[]{});
            if (programTimeCursor != null) {
                programTimeCursor.moveToFirst();
                if (!programTimeCursor.isAfterLast()) {
                    endTime = programTimeCursor.getLong(
                            programTimeCursor.getColumnIndex("programEndTime"));
                }
                programTimeCursor.close();
            }
        }
        return endTime;
    }

    private void removeUpdateChannelsListHandler() {
        // removeCallbacksAndMessages(null) drops every pending message of this handler; the field
        // itself is kept until the next reload replaces it.
        if (channelsListCallRequestUpdateHandler != null) {
            channelsListCallRequestUpdateHandler.removeCallbacksAndMessages(null);
        }
    }

}
