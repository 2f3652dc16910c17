/*
 * Keeps the app's local SQLite store for a TV client. It holds channels, categories, daily program
 * caches, archive entries, favorites, pop-up messages, search history, tariffs and payments. One
 * process-wide DBHelper owns a single writable connection, opened through the inner
 * DatabaseOpenHelper. That helper builds the schema on first run and drops and rebuilds the cached
 * tables whenever the version changes. initDbHelper must run before getInstance returns anything,
 * and getInstance only rebuilds an instance whose connection has closed. Writers insert
 * ContentValues keyed by the public column constants; readers either return cursors the caller
 * must close, or close their own cursor and fall back to a sentinel such as -1.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.db;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import java.util.Calendar;
import java.util.GregorianCalendar;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;

/**
 * Implements BaseColumns, which supplies the _ID name used as the channels row key; the public
 * constants are the column keys callers use to fill and read rows.
 */
public class DBHelper implements BaseColumns {

    /**
     * Both carry spaces on each side so a column name, the type and a following constraint
     * concatenate into valid SQL, e.g. "_id" + INTEGER_COLUMN + " PRIMARY KEY" gives "_id INTEGER
     * PRIMARY KEY".
     */
    private static final String INTEGER_COLUMN = " INTEGER ";
    private static final String TEXT_COLUMN = " TEXT ";

    /**
     * Any change here makes DatabaseOpenHelper run onUpgrade on existing installs, which drops and
     * rebuilds every cached table, so their rows are lost.
     */
    private static final int DATABASE_VERSION = 24;
    private static final String DATABASE_NAME = "microimpuls";
    /**
     * Volatile so the unlocked null and validity checks in getInstance see a fully built instance;
     * it stays null until initDbHelper runs.
     */
    private static volatile DBHelper instance = null;
    /**
     * Kept so getInstance can rebuild the singleton on the same application context after the
     * connection closes.
     */
    protected final Context context;

    // Variable to hold the database instance

    private final SQLiteDatabase writableDatabase;

    public static final String CATEGORIES_TABLE_NAME = "categories";
    public static final String CATEGORIES_KEY_ID = "id";
    public static final String CATEGORIES_KEY_NAME = "name";
    public static final String CATEGORIES_KEY_CHANNELS_COUNT = "channelsCount";
    public static final String CATEGORIES_KEY_CATEGORY_ID = "categoryId";
    /**
     * Still created as a column by createCategoriesTable, so existing rows keep it.
     */
    @Deprecated
    public static final String CATEGORIES_KEY_HAVE_CHANNELS = "haveChannels";
    public static final String CATEGORIES_KEY_COLOR = "color";

    /**
     * Table with the same layout as channels, built by createCategorizedTvChannelListTable.
     */
    public static final String CATEGORIZED_CHANNELS_LIST_TABLE_NAME = "programCategoryChannelList";
    @Deprecated
    public static final String CATEGORIZED_CATEGORIES_LIST_TABLE_NAME = "programCategoriesList";
    /**
     * Alias of the deprecated name, so both constants refer to one table:
     * writeCategorizedTvCategory and clearCategorizedTvCategoriesListTable touch the same rows.
     */
    public static final String PROGRAM_CATEGORY_TABLE_NAME = CATEGORIZED_CATEGORIES_LIST_TABLE_NAME;
    public static final String PROGRAM_CATEGORY_KEY_ID = "id";
    public static final String PROGRAM_CATEGORY_KEY_CATEGORY_ID = "categoryId";
    public static final String PROGRAM_CATEGORY_KEY_HAVE_CHANNELS = "haveChannels";
    public static final String PROGRAM_CATEGORY_KEY_CATEGORY_NAME = "name";
    public static final String PROGRAM_CATEGORY_KEY_ICON_TYPE = "iconType";

    public static final String CHANNELS_TABLE_NAME = "channels";
    /**
     * BaseColumns._ID, i.e. "_id", the autoincrement key of channels; getChannelRowCursorById
     * matches on it while the ByChannelId lookups use the separate channelId column.
     */
    public static final String CHANNELS_KEY_ROW_ID = _ID;
    public static final String CHANNELS_KEY_CHANNEL_NAME = "channelName";
    public static final String CHANNELS_KEY_CATEGORY_ID = "categoryId";
    public static final String CHANNELS_KEY_CHANNEL_URL = "url";
    public static final String CHANNELS_KEY_PARENT_CONTROL = "parentControl";
    public static final String CHANNELS_KEY_PROGRAM_CATEGORY = "programCategory";
    public static final String CHANNELS_KEY_PROGRAM_NAME = "programName";
    public static final String CHANNELS_KEY_PROGRAM_DESCRIPTION = "programDescription";
    public static final String CHANNELS_KEY_PREVIEW_URL = "programPreviewUrl";
    public static final String CHANNELS_KEY_CHANNEL_ID = "channelId";
    public static final String CHANNELS_KEY_MAX_ARCHIVE = "maxArchiveDuration";
    public static final String CHANNELS_KEY_PROGRAM_BEGIN_TIME = "programBeginTime";
    public static final String CHANNELS_KEY_PROGRAM_END_TIME = "programEndTime";
    public static final String CHANNELS_KEY_ICON = "icon";

    public static final String CHANNELS_KEY_HAS_RECORD = "hasRecord";
    public static final String CHANNELS_KEY_IS_HIDDEN = "isHidden";
    public static final String CHANNELS_KEY_IS_FAVORITED = "isFavorited";

    public static final String CHANNELS_KEY_TELEMETER = "telemeter";
    public static final String CHANNELS_KEY_TELEMETER_ACCOUNT_NAME = "telemeter_account_name";
    public static final String CHANNELS_KEY_TELEMETER_TMSEC_NAME = "telemeter_tmsec_name";
    public static final String CHANNELS_KEY_TELEMETER_CAT_ID = "telemeterCatId";
    public static final String CHANNELS_KEY_TELEMETER_VC_ID = "telemeterVcId";
    public static final String CHANNELS_KEY_TELEMETER_VC_VERSION = "telemeterVcVersion";

    public static final String CHANNELS_KEY_META_JSON = "meta";

    /**
     * channelProgram holds program rows tied to listOfPrograms entries only through the shared
     * cacheId value.
     */
    public static final String PROGRAMS_TABLE_NAME = "channelProgram";
    public static final String PROGRAMS_CACHE_TABLE_NAME = "listOfPrograms";
    /**
     * PROGRAMS_CACHE_ID and PROGRAMS_KEY_CACHE_ID are both "cacheId": the key of a listOfPrograms
     * row is stored in channelProgram rows, and the program queries link the two by this value
     * alone.
     */
    public static final String PROGRAMS_CACHE_ID = "cacheId";
    public static final String PROGRAMS_CACHE_CHANNEL_ID = "channelId";
    public static final String PROGRAMS_CACHE_DATE = "date";
    public static final String PROGRAMS_KEY_CACHE_ID = "cacheId";

    public static final String PROGRAMS_KEY_TELECAST_ID = "telecastId";
    public static final String PROGRAMS_KEY_PROGRAM_BEGIN_TIME = "programBeginTime";
    public static final String PROGRAMS_KEY_PROGRAM_END_TIME = "programEndTime";
    public static final String PROGRAMS_KEY_TABLE_ID = "id";
    public static final String PROGRAMS_KEY_PROGRAM_NAME = "programName";
    public static final String PROGRAMS_KEY_PROGRAM_SHORT_NAME = "programShortName";
    public static final String PROGRAMS_KEY_PROGRAM_CATEGORY = "programCategory";
    public static final String PROGRAMS_KEY_PROGRAM_DESCRIPTION = "programDescription";
    public static final String PROGRAMS_KEY_PROGRAM_PREVIEW = "programPreview";
    public static final String PROGRAMS_KEY_HAS_RECORD = "hasRecord";
    public static final String PROGRAMS_KEY_URL = "url";
    public static final String PROGRAMS_KEY_PROGRAM_META_JSON = "programMeta";
    public static final String PROGRAMS_KEY_PROGRAM_RATING = "programRating";
    public static final String PROGRAMS_KEY_POSITION = "programPosition";

    /**
     * channelArchive has the channelProgram layout without cacheId; its rows are found by time
     * range or telecastId.
     */
    public static final String ARCHIVE_TABLE_NAME = "channelArchive";
    public static final String ARCHIVE_KEY_TELECAST_ID = "telecastId";
    public static final String ARCHIVE_KEY_TABLE_ID = "id";
    public static final String ARCHIVE_KEY_PROGRAM_NAME = "programName";
    public static final String ARCHIVE_KEY_PROGRAM_SHORT_NAME = "programShortName";
    public static final String ARCHIVE_KEY_PROGRAM_CATEGORY = "programCategory";
    public static final String ARCHIVE_KEY_PROGRAM_DESCRIPTION = "programDescription";
    public static final String ARCHIVE_KEY_PROGRAM_PREVIEW = "programPreview";
    public static final String ARCHIVE_KEY_HAS_RECORD = "hasRecord";
    public static final String ARCHIVE_KEY_URL = "url";
    public static final String ARCHIVE_KEY_PROGRAM_META_JSON = "programMeta";
    public static final String ARCHIVE_KEY_PROGRAM_RATING = "programRating";
    public static final String ARCHIVE_KEY_PROGRAM_BEGIN_TIME = "programBeginTime";
    public static final String ARCHIVE_KEY_PROGRAM_END_TIME = "programEndTime";
    public static final String ARCHIVE_KEY_POSITION = "programPosition";

    //favorites Channels
    public static final String FAVORITES_CHANNELS_TABLE_NAME = "favoritesChannels";
    public static final String FAVORITES_CHANNELS_KEY_ID = "_id";
    public static final String FAVORITES_CHANNELS_KEY_CHANNEL_ID = "channelId";
    //to favorites programs
    public static final String FAVORITES_PROGRAMS_TABLE_NAME = "favoritesPrograms";
    public static final String FAVORITES_PROGRAMS_KEY_ID = "_id";
    /**
     * Favorite program columns reuse the channel and program column names, so the same keys read
     * matching columns from either table.
     */
    public static final String FAVORITES_PROGRAMS_KEY_CHANNEL_ID = CHANNELS_KEY_CHANNEL_ID;
    public static final String FAVORITES_PROGRAMS_KEY_TELECAST_ID = PROGRAMS_KEY_TELECAST_ID;
    public static final String FAVORITES_PROGRAMS_KEY_BEGIN_TIME = PROGRAMS_KEY_PROGRAM_BEGIN_TIME;
    public static final String FAVORITES_PROGRAMS_KEY_PROGRAM_NAME = PROGRAMS_KEY_PROGRAM_NAME;

    public static final String SEARCH_TABLE_NAME = "searchTableName";
    public static final String SEARCH_KEY_ID = "_id";
    public static final String SEARCH_KEY_TEXT = "searchKeyText";

    public static final String POP_MESSAGES_TABLE_NAME = "popMessages";
    public static final String POP_MESSAGES_KEY_ID = "_id";
    public static final String POP_MESSAGES_KEY_MESSAGE_TEXT = "text";
    public static final String POP_MESSAGES_KEY_MESSAGE_SUBJECT = "subject";

    //Tariffs-Payments
    public static final String TARIFFS_TABLE_NAME = "tariffs";
    public static final String TARIFFS_KEY_ID = "id";
    public static final String TARIFFS_KEY_NAME = "name";
    public static final String TARIFFS_KEY_PRICE = "price";
    public static final String TARIFFS_KEY_PERIOD = "period";
    public static final String TARIFFS_KEY_IS_ASSIGNED = "isAssigned";
    public static final String TARIFFS_KEY_CHANNELS_COUNT = "channelsCount";

    public static final String PAYMENTS_TABLE_NAME = "payments";
    public static final String PAYMENTS_KEY_ID = "id";
    public static final String PAYMENTS_KEY_COMMENT = "comment";
    public static final String PAYMENTS_KEY_AMOUNT = "amount";
    public static final String PAYMENTS_KEY_DATETIME = "datetime";

    /**
     * Opens the database at once through DatabaseOpenHelper, which creates or upgrades the schema
     * before returning; only the returned connection is kept, not the helper.
     */
    protected DBHelper(Context context) {
        this.context = context;
        DatabaseOpenHelper mOpenHelper = new DatabaseOpenHelper(context);
        writableDatabase = mOpenHelper.getWritableDatabase();
    }

    /**
     * Also closes the connection when the object is finalized.
     */
    @Override
    protected void finalize() throws Throwable {

        super.finalize();
        if (writableDatabase != null)
            writableDatabase.close();
    }

    /**
     * Never creates the first instance: until initDbHelper has run it returns null, which callers
     * must handle. When an instance exists but its connection is null or closed, it takes the
     * class lock, checks again, and replaces it with a new DBHelper built on the old instance's
     * application context; if that context is null it logs and returns null. A valid instance is
     * returned without locking.
     */
    @Nullable
    public static DBHelper getInstance() {
        if (instance == null || !instance.isDatabaseValid()) {
            if (instance != null) {
                synchronized (DBHelper.class) {
                    // Another thread may have rebuilt it, or found no context, meanwhile.
                    if (instance == null || instance.isDatabaseValid()) return instance;
                    Logger.debugCapture("Database reinitialised" + instance.toString(), Logger.ErrorLevel.ERROR);
                    Context newContext = instance.getContext();
                    // Releases the old connection before the replacement opens the same database
                    // file.
                    instance.close();
                    if (newContext != null) {
                        instance = new DBHelper(newContext.getApplicationContext()); //Restore DBHandler valid context
                    } else {
                        Logger.captureException(new InstantiationException("Unable reinstated DBHelper - context is Null"),
                                Logger.ErrorLevel.ERROR);
                        instance = null;
                    }
                }

            }
        }
        return instance;
    }

    /**
     * Replaces any existing instance after closing its connection, so code still holding the old
     * DBHelper sees a closed database and gets null from its rawQuery. Must run before getInstance
     * can return a non-null value.
     */
    public static void initDbHelper(Application application) {
        if (instance != null)
            instance.close();
        instance = new DBHelper(application.getApplicationContext());
    }

    /**
     * Afterwards isDatabaseValid is false, so rawQuery returns null and the next getInstance call
     * rebuilds the singleton.
     */
    public void close() {
        if (writableDatabase != null) writableDatabase.close();
    }

    @Nullable
    private Context getContext() {
        return context;
    }

    /**
     * A connection counts as valid only if it exists and is still open; rawQuery and the program
     * queries test this, while most other methods test for null only.
     */
    private boolean isDatabaseValid() {
        return writableDatabase != null && writableDatabase.isOpen();
    }

    /**
     * Inserts one listOfPrograms row for a channel and date and returns its AUTOINCREMENT cacheId,
     * or -1 when the insert fails; getCacheProgramsId later finds the newest id for the same pair,
     * so program rows should carry this id in their cacheId column.
     */
    public long writeNewProgramsCacheIndex(String dayChannelId, String tvProgramCacheDate) {
        ContentValues programsCacheContentValues = new ContentValues();
        programsCacheContentValues.put(PROGRAMS_CACHE_CHANNEL_ID, dayChannelId);
        programsCacheContentValues.put(PROGRAMS_CACHE_DATE, tvProgramCacheDate);
        return writableDatabase.insert(PROGRAMS_CACHE_TABLE_NAME, null, programsCacheContentValues);
    }

    /**
     * Aliases categoryId as _id because CursorAdapter needs an _id column; returns null when the
     * database is closed.
     */
    public Cursor getSimpleCategorizedTvCategoriesListCursor() {
        //for categories list adapter - list of loaded into DB categories
        return rawQuery("SELECT  " + PROGRAM_CATEGORY_KEY_CATEGORY_ID + " as _id, " + PROGRAM_CATEGORY_KEY_CATEGORY_ID + "," + PROGRAM_CATEGORY_KEY_CATEGORY_NAME + " FROM " + PROGRAM_CATEGORY_TABLE_NAME, new String[]{});
    }

    /**
     * Same two columns without the _id alias, or null when the database is closed.
     */
    public Cursor getCategorizedTvCategoriesListIdsCursor() {    //for categories list adapter
        String categoriesIndexSelectQuery =
                "SELECT " + PROGRAM_CATEGORY_KEY_CATEGORY_ID + "," + PROGRAM_CATEGORY_KEY_CATEGORY_NAME + " FROM " + PROGRAM_CATEGORY_TABLE_NAME;

        return rawQuery(categoriesIndexSelectQuery, null);
    }

    /**
     * Bound parameter; the cursor may be null and the caller must close it.
     */
    public Cursor getCategorizedTvCategoryRowByCategoryId(long CategoryId) {
        return rawQuery("SELECT * FROM " + PROGRAM_CATEGORY_TABLE_NAME + " WHERE " + PROGRAM_CATEGORY_KEY_CATEGORY_ID + " = ?",
                new String[]{Long.toString(CategoryId)});
    }

    /**
     * Returns the smallest channel program end time above 100, i.e. the current program on any
     * channel that finishes first, or -1 when none qualifies or the connection is null. The > 100
     * filter drops 0 and NULL end times; e.g. end times 0, 1700000600 and 1700000300 give
     * 1700000300.
     */
    public long getNearCompletionTimeOfProgramInUTS() {
        long completionTime = -1;
        if (writableDatabase != null) {
            //from ca. 1970-01
            Cursor cursorOfCompletedPrograms = writableDatabase.rawQuery("SELECT " + CHANNELS_KEY_PROGRAM_END_TIME
                    + " FROM " + CHANNELS_TABLE_NAME + " WHERE " + CHANNELS_KEY_PROGRAM_END_TIME + " > " + 100 + " ORDER BY " + CHANNELS_KEY_PROGRAM_END_TIME + " ASC "
                    + " LIMIT 1 ", null);
            if (cursorOfCompletedPrograms != null) {
                cursorOfCompletedPrograms.moveToFirst();
                // On an empty result moveToFirst fails and isAfterLast is true, so completionTime
                // keeps -1.
                if (!cursorOfCompletedPrograms.isAfterLast()) {
                    completionTime = cursorOfCompletedPrograms.getLong(cursorOfCompletedPrograms.getColumnIndex(CHANNELS_KEY_PROGRAM_END_TIME));
                }
                cursorOfCompletedPrograms.close();
            }
        }
        return completionTime;
    }

    /**
     * Finds the newest listOfPrograms id for a channel and date: ordering by cacheId DESC puts the
     * latest index first when the same pair was written more than once, and only the first row is
     * read. Returns -2 when nothing matches, so the callers' program queries then match only rows
     * whose cacheId is -2. The int channel id goes in as is, the date is quoted with
     * sqlEscapeString, and a null date becomes the text 'null' through String.valueOf. Callers
     * check isDatabaseValid first because a closed connection makes rawQuery throw.
     */
    private static long getCacheProgramsId(SQLiteDatabase writableDatabase, int dayChannelId, String tvProgramCacheDate) {
        long cacheProgramsId;
        // Получаем последний добавленный в таблицу целый
        String getCacheIdQuery = "SELECT " + PROGRAMS_CACHE_ID + " FROM " + PROGRAMS_CACHE_TABLE_NAME
                + " WHERE "
                + PROGRAMS_CACHE_CHANNEL_ID + " = " + dayChannelId + "  AND "
                + PROGRAMS_CACHE_DATE + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(tvProgramCacheDate))
                + " ORDER BY " + PROGRAMS_CACHE_ID + " DESC ";
        Cursor getCacheIdCursor = writableDatabase.rawQuery(getCacheIdQuery, null);
        getCacheIdCursor.moveToFirst();
        if (getCacheIdCursor.getCount() > 0) {
            cacheProgramsId = getCacheIdCursor.getLong(getCacheIdCursor.getColumnIndex(PROGRAMS_CACHE_ID));
        } else {
            cacheProgramsId = -2;  //does not exist
        }
        getCacheIdCursor.close();
        return cacheProgramsId;
    }

    /**
     * Returns every cached program row for the channel and date, or null when the connection is
     * not open; the caller closes the cursor.
     */
    public Cursor getProgramList(int dayChannelId, String tvProgramCacheDate) {

        Cursor cursor = null;
        if (isDatabaseValid()) {
            long cacheProgramsId = getCacheProgramsId(writableDatabase, dayChannelId, tvProgramCacheDate);
            String getProgramListQuery = "SELECT * FROM " + PROGRAMS_TABLE_NAME +
                    " WHERE " + PROGRAMS_KEY_CACHE_ID + " = " + String.valueOf(cacheProgramsId);
            cursor = writableDatabase.rawQuery(getProgramListQuery, null);
        }
        return cursor;
    }

    /**
     * Selects archive rows whose begin time lies in the half-open range [start, end), so a program
     * starting exactly at end belongs to the next range, and only rows with hasRecord = 1. The
     * bounds must be in the unit stored in programBeginTime; returns null when the database is
     * closed.
     */
    public Cursor getProgramChannelForArchive(long currentDataStartTime, long currentDataEndTime) {

        String getProgram = "SELECT * FROM channelArchive" + " WHERE programBeginTime >= "
                + currentDataStartTime + " AND " + "programBeginTime < "
                + currentDataEndTime + " AND hasRecord = 1 ";
        return rawQuery(getProgram, null);
    }

    /**
     * Matches the argument against telecastId; returns null when the database is closed.
     */
    public Cursor getProgramChannelInfoForArchive(int channelId) {

        String getProgram = "SELECT * FROM channelArchive" + " WHERE telecastId = " + channelId;
        return rawQuery(getProgram, null);
    }

    /**
     * Returns the programEndTime of the last row the query yields, or 0 when the table is empty or
     * the connection is not open. The query has no ORDER BY, so "last" means last in SQLite's scan
     * order. The boxed result is never null.
     */
    public Long getEndTimeLastProgram() {

        String getProgram;
        Long endTime = 0L;
        if (isDatabaseValid()) {
            getProgram = "SELECT programEndTime FROM channelArchive";
            Cursor endTimeCursor = writableDatabase.rawQuery(getProgram, null);
            if (endTimeCursor != null) {
                if (endTimeCursor.moveToLast()) {
                    endTime = endTimeCursor.getLong(endTimeCursor.getColumnIndex(ARCHIVE_KEY_PROGRAM_END_TIME));
                }
                endTimeCursor.close();
            }
        }
        return endTime;
    }

    /**
     * Same lookup as getProgramList, narrowed to programs whose end time is after now. Now is
     * converted from milliseconds to seconds, so programEndTime is compared as Unix seconds, and a
     * program ending exactly now is left out.
     */
    public Cursor getProgramListCurrentAndNextPrograms(int dayChannelId, String tvProgramCacheDate) {

        Cursor cursor = null;
        if (isDatabaseValid()) {
            long cacheProgramsId = getCacheProgramsId(writableDatabase, dayChannelId, tvProgramCacheDate);
            String getProgramListQuery = "SELECT * FROM " + PROGRAMS_TABLE_NAME +
                    " WHERE " + PROGRAMS_KEY_CACHE_ID + " = " + String.valueOf(cacheProgramsId) +
                    " AND " + PROGRAMS_KEY_PROGRAM_END_TIME + " > " + System.currentTimeMillis()/1000;
            cursor = writableDatabase.rawQuery(getProgramListQuery, null);
        }

        return cursor;
    }

    /**
     * Counts the channel's cached programs that overlap the rest of today: those ending after now
     * and beginning before the coming local midnight. Returns 0 when nothing matches or the
     * connection is not open, and closes the cursor itself.
     */
    public int getProgramListTodayBeforeMidnightCount(int dayChannelId, String tvProgramCacheDate) {

        Cursor cursor = null;
        if (isDatabaseValid()) {
            // Uses the device's default time zone; clearing the time fields and adding one day
            // gives the next local midnight. For example, 15:30 on the 10th becomes 00:00 on the
            // 11th, and on 31 December the roll carries into the next year.
            Calendar calendar = new GregorianCalendar();
            calendar.set(Calendar.HOUR_OF_DAY, 0);     // устанавливаем часы на 0
            calendar.set(Calendar.MINUTE, 0);                 // устанавливаем минуты на 0
            calendar.set(Calendar.SECOND, 0);                 // устанавливаем секунды на 0
            calendar.set(Calendar.MILLISECOND, 0);            // очищаем миллисекунды
            calendar.add(Calendar.DAY_OF_YEAR, 1);            // устанавливаем следующий день

            long cacheProgramsId = getCacheProgramsId(writableDatabase, dayChannelId, tvProgramCacheDate);
            // Both bounds are Unix seconds: a program from 23:30 to 00:30 counts, but one starting
            // at 00:00 does not, since begin must be strictly before midnight.
            String getProgramListQuery = "SELECT * FROM " + PROGRAMS_TABLE_NAME +
                    " WHERE " + PROGRAMS_KEY_CACHE_ID + " = " + String.valueOf(cacheProgramsId) +
                    " AND " + PROGRAMS_KEY_PROGRAM_END_TIME + " > " + System.currentTimeMillis()/1000 +
                    " AND " + PROGRAMS_KEY_PROGRAM_BEGIN_TIME + " < " + calendar.getTimeInMillis()/1000;
            cursor = writableDatabase.rawQuery(getProgramListQuery, null);
        }
        int count = 0;
        if (null != cursor) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    /**
     * Joins the still-running programs from today's and tomorrow's caches with UNION ALL, so a
     * program present in both caches appears twice. Each date resolves to its own newest cache id,
     * and a date with no index contributes only cacheId -2 rows. Returns null when the connection
     * is not open.
     */
    public Cursor getProgramListTodayAndTomorrowPrograms(int dayChannelId,
                                                         String tvProgramCacheDate,
                                                         String tvProgramCacheDateTomorrow) {
        Cursor cursor = null;
        if (isDatabaseValid()) {
            long cacheProgramsId = getCacheProgramsId(writableDatabase, dayChannelId, tvProgramCacheDate);

            String getProgramListQuery = "SELECT * FROM " + PROGRAMS_TABLE_NAME +
                    " WHERE " + PROGRAMS_KEY_CACHE_ID + " = " + String.valueOf(cacheProgramsId) +
                    " AND " + PROGRAMS_KEY_PROGRAM_END_TIME + " > " + System.currentTimeMillis()/1000;

            // UNION ALL needs both halves to have the same column list, which holds because both
            // SELECT * from channelProgram.
            getProgramListQuery += " UNION ALL ";

            cacheProgramsId = getCacheProgramsId(writableDatabase, dayChannelId, tvProgramCacheDateTomorrow);

            getProgramListQuery += "SELECT * FROM " + PROGRAMS_TABLE_NAME +
                    " WHERE " + PROGRAMS_KEY_CACHE_ID + " = " + String.valueOf(cacheProgramsId) +
                    " AND " + PROGRAMS_KEY_PROGRAM_END_TIME + " > " + System.currentTimeMillis()/1000;

            cursor = writableDatabase.rawQuery(getProgramListQuery, null);
        }
        return cursor;
    }

    /**
     * Returns the _id of each channel flagged isFavorited = 1 in channels; the favoritesChannels
     * table plays no part. Returns null when the database is closed.
     */
    public Cursor getChannelsFavoritesJoin() {
        String getProgramListQuery = "SELECT _id FROM " + CHANNELS_TABLE_NAME +
                " WHERE " + CHANNELS_KEY_IS_FAVORITED + " = 1 ";
        return rawQuery(getProgramListQuery, null);
    }

    /**
     * True only when a channel row with this channelId exists and its isFavorited is above 0; no
     * row, a 0 flag or a null connection give false. When several rows share the channelId, only
     * the first is read.
     */
    public boolean isChannelInFavorites(int channelId) {
        boolean isChannelInFavorites = false;
        if (writableDatabase != null) {
            String getChannelByFavoritesTableIdQuery =
                    "SELECT " + CHANNELS_KEY_IS_FAVORITED + " FROM " + CHANNELS_TABLE_NAME +
                            " WHERE " + CHANNELS_KEY_CHANNEL_ID + " = " + channelId;
            Cursor favoritesChannelNotNullCursor = writableDatabase.rawQuery(getChannelByFavoritesTableIdQuery, null);
            if (favoritesChannelNotNullCursor.moveToFirst()) {
                int isFavorite = favoritesChannelNotNullCursor.getInt(favoritesChannelNotNullCursor.getColumnIndex(CHANNELS_KEY_IS_FAVORITED));
                if (isFavorite > 0) {
                    isChannelInFavorites = true;
                } else {
                    isChannelInFavorites = false;
                }
            }
            favoritesChannelNotNullCursor.close();
            return isChannelInFavorites;
        }
        return isChannelInFavorites;
    }

    /**
     * Returns the channel's maxArchiveDuration, or -1 when no row has this channelId or the
     * connection is null.
     */
    public int getMaxArchiveDuration(int channelId) {
        int channelMaxArchiveDuration = -1;
        if (writableDatabase != null) {
            String getMaxDuration =
                    "SELECT " + CHANNELS_KEY_MAX_ARCHIVE + " FROM " + CHANNELS_TABLE_NAME +
                            " WHERE " + CHANNELS_KEY_CHANNEL_ID + " = " + channelId;
            Cursor getDurationArchiveCursor = writableDatabase.rawQuery(getMaxDuration, null);
            if (getDurationArchiveCursor.moveToFirst()) {
                channelMaxArchiveDuration = getDurationArchiveCursor.getInt(getDurationArchiveCursor.getColumnIndex(CHANNELS_KEY_MAX_ARCHIVE));
            }
            getDurationArchiveCursor.close();
        }
        return channelMaxArchiveDuration;
    }

    /**
     * Checks sqlite_master for a table named favoritesChannels, binding type and name as
     * parameters. Unlike most lookups here it also requires the connection to be open, and it
     * returns false whenever no count can be read.
     */
    public boolean isFavoriteTableCreated() {
        boolean isTableCreated = false;
        if (writableDatabase != null && writableDatabase.isOpen()) {
            String getFavoriteTable = "SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?";
            Cursor getFavoriteTableCursor = writableDatabase.rawQuery(getFavoriteTable, new String[]{"table", FAVORITES_CHANNELS_TABLE_NAME});
            if (!getFavoriteTableCursor.moveToFirst()) {
                getFavoriteTableCursor.close();
            } else {
                int count = getFavoriteTableCursor.getInt(0);
                getFavoriteTableCursor.close();
                isTableCreated = count > 0;
            }
        }
        return isTableCreated;
    }

    /**
     * True when favoritesChannels holds at least one row. The query names that table directly, so
     * the table must exist; isFavoriteTableCreated tells whether it does.
     */
    public boolean isFavoritesTableNotNull() {
        boolean isFavorites = false;
        if (writableDatabase != null) {
            String getChannelByFavoriteTableQuery =
                    "SELECT " + FAVORITES_CHANNELS_KEY_CHANNEL_ID + " FROM " + FAVORITES_CHANNELS_TABLE_NAME;
            Cursor favoriteTableNotNullCursor = writableDatabase.rawQuery(getChannelByFavoriteTableQuery, null);
            if (favoriteTableNotNullCursor.getCount() > 0)
                isFavorites = true;
            else
                isFavorites = false;

            favoriteTableNotNullCursor.close();
        }
        return isFavorites;
    }

    /**
     * Returns the channelId of the first favoritesChannels row in SQLite's scan order, or -1 when
     * the table is empty or the connection is null.
     */
    public int getFirstFavoriteChannelByTable() {
        int idFavoriteChannel = -1;
        if (writableDatabase != null) {
            String getChannelByFavoritesTableIdQuery =
                    "SELECT " + FAVORITES_CHANNELS_KEY_CHANNEL_ID + " FROM " + FAVORITES_CHANNELS_TABLE_NAME;
            Cursor favoriteTableCursor = writableDatabase.rawQuery(getChannelByFavoritesTableIdQuery, null);
            if (favoriteTableCursor.moveToFirst()) {
                idFavoriteChannel = favoriteTableCursor.getInt(favoriteTableCursor.getColumnIndex(FAVORITES_CHANNELS_KEY_CHANNEL_ID));
            }
            favoriteTableCursor.close();
        }
        return idFavoriteChannel;
    }

    /**
     * Inserts six fixed channel ids into favoritesChannels. One ContentValues is reused: each put
     * replaces the previous channelId, so each insert writes one row with the current id.
     */
    @Deprecated
    public void addSomeRowInFavoritesTables() {
        ContentValues values = new ContentValues();
        int[] channelIds = new int[]{1002, 954, 976, 966, 996, 1023};
        for (int channelId : channelIds) {
            values.put(FAVORITES_CHANNELS_KEY_CHANNEL_ID, channelId);
            writableDatabase.insert(FAVORITES_CHANNELS_TABLE_NAME, null, values);
        }
    }

    /**
     * Deletes every favoritesChannels row with this channelId, not just one; a negative id or a
     * null connection leaves the table untouched.
     */
    public void removeFirstFromFavoritesTables(int id) {
        if (id >= 0 && writableDatabase != null)
            writableDatabase.delete(FAVORITES_CHANNELS_TABLE_NAME, FAVORITES_CHANNELS_KEY_CHANNEL_ID + " = ?",
                new String[]{Integer.toString(id)});
    }

    /**
     * Drops and recreates channels instead of deleting its rows. The table therefore gets the
     * current createChannelsTable schema, and because dropping an AUTOINCREMENT table removes its
     * sqlite_sequence entry, new _id values start again from 1. The other clear methods below only
     * delete rows and keep their counters.
     */
    public void clearChannelsTable() {
        if (writableDatabase != null) {
            recreateChannelsTable(writableDatabase);
        }
    }

    /**
     * Empties the cache index; channelProgram rows that carried these ids remain until
     * clearChannelProgramTable runs.
     */
    public void clearListOfProgramsTable() {
        if (writableDatabase != null) {
            writableDatabase.delete(PROGRAMS_CACHE_TABLE_NAME, null, null);
        }
    }

    public void clearChannelProgramTable() {
        if (writableDatabase != null) {
            writableDatabase.delete(PROGRAMS_TABLE_NAME, null, null);
        }
    }

    public void clearArchiveProgramTable() {
        if (writableDatabase != null) {
            writableDatabase.delete(ARCHIVE_TABLE_NAME, null, null);
        }
    }


    /**
     * programCategoryChannelList shares the channels layout but is a separate table, so clearing
     * it leaves channels intact.
     */
    public void clearCategorizedTvChannelListTable() {
        if (writableDatabase != null) {
            writableDatabase.delete(CATEGORIZED_CHANNELS_LIST_TABLE_NAME, null, null);
        }
    }

    /**
     * Same table as PROGRAM_CATEGORY_TABLE_NAME.
     */
    public void clearCategorizedTvCategoriesListTable() {
        if (writableDatabase != null) {
            writableDatabase.delete(CATEGORIZED_CATEGORIES_LIST_TABLE_NAME, null, null);
        }
    }

    public void clearCategoriesTable() {
        if (writableDatabase != null) {
            writableDatabase.delete(CATEGORIES_TABLE_NAME, null, null);
        }
    }

    public void clearTariffsTable() {
        if (writableDatabase != null) {
            writableDatabase.delete(TARIFFS_TABLE_NAME, null, null);
        }
    }

    public void clearPaymentsTable() {
        if (writableDatabase != null) {
            writableDatabase.delete(PAYMENTS_TABLE_NAME, null, null);
        }
    }

    /**
     * Synchronized on this instance together with writeCategorizedChannel, updateChannel,
     * updateChannelFavoriteStatus and rawQuery, so these calls on one DBHelper do not interleave;
     * the other writers are not synchronized. Null values or a null connection skip the insert,
     * and a failed insert is not reported.
     */
    public synchronized void writeChannel(ContentValues channelContentValues) {
        if (writableDatabase != null && channelContentValues != null)
            writableDatabase.insert(CHANNELS_TABLE_NAME, null, channelContentValues);
    }

    public synchronized void writeCategorizedChannel(ContentValues channelContentValues) {
        if (writableDatabase != null && channelContentValues != null)
            writableDatabase.insert(CATEGORIZED_CHANNELS_LIST_TABLE_NAME, null, channelContentValues);
    }

    /**
     * Rows are only appended here; clearTariffsTable empties the table.
     */
    public void writeTariffsInfoData(ContentValues tariffsContentValues) {
        if (writableDatabase != null && tariffsContentValues != null)
            writableDatabase.insert(TARIFFS_TABLE_NAME, null, tariffsContentValues);
    }

    public void writePaymentsInfoData(ContentValues paymentsContentValues) {
        if (writableDatabase != null && paymentsContentValues != null)
            writableDatabase.insert(PAYMENTS_TABLE_NAME, null, paymentsContentValues);
    }

    /**
     * The values go to insert unchecked; categories.id is a plain INTEGER PRIMARY KEY, so a
     * supplied id that already exists makes insert fail and return -1, and that result is ignored.
     */
    public void writeCategory(ContentValues category) {
        if (writableDatabase != null)
            writableDatabase.insert(CATEGORIES_TABLE_NAME, null, category);
    }

    public void writeCategorizedTvCategory(ContentValues category) {
        if (writableDatabase != null)
            writableDatabase.insert(PROGRAM_CATEGORY_TABLE_NAME, null, category);
    }

    /**
     * Inserts one channelProgram row; the program queries find it only through its cacheId value,
     * which should be an id returned by writeNewProgramsCacheIndex.
     */
    public void writeProgramPosition(ContentValues program) {
        if (writableDatabase != null)
            writableDatabase.insert(PROGRAMS_TABLE_NAME, null, program);
    }

    public void writeArchiveProgram(ContentValues program) {
        if (writableDatabase != null)
            writableDatabase.insert(ARCHIVE_TABLE_NAME, null, program);
    }

    /**
     * Each count narrows queryNumEntries' long result to int and yields -1 when the connection is
     * null.
     */
    public int getChannelsCount() {
        return (int) getTableRowsNum(CHANNELS_TABLE_NAME);
    }

    public int getCategoriesCount() {
        return (int) getTableRowsNum(CATEGORIES_TABLE_NAME);
    }

    public int getCategorizedTvCategoriesCount() {
        return (int) getTableRowsNum(PROGRAM_CATEGORY_TABLE_NAME);
    }

    public int getCategorizedTvChannelsCount() {
        return (int) getTableRowsNum(CATEGORIZED_CHANNELS_LIST_TABLE_NAME);
    }

    /**
     * queryNumEntries runs a COUNT(*) on the named table, so the table must exist.
     */
    private long getTableRowsNum(String tableName) {
        long channelsTableRow = -1;
        if (writableDatabase != null)
            channelsTableRow = DatabaseUtils.queryNumEntries(writableDatabase, tableName);
        return channelsTableRow;
    }

    /**
     * Returns the parentControl value of the first channel row with this channelId, or 1 when no
     * row matches or the connection is null.
     */
    public int getParentControl(int channelID) {
        int parentControl = 1;
        String selectGetParentControl = " SELECT " + CHANNELS_KEY_PARENT_CONTROL + " FROM " + CHANNELS_TABLE_NAME
                + " WHERE "
                + CHANNELS_KEY_CHANNEL_ID + " = ? LIMIT 1 ";
        if (writableDatabase != null) {
            Cursor cursorParentControl = writableDatabase.rawQuery(selectGetParentControl, new String[]{Integer.toString(channelID)});
            cursorParentControl.moveToFirst();
            if (cursorParentControl.getCount() > 0 && !cursorParentControl.isAfterLast()) {
                parentControl = cursorParentControl.getInt(cursorParentControl.getColumnIndex(CHANNELS_KEY_PARENT_CONTROL));
            } //else return 1
            cursorParentControl.close();
        }
        return parentControl;
    }

    /**
     * Matches the channelId column, not _id; returns null when the database is closed.
     */
    public Cursor getChannelRowCursorByChannelId(int channelId) {
        String getChannelInfoQuery
                = "SELECT * FROM " + CHANNELS_TABLE_NAME + " WHERE " + CHANNELS_KEY_CHANNEL_ID + " = " + Integer.toString(channelId);
        return rawQuery(getChannelInfoQuery, null);
    }

    /**
     * Updates every channels row whose channelId equals the argument and returns how many changed;
     * 0 means no such channel, null values or no connection.
     */
    public synchronized int updateChannel(ContentValues values, int channelId) {
        int updateResult = 0;
        if (writableDatabase != null && values != null) {
            // The id is bound as a string; the INTEGER affinity of channelId makes SQLite compare
            // it as a number, so integer rows still match.
            updateResult = writableDatabase.update(CHANNELS_TABLE_NAME, values, "channelId=?", new String[]{"" + channelId});
        }
        return updateResult;
    }

    /**
     * Sets only isFavorited; e.g. status 1 makes the channel appear in getChannelsFavoritesJoin
     * and isChannelInFavorites. Returns the number of updated rows.
     */
    public synchronized int updateChannelFavoriteStatus(int channelId, int favoriteStatus) {
        int updateResult = 0;
        ContentValues values = new ContentValues();
        values.put(CHANNELS_KEY_IS_FAVORITED, favoriteStatus);
        if (writableDatabase != null && values != null) {
            updateResult = writableDatabase.update(CHANNELS_TABLE_NAME, values, "channelId=?", new String[]{"" + channelId});
        }
        return updateResult;
    }

    /**
     * TextUtils.isEmpty is true for null as well as "", so both skip the insert; a null subject is
     * stored as NULL.
     */
    public void addPopMessage(@NonNull String messageText, String popMessageSubject) {
        if (!TextUtils.isEmpty(messageText))
            if (writableDatabase != null) {
                ContentValues values = new ContentValues();
                values.put(POP_MESSAGES_KEY_MESSAGE_TEXT, messageText);
                values.put(POP_MESSAGES_KEY_MESSAGE_SUBJECT, popMessageSubject);
                writableDatabase.insert(POP_MESSAGES_TABLE_NAME, null, values);
            }
    }

    /**
     * The search table has UNIQUE(searchKeyText) ON CONFLICT IGNORE, so repeating a query text
     * leaves the existing row and its _id unchanged.
     */
    public void addSearchMessage(@NonNull String messageText) {
        if (!TextUtils.isEmpty(messageText))
            if (writableDatabase != null) {
                ContentValues values = new ContentValues();
                values.put(SEARCH_KEY_TEXT, messageText);
                writableDatabase.insert(SEARCH_TABLE_NAME, null, values);
            }
    }

    /**
     * Never returns null: when the database is closed it returns an empty cursor in place of a
     * query result.
     */
    public Cursor getSearchTableCursor() {
        // rawQuery returns null only when the connection is null or closed.
        Cursor searchCursor = rawQuery("SELECT * FROM " + SEARCH_TABLE_NAME, null);
        if (null == searchCursor) {
            // The fallback has a single _id column and no rows.
            searchCursor = new MatrixCursor(new String[]{"_id"});
        }
        return searchCursor;
    }

    /**
     * Bound _id lookup; returns null when the database is closed.
     */
    public Cursor getSearchRowCursorById(long searchRowId) {
        String getCategoryRowQuery = "SELECT * FROM " + SEARCH_TABLE_NAME + " WHERE " + SEARCH_KEY_ID + " = ?";
        return rawQuery(getCategoryRowQuery, new String[]{Long.toString(searchRowId)});
    }

    /**
     * Deletes by _id; an unknown id deletes nothing.
     */
    public void deleteSearchRow(int id) {
        if (writableDatabase != null)
            writableDatabase.delete(SEARCH_TABLE_NAME, SEARCH_KEY_ID + " = ?",
                    new String[]{Integer.toString(id)});
    }

    /**
     * Returns {text, subject} of the pop-up message with the lowest _id, i.e. the earliest
     * inserted one still stored; both entries stay null when the table is empty or the connection
     * is null. deleteLastPopUpMessage removes the same row, so calling the two in turn walks the
     * messages oldest first.
     */
    public String[] getLastPopUpMessage() {
        String[] messages = new String[2];
        String selectMessageQuery = " SELECT * FROM "
                + POP_MESSAGES_TABLE_NAME + " ORDER BY " + POP_MESSAGES_KEY_ID + " ASC"
                + " LIMIT 1; ";
        if (writableDatabase != null) {
            Cursor cursorPopMessage = writableDatabase.rawQuery(selectMessageQuery, null);
            cursorPopMessage.moveToFirst();
            if (cursorPopMessage.getCount() > 0 && !cursorPopMessage.isAfterLast()) {
                messages[0] = cursorPopMessage.getString(cursorPopMessage.getColumnIndex(POP_MESSAGES_KEY_MESSAGE_TEXT));
                messages[1] = cursorPopMessage.getString(cursorPopMessage.getColumnIndex(POP_MESSAGES_KEY_MESSAGE_SUBJECT));
            }
            cursorPopMessage.close();
        }
        return messages;
    }

    /**
     * Gets the id from getLastPopUpMessageId, which orders the same way as getLastPopUpMessage,
     * and deletes nothing when that id is -1 because the table is empty.
     */
    public void deleteLastPopUpMessage() {
        if (writableDatabase != null) {
            long lastPopUpMessageId = getLastPopUpMessageId();
            if (lastPopUpMessageId >= 0)
                writableDatabase.delete(POP_MESSAGES_TABLE_NAME, POP_MESSAGES_KEY_ID + "= ?",
                        new String[]{String.valueOf(lastPopUpMessageId)});
        }
    }

    /**
     * Common entry point for the cursor-returning methods: synchronized on this instance, it
     * returns null instead of throwing when the connection is null or closed. The caller owns the
     * cursor and must close it.
     */
    public synchronized @Nullable Cursor rawQuery(String sql, String[] selectionArgs) {
        if (isDatabaseValid()) {
            return writableDatabase.rawQuery(sql, selectionArgs);
        } else {
            return null;
        }
    }

    /**
     * Returns only the id column of categories, in SQLite's scan order; getCategoryIdByPosition
     * indexes into this cursor by position.
     */
    public Cursor getCategoryRowIdsCursor() {
        String categoriesIndexSelectQuery = "SELECT " + CATEGORIES_KEY_ID + " FROM " + CATEGORIES_TABLE_NAME;
        return rawQuery(categoriesIndexSelectQuery, null);
    }

    /**
     * Returns the categoryId of the first channel with this channelId, or -1 when there is none or
     * no connection. A channel inserted without a categoryId also reads -1, the column default.
     */
    public int getCategoryIdByChannelId(int channelId) {
        int categoryIdOfChannel = -1;
        String selectCategoryIdOfChannelString = " SELECT " + CHANNELS_KEY_CATEGORY_ID
                + " FROM " + CHANNELS_TABLE_NAME + " WHERE "
                + CHANNELS_KEY_CHANNEL_ID + " = ? LIMIT 1 ";
        if (writableDatabase != null) {
            Cursor selectCategoryIdOfChannelCursor = writableDatabase.rawQuery(selectCategoryIdOfChannelString,
                                                 new String[]{Integer.toString(channelId)});
            selectCategoryIdOfChannelCursor.moveToFirst();

            if (selectCategoryIdOfChannelCursor.getCount() > 0) {
                categoryIdOfChannel = selectCategoryIdOfChannelCursor.getInt(selectCategoryIdOfChannelCursor.getColumnIndex(CHANNELS_KEY_CATEGORY_ID));
            }
            selectCategoryIdOfChannelCursor.close();
        }
        return categoryIdOfChannel;
    }

    public Cursor getCategoryRowCursorById(long categoryRowId) {
        String getCategoryRowQuery = "SELECT * FROM " + CATEGORIES_TABLE_NAME + " WHERE " + CATEGORIES_KEY_ID + " = ?";
        return rawQuery(getCategoryRowQuery, new String[]{Long.toString(categoryRowId)});
    }

    /**
     * Maps a list position to a categoryId in two steps: first the id at that position in
     * getCategoryRowIdsCursor, then that row's categoryId. Only positions above zero are looked
     * up; 0, negative values, positions past the end or a closed database return -1. For example,
     * position 2 reads the third id, say 7, then returns the categoryId of row 7.
     */
    public int getCategoryIdByPosition(int categoryPosition) {

        int channelCategoryId = -1;

        if (categoryPosition > 0) {
                Cursor getCategoryIdsCursor = getCategoryRowIdsCursor();
                // Both cursors are closed here, whatever they held.
                if (getCategoryIdsCursor != null && getCategoryIdsCursor.moveToPosition(categoryPosition)) {
                    long categoryRowId = getCategoryIdsCursor.getLong(0);
                    Cursor categoryRowCursor = getCategoryRowCursorById(categoryRowId);
                    if (categoryRowCursor != null && categoryRowCursor.getCount() > 0) {
                        categoryRowCursor.moveToFirst();
                        channelCategoryId = categoryRowCursor.getInt(categoryRowCursor.getColumnIndex(CATEGORIES_KEY_CATEGORY_ID));
                    }
                    if (categoryRowCursor != null) categoryRowCursor.close();
                }
                if (getCategoryIdsCursor != null) getCategoryIdsCursor.close();
        }

        return channelCategoryId;
    }

    /**
     * Matches the _id key of channels.
     */
    public Cursor getChannelRowCursorById(long channelRowId) {
        String getCategoryRowQuery = "SELECT * FROM " + CHANNELS_TABLE_NAME + " WHERE " + CHANNELS_KEY_ROW_ID + " = ?";
        return rawQuery(getCategoryRowQuery, new String[]{Long.toString(channelRowId)});
    }

    /**
     * Returns the lowest pop-up _id, the same row getLastPopUpMessage reads, or -1 when the table
     * is empty or the connection is null.
     */
    private long getLastPopUpMessageId() {
        long lastPopUpMessageId = -1;
        String selectMessageQuery = " SELECT " + POP_MESSAGES_KEY_ID + " FROM "
                + POP_MESSAGES_TABLE_NAME + " ORDER BY " + POP_MESSAGES_KEY_ID + " ASC"
                + " LIMIT 1; ";
        if (writableDatabase != null) {
            Cursor cursorMessageId = writableDatabase.rawQuery(selectMessageQuery, new String[]{});
            cursorMessageId.moveToFirst();
            if (cursorMessageId.getCount() > 0 && !cursorMessageId.isAfterLast()) {
                lastPopUpMessageId = cursorMessageId.getLong(cursorMessageId.getColumnIndex(POP_MESSAGES_KEY_ID));
            }
            cursorMessageId.close();
        }
        return lastPopUpMessageId;
    }

    /**
     * Called by clearChannelsTable and onUpgrade. Dropping first lets the CREATE apply the current
     * column list; createChannelsTable uses IF NOT EXISTS and would otherwise keep an older
     * layout.
     */
    private void recreateChannelsTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS " + CHANNELS_TABLE_NAME + ";");
        createChannelsTable(db, CHANNELS_TABLE_NAME);
    }

    /**
     * Builds the channels layout under any table name; programCategoryChannelList is created by
     * the same call, so a column added here appears in both. IF NOT EXISTS on both table and index
     * makes a repeat call on an existing table a no-op. The name columns use Android's COLLATE
     * UNICODE, so ORDER BY on them sorts by language rules. categoryId and channelId default to -1
     * when an insert omits them.
     */
    private void createChannelsTable(SQLiteDatabase db, String channelsTableName) {
        final String CREATE_CHANNELS_TABLE_STRING = " CREATE TABLE IF NOT EXISTS "
                + channelsTableName + " ( "
                + CHANNELS_KEY_ROW_ID + INTEGER_COLUMN + " PRIMARY KEY AUTOINCREMENT, "
                + CHANNELS_KEY_PROGRAM_BEGIN_TIME + INTEGER_COLUMN + ", "
                + CHANNELS_KEY_CHANNEL_NAME + TEXT_COLUMN + " COLLATE UNICODE, "
                + CHANNELS_KEY_CHANNEL_URL + TEXT_COLUMN + ", "
                + CHANNELS_KEY_MAX_ARCHIVE + INTEGER_COLUMN + ", "
                + CHANNELS_KEY_PREVIEW_URL + TEXT_COLUMN + ", "
                + CHANNELS_KEY_PROGRAM_DESCRIPTION + TEXT_COLUMN + ", "
                + CHANNELS_KEY_PROGRAM_NAME + TEXT_COLUMN + " COLLATE UNICODE, "
                + CHANNELS_KEY_CATEGORY_ID + INTEGER_COLUMN + " DEFAULT " + String.valueOf(-1)
                + ", "
                + CHANNELS_KEY_PARENT_CONTROL + INTEGER_COLUMN + ", "
                + CHANNELS_KEY_CHANNEL_ID + INTEGER_COLUMN + " DEFAULT " + String.valueOf(-1)
                + ", "
                + CHANNELS_KEY_PROGRAM_END_TIME + INTEGER_COLUMN + ", "
                + CHANNELS_KEY_ICON + TEXT_COLUMN + ", "
                + CHANNELS_KEY_PROGRAM_CATEGORY + TEXT_COLUMN + ", "
                + CHANNELS_KEY_HAS_RECORD + INTEGER_COLUMN + ", "
                + CHANNELS_KEY_IS_HIDDEN + INTEGER_COLUMN + ", "
                + CHANNELS_KEY_IS_FAVORITED + INTEGER_COLUMN + ", "
                + CHANNELS_KEY_TELEMETER + TEXT_COLUMN + ", "
                + CHANNELS_KEY_TELEMETER_ACCOUNT_NAME + TEXT_COLUMN + ", "
                + CHANNELS_KEY_TELEMETER_TMSEC_NAME + TEXT_COLUMN + ", "
                + CHANNELS_KEY_TELEMETER_CAT_ID + TEXT_COLUMN + ", "
                + CHANNELS_KEY_TELEMETER_VC_ID + TEXT_COLUMN + ", "
                + CHANNELS_KEY_TELEMETER_VC_VERSION + TEXT_COLUMN + ", "
                + CHANNELS_KEY_META_JSON + TEXT_COLUMN + "); ";

        db.execSQL(CREATE_CHANNELS_TABLE_STRING);

        // Names the index after the table, e.g. channelsIndex or programCategoryChannelListIndex,
        // and indexes channelId. A failure to create the index is swallowed, so table creation
        // still completes.
        String CREATE_CHANNELS_TABLE_INDEX_STRING = "CREATE INDEX IF NOT EXISTS "
                + channelsTableName + "Index  ON " + channelsTableName + "(" + CHANNELS_KEY_CHANNEL_ID + ");";
        try {
            db.execSQL(CREATE_CHANNELS_TABLE_INDEX_STRING);
        } catch (SQLiteException ignored) {
        }
    }

    /**
     * Non-static inner helper so it can call DBHelper's channel table builders; it wraps the
     * SQLiteOpenHelper lifecycle with a fallback way to open the database.
     */
    private class DatabaseOpenHelper extends SQLiteOpenHelper {

        /**
         * Kept for the fallback path, which needs the location of the database file.
         */
        private final Context context;

        DatabaseOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        /**
         * Normally defers to SQLiteOpenHelper, which runs onCreate or onUpgrade itself. If that
         * throws, it opens the file directly, and if that also fails it uses a new in-memory
         * database whose contents vanish on close. Both fallbacks then do the version check by
         * hand inside one transaction, so a failure in onCreate or onUpgrade rolls back and leaves
         * the stored version unchanged. An in-memory database starts at version 0 and therefore
         * always gets onCreate.
         */
        @Override
        public SQLiteDatabase getWritableDatabase() {
            SQLiteDatabase db;
            try {
                db = super.getWritableDatabase();
            } catch (SQLiteException ex) {
                try {
                    db = SQLiteDatabase.openOrCreateDatabase(context.getApplicationContext().getDatabasePath(DATABASE_NAME), null);
                } catch (SQLiteException e) {
                    Logger.captureException(e, "SQLite database could not be created!");
                    Log.w("SQL", "SQLite database could not be created!");
                    db = SQLiteDatabase.create(null);
                }

                // Version 0 means the version was never set, so the whole schema is created; any
                // other mismatch, whether lower or higher than DATABASE_VERSION, goes through
                // onUpgrade.
                int version = db.getVersion();
                if (version != DATABASE_VERSION) {
                    db.beginTransaction();
                    try {
                        if (version == 0) {
                            onCreate(db);
                        } else {
                            onUpgrade(db, version, DATABASE_VERSION);
                        }
                        // Setting the version inside the transaction ties it to the schema change:
                        // both commit or neither does.
                        db.setVersion(DATABASE_VERSION);
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }
                }
            }

            return db;
        }

        /**
         * Creates twelve tables for a new database; each builder works on its own table, so none
         * relies on another having run first.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            DBHelper.this.createChannelsTable(db, CHANNELS_TABLE_NAME);
            createCategorizedTvCategoriesListTable(db);
            createCategorizedTvChannelListTable(db);
            createCategoriesTable(db);
            createListOfProgramsTable(db);
            createChannelProgramTable(db);
            createArchiveProgramTable(db);
            createFavoritesProgramsTable(db);
            createPopMessagesTable(db);
            createSearchTable(db);
            createTariffsTable(db);
            createPaymentsTable(db);
        }

        /**
         * On any version change, drops and rebuilds channels, categories, listOfPrograms,
         * channelProgram, channelArchive, both categorized lists, tariffs and payments, so their
         * rows are lost rather than migrated. Other tables keep their rows unless a numbered step
         * below touches them. The loop then applies each step from oldVersion+1 to newVersion in
         * order. For example, 12 to 24 runs step 13, creating popMessages, and step 18, creating
         * the search table; 10 to 24 also runs step 11, which rebuilds both favorites tables.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            DBHelper.this.recreateChannelsTable(db);

            recreateCategoriesTable(db);
            recreateListOfProgramsTable(db);
            recreateChannelProgramTable(db);
            recreateArchiveProgramTable(db);
            recreateCategorizedTvChannelListTable(db);
            recreateCategorizedTvCategoriesListTable(db);
            recreateTariffsTable(db);
            recreatePaymentsTable(db);

            // Steps are keyed by the version that introduced them, so a case added for a new
            // DATABASE_VERSION runs on every install upgrading across that version.
            for (int i = oldVersion + 1; i <= newVersion; i++) {
                switch (i) {
                    case 11:
                        recreateFavorites(db);
                        break;
                    case 13:
                        if (oldVersion == 13)
                            addColumnPopMessagesTable(db);
                        else
                            createPopMessagesTable(db);
                        break;
                    case 18:
                        createSearchTable(db);
                        break;
                    default:
                }
            }
        }

        /**
         * Plain CREATE TABLE without IF NOT EXISTS, so it throws if channelProgram already exists;
         * recreateChannelProgramTable drops it first. cacheId holds a listOfPrograms id but is not
         * declared as a foreign key.
         */
        private void createChannelProgramTable(SQLiteDatabase db) {
            final String CREATE_CATEGORIES_TABLE_STRING = " CREATE TABLE " + PROGRAMS_TABLE_NAME
                    + " ( "
                    + PROGRAMS_KEY_TABLE_ID + INTEGER_COLUMN + " PRIMARY KEY AUTOINCREMENT, "
                    + PROGRAMS_KEY_CACHE_ID + INTEGER_COLUMN + ", "
                    + PROGRAMS_KEY_TELECAST_ID + INTEGER_COLUMN + ", "
                    + PROGRAMS_KEY_PROGRAM_NAME + TEXT_COLUMN + ", "
                    + PROGRAMS_KEY_PROGRAM_SHORT_NAME + TEXT_COLUMN + ", "
                    + PROGRAMS_KEY_PROGRAM_DESCRIPTION + TEXT_COLUMN + ", "
                    + PROGRAMS_KEY_PROGRAM_CATEGORY + TEXT_COLUMN + ", "
                    + PROGRAMS_KEY_PROGRAM_RATING + INTEGER_COLUMN + ", "
                    + PROGRAMS_KEY_PROGRAM_PREVIEW + TEXT_COLUMN + ", "
                    + PROGRAMS_KEY_PROGRAM_META_JSON + TEXT_COLUMN + ", "
                    + PROGRAMS_KEY_PROGRAM_BEGIN_TIME + INTEGER_COLUMN + ", "
                    + PROGRAMS_KEY_PROGRAM_END_TIME + INTEGER_COLUMN + ", "
                    + PROGRAMS_KEY_HAS_RECORD + INTEGER_COLUMN + ", "
                    + PROGRAMS_KEY_POSITION + INTEGER_COLUMN + ", "
                    + PROGRAMS_KEY_URL + TEXT_COLUMN + " );";
            db.execSQL(CREATE_CATEGORIES_TABLE_STRING);
        }

        /**
         * Same columns as channelProgram except cacheId, because archive rows are looked up by
         * time range and telecastId rather than by cache index.
         */
        private void createArchiveProgramTable(SQLiteDatabase db) {
            final String CREATE_CATEGORIES_TABLE_STRING = " CREATE TABLE " + ARCHIVE_TABLE_NAME
                    + " ( "
                    + ARCHIVE_KEY_TABLE_ID + INTEGER_COLUMN + " PRIMARY KEY AUTOINCREMENT, "
                    + ARCHIVE_KEY_TELECAST_ID + INTEGER_COLUMN + ", "
                    + ARCHIVE_KEY_PROGRAM_NAME + TEXT_COLUMN + ", "
                    + ARCHIVE_KEY_PROGRAM_SHORT_NAME + TEXT_COLUMN + ", "
                    + ARCHIVE_KEY_PROGRAM_DESCRIPTION + TEXT_COLUMN + ", "
                    + ARCHIVE_KEY_PROGRAM_CATEGORY + TEXT_COLUMN + ", "
                    + ARCHIVE_KEY_PROGRAM_RATING + INTEGER_COLUMN + ", "
                    + ARCHIVE_KEY_PROGRAM_PREVIEW + TEXT_COLUMN + ", "
                    + ARCHIVE_KEY_PROGRAM_META_JSON + TEXT_COLUMN + ", "
                    + ARCHIVE_KEY_PROGRAM_BEGIN_TIME + INTEGER_COLUMN + ", "
                    + ARCHIVE_KEY_PROGRAM_END_TIME + INTEGER_COLUMN + ", "
                    + ARCHIVE_KEY_HAS_RECORD + INTEGER_COLUMN + ", "
                    + ARCHIVE_KEY_POSITION + INTEGER_COLUMN + ", "
                    + ARCHIVE_KEY_URL + TEXT_COLUMN + " );";
            db.execSQL(CREATE_CATEGORIES_TABLE_STRING);
        }

        /**
         * The AUTOINCREMENT _id keeps insertion order, which getLastPopUpMessage and
         * getLastPopUpMessageId rely on when they take the lowest id.
         */
        private void createPopMessagesTable(SQLiteDatabase db) {
            final String CREATE_POP_MESSAGES_TABLE_STRING = "CREATE TABLE "
                    + POP_MESSAGES_TABLE_NAME + " ( "
                    + POP_MESSAGES_KEY_ID + INTEGER_COLUMN + " PRIMARY KEY AUTOINCREMENT, "
                    + POP_MESSAGES_KEY_MESSAGE_TEXT + TEXT_COLUMN + ", "
                    + POP_MESSAGES_KEY_MESSAGE_SUBJECT + TEXT_COLUMN + "" +
                    "  );";
            db.execSQL(CREATE_POP_MESSAGES_TABLE_STRING);
        }

        /**
         * One row per channel and date fetch; its AUTOINCREMENT cacheId links to channelProgram
         * rows. The date is TEXT and getCacheProgramsId matches it by exact string equality.
         */
        private void createListOfProgramsTable(SQLiteDatabase db) {
            final String CREATE_PROGRAMS_CACHE_TABLE_STRING = " CREATE TABLE " + PROGRAMS_CACHE_TABLE_NAME
                    + " ( "
                    + PROGRAMS_CACHE_ID + INTEGER_COLUMN + " PRIMARY KEY AUTOINCREMENT, "
                    + PROGRAMS_CACHE_CHANNEL_ID + INTEGER_COLUMN + ", "
                    + PROGRAMS_CACHE_DATE + TEXT_COLUMN + " );";
            db.execSQL(CREATE_PROGRAMS_CACHE_TABLE_STRING);
        }

        private void createFavoritesProgramsTable(SQLiteDatabase db) {
            final String CREATE_CATEGORIES_TABLE_STRING = "CREATE TABLE " + FAVORITES_PROGRAMS_TABLE_NAME
                    + " ( "
                    + FAVORITES_PROGRAMS_KEY_ID + INTEGER_COLUMN + " PRIMARY KEY AUTOINCREMENT, "
                    + FAVORITES_PROGRAMS_KEY_CHANNEL_ID + INTEGER_COLUMN + ", "
                    + FAVORITES_PROGRAMS_KEY_TELECAST_ID + INTEGER_COLUMN + ", "
                    + FAVORITES_PROGRAMS_KEY_BEGIN_TIME + INTEGER_COLUMN + ", "
                    + FAVORITES_PROGRAMS_KEY_PROGRAM_NAME + TEXT_COLUMN
                    + "  );"
                    ;
            db.execSQL(CREATE_CATEGORIES_TABLE_STRING);
        }

        private void createFavoritesChannelsTable(SQLiteDatabase db) {
            final String CREATE_CATEGORIES_TABLE_STRING =
                    "CREATE TABLE " + FAVORITES_CHANNELS_TABLE_NAME + " "
                    + "( "
                    + FAVORITES_CHANNELS_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + FAVORITES_CHANNELS_KEY_CHANNEL_ID + " INTEGER"
                    + ", "
                    + "FOREIGN KEY(" + FAVORITES_CHANNELS_KEY_CHANNEL_ID + ") REFERENCES "
                    + CHANNELS_TABLE_NAME + "(" + CHANNELS_KEY_CHANNEL_ID + ") "
                    + ");";
            db.execSQL(CREATE_CATEGORIES_TABLE_STRING);
        }

        /**
         * ON CONFLICT IGNORE on the UNIQUE text column turns a duplicate insert into a no-op,
         * which keeps addSearchMessage from storing the same text twice.
         */
        private void createSearchTable(SQLiteDatabase db) {
            final String CREATE_CATEGORIES_TABLE_STRING =
                    "CREATE TABLE " + SEARCH_TABLE_NAME + " "
                            + "( "
                            + SEARCH_KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + SEARCH_KEY_TEXT + " TEXT, "
                            + "UNIQUE(" + SEARCH_KEY_TEXT + ") ON CONFLICT IGNORE "
                            + ");";
            db.execSQL(CREATE_CATEGORIES_TABLE_STRING);
        }

        /**
         * id is INTEGER PRIMARY KEY without AUTOINCREMENT, so it is the rowid: an insert without
         * an id gets the current maximum plus one, and an insert with an existing id fails.
         */
        private void createCategoriesTable(SQLiteDatabase db) {
            final String CREATE_CATEGORY_TABLE_STRING =
                    "CREATE TABLE " + CATEGORIES_TABLE_NAME + " ( "
                            + CATEGORIES_KEY_ID + " INTEGER PRIMARY KEY, "
                            + CATEGORIES_KEY_CATEGORY_ID + " INTEGER, "
                            + CATEGORIES_KEY_NAME + " TEXT, "
                            + CATEGORIES_KEY_COLOR + " TEXT,"
                            + CATEGORIES_KEY_CHANNELS_COUNT + " INTEGER, "
                            + CATEGORIES_KEY_HAVE_CHANNELS + " INTEGER"
                            + " );";
            db.execSQL(CREATE_CATEGORY_TABLE_STRING);
        }

        /**
         * Backs both PROGRAM_CATEGORY_TABLE_NAME and the deprecated
         * CATEGORIZED_CATEGORIES_LIST_TABLE_NAME, which name the same table.
         */
        private void createCategorizedTvCategoriesListTable(SQLiteDatabase db) {
            final String CREATE_CATEGORY_TABLE_STRING =
                    "CREATE TABLE " + PROGRAM_CATEGORY_TABLE_NAME + " ( "
                            + PROGRAM_CATEGORY_KEY_ID + " INTEGER PRIMARY KEY, "
                            + PROGRAM_CATEGORY_KEY_CATEGORY_ID + " INTEGER, "
                            + PROGRAM_CATEGORY_KEY_CATEGORY_NAME + " TEXT, "
                            + PROGRAM_CATEGORY_KEY_ICON_TYPE + "  TEXT, "
                            + PROGRAM_CATEGORY_KEY_HAVE_CHANNELS + " INTEGER"
                            + " );";
            db.execSQL(CREATE_CATEGORY_TABLE_STRING);
        }

        /**
         * Reuses the channels schema under its own name, including an index named
         * programCategoryChannelListIndex.
         */
        private void createCategorizedTvChannelListTable(SQLiteDatabase db) {
            DBHelper.this.createChannelsTable(db, CATEGORIZED_CHANNELS_LIST_TABLE_NAME);
        }

        /**
         * price and period are TEXT, so ORDER BY on them compares strings, e.g. "100" sorts before
         * "20".
         */
        private void createTariffsTable(SQLiteDatabase db) {
            final String CREATE_TARIFFS_TABLE_STRING = "CREATE TABLE "
                    + TARIFFS_TABLE_NAME + " ( "
                    + TARIFFS_KEY_ID + INTEGER_COLUMN + " PRIMARY KEY AUTOINCREMENT, "
                    + TARIFFS_KEY_NAME + TEXT_COLUMN + ", "
                    + TARIFFS_KEY_PRICE + TEXT_COLUMN + ", "
                    + TARIFFS_KEY_PERIOD + TEXT_COLUMN + ", "
                    + TARIFFS_KEY_IS_ASSIGNED + INTEGER_COLUMN + ", "
                    + TARIFFS_KEY_CHANNELS_COUNT + INTEGER_COLUMN
                    + " );";
            db.execSQL(CREATE_TARIFFS_TABLE_STRING);
        }

        /**
         * amount and datetime are TEXT as well, so sorting on datetime follows string order and
         * matches time order only when all values share one fixed-width format.
         */
        private void createPaymentsTable(SQLiteDatabase db) {
            final String CREATE_PAYMENTS_TABLE_STRING = "CREATE TABLE "
                    + PAYMENTS_TABLE_NAME + " ( "
                    + PAYMENTS_KEY_ID + INTEGER_COLUMN + " PRIMARY KEY AUTOINCREMENT, "
                    + PAYMENTS_KEY_COMMENT + TEXT_COLUMN + ", "
                    + PAYMENTS_KEY_AMOUNT + TEXT_COLUMN + ", "
                    + PAYMENTS_KEY_DATETIME + TEXT_COLUMN
                    + " );";
            db.execSQL(CREATE_PAYMENTS_TABLE_STRING);
        }

        /**
         * Drops and rebuilds both favorites tables, losing their rows; only upgrade step 11 runs
         * it.
         */
        private void recreateFavorites(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + FAVORITES_CHANNELS_TABLE_NAME + ";");
            db.execSQL("DROP TABLE IF EXISTS " + FAVORITES_PROGRAMS_TABLE_NAME + ";");
            createFavoritesChannelsTable(db);
            createFavoritesProgramsTable(db);
        }

        /**
         * Each recreate helper drops with IF EXISTS before the plain CREATE, so it works whether
         * or not the table was there, and each one discards the table's rows.
         */
        private void recreateCategorizedTvCategoriesListTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + CATEGORIZED_CATEGORIES_LIST_TABLE_NAME + ";");
            createCategorizedTvCategoriesListTable(db);
        }

        private void recreateListOfProgramsTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + PROGRAMS_CACHE_TABLE_NAME + ";");
            createListOfProgramsTable(db);
        }

        private void recreateCategorizedTvChannelListTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + CATEGORIZED_CHANNELS_LIST_TABLE_NAME + ";");
            createCategorizedTvChannelListTable(db);
        }

        private void recreateChannelProgramTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + PROGRAMS_TABLE_NAME + ";");
            createChannelProgramTable(db);
        }

        private void recreateArchiveProgramTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + ARCHIVE_TABLE_NAME + ";");
            createArchiveProgramTable(db);
        }

        private void recreateCategoriesTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + CATEGORIES_TABLE_NAME + ";");
            createCategoriesTable(db);
        }

        private void recreateTariffsTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + TARIFFS_TABLE_NAME + ";");
            createTariffsTable(db);
        }

        private void recreatePaymentsTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + PAYMENTS_TABLE_NAME + ";");
            createPaymentsTable(db);
        }

        /**
         * Adds the subject column that addPopMessage writes while keeping the existing messages;
         * their subject reads as NULL.
         */
        private void addColumnPopMessagesTable(SQLiteDatabase db) {
            final String addSubjectColumn = " ALTER TABLE "
                    + POP_MESSAGES_TABLE_NAME
                    + " ADD COLUMN "
                    + POP_MESSAGES_KEY_MESSAGE_SUBJECT
                    + " TEXT;";
            db.execSQL(addSubjectColumn);
        }

    }
}
