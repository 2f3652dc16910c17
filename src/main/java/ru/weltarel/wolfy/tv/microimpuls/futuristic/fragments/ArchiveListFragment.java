/*
 * Shows one channel's archived programs as a list grouped by day, newest day first. On view
 * creation it reads the channel id from the host activity's intent and asks DBHelper for the
 * channel's archive depth in days. From that depth it builds descending local-midnight day
 * boundaries. It then either starts ProgramListPeriodLoader, whose result arrives on the bus in
 * onEvent, or, when the same channel was loaded before and the stored programs have not run out,
 * builds the list straight from the database. Until then, and on each failure, the list holds a
 * single header line with a status message.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import im.micro.dimm.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.ListItem;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.RecyclerHeader;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.RecyclerItem;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters.ArchiveListAdapter;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.ProgramListPeriodLoaderEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.ProgramListPeriodLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

public class ArchiveListFragment extends Fragment {
    private RecyclerView recyclerView;
    /**
     * Static, so it survives recreation of the fragment; getExtrasData compares the new intent
     * value with it to tell a repeat visit of the same channel from a new one. -1 means unset.
     */
    private static int channelId = -1;
    private int maxDuration = -1;
    /**
     * True when the current channelId was already loaded by an earlier instance; set by
     * getExtrasData and by checkArchiveTable after the first load.
     */
    private boolean isDownloadArchive = false;
    /**
     * Day boundaries in epoch seconds, descending: index 0 is the local midnight that follows the
     * current UTC date, and each next entry is one day earlier. Length is maxDuration + 2. Stays
     * null when the archive depth is not positive.
     */
    private long[] archiveDate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_archive_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        recyclerView = (RecyclerView) getView().findViewById(R.id.recyclerView);
        // getExtrasData must run first because it sets channelId and isDownloadArchive, which the
        // duration lookup and checkArchiveTable read.
        if (getExtrasData()) {
            getMaxArchiveDuration();
            // Without archive dates an error message is already shown
            if (archiveDate != null) {
                setRecyclerViewAdapter(getString(R.string.listLoadingMessage));
                checkArchiveTable();
            }
        }
    }

    @Override
    public void onDestroyView() {
        // The loader's result is not wanted once the list has gone.
        BusProvider.unregister(this);
        super.onDestroyView();
    }

    // Run archive loader and register on the bus to receive its result
    private void checkArchiveTable() {
        // A new channel always goes to the loader; a repeated one reuses the database rows unless
        // isValidList says they have expired. Registration follows execute, and the loader's
        // result comes back through onEvent.
        if (!isDownloadArchive) {
            runLoader();
            BusProvider.register(this);
            isDownloadArchive = true;
        } else {
            if (!isValidList()) {
                runLoader();
                BusProvider.register(this);
            } else {
                createViewAdapter();
            }
        }
    }

    /**
     * Compares the end time, in seconds, of the last stored program with now: an end at 1000 and
     * now at 1200 makes the list stale. With no DBHelper the list counts as valid.
     */
    private boolean isValidList() {
        boolean validList = true; // The list is up to date
        DBHelper instance = DBHelper.getInstance();

        if (instance != null) {
            Long endTimeProgram = instance.getEndTimeLastProgram();
            Long currentTime = System.currentTimeMillis() / 1000;

            if (currentTime > endTimeProgram) {
                validList = false; // The cached list is outdated
            }
        }
        return validList;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ProgramListPeriodLoaderEvent event) {
        // A null or zero code means success; any other code replaces the list with the connection
        // error line.
        Integer errorCode = event.getErrorCode();
        if (errorCode != null && (errorCode != 0)) {
            setRecyclerViewAdapter(getString(R.string.connectionEstablishingError));
        } else {
            createViewAdapter();
        }
    }

    private void createViewAdapter() {
        LinearLayoutManager layManager = new LinearLayoutManager(getContext());
        ArchiveListAdapter adapter = new ArchiveListAdapter(getList(), channelId, getContext());
        recyclerView.setLayoutManager(layManager);
        recyclerView.setAdapter(adapter);
    }

    private void runLoader() {
        final String url = AppVariables.getProgramsListUrl();
        // archiveDate is descending, so timeFrom is the newest boundary and timeTo the oldest.
        // Both go to the constructor in that order, and to execute as timeTo then timeFrom.
        String timeFrom = Long.toString(archiveDate[0]);
        String timeTo = Long.toString(archiveDate[archiveDate.length - 1]);
        ProgramListPeriodLoader loader = new ProgramListPeriodLoader(getContext()
                .getApplicationContext(), timeFrom, timeTo, Integer.toString(channelId));
        loader.execute(url, Integer.toString(channelId),timeTo, timeFrom);
    }

    /**
     * Replaces the list with one header row carrying a status or error text; used while loading
     * and on every failure path.
     */
    private void setRecyclerViewAdapter(String downloadingStatus) {
        LinearLayoutManager layManager = new LinearLayoutManager(getContext());
        ArchiveListAdapter adapter = new ArchiveListAdapter(getSingleLineList(downloadingStatus)
                , channelId, getContext());
        recyclerView.setLayoutManager(layManager);
        recyclerView.setAdapter(adapter);
    }

    private ArrayList<ListItem> getSingleLineList(String downloadingStatus) {
        ArrayList<ListItem> listItems = new ArrayList<>();
        RecyclerHeader singleItem = new RecyclerHeader(downloadingStatus);
        listItems.add(singleItem);
        return listItems;
    }

    /**
     * Builds one section per day between consecutive boundaries: for maxDuration 3 the five
     * boundaries give four sections, the first spanning archiveDate[1] to archiveDate[0]. Each
     * section is a date header followed by that day's programs. With channelId -1 the result is
     * empty.
     */
    private ArrayList<ListItem> getList() {
        ArrayList<ListItem> listItems = new ArrayList<>();
        RecyclerHeader header;
        ArrayList<ListItem> listOfElements;

        if (-1 != channelId) {
            for (int i = 0; i < archiveDate.length - 1; i++) {
                header = getRecyclerHeader(archiveDate[i + 1]);
                listItems.add(header);
                // getRecyclerItem appends to and returns the same list, so this reassignment keeps
                // one growing list.
                listOfElements = getRecyclerItem(listItems,
                        archiveDate[i + 1], archiveDate[i]);
                listItems = listOfElements;
            }
        }
        return listItems;
    }

    private ArrayList<ListItem> getRecyclerItem(ArrayList<ListItem> listItems,
                                                long startDay, long endDay) {
        DBHelper instance = DBHelper.getInstance();

        if (instance != null) {
            Cursor cursor = instance.getProgramChannelForArchive(startDay, endDay);

            // The cursor is walked from its last row back to the first, so rows appear in reverse
            // of the query's order. An empty cursor adds nothing but is still closed.
            if (cursor.getCount() > 0) {
                cursor.moveToLast();
                listItems.add(getRecyclerItemFromCursor(cursor, startDay));

                while (cursor.moveToPrevious()) {
                    listItems.add(getRecyclerItemFromCursor(cursor, startDay));
                }
            }
            cursor.close();
        }
        return listItems;
    }

    private RecyclerItem getRecyclerItemFromCursor(Cursor cursor, long startDay) {
        // Begin time is stored in seconds. The rating gets a plus sign, so 16 becomes 16+, and
        // each item also carries its day's date.
        Long startTime = cursor.getLong(cursor.getColumnIndex("programBeginTime"));
        String beginTimeProgram = getBeginProgramTime(startTime);
        String name = cursor.getString(cursor.getColumnIndex("programName"));
        String programAge = cursor.getString(cursor.getColumnIndex("programRating"));
        String albumUrl = cursor.getString(cursor.getColumnIndex("url"));
        int programId = cursor.getInt(cursor.getColumnIndex("telecastId"));
        return new RecyclerItem(beginTimeProgram, name, programAge + "+",
                getFormatDate(startDay), albumUrl, programId);
    }

    private String getBeginProgramTime(Long startTime) {
        SimpleDateFormat programDate = new SimpleDateFormat("HH:mm");
        // SimpleDateFormat takes milliseconds and uses the default time zone, so seconds are
        // multiplied by 1000 and shown in local time.
        return programDate.format(startTime * 1000);
    }
    private RecyclerHeader getRecyclerHeader(long archiveDate) {
        SimpleDateFormat dateFormatHeader = new SimpleDateFormat("EEEE, dd.MM.yyyy");
        String headerContext = dateFormatHeader.format(archiveDate * 1000);
        // Weekday names that the default locale writes in lowercase get an upper-case first
        // letter.
        headerContext = headerContext.substring(0, 1).toUpperCase() + headerContext.substring(1);
        return new RecyclerHeader(headerContext);
    }

    private String getFormatDate(long startDay) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
        return dateFormat.format(startDay * 1000);
    }

    /**
     * Takes UTC midnight of the current UTC date, steps back archiveDataSize days, then converts
     * to the matching local midnight in seconds. In UTC+3, argument 0 at 12:00 UTC gives 21:00 UTC
     * that day, the local midnight starting the next day.
     */
    private long getDateByCalendarData(int archiveDataSize) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.add(Calendar.DAY_OF_MONTH, -archiveDataSize);
        return getLocalMidnightSeconds(calendar.getTimeInMillis());
    }

    /**
     * Shifts a UTC midnight by one day minus the zone's raw offset. For UTC+3: 86400000 - 10800000
     * = 75600000 ms is added, i.e. 21:00 UTC of that day, which is local midnight of the next day;
     * for UTC-5, 86400000 + 18000000 ms, i.e. 05:00 UTC of the next day, its local midnight.
     */
    private long getLocalMidnightSeconds(long currentTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);
        long offsetDay = 60*60*24*1000; // Offset for one day
        // getRawOffset excludes daylight saving, so only the zone's standard offset enters the
        // shift.
        long timeZoneOffset = TimeZone.getDefault().getRawOffset(); // Get time zone offset
        long formatDate;
            if (timeZoneOffset >= 0L) {
                formatDate = calendar.getTimeInMillis() + (offsetDay - timeZoneOffset); // Zero time(UTC) + time zone
            } else {
                // A negative offset puts local midnight later in UTC, by the offset's size.
                formatDate = calendar.getTimeInMillis() + (offsetDay + Math.abs(timeZoneOffset)); // Zero time(UTC) + |time zone|
            }
        // Converted to epoch seconds, the unit archiveDate and the formatters in this class
        // expect.
        return formatDate / 1000;
    }

    private boolean getExtrasData() {
        boolean isDataLoadedSuccessfully;
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            // Bundle.getInt returns 0 when the key is missing. A value equal to the static
            // channelId marks a repeat visit, so the earlier download is reused.
            int newExtra = extras.getInt("channelId");
            if (newExtra != channelId) {
                channelId = newExtra;
                isDownloadArchive = false;
            } else {
                isDownloadArchive = true;
            }
            isDataLoadedSuccessfully = true;
        } else {
            // With no extras the timeout warning is shown and archiveDate stays null.
            setRecyclerViewAdapter(getString(R.string.socketTimeoutExceptionWarning));
            isDataLoadedSuccessfully = false;
        }
        return isDataLoadedSuccessfully;
    }

    // Get maximum archive duration of the channel and build archive dates
    private void getMaxArchiveDuration() {
        DBHelper dbHelper = DBHelper.getInstance();
        // A negative channelId or a missing database ends with the connection error line, leaving
        // archiveDate null so onViewCreated skips loading.
        if (dbHelper == null || channelId < 0) {
            setRecyclerViewAdapter(getString(R.string.connectionEstablishingError));
        } else {
            maxDuration = dbHelper.getMaxArchiveDuration(channelId);
            createArchiveDate();
        }
    }

    private void createArchiveDate() {
        if (maxDuration > 0) {
            // Two more entries than the depth: maxDuration 3 gives indexes 0 to 4, that is four
            // day sections in getList.
            archiveDate = new long[maxDuration + 2];
            for (int i = 0; i < archiveDate.length; i++) {
                archiveDate[i] = getDateByCalendarData(i);
            }
        } else {
            setRecyclerViewAdapter(getString(R.string.unableToLoadArchiveChannelProgram));
        }
    }
}
