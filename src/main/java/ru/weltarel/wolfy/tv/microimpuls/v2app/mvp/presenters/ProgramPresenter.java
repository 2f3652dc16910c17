/*
 * Presents a TV program guide for one channel and one day: it fills the categories and channels
 * spinners from the local database, shows the cached program list for the selected channel and
 * date, and starts a background load when nothing is cached. Control enters through the bus
 * events, initView and the fragment's click and selection handlers, and every path ends in
 * displayCachedProgramOrStartLoad, which shows cached rows or hands off to
 * loadProgramsListInBackground, whose callback calls setProgramData. The selected channel id lives
 * in the program model, and the selected day lives in the static calendar, which every instance of
 * this class shares. commonModel must be set before initView or any channels event runs, because
 * checkChannelsLoadedAndUpdateViews reads it without a null check.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters;

import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import im.micro.dimm.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.PlayAction;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.CategoriesSpinnerAdapter;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.ChannelsSpinnerAdapter;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.ProgramsListAdapter;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsAndCategoriesListStateSetsActiveEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestProgramShowStickyEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.fragments.ProgramFragment;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments.IProgramsListLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.ProgramListLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleTvProgram;

/**
 * Logic class for {@link ProgramFragment}
 */

public class ProgramPresenter extends BasePresenter<ServiceModuleTvProgram, ProgramFragment> implements ServiceModuleTvProgram.Callback {


    private Application application;

    /**
     * Holds the most recently started loader so that starting a new load can cancel it, leaving
     * only the latest request to report back.
     */
    private ProgramListLoader programsListLoader;

    /**
     * Static, so one instance is shared by every presenter. Day navigation, saved state and the
     * date queries all read or move it.
     */
    @Deprecated
    private static Calendar calendar = Calendar.getInstance ( TimeZone.getDefault () );

    /**
     * Bundle key for the shown day's time in milliseconds.
     */
    private static final String PROGRAM_DATE_TIME_IN_MILLIS = "programDateTimeInMillis";
    private static final String CHANNEL_ID = "channelId";

    private ServiceModuleCommon commonModel;

    public ProgramPresenter(Application application) {
        this.application = application;
    }

    /**
     * The channel spinners are filled only if the common module already reports ACTIVE. Otherwise
     * onChannelsDatabaseLoadedEvent fills them later. The date label is set in either case.
     */
    @Override
    protected void initView() {
        checkChannelsLoadedAndUpdateViews ();

        ProgramFragment view = view ();
        if (view != null) {
            setDateTextFromCalendar ( view );
        }
    }

    /**
     * A sticky event can be posted before this presenter registers. It selects the channel, is
     * removed so it is not delivered again on the next registration, and resets the shown day to
     * now.
     */
    @SuppressWarnings("unused")
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(RequestProgramShowStickyEvent event) {
        if (model != null) model.setCurrentChannelId(event.getChannelId());
        BusProvider.removeStickyEvent(event);
        resetProgramDataTime();
        if (view () != null) checkChannelsLoadedAndUpdateViews ();
    }

    /**
     * Fires when the channels and categories lists become active, which covers the case where
     * initView ran too early to fill the spinners.
     */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChannelsDatabaseLoadedEvent(OnChannelsAndCategoriesListStateSetsActiveEvent event) {
        if (view () != null) checkChannelsLoadedAndUpdateViews ();
    }

    /*************** UI logic ***********************/

    public void onDateTextClick() {
        onResetCurrentCalendar ();
    }

    /**
     * Stores the shown day and, when a model is bound, the current channel id.
     */
    public void saveState(Bundle outState) {
        outState.putLong ( PROGRAM_DATE_TIME_IN_MILLIS, calendar.getTimeInMillis () );
        if (model != null) outState.putInt ( CHANNEL_ID, model.getCurrentChannelId () );
    }

    /**
     * Only the shown day is restored from the bundle. With a null bundle the shared calendar keeps
     * its current value.
     */
    public void setSavedStateBundle(@Nullable Bundle savedStateBundle) {
        if (savedStateBundle != null){
            calendar.setTimeInMillis ( savedStateBundle.getLong ( PROGRAM_DATE_TIME_IN_MILLIS ) );
        }
    }

    /**
     * Moves the shown day back one day, then reloads the list for the current channel.
     */
    public void onPrevDayButtonClick() {
        shiftProgramForFewDays ( -1 );
    }

    public void onNextDayButtonClick() {
        shiftProgramForFewDays ( 1 );
    }

    public void setCommonModel(ServiceModuleCommon commonModel) { this.commonModel = commonModel; }


    /************************** Business logic "model" logic ************************************/

    /** Plays the clicked program (or the channel stream if the program has no url)
     * after the parent control check */
    public void onProgramListItemClick(AdapterView<?> parent, int position) {
        if (parent.getItemAtPosition ( position ) instanceof Cursor) {
            Cursor programCursor = (Cursor) parent.getItemAtPosition ( position );
            String UrlToCompare = "";
            String programTitle = "";
            long programBeginTime = -1, programEndTime = -1, programId = -1;
            int channelId = -1;
            try {
                UrlToCompare = programCursor.getString ( programCursor.getColumnIndex ( "url" ) );
                programTitle = programCursor.getString ( programCursor.getColumnIndex ( "programName" ) );

                int hasRecord = programCursor.getInt ( programCursor.getColumnIndex ( "hasRecord" ) );
                if (hasRecord > 0) {
                    programBeginTime = programCursor.getLong ( programCursor.getColumnIndex ( "programBeginTime" ) );
                    programEndTime = programCursor.getLong ( programCursor.getColumnIndex ( "programEndTime" ) );
                    programId = programCursor.getInt ( programCursor.getColumnIndex ( "telecastId" ) );
                }
            }
            catch (Exception e) {
                e.printStackTrace ();
                Logger.debugCapture ( "OnClickException: " + e.getMessage (), Logger.ErrorLevel.FATAL );
            }
            if (model != null) channelId = model.getCurrentChannelId ();
            // An empty program url means the program has no own stream, so the channel's url is
            // read from its row instead. This lookup only happens when a channel id is known.
            if (UrlToCompare.equals ( "" )) {
                DBHelper dbHelper = DBHelper.getInstance ();
                if (dbHelper != null && -1 != channelId) {
                    Cursor channelRowCursor = dbHelper.getChannelRowCursorByChannelId ( channelId );
                    if (channelRowCursor != null && channelRowCursor.getCount () > 0) {
                        channelRowCursor.moveToFirst ();
                        UrlToCompare = channelRowCursor.getString ( channelRowCursor.getColumnIndex ( "url" ) );
                    }
                    // The cursor is closed even when it has no rows.
                    if (channelRowCursor != null) channelRowCursor.close ();
                }
            }
            // The parent-control mode and the program times are passed to PlayAction, which
            // decides whether playback may start.
            int parentControlMode = getParentControlMode ( channelId );
            ProgramFragment view = view ();
            if (view != null) {
                new PlayAction ( view.getActivity (), parentControlMode, channelId, UrlToCompare, programTitle ).checkParentControlAndPlay ( programId, programBeginTime, programEndTime, true );
            }
        }
    }

    /**
     * Maps the spinner position to a category id, or -1 when there is no database helper, and
     * refills the channels spinner for that category.
     */
    public void onCategoriesListItemSelected(int position) {

        DBHelper dbHelper = DBHelper.getInstance ();
        int categoryId = -1;
        if (dbHelper != null) categoryId = dbHelper.getCategoryIdByPosition ( position );

        ChannelsSpinnerAdapter channelsSpinnerAdapter = createChannelsSpinnerAdapter ( categoryId );
        final ProgramFragment view = view ();
        if (view != null) displayChannelsList ( view, channelsSpinnerAdapter, -1 );

    }

    /**
     * Reads channelId from the first row of the given cursor, not from the cursor's current
     * position.
     */
    public void onChannelsListItemSelected(@NonNull Cursor selectedChannelCursor) {
        selectedChannelCursor.moveToFirst ();
        int channelId = selectedChannelCursor.getInt ( selectedChannelCursor.getColumnIndex ( "channelId" ) );
        displayCachedProgramOrStartLoad ( channelId );
    }

    /** Load new calendar with reset java calendar */
    private void onResetCurrentCalendar() {
        resetProgramDataTime ();
        if (model != null) displayCachedProgramOrStartLoad ( model.getCurrentChannelId () );
    }


    /** Loading old or next day from java calendar */
    private void shiftProgramForFewDays(int daysCount) {
        // Adding to DAY_OF_YEAR also carries into the month and year, so stepping back from the
        // first day of a month lands on the last day of the previous month.
        calendar.add ( Calendar.DAY_OF_YEAR, daysCount );
        if (model != null) displayCachedProgramOrStartLoad ( model.getCurrentChannelId () );
    }

    /**
     * Replaces the shared calendar with a new one set to the current time in the default zone.
     */
    private void resetProgramDataTime() {
        calendar = Calendar.getInstance ( TimeZone.getDefault () );
    }

    private void checkChannelsLoadedAndUpdateViews() {
        if (commonModel.getChannelsAndCategoriesStatus () == ServiceModuleCommon.State.ACTIVE) {
            updateView ();
        }
    }



    /*************************** View logic ************************/

    private void setDateTextFromCalendar(@NonNull ProgramFragment view) {
        SimpleDateFormat formatter = new SimpleDateFormat ( "EEEEEEE, dd MMMM" );
        formatter.setTimeZone ( calendar.getTimeZone () );
        String dateText = formatter.format ( calendar.getTimeInMillis () );
        dateText = dateText.substring ( 0, 1 ).toUpperCase () + dateText.substring ( 1 ); // first letter capitalize
        view.setDateText ( dateText );
    }

    /**
     * With no database helper, both callbacks return an empty cursor with one "_id" column, so the
     * spinner shows no rows.
     */
    private CategoriesSpinnerAdapter createCategoriesSpinnerAdapter() {

        FasterBaseAdapter.FasterAdapterDataSource categoriesAdapterDataSource = new FasterBaseAdapter.FasterAdapterDataSource () {

            @Override
            public Cursor getRowIds() {
                DBHelper dbHelper = DBHelper.getInstance ();
                return dbHelper != null ? dbHelper.getCategoryRowIdsCursor () : new MatrixCursor ( new String[]{"_id"} );
            }

            @Override
            public Cursor getRowById(long rowId) {
                DBHelper dbHelper = DBHelper.getInstance ();
                return dbHelper != null ? dbHelper.getCategoryRowCursorById ( rowId ) : new MatrixCursor ( new String[]{"_id"} );
            }
        };
        return new CategoriesSpinnerAdapter ( application, categoriesAdapterDataSource );
    }

    /**
     * The nested query finds the channel's categoryId and then that category's "id" row in the
     * categories table. It returns 0 when there is no helper, no cursor or no matching row.
     */
    private int getCategoriesSpinnerRowId(int channelId) {
        // row id in the categories table of the given channel's category
        String selectCategoryIdOfChannelString = " SELECT "
                + "categoryId"
                + " FROM " + "channels"
                + " WHERE " + "channelId" + " = ? LIMIT 1 ";

        String selectRowIdInCategoryTableOfChannelCategoryQuery =
                "SELECT "
                        + "id"
                        + " FROM " + "categories"
                        + " WHERE " + "categoryId" + " = ("
                        + selectCategoryIdOfChannelString
                        + ")";

        int categoryRowID = 0;
        DBHelper dbHelper = DBHelper.getInstance ();
        if (dbHelper != null) {
            Cursor cursor = dbHelper.rawQuery ( selectRowIdInCategoryTableOfChannelCategoryQuery, new String[]{Integer.toString ( channelId )} );
            if (cursor != null) {
                cursor.moveToFirst ();
                if (cursor.getCount () > 0) {
                    categoryRowID = cursor.getInt ( cursor.getColumnIndex ( "id" ) );
                }
                cursor.close ();
            }
        }
        return categoryRowID;
    }

    /**
     * Rebuilds both spinners for the current channel, or for the first channel when none is
     * selected, and then shows that channel's program.
     */
    private void updateView() {
        ProgramFragment view = view ();
        if (view != null) {

            int channelId = -1;
            if (model != null) {
                channelId = model.getCurrentChannelId ();
            }
            int categoryPositionInDisplayingList = 0;
            DBHelper dbHelper = DBHelper.getInstance ();
            int categoryId = -1;

            if (channelId != -1) {
                // Assumes the "id" values in categories run from 1 in display order. For example,
                // row id 3 gives spinner position 2, and a missing row (0) gives -1.
                categoryPositionInDisplayingList = getCategoriesSpinnerRowId ( channelId ) - 1;
                if (dbHelper != null)
                    categoryId = dbHelper.getCategoryIdByChannelId ( channelId );
            }

            final CategoriesSpinnerAdapter categoriesSpinnerAdapter = createCategoriesSpinnerAdapter ();
            view.setCategoriesSpinnerData ( categoriesSpinnerAdapter, categoryPositionInDisplayingList );

            final ChannelsSpinnerAdapter channelsSpinnerAdapter = createChannelsSpinnerAdapter ( categoryId );

            int currentChannelPositionInDisplayingList = 0;
            // With no channel selected, the first row of the adapter supplies the channel id. When
            // the adapter is empty, the id stays -1 and no program is loaded.
            if (channelId == -1) {
                if (channelsSpinnerAdapter.getCount () > 0) {
                    // get first channelId
                    Cursor itemAtPosition = (Cursor) channelsSpinnerAdapter.getItem ( 0 );
                    itemAtPosition.moveToFirst ();
                    channelId = itemAtPosition.getInt ( itemAtPosition.getColumnIndex ( "channelId" ) );
                    itemAtPosition.close ();
                }
            }
            else if (dbHelper != null) {
                // selection query ordered by asc or desc
                Cursor cursor = dbHelper.rawQuery ( getChannelsListFillQuery ( categoryId ), null );
                if (cursor != null) {
                    cursor.moveToFirst ();
                    if (cursor.getCount () > 0) {
                        while (!cursor.isAfterLast ()) {
                            if (cursor.getInt ( cursor.getColumnIndex ( "channelId" ) ) == channelId)
                                break;
                            else {
                                cursor.moveToNext ();
                                currentChannelPositionInDisplayingList++;
                            }
                        }
                    }
                    cursor.close ();
                }
            }

            displayChannelsList ( view, channelsSpinnerAdapter, currentChannelPositionInDisplayingList );
            if (channelId != -1) displayCachedProgramOrStartLoad ( channelId );
        }
    }

    /**
     * An empty adapter is swapped for an empty ArrayAdapter after the empty-category text and
     * warning are shown, so the spinner is still given an adapter.
     */
    private void displayChannelsList(@NonNull ProgramFragment view, SpinnerAdapter channelsSpinnerAdapter, int currentChannelPositionInDisplayingList) {
        if (channelsSpinnerAdapter.getCount () <= 0) {
            String categoryEmptyString = application.getString ( R.string.categoryIsEmpty );
            view.setOneRowWithTextListView ( categoryEmptyString );
            view.showCategoryEmptyWarning ();
            channelsSpinnerAdapter = new ArrayAdapter<> ( application, android.R.layout.simple_list_item_1, new String[0] );

        }
        view.setChannelsSpinnerData ( channelsSpinnerAdapter, currentChannelPositionInDisplayingList );
    }

    /**
     * For example, category 3 with the "ASC" sort preference builds "SELECT _id , channelId FROM
     * channels WHERE categoryId = 3 ORDER BY channelName ASC". A category of -1 drops the WHERE
     * clause and lists every channel.
     */
    private String getChannelsListFillQuery(int channelCategoryId) {

        String ordering = getChannelsOrderingSubstring ();
        String channelsSelectQuery = "SELECT "
                + "_id" + " , "
                + "channelId"
                + " FROM "
                + "channels";
        if (channelCategoryId != -1) {
            channelsSelectQuery = channelsSelectQuery + " WHERE "
                    + "categoryId" + " = " + String.valueOf ( channelCategoryId );
        }
        channelsSelectQuery = channelsSelectQuery + ordering;
        return channelsSelectQuery;
    }

    /**
     * Only the exact values "ASC" and "DESC" add an ORDER BY clause. A missing or other value
     * leaves the database's default order.
     */
    private String getChannelsOrderingSubstring() {

        String ordering = "";
        SharedPreferences prefs = AppVariables.getAppSharedPreferences ( application );
        String sortType = prefs.getString ( application.getString ( R.string.preferenceKeyChannelsNameSortType ), "" );
        if (sortType.equals ( "ASC" ) || sortType.equals ( "DESC" )) {
            ordering = " ORDER BY " + "channelName" + " " + sortType;
        }
        return ordering;
    }

    /**
     * The query is built once, when the adapter is created, so a later change to the sort
     * preference is picked up only by a new adapter.
     */
    private ChannelsSpinnerAdapter createChannelsSpinnerAdapter(int channelCategoryId) {

        final String channelsListFillQuery = getChannelsListFillQuery ( channelCategoryId );

        FasterBaseAdapter.FasterAdapterDataSource channelsSpinnerDataSource = new FasterBaseAdapter.FasterAdapterDataSource () {
            // Set by getRowIds and then reused by getRowById. Until getRowIds has run, getRowById
            // returns an empty one-column cursor.
            DBHelper dbHelper;

            @Override
            public Cursor getRowIds() {
                dbHelper = DBHelper.getInstance ();
                return dbHelper != null ? dbHelper.rawQuery ( channelsListFillQuery, new String[]{} ) : (dbHelper = DBHelper.getInstance ()) != null ? new MatrixCursor ( new String[]{"_id"} ) : new MatrixCursor ( new String[]{"_id"} );
            }

            @Override
            public Cursor getRowById(long rowId) {
                return dbHelper != null ? dbHelper.rawQuery ( "SELECT * FROM " + "channels" + " WHERE " + "_id" + " = ?", new String[]{Long.toString ( rowId )} ) : (dbHelper = DBHelper.getInstance ()) != null ? new MatrixCursor ( new String[]{"_id"} ) : new MatrixCursor ( new String[]{"_id"} );
            }
        };
        return new ChannelsSpinnerAdapter ( application, channelsSpinnerDataSource, AppVariables.isSettingsChannelsIconsCacheEnabled () );
    }

    /**
     * A negative id only shows a toast. Otherwise the model is switched to this channel, and the
     * list for the channel and the shown day is either shown from the cache or loaded.
     */
    private void displayCachedProgramOrStartLoad(int channelId) {
        if (channelId < 0) Toast.makeText ( application, R.string.cantLoadProgram_noChannelId, Toast.LENGTH_SHORT ).show ();
        else {
            if (model != null) {
                if (model.getCurrentChannelId () != channelId)
                    model.setCurrentChannelId ( channelId );
            }
            DBHelper dbHelper = DBHelper.getInstance ();
            String dateText = getDateTextByCurrentCalendarData ();
            if (dbHelper != null) {
                Cursor programListCursor = dbHelper.getProgramList ( channelId, dateText );
                if (programListCursor == null || programListCursor.getCount () <= 0) {
                    // Nothing is cached for this day, so a load starts and its callback shows the
                    // result.
                    loadProgramsListInBackground ( channelId, dateText, true );
                }
                else {
                    // show cached programs and reload them in background if they are for today
                    reloadProgramListInBackgroundIfTodayProgram ( channelId, dateText );
                    int count = programListCursor.getCount ();
                    setProgramData ( count, channelId, dateText );
                }
                // The cursor is used here only for its count, so it is closed and the adapter
                // later queries its own rows.
                if (programListCursor != null) programListCursor.close ();
            }
        }
    }

    /**
     * Compares only the day-of-month field of the shown day with that of the current time. When
     * they match, it refreshes without a display callback.
     */
    private void reloadProgramListInBackgroundIfTodayProgram(int channelId, String dateText) {
        if (calendar.get ( Calendar.DAY_OF_MONTH ) == Calendar.getInstance ( TimeZone.getDefault () ).get ( Calendar.DAY_OF_MONTH ))
            loadProgramsListInBackground ( channelId, dateText, false );
    }

    /**
     * An id of -1 is logged and nothing loads. Any earlier loader is cancelled first.
     */
    private void loadProgramsListInBackground(final int channelId, final String dateText, final boolean displayProgramAfterLoading) {

        if (channelId == -1) Logger.debugCapture ( "Trying to load uninitialised channel", Logger.ErrorLevel.FATAL );
        else {
            String url = AppVariables.getProgramsListUrl ();
            if (this.programsListLoader != null) this.programsListLoader.cancelLoading ();

            IProgramsListLoader programsListLoader = null;
            // A background refresh passes a null callback, so its result is only stored and the
            // visible list is left as it is.
            if (displayProgramAfterLoading) {
                programsListLoader = new IProgramsListLoader () {
                    @Override
                    public void onProgramsListLoaded(Integer programListItemsCount) {
                        // A null count opens a connection-error dialog whose button retries
                        // through displayCachedProgramOrStartLoad. A negative count only shows the
                        // error row. Zero or more goes to setProgramData.
                        if (programListItemsCount == null) {
                            final ProgramFragment view = view ();
                            if (view != null) {
                                view.setOneRowWithTextListView ( application.getString ( R.string.unableToLoadChannelProgram ) );
                                view.showConnectionErrorDialog ( new DialogInterface.OnClickListener () {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        displayCachedProgramOrStartLoad ( channelId );
                                    }
                                } );
                            }
                        }
                        else if (programListItemsCount < 0) {
                            ProgramFragment view = view ();
                            if (view != null) view.setOneRowWithTextListView ( application.getString ( R.string.unableToLoadChannelProgram ) );
                        }
                        else setProgramData ( programListItemsCount, channelId, dateText );
                    }
                };
            }

            this.programsListLoader = new ProgramListLoader ( application, programsListLoader );
            ExecutorService appExecutor = AppVariables.getAppExecutor ();
            // The loader receives the url, the channel id as text and the date text, in that
            // order, and runs on the shared app executor.
            this.programsListLoader.executeOnExecutor ( appExecutor, url, String.valueOf ( channelId ), dateText );
            ProgramFragment view = view ();

            if (view != null) view.setOneRowWithTextListView ( application.getString ( R.string.listLoadingMessage ) );
        }
    }

    /**
     * A count of zero or less shows the no-program row. Otherwise an adapter is built that queries
     * the database itself. The date label is refreshed in both cases.
     */
    private void setProgramData(int programListItemsCount, int channelId, String dateText) {
        ProgramFragment view = view ();
        if (view != null) {

            if (programListItemsCount <= 0)
                view.setOneRowWithTextListView ( application.getString ( R.string.channelHasNoProgram ) );
            else {
                FasterBaseAdapter.FasterAdapterDataSource programsListAdapterDataSource = createProgramsListViewDataSource ( channelId, dateText );
                ProgramsListAdapter programsListAdapter = new ProgramsListAdapter ( application, programsListAdapterDataSource );
                view.setProgramListData ( programsListAdapter );
            }

            setDateTextFromCalendar ( view );
        }
    }

    /**
     * This "dd.MM.yyyy" text, in the calendar's zone, is the key both for the cached program query
     * and for the loader request, so the two must use the same format.
     */
    private String getDateTextByCurrentCalendarData() {
        SimpleDateFormat formatter = new SimpleDateFormat ( "dd.MM.yyyy" );
        formatter.setTimeZone ( calendar.getTimeZone () );
        return formatter.format ( calendar.getTimeInMillis () );
    }

    /**
     * Falls back to mode 1 when there is no database helper.
     */
    private int getParentControlMode(int channelID) {
        int parentControlMode;
        DBHelper dbHelper = DBHelper.getInstance ();
        parentControlMode = dbHelper != null ? dbHelper.getParentControl ( channelID ) : 1;
        return parentControlMode;
    }

    /**
     * Each getRowIds call queries the programs again for the captured channel and date. getRowById
     * always returns an empty one-column cursor.
     */
    private FasterBaseAdapter.FasterAdapterDataSource createProgramsListViewDataSource(final int channelId, final String textByCurrentCalendarData) {

        return new FasterBaseAdapter.FasterAdapterDataSource () {
            @Override
            public Cursor getRowIds() {
                DBHelper dbHelper = DBHelper.getInstance ();
                return dbHelper != null ? dbHelper.getProgramList ( channelId, textByCurrentCalendarData ) : new MatrixCursor ( new String[]{"_id"} );
            }

            @Override
            public Cursor getRowById(long rowId) {
                return new MatrixCursor ( new String[]{"_id"} );
            }
        };
    }



}
