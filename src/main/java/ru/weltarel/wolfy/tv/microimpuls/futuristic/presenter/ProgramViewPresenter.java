/*
 * Shows the program guide for the selected channel in a ProgramFragment. Sticky show requests,
 * channel-list activation events and setChannelId all lead to checkChannelsLoadedAndUpdateViews,
 * which does nothing until the common module reports channels ACTIVE. It then reads today's
 * programs from DBHelper by a dd.MM.yyyy date key, or starts a ProgramListLoader. Once today's
 * list exists, it does the same for tomorrow, then builds a list adapter with date headers. While
 * a view is bound, a Handler loop posts a timeline event every 20 seconds that refreshes the view,
 * and a tap on a program row opens ProgramInfoActivity.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.AdapterView;
import android.widget.Toast;

import im.micro.dimm.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.ProgramInfoActivity;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters.FuturisticChannelProgramListAdapter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.ProgramFragment;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsAndCategoriesListStateSetsActiveEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestProgramShowStickyEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestUpdateTimelineProgressEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments.IProgramsListLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.ProgramListLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleTvProgram;

public class ProgramViewPresenter extends BasePresenter<ServiceModuleTvProgram, ProgramFragment> implements ServiceModuleTvProgram.Callback{

    /**
     * Anchor for "today": it supplies both the DB query date key and the Today header text. It is
     * static, so all instances share it, and it is re-read from the clock on each show request.
     */
    @Deprecated
    private static Calendar calendar = Calendar.getInstance(TimeZone.getDefault());



    /**
     * Sticky, so a show request posted before this presenter registers is still delivered once it
     * does. The view refreshes only if one is bound and channels are active.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Subscribe( sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(RequestProgramShowStickyEvent event){
        if(model != null) {
            model.setCurrentChannelId(event.getChannelId());
        }
        // Re-anchors the calendar before refreshing, so the date key is the current day rather
        // than the day of an earlier request.
        resetProgramDataTime();
        if (view() != null) {
            checkChannelsLoadedAndUpdateViews();
        }
    }

    /**
     * Retries the refresh that checkChannelsLoadedAndUpdateViews skipped while channels were not
     * yet active.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChannelsDatabaseLoadedEvent(OnChannelsAndCategoriesListStateSetsActiveEvent event){
        if (view() != null) {
            checkChannelsLoadedAndUpdateViews();
        }
    }

    private void resetProgramDataTime() {
        calendar = Calendar.getInstance(TimeZone.getDefault());
    }

    /**
     * Gate for every refresh path. If commonModel was never injected, or channels are not ACTIVE,
     * nothing loads.
     */
    private void checkChannelsLoadedAndUpdateViews() {
        if(commonModel != null && commonModel.getChannelsAndCategoriesStatus() == ServiceModuleCommon.State.ACTIVE){
            updateView();
        }
    }


    private void updateView() {
        int currentChannelId = -1;
        if (model != null) {
            currentChannelId = model.getCurrentChannelId();
        }
        // -1 stands for "no channel chosen", and is also the result when model is null.
        if(currentChannelId != -1) {
            displayCachedProgramOrStartLoad(currentChannelId);
        }
    }

    /**
     * If the cached list for today is non-empty, it goes straight to setProgramData. An empty or
     * null cursor starts a network load instead. The retry dialog also calls this method, and when
     * DBHelper is missing nothing happens.
     */
    private void displayCachedProgramOrStartLoad(final int channelId) {
        if( channelId < 0){
            Toast.makeText(application, R.string.cantLoadProgram_noChannelId, Toast.LENGTH_SHORT).show();
        }else {

            // The retry dialog passes the channel captured when its load began, so this points the
            // model back to that channel.
            if(model != null && model.getCurrentChannelId() != channelId){
                model.setCurrentChannelId(channelId);
            }
            DBHelper dbHelper = DBHelper.getInstance();
            String dateText = getDateTextByCurrentCalendarData();
            if (dbHelper != null) {
                Cursor programListCursor = dbHelper.getProgramList(channelId, dateText);

                if (programListCursor != null ) {
                    // The cursor is used only for its count and is closed below whenever it is
                    // non-null.
                    if(programListCursor.getCount() > 0){
                        int channelProgramListCount = programListCursor.getCount();
                        setProgramData(channelProgramListCount, channelId, dateText);
                    }else{
                        loadProgramsListInBackground(channelId, dateText);
                    }
                }else{
                    loadProgramsListInBackground(channelId, dateText);
                }
                if(programListCursor != null) {
                    programListCursor.close();
                }
            }
        }
    }

    /**
     * Callback contract: a null count means the load failed and shows an error row plus a retry
     * dialog. A negative count shows only the error row. Any other count goes to setProgramData,
     * which may chain a second load for tomorrow.
     */
    private void loadProgramsListInBackground(final int channelId, final String dateText) {
        if( channelId == -1){
            Logger.debugCapture("Trying to load uninitialised channel", Logger.ErrorLevel.FATAL);
        }else {
            final String url = AppVariables.getProgramsListUrl();

            // Asks the previous loader to stop before it is replaced, so only the newest request's
            // callback is meant to update the list.
            if(programsListLoader != null){
                programsListLoader.cancelLoading();
            }

            programsListLoader = new ProgramListLoader(application, new IProgramsListLoader() {
                @Override
                public void onProgramsListLoaded(Integer programListItemsCount) {
                    if(programListItemsCount == null) {
                        final ProgramFragment view = view();
                        if(view != null) {
                            view.setOneRowWithTextListView(application.getString(R.string.unableToLoadChannelProgram));
                            view.showConnectionErrorDialog(new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    displayCachedProgramOrStartLoad(channelId);
                                }
                            });
                        }
                    }else{
                        if(programListItemsCount < 0){
                            final ProgramFragment view = view();
                            if(view != null) {
                                view.setOneRowWithTextListView(application.getString(R.string.unableToLoadChannelProgram));
                            }
                        }else{
                            setProgramData(programListItemsCount, channelId, dateText);
                        }
                    }
                }
            });

            // Parameters are passed in the order url, channel id, date key. The loading row is set
            // after the load starts and is later replaced by the callback.
            programsListLoader.executeOnExecutor(AppVariables.getAppExecutor(), new String[]{url, String.valueOf(channelId), dateText});
            final ProgramFragment view = view();
            if(view != null) {
                view.setOneRowWithTextListView(application.getString(R.string.listLoadingMessage));
            }
        }

    }

    /**
     * Chooses a today-only or a today-plus-tomorrow list. todayDateText equals the next-day key
     * only when this call follows a tomorrow load. Tomorrow's key is computed from the current
     * clock, not from the static calendar.
     */
    private void setProgramData(int programListItemsCount, int channelId, String todayDateText) {
        final ProgramFragment view = view();
        String nextDayDateText = getNextDayDateText();
        if(view != null) {
            if (TextUtils.equals(todayDateText, nextDayDateText)) {
                /*
                the given list is the tomorrow program list
                 */
                if (programListItemsCount <= 0) {
                    // Tomorrow's load gave nothing, so only today's list is shown. The 0 count
                    // only sets the unused position of a Tomorrow header.
                    setProgramData(0, channelId, getDateTextByCurrentCalendarData(), nextDayDateText, false);
                } else {
                    DBHelper dbHelper = DBHelper.getInstance();
                    if (dbHelper != null) {
                        String todayText = getDateTextByCurrentCalendarData();
                        // The number of today's rows before midnight is the list position where
                        // the Tomorrow header goes.
                        int itemsCountBeforeMidnight = dbHelper.getProgramListTodayBeforeMidnightCount(channelId, todayText);
                        setProgramData(itemsCountBeforeMidnight, channelId, todayText, nextDayDateText, true);  /* Today program */
                    }
                }
            } else {
                /*
                the given list is the today program list
                 */
                if (programListItemsCount <= 0) {
                    // Today's list is empty, so tomorrow is not checked at all.
                    view.setOneRowWithTextListView(application.getString(R.string.channelHasNoProgram));
                } else {

                    DBHelper dbHelper = DBHelper.getInstance();
                    if (dbHelper != null) {
                        Cursor programListTomorrow = dbHelper.getProgramList(channelId, nextDayDateText);
                        // If tomorrow is already cached, a two-day list is built. Otherwise
                        // tomorrow is loaded, and that load's callback re-enters this method with
                        // tomorrow's key, taking the branch above.
                        if (programListTomorrow != null && programListTomorrow.getCount() > 0) {
                            String todayText = getDateTextByCurrentCalendarData();
                            int itemsCountBeforeMidnight = dbHelper.getProgramListTodayBeforeMidnightCount(channelId, todayText);
                            setProgramData(itemsCountBeforeMidnight, channelId, todayDateText, nextDayDateText, true);  /* Today program */

                        }else{
                            loadProgramsListInBackground(channelId, nextDayDateText); /* need to load Tomorrow program list*/
                        }
                        if(programListTomorrow != null) {
                            programListTomorrow.close();
                        }
                    }
                }
            }
        }
    }

    /**
     * Header positions are list indexes in a SparseArray: Today sits at 0 and Tomorrow at
     * programListItemsCount. For example, 12 rows before midnight put headers at 0 and 12. A new
     * adapter is built and handed to the view on every call.
     */
    private void setProgramData(int programListItemsCount, int channelId, String todayDateText, String nextDayDateText, boolean tomorrowProgramAvailable) {
        final ProgramFragment view = view();
        if(view != null) {
            SparseArray<String> headersAndPositions = new SparseArray<>();
            int currentCalendarDateHeaderIdx = 0;
            String headerText = application.getString(R.string.channelProgramLabelToday) + "  " + getCurrentDateFormattedText();
            headersAndPositions.append(currentCalendarDateHeaderIdx, headerText);

            currentCalendarDateHeaderIdx += programListItemsCount;
            FasterBaseAdapter.FasterAdapterDataSource programsListAdapterDataSource;
            if (tomorrowProgramAvailable) {
                headerText = application.getString(R.string.channelProgramLabelTomorrow) + "  " + getTomorrowDateFormattedText();
                headersAndPositions.append(currentCalendarDateHeaderIdx, headerText);
                programsListAdapterDataSource = createTwoDayProgramsListViewDataSource(channelId, todayDateText, nextDayDateText);
            } else {
                programsListAdapterDataSource = createProgramsListViewDataSource(channelId, todayDateText);
            }

            FuturisticChannelProgramListAdapter listAdapter = new FuturisticChannelProgramListAdapter(
                    application,
                    programsListAdapterDataSource,
                    headersAndPositions,
                    true);
            view.setProgramListData(listAdapter);
        }
    }


    /**
     * Rows for both days come from a single DB query for the two date keys. If DBHelper is
     * missing, an empty cursor with only an _id column stands in.
     */
    private FasterBaseAdapter.FasterAdapterDataSource createTwoDayProgramsListViewDataSource(final int channelId, final String textByCurrentCalendarData, final String dateTextTomorrow) {
        return new FasterBaseAdapter.FasterAdapterDataSource() {
            @Override
            public Cursor getRowIds(){
                DBHelper dbHelper = DBHelper.getInstance();
                // With no DBHelper an empty cursor stands in, so the adapter gets a cursor rather
                // than null.
                Cursor programList = dbHelper != null ?
                        dbHelper.getProgramListTodayAndTomorrowPrograms(channelId, textByCurrentCalendarData, dateTextTomorrow)
                        :new MatrixCursor(new String[]{"_id"});
                return programList;
            }

            @Override
            public Cursor getRowById(long id){
                Cursor row = new MatrixCursor(new String[]{"_id"});
                return row;
            }
        };
    }


    /**
     * Single-day source: the current and following programs for one date key, with the same
     * empty-cursor fallback as above.
     */
    private FasterBaseAdapter.FasterAdapterDataSource createProgramsListViewDataSource(final  int channelId, final String textByCurrentCalendarData) {
        return new FasterBaseAdapter.FasterAdapterDataSource() {
            @Override
            public Cursor getRowIds(){
                DBHelper dbHelper = DBHelper.getInstance();
                Cursor programList = dbHelper != null ? dbHelper.getProgramListCurrentAndNextPrograms(channelId, textByCurrentCalendarData)
                        :new MatrixCursor(new String[]{"_id"});
                return programList;
            }

            @Override
            public Cursor getRowById(long id){
                Cursor row = new MatrixCursor(new String[]{"_id"});
                return row;
            }
        };
    }


    /**
     * dd.MM.yyyy is the date key shared by DB queries and the loader. It is formatted in the
     * static calendar's time zone.
     */
    private String getDateTextByCurrentCalendarData() {
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        simpleDateFormat.setTimeZone(calendar.getTimeZone());
        String todayDateFormattedText = simpleDateFormat.format(calendar.getTimeInMillis());
        return todayDateFormattedText;
    }

    /**
     * Same key format for one day after the present moment.
     */
    private String getNextDayDateText() {
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
        Calendar nextDay = Calendar.getInstance();
        nextDay.add(Calendar.DAY_OF_MONTH, 1);
        simpleDateFormat.setTimeZone(nextDay.getTimeZone());
        String dateTextNext = simpleDateFormat.format(nextDay.getTimeInMillis());
        return dateTextNext;
    }

    /**
     * Weekday, day and month name in the default locale, with the first character upper-cased
     * because some locales give lower-case weekday names.
     */
    private String getCurrentDateFormattedText() {
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMMM");
        simpleDateFormat.setTimeZone(calendar.getTimeZone());
        String todayDateFormattedText = simpleDateFormat.format(calendar.getTimeInMillis());
        todayDateFormattedText = todayDateFormattedText.substring(0, 1).toUpperCase()+ todayDateFormattedText.substring(1);
        return todayDateFormattedText;
    }

    /**
     * Same format as the Today header, for one day after the present moment.
     */
    private String getTomorrowDateFormattedText() {
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMMM");
        Calendar nextDay = Calendar.getInstance();
        nextDay.add(Calendar.DAY_OF_MONTH, 1);
        simpleDateFormat.setTimeZone(nextDay.getTimeZone());
        String tomorrowDateFormattedText = simpleDateFormat.format(nextDay.getTimeInMillis());
        tomorrowDateFormattedText = tomorrowDateFormattedText.substring(0, 1).toUpperCase()+ tomorrowDateFormattedText.substring(1);
        return tomorrowDateFormattedText;
    }


    /**
     * Used for strings, toasts, intents and loaders, so it must outlive any bound view.
     */
    private Application application;
    @Nullable
    private ServiceModuleCommon commonModel;

    public ProgramViewPresenter(Application application) {
        this.application = application;
    }

    /**
     * Only Cursor items are handled. The column reads share one try block, so after a failed read,
     * that field and all later ones keep their defaults (-1 or empty).
     */
    public void onProgramListItemClick(AdapterView<?> l, int position) {
        if(l.getItemAtPosition(position) instanceof Cursor ) {
            Cursor programcursor = (Cursor) l.getItemAtPosition(position);
            String programName = "", programDesc = "", programpreviewUrl = "", programMeta = "", videoUrl = "";
            long telecastId = -1, id = -1, programBeginTime = -1, programEndTime = -1;
            int programHasRecord = -1;
            try {

                id = programcursor.getLong(programcursor.getColumnIndex("id"));
                videoUrl = programcursor.getString(programcursor.getColumnIndex("url"));
                programName = programcursor.getString(programcursor.getColumnIndex("programName"));
                programDesc = programcursor.getString(programcursor.getColumnIndex("programDescription"));
                programpreviewUrl = programcursor.getString(programcursor.getColumnIndex("programPreview"));
                programMeta = programcursor.getString(programcursor.getColumnIndex("programMeta"));
                programHasRecord = programcursor.getInt(programcursor.getColumnIndex("hasRecord"));
                programBeginTime = programcursor.getLong(programcursor.getColumnIndex("programBeginTime"));
                programEndTime = programcursor.getLong(programcursor.getColumnIndex("programEndTime"));
                // Read as int, then widened to long.
                telecastId = programcursor.getInt(programcursor.getColumnIndex("telecastId"));

            } catch (Exception e) {
                e.printStackTrace();
                Logger.debugCapture("OnClickException: " + e.getMessage(), Logger.ErrorLevel.FATAL);
            }

            int channelId = -1;
            if(model != null){
                channelId = model.getCurrentChannelId();
            }

            int parentControlID = getParentControlMode(channelId);
            // The date part is the static calendar's Today text, followed by the row's start and
            // end times.
            final String programTime = buildProgramTime(getCurrentDateFormattedText(), programBeginTime, programEndTime);

            final ProgramFragment view =view();
            if(view != null && model != null) {
                Intent intent = new Intent(application, ProgramInfoActivity.class);
                Bundle b = new Bundle();
                // The channel id is read from the model again, not from the local channelId.
                b.putInt("channelId", model.getCurrentChannelId());
                b.putString("desc", programDesc);
                b.putString("name", programName);
                b.putString("previewUrl", programpreviewUrl);
                b.putString("programTime", programTime);
                b.putLong("programRowId", id); // program row id in db
                b.putString("programMeta", programMeta);
                intent.putExtras(b);
                view.getActivity().startActivity(intent);
            }
        }
    }

    /**
     * Begin and end times are in seconds and are multiplied by 1000 for Date. For example, 3600
     * and 7200 in a UTC zone give "<date>  01:00 - 02:00". If either time is not positive, such as
     * the -1 default after a failed read, only the date is returned.
     */
    private String buildProgramTime(String todayDate, long programBeginTime, long programEndTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");

        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();

        simpleDateFormat.setTimeZone(tz);

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(todayDate);
        if(programBeginTime > 0 && programEndTime  > 0) {
            Date date = new Date(programBeginTime * 1000);
            stringBuilder.append("  ");
            stringBuilder.append(simpleDateFormat.format(date));
            date = new Date(programEndTime * 1000);
            stringBuilder.append(" - ");
            stringBuilder.append(simpleDateFormat.format(date));
        }

        return stringBuilder.toString();
    }

    /**
     * Returns the DB value for the channel, or 1 when DBHelper is missing.
     */
    private int getParentControlMode(int channelID) {
        int mode;

        DBHelper dbHelper = DBHelper.getInstance();

        if (dbHelper != null) {
            mode = dbHelper.getParentControl(channelID);
            return mode;
        }else{
            return 1;
        }
    }

    /**
     * Does nothing when model is null or the channel is unchanged. Unlike a show request, it does
     * not re-anchor the calendar.
     */
    public void setChannelId(int channelID) {
        if(model != null && model.getCurrentChannelId() != channelID) {
            model.setCurrentChannelId(channelID);
            checkChannelsLoadedAndUpdateViews();
        }
    }

    /**
     * Created in regUpdateProgressHandler, so it is bound to the looper of the thread that calls
     * initView.
     */
    @Nullable
    private Handler channelsListViewUpdateHandler = null;
    /**
     * Non-null only while the progress loop should keep running. Clearing it stops further
     * rescheduling.
     */
    @Nullable
    private Runnable lastProgressBarUpdateRunnable = null;
    private ProgramListLoader programsListLoader;

    /**
     * Clears any earlier loop, posts one event immediately, and schedules the next one 20 seconds
     * later. Each handled event reschedules the next, so the loop runs until
     * removeChannelsListViewUpdateHandler clears the runnable.
     */
    private void regUpdateProgressHandler() {
        removeChannelsListViewUpdateHandler();
        lastProgressBarUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                BusProvider.postDefault(new RequestUpdateTimelineProgressEvent());
            }
        };
        BusProvider.postDefault(new RequestUpdateTimelineProgressEvent());
        channelsListViewUpdateHandler = new Handler();
        int channelsProgressbarUpdatePeriodMilliseconds = 20 * 1000;
        postDelayedUpdateProgressBarEvent(channelsListViewUpdateHandler, channelsProgressbarUpdatePeriodMilliseconds);
    }


    private void postDelayedUpdateProgressBarEvent(@Nullable Handler channelsListViewUpdateHandler, int channelsProgressbarUpdatePeriodMilliseconds) {
        if ( channelsListViewUpdateHandler != null && lastProgressBarUpdateRunnable != null) {
            // Removing before posting keeps at most one pending post of the runnable. Any extra
            // event therefore restarts the 20-second wait rather than adding a second timer.
            channelsListViewUpdateHandler.removeCallbacks(lastProgressBarUpdateRunnable);
            channelsListViewUpdateHandler.postDelayed(lastProgressBarUpdateRunnable, channelsProgressbarUpdatePeriodMilliseconds);
        }
    }

    /**
     * Reached both from the immediate post and from the delayed runnable. After unbinding, the
     * null runnable turns rescheduling into a no-op.
     */
    @SuppressWarnings("UnusedDeclaration")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RequestUpdateTimelineProgressEvent event){
        // reschedule the next progress update and refresh the list
        int channelsProgressbarUpdatePeriodMilliseconds = 20 * 1000;
        postDelayedUpdateProgressBarEvent(channelsListViewUpdateHandler, channelsProgressbarUpdatePeriodMilliseconds);
        ProgramFragment view =  view();
        if(view != null) {
            view.updateContent();
        }
    }


    private void removeChannelsListViewUpdateHandler() {
        if ( channelsListViewUpdateHandler != null && lastProgressBarUpdateRunnable != null) {
            channelsListViewUpdateHandler.removeCallbacks(lastProgressBarUpdateRunnable);
            // Also drops any other pending message on this handler. Clearing the runnable is what
            // stops postDelayedUpdateProgressBarEvent from re-arming.
            channelsListViewUpdateHandler.removeCallbacksAndMessages(null);
            lastProgressBarUpdateRunnable = null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        removeChannelsListViewUpdateHandler();
        super.finalize();
    }


    @Override
    protected void initView() {
        checkChannelsLoadedAndUpdateViews();
        ProgramFragment view = view();
        if(view != null) {
            regUpdateProgressHandler();
        }
    }

    @Override
    protected void unbindView() {
        // Stops the loop before the base class unbinds the view.
        removeChannelsListViewUpdateHandler();
        super.unbindView();
    }

    public void setCommonModel(@Nullable ServiceModuleCommon commonModelServiceModule) {
        commonModel = commonModelServiceModule;
    }
}
