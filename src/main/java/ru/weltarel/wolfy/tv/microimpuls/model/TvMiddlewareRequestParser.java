/*
 * Every public method first reads the whole body through readAnswer into a tree of maps, lists,
 * strings, longs, doubles and booleans. It then pulls fields out with lenient getters that fall
 * back to a default when a field is absent or has another type. Callers can tell three outcomes
 * apart: null for an unreadable body (or, where rows are written, no database helper); false, -1,
 * the server's code, or an event carrying that code for an error answer; and a value for success.
 * Malformed JSON throws IOException to the caller. Methods that receive a context remember its
 * application context for the archive parser's time offset.
 */
package ru.weltarel.wolfy.tv.microimpuls.model;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.AccountStatusReceivedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnRegisterResponseEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.PaymentCreateEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.PaymentMerchantUrlEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnChildClientsListLoadedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedLoginEvent;

/**
 * Parses the TV middleware answers (jackson-core streaming API) into AppVariables, the local
 * database and the events the loaders post. Every answer is a JSON object with an "error" code
 * (0 = ok; the account status answer has "status" instead). Times from the server are epoch
 * seconds; every time written to the database is shifted by the "deviceTimeOffset" preference.
 * A method returns null when the answer can't be read.
 */
public final class TvMiddlewareRequestParser {

    /**
     * One factory creates every parser and generator; each call makes its own parser or generator,
     * so no reading state is shared between answers.
     */
    private static final JsonFactory JSON_FACTORY = new JsonFactory();

    /**
     * The application context of the last call that had one; the archive parser has none and
     * reads the time offset preference through it.
     */
    @Nullable
    private static Context applicationContext;

    /**
     * Only static members, so the class is never instantiated.
     */
    private TvMiddlewareRequestParser() {
    }

    /* ------------------------------ portal and account ------------------------------ */

    /**
     * {"error":0,"settings":{"show_tvchannels":1,...,"login_text":"..."}}: the error goes to
     * "portal_error_response", numbers of the settings as ints, texts as strings.
     */
    @Nullable
    public static Bundle portalSettingsParseJackson(InputStream inputStream) throws IOException {
        // A body that isn't a JSON object gives null, and that null goes straight back to the
        // caller.
        Map<String, Object> answer = readAnswer(inputStream);
        if (answer == null) {
            return null;
        }
        Bundle bundle = new Bundle();
        // The error is stored even when it is nonzero, so the caller decides what a failed answer
        // means; a missing error becomes -1.
        bundle.putInt(AppVariables.PORTAL_SETTINGS_ERROR_VALUE, getInt(answer, "error", -1));
        Map<String, Object> settings = getObject(answer, "settings");
        // When "settings" is missing or isn't an object, the bundle holds only the error value.
        if (settings != null) {
            for (Map.Entry<String, Object> setting : settings.entrySet()) {
                Object value = setting.getValue();
                // Number covers both Long and Double, and doubles are truncated by intValue, e.g.
                // 2.7 becomes 2.
                if (value instanceof Number) {
                    bundle.putInt(setting.getKey(), ((Number) value).intValue());
                } else if (value instanceof Boolean) {
                    // Booleans become 1 or 0, so true and 1 read the same. Arrays, objects and
                    // nulls are skipped and don't appear in the bundle.
                    bundle.putInt(setting.getKey(), ((Boolean) value) ? 1 : 0);
                } else if (value instanceof String) {
                    bundle.putString(setting.getKey(), (String) value);
                }
            }
        }
        return bundle;
    }

    /**
     * {"error":0,"clients":[{"id":101,"name":"..."}]}: the clients in server order.
     */
    @Nullable
    public static OnChildClientsListLoadedEvent parseChildClientsList(InputStream inputStream) throws IOException {
        Map<String, Object> answer = readAnswer(inputStream);
        // The error must be exactly 0, and a missing one counts as -1, so an answer without
        // "error" also gives null.
        if (answer == null || getInt(answer, "error", -1) != 0) {
            return null;
        }
        LinkedHashMap<Integer, String> childClients = new LinkedHashMap<Integer, String>();
        // getObjects never returns null: a missing "clients" gives an empty loop and an event with
        // an empty map, and non-object entries are dropped.
        for (Map<String, Object> client : getObjects(answer, "clients")) {
            // The LinkedHashMap keeps server order. A repeated id replaces the name but keeps the
            // first position, and every client without an id collapses into the single key -1.
            childClients.put(getInt(client, "id", -1), getString(client, "name", ""));
        }
        OnChildClientsListLoadedEvent event = new OnChildClientsListLoadedEvent();
        event.setChildClients(childClients);
        return event;
    }

    /**
     * {"error":0,"authkey":"...","account_id":1,"first_name":"...","last_name":"...",
     * "ip_address":"...","utc_time":1700000000,"parent_code":"0000","activation_day_left":-1,
     * "status_reason":"ACTIVE"}; a refused login carries its error code (and status_reason).
     */
    @Nullable
    public static OnLoadedLoginEvent loginResponseParseJackson(Context context, InputStream inputStream) throws IOException {
        rememberContext(context);
        Map<String, Object> answer = readAnswer(inputStream);
        // Unlike the answers checked with getInt, this one requires the "error" key itself.
        // Without it the result is null rather than a refused-login event.
        if (answer == null || !answer.containsKey("error")) {
            return null;
        }
        int error = getInt(answer, "error", -1);
        OnLoadedLoginEvent event = new OnLoadedLoginEvent(error);
        // The status reason is taken on success and on refusal alike.
        event.setStatusReason(getString(answer, "status_reason", null));
        // AppVariables changes only on success, so a refused login leaves the previous session's
        // values in place.
        if (error == 0) {
            AppVariables.setAuthKey(getString(answer, "authkey", null));
            AppVariables.setAccountId(getInt(answer, "account_id", -1));
            AppVariables.setIpAddress(getString(answer, "ip_address", ""));
            AppVariables.setFirstName(getString(answer, "first_name", ""));
            AppVariables.setLastName(getString(answer, "last_name", ""));
            // utc_time is kept as the server sent it; the device time offset is applied only to
            // times written to the database.
            AppVariables.setLoginUtcTime(getLong(answer, "utc_time", 0));
            AppVariables.setParentCode(getString(answer, "parent_code", null));
            AppVariables.setActivationDayLeft(getInt(answer, "activation_day_left", -1));
        }
        return event;
    }

    /**
     * {"error":0,"abonement":"...","password":"..."}: the credentials come back with an automatic
     * registration; a registration by phone gets them by SMS.
     */
    @Nullable
    public static OnRegisterResponseEvent accountRegisterResultParse(InputStream inputStream, byte sendSms) throws IOException {
        Map<String, Object> answer = readAnswer(inputStream);
        if (answer == null || !answer.containsKey("error")) {
            return null;
        }
        // sendSms is passed through unchanged, so whoever receives the event knows which kind of
        // registration it answers.
        OnRegisterResponseEvent event = new OnRegisterResponseEvent(sendSms);
        event.setErrorCode(getInt(answer, "error", -1));
        // Credentials are read whatever the error code is, and are null when the answer lacks
        // them.
        event.setAbonement(getString(answer, "abonement", null));
        event.setPassword(getString(answer, "password", null));
        return event;
    }

    /**
     * {"status":0,"status_reason":"ACTIVE","utc_time":1700000000,"messages":[{"subject":"...",
     * "text":"..."}]}: the messages are stored as pop messages.
     */
    @Nullable
    public static AccountStatusReceivedEvent accountStatusResultParseJackson(InputStream inputStream) throws IOException {
        Map<String, Object> answer = readAnswer(inputStream);
        // This answer is recognised by "status", not "error"; without it the result is null.
        if (answer == null || !answer.containsKey("status")) {
            return null;
        }
        AccountStatusReceivedEvent event = new AccountStatusReceivedEvent();
        // A missing status defaults to STATUS_ACTIVE, so {"utc_time":1} reads as an active
        // account.
        event.setStatus(getInt(answer, "status", AccountStatusReceivedEvent.STATUS_ACTIVE));
        event.setStatusReason(getString(answer, "status_reason", null));
        // A missing utc_time gives -1 here, while the login answer uses 0.
        event.setUtcTime(getLong(answer, "utc_time", -1));
        List<Map<String, Object>> messages = getObjects(answer, "messages");
        // The flag is set from the answer alone, so it is true even when no database helper is
        // available and nothing gets stored.
        if (!messages.isEmpty()) {
            event.setMessagePresent(true);
            DBHelper dbHelper = DBHelper.getInstance();
            if (dbHelper != null) {
                for (Map<String, Object> message : messages) {
                    // A message without text is stored with "", and one without a subject with
                    // null.
                    dbHelper.addPopMessage(getString(message, "text", ""), getString(message, "subject", null));
                }
            }
        }
        return event;
    }

    /**
     * {"error":0,"balance":10.5,"monthly_payment":300,"annual_payment":3000,
     * "current_debt_amount":0}.
     */
    @Nullable
    public static Boolean customerInfoParseJackson(InputStream inputStream) throws IOException {
        Map<String, Object> answer = readAnswer(inputStream);
        if (answer == null) {
            return null;
        }
        // An error answer gives false and an unreadable body gives null, so the Boolean carries
        // three outcomes.
        if (getInt(answer, "error", -1) != 0) {
            return false;
        }
        // getDouble gives 0 for a missing or unparsable field, so an absent balance overwrites the
        // old one with 0.
        AppVariables.setBalance(getDouble(answer, "balance"));
        AppVariables.setMonthlyPayment(getDouble(answer, "monthly_payment"));
        AppVariables.setAnnualPayment(getDouble(answer, "annual_payment"));
        AppVariables.setCurrentDebtAmount(getDouble(answer, "current_debt_amount"));
        return true;
    }

    /* ------------------------------ categories and channels ------------------------------ */

    /**
     * {"error":0,"categories":[{"id":-1,"name":"...","color":"rrggbb","channels_count":5},...]}:
     * the first one (id -1) is all channels.
     */
    @Nullable
    public static Boolean channelCategoriesListParseJackson(Context context, InputStream inputStream) throws IOException {
        rememberContext(context);
        Map<String, Object> answer = readAnswer(inputStream);
        DBHelper dbHelper = DBHelper.getInstance();
        // Without a database helper the answer is treated as unreadable, and nothing is cleared.
        if (answer == null || dbHelper == null) {
            return null;
        }
        if (getInt(answer, "error", -1) != 0) {
            return false;
        }
        // The table is cleared only after the error check passes, so an error answer keeps the old
        // categories. A successful answer with no categories leaves the table empty.
        dbHelper.clearCategoriesTable();
        int position = 0;
        for (Map<String, Object> category : getObjects(answer, "categories")) {
            // The position is incremented before it is used, so row ids are 1-based: categories
            // with ids -1, 5 and 7 get rows 1, 2 and 3.
            position++;
            int channelsCount = getInt(category, "channels_count", 0);
            ContentValues values = new ContentValues();
            values.put(DBHelper.CATEGORIES_KEY_ID, position);
            values.put(DBHelper.CATEGORIES_KEY_CATEGORY_ID, getInt(category, "id", -1));
            values.put(DBHelper.CATEGORIES_KEY_NAME, getString(category, "name", ""));
            // A category without a colour gets "ffffff".
            values.put(DBHelper.CATEGORIES_KEY_COLOR, getString(category, "color", "ffffff"));
            values.put(DBHelper.CATEGORIES_KEY_CHANNELS_COUNT, channelsCount);
            // The flag is derived from the count: a missing or zero count gives 0.
            values.put(DBHelper.CATEGORIES_KEY_HAVE_CHANNELS, channelsCount > 0 ? 1 : 0);
            dbHelper.writeCategory(values);
        }
        return true;
    }

    /**
     * {"error":0,"channels":[{"id":1,"name":"...","url":"...","icon":"...","category_id":1,
     * "parent_control":0,"archive_days":3,"has_record":1,"is_favorite":0,"telemeter":"...",
     * "telemeter_account_name":"...","telemeter_tmsec_name":"...","telemeter_cat_id":"...",
     * "telemeter_vc_id":"...","telemeter_vc_version":"...","meta":{...},"program":{"name":"...",
     * "description":"...","preview_url":"...","category":"...","begin_time":..,"end_time":..}}]}
     */
    @Nullable
    public static Boolean channelsListParseNewJackson(Context context, InputStream inputStream) throws IOException {
        rememberContext(context);
        Map<String, Object> answer = readAnswer(inputStream);
        DBHelper dbHelper = DBHelper.getInstance();
        if (answer == null || dbHelper == null) {
            return null;
        }
        if (getInt(answer, "error", -1) != 0) {
            return false;
        }
        // The offset is read once per answer and applied to every channel's programme times.
        int timeOffset = getDeviceTimeOffset(context);
        // This is a full replace: every channel is written anew after the clear, so channels
        // missing from the answer disappear.
        dbHelper.clearChannelsTable();
        for (Map<String, Object> channel : getObjects(answer, "channels")) {
            // Here each row takes the channel's own category_id, while the categorized list stamps
            // its argument instead.
            dbHelper.writeChannel(channelValues(channel, getInt(channel, "category_id", -1), timeOffset));
        }
        return true;
    }

    /**
     * The channels list answer again: each known channel gets its current programme, url and icon.
     */
    @Nullable
    public static Boolean channelsListParseUpdateWithJackson(Context context, InputStream inputStream) throws IOException {
        rememberContext(context);
        Map<String, Object> answer = readAnswer(inputStream);
        DBHelper dbHelper = DBHelper.getInstance();
        if (answer == null || dbHelper == null) {
            return null;
        }
        if (getInt(answer, "error", -1) != 0) {
            return false;
        }
        int timeOffset = getDeviceTimeOffset(context);
        // Nothing is cleared: each listed channel's row is updated by id, and channels absent from
        // the answer keep their old url, icon and programme.
        for (Map<String, Object> channel : getObjects(answer, "channels")) {
            ContentValues values = new ContentValues();
            values.put(DBHelper.CHANNELS_KEY_CHANNEL_URL, getString(channel, "url", ""));
            values.put(DBHelper.CHANNELS_KEY_ICON, getString(channel, "icon", ""));
            // A channel without "program" gets blank texts and zero times, through
            // putCurrentProgram.
            putCurrentProgram(values, getObject(channel, "program"), timeOffset);
            dbHelper.updateChannel(values, getInt(channel, "id", -1));
        }
        return true;
    }

    /**
     * {"error":0,"categories":[{"id":1,"name":"...","icon_type":"news","has_channels":1}]}
     */
    @Nullable
    public static Boolean categorizedCategoriesListParseJackson(Context context, InputStream inputStream) throws IOException {
        rememberContext(context);
        Map<String, Object> answer = readAnswer(inputStream);
        DBHelper dbHelper = DBHelper.getInstance();
        if (answer == null || dbHelper == null) {
            return null;
        }
        if (getInt(answer, "error", -1) != 0) {
            return false;
        }
        dbHelper.clearCategorizedTvCategoriesListTable();
        int position = 0;
        for (Map<String, Object> category : getObjects(answer, "categories")) {
            position++;
            ContentValues values = new ContentValues();
            // Row ids are 1-based here as well, because the position is incremented first.
            values.put(DBHelper.PROGRAM_CATEGORY_KEY_ID, position);
            values.put(DBHelper.PROGRAM_CATEGORY_KEY_CATEGORY_ID, getInt(category, "id", 0));
            values.put(DBHelper.PROGRAM_CATEGORY_KEY_CATEGORY_NAME, getString(category, "name", ""));
            // A category without "icon_type" gets "other".
            values.put(DBHelper.PROGRAM_CATEGORY_KEY_ICON_TYPE, getString(category, "icon_type", "other"));
            values.put(DBHelper.PROGRAM_CATEGORY_KEY_HAVE_CHANNELS, getInt(category, "has_channels", 0));
            dbHelper.writeCategorizedTvCategory(values);
        }
        return true;
    }

    /**
     * The channels answer of the channels list, for the channels now showing a programme of the
     * category; the rows get that category id.
     */
    @Nullable
    public static Boolean categorizedChannelsListParseJackson(Context context, InputStream inputStream, int categoryId) throws IOException {
        rememberContext(context);
        Map<String, Object> answer = readAnswer(inputStream);
        DBHelper dbHelper = DBHelper.getInstance();
        if (answer == null || dbHelper == null) {
            return null;
        }
        if (getInt(answer, "error", -1) != 0) {
            return false;
        }
        int timeOffset = getDeviceTimeOffset(context);
        // The table holds one category's channels at a time and is replaced by each successful
        // call.
        dbHelper.clearCategorizedTvChannelListTable();
        for (Map<String, Object> channel : getObjects(answer, "channels")) {
            // Every row gets the requested categoryId whatever category_id the channel carries.
            dbHelper.writeCategorizedChannel(channelValues(channel, categoryId, timeOffset));
        }
        return true;
    }

    /* ------------------------------ programmes ------------------------------ */

    /**
     * {"error":0,"programs":[{"id":1,"name":"...","short_name":"...","description":"...",
     * "category":"...","rating":12,"preview_url":"...","meta":{...},"begin_time":..,
     * "end_time":..,"has_record":1,"url":"..."}]} for one channel and day.
     *
     * @return the number of programmes, -1 for an error answer
     */
    @Nullable
    public static Integer programsListParseJackson(Context context, String channelId, String date, InputStream inputStream) throws IOException {
        rememberContext(context);
        Map<String, Object> answer = readAnswer(inputStream);
        DBHelper dbHelper = DBHelper.getInstance();
        if (answer == null || dbHelper == null) {
            return null;
        }
        if (getInt(answer, "error", -1) != 0) {
            // -1 marks an error answer, so it can't be confused with a day that has 0 programmes.
            return -1;
        }
        int timeOffset = getDeviceTimeOffset(context);
        List<Map<String, Object>> programs = getObjects(answer, "programs");
        // A new cache index row is made on each successful call, even for an empty list, and every
        // programme row links to it through cacheId.
        long cacheId = dbHelper.writeNewProgramsCacheIndex(channelId, date);
        int position = 0;
        for (Map<String, Object> program : programs) {
            // Positions here are 0-based, unlike category rows, and they keep the server's order.
            ContentValues values = programValues(program, position, timeOffset);
            values.put(DBHelper.PROGRAMS_KEY_CACHE_ID, cacheId);
            dbHelper.writeProgramPosition(values);
            position++;
        }
        // After the loop the position equals the number of rows written, e.g. 3 programmes return
        // 3.
        return position;
    }

    /**
     * The programmes answer for a period (the archive of a channel).
     *
     * @return 0, or the answer's error code
     */
    @Nullable
    public static Integer programsListParseJackson(InputStream inputStream) throws IOException {
        Map<String, Object> answer = readAnswer(inputStream);
        DBHelper dbHelper = DBHelper.getInstance();
        if (answer == null || dbHelper == null) {
            return null;
        }
        // Unlike the day list, this overload returns the server's own code, and -1 when it is
        // missing.
        int error = getInt(answer, "error", -1);
        if (error != 0) {
            return error;
        }
        // With no context parameter, the offset comes from the context remembered by an earlier
        // call; until some method has had one, times are stored unshifted.
        int timeOffset = getDeviceTimeOffset(applicationContext);
        // The archive table holds one period at a time and is replaced on each successful answer.
        dbHelper.clearArchiveProgramTable();
        int position = 0;
        for (Map<String, Object> program : getObjects(answer, "programs")) {
            dbHelper.writeArchiveProgram(programValues(program, position, timeOffset));
            position++;
        }
        // Success returns 0, not the number of programmes.
        return 0;
    }

    /**
     * {"error":0,"url":"..."}
     */
    @Nullable
    public static String programUrlRequestParseJackson(InputStream inputStream) throws IOException {
        Map<String, Object> answer = readAnswer(inputStream);
        if (answer == null || getInt(answer, "error", -1) != 0) {
            return null;
        }
        // Even on success the result is null when "url" is absent.
        return getString(answer, "url", null);
    }

    /* ------------------------------ settings and payment ------------------------------ */

    /**
     * {"error":0}
     */
    @Nullable
    public static Integer settingSaveParseJackson(Context context, InputStream inputStream) throws IOException {
        rememberContext(context);
        Map<String, Object> answer = readAnswer(inputStream);
        // Only a body without "error" gives null; any code, including a nonzero one, is returned
        // as it is.
        if (answer == null || !answer.containsKey("error")) {
            return null;
        }
        return getInt(answer, "error", -1);
    }

    /**
     * {"error":0,"url":"...%transaction_id%...%session_id%...","name":"..."} or
     * {"error":1,"message":"..."}
     */
    @Nullable
    public static PaymentMerchantUrlEvent paymentMerchantUrlParseJackson(InputStream inputStream) throws IOException {
        Map<String, Object> answer = readAnswer(inputStream);
        if (answer == null || !answer.containsKey("error")) {
            return null;
        }
        // The event is built for success and failure alike: on success the message is "", and on
        // failure url and name are usually null.
        return new PaymentMerchantUrlEvent(getString(answer, "url", null), getString(answer, "name", null),
                getInt(answer, "error", -1), getString(answer, "message", ""));
    }

    /**
     * {"error":0,"payment_id":"...","transaction_id":"...","session_id":"..."} or
     * {"error":1,"message":"..."}
     */
    @Nullable
    public static PaymentCreateEvent paymentCreateParseJackson(InputStream inputStream) throws IOException {
        Map<String, Object> answer = readAnswer(inputStream);
        if (answer == null || !answer.containsKey("error")) {
            return null;
        }
        // As with the merchant URL, a failed answer still yields an event, carrying its code and
        // message.
        return new PaymentCreateEvent(getString(answer, "payment_id", null), getString(answer, "transaction_id", null),
                getString(answer, "session_id", null), getInt(answer, "error", -1), getString(answer, "message", ""));
    }

    /**
     * The whole body as UTF-8 text.
     */
    public static String convertStreamToString(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The body is read in 4096-byte chunks until end of stream; the stream isn't closed here,
        // so the caller keeps owning it.
        byte[] buffer = new byte[4096];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            bytes.write(buffer, 0, read);
        }
        // Decoding only once all bytes are collected means a multi-byte UTF-8 character split
        // across two chunks still decodes correctly.
        return bytes.toString("UTF-8");
    }

    /* ------------------------------ rows ------------------------------ */

    private static ContentValues channelValues(Map<String, Object> channel, int categoryId, int timeOffset) throws IOException {
        ContentValues values = new ContentValues();
        // A channel without an id is stored with -1.
        values.put(DBHelper.CHANNELS_KEY_CHANNEL_ID, getInt(channel, "id", -1));
        values.put(DBHelper.CHANNELS_KEY_CHANNEL_NAME, getString(channel, "name", ""));
        values.put(DBHelper.CHANNELS_KEY_CHANNEL_URL, getString(channel, "url", ""));
        values.put(DBHelper.CHANNELS_KEY_ICON, getString(channel, "icon", ""));
        values.put(DBHelper.CHANNELS_KEY_CATEGORY_ID, categoryId);
        values.put(DBHelper.CHANNELS_KEY_PARENT_CONTROL, getInt(channel, "parent_control", 0));
        values.put(DBHelper.CHANNELS_KEY_MAX_ARCHIVE, getInt(channel, "archive_days", 0));
        values.put(DBHelper.CHANNELS_KEY_HAS_RECORD, getInt(channel, "has_record", 0));
        values.put(DBHelper.CHANNELS_KEY_IS_FAVORITED, getInt(channel, "is_favorite", 0));
        // Every row written from an answer starts visible, whatever was stored before the clear.
        values.put(DBHelper.CHANNELS_KEY_IS_HIDDEN, 0);
        values.put(DBHelper.CHANNELS_KEY_TELEMETER, getString(channel, "telemeter", ""));
        values.put(DBHelper.CHANNELS_KEY_TELEMETER_ACCOUNT_NAME, getString(channel, "telemeter_account_name", ""));
        values.put(DBHelper.CHANNELS_KEY_TELEMETER_TMSEC_NAME, getString(channel, "telemeter_tmsec_name", ""));
        values.put(DBHelper.CHANNELS_KEY_TELEMETER_CAT_ID, getString(channel, "telemeter_cat_id", ""));
        values.put(DBHelper.CHANNELS_KEY_TELEMETER_VC_ID, getString(channel, "telemeter_vc_id", ""));
        values.put(DBHelper.CHANNELS_KEY_TELEMETER_VC_VERSION, getString(channel, "telemeter_vc_version", ""));
        // "meta" is written back as JSON text; an absent or null meta becomes "".
        values.put(DBHelper.CHANNELS_KEY_META_JSON, toJson(channel.get("meta")));
        putCurrentProgram(values, getObject(channel, "program"), timeOffset);
        return values;
    }

    /**
     * A channel with no current programme gets empty texts and times 0.
     */
    private static void putCurrentProgram(ContentValues values, @Nullable Map<String, Object> program, int timeOffset) {
        // A missing programme becomes an empty map, so every programme column is still written and
        // stale values from an update are overwritten.
        if (program == null) {
            program = new LinkedHashMap<String, Object>();
        }
        long begin = getLong(program, "begin_time", 0);
        long end = getLong(program, "end_time", 0);
        values.put(DBHelper.CHANNELS_KEY_PROGRAM_NAME, getString(program, "name", ""));
        values.put(DBHelper.CHANNELS_KEY_PROGRAM_DESCRIPTION, getString(program, "description", ""));
        values.put(DBHelper.CHANNELS_KEY_PREVIEW_URL, getString(program, "preview_url", ""));
        values.put(DBHelper.CHANNELS_KEY_PROGRAM_CATEGORY, getString(program, "category", ""));
        // Only positive times are shifted: a begin of 1700000000 with an offset of 3600 is stored
        // as 1700003600, while a missing or 0 time stays 0 instead of becoming 3600.
        values.put(DBHelper.CHANNELS_KEY_PROGRAM_BEGIN_TIME, begin > 0 ? begin + timeOffset : 0);
        values.put(DBHelper.CHANNELS_KEY_PROGRAM_END_TIME, end > 0 ? end + timeOffset : 0);
    }

    /**
     * The programme columns shared by the day list and the archive (same names in both tables).
     */
    private static ContentValues programValues(Map<String, Object> program, int position, int timeOffset) throws IOException {
        ContentValues values = new ContentValues();
        // A programme without an id is stored with -1.
        values.put(DBHelper.PROGRAMS_KEY_TELECAST_ID, getInt(program, "id", -1));
        values.put(DBHelper.PROGRAMS_KEY_PROGRAM_NAME, getString(program, "name", ""));
        values.put(DBHelper.PROGRAMS_KEY_PROGRAM_SHORT_NAME, getString(program, "short_name", ""));
        values.put(DBHelper.PROGRAMS_KEY_PROGRAM_DESCRIPTION, getString(program, "description", ""));
        values.put(DBHelper.PROGRAMS_KEY_PROGRAM_CATEGORY, getString(program, "category", ""));
        values.put(DBHelper.PROGRAMS_KEY_PROGRAM_RATING, getInt(program, "rating", 0));
        values.put(DBHelper.PROGRAMS_KEY_PROGRAM_PREVIEW, getString(program, "preview_url", ""));
        values.put(DBHelper.PROGRAMS_KEY_PROGRAM_META_JSON, toJson(program.get("meta")));
        // These times are shifted without a zero check, so a missing begin_time with an offset of
        // 3600 is stored as 3600.
        values.put(DBHelper.PROGRAMS_KEY_PROGRAM_BEGIN_TIME, getLong(program, "begin_time", 0) + timeOffset);
        values.put(DBHelper.PROGRAMS_KEY_PROGRAM_END_TIME, getLong(program, "end_time", 0) + timeOffset);
        values.put(DBHelper.PROGRAMS_KEY_HAS_RECORD, getInt(program, "has_record", 0));
        // The position records the server's order within one answer, starting at 0.
        values.put(DBHelper.PROGRAMS_KEY_POSITION, position);
        values.put(DBHelper.PROGRAMS_KEY_URL, getString(program, "url", ""));
        return values;
    }

    private static void rememberContext(@Nullable Context context) {
        // A null context leaves the remembered one in place. Keeping the application context means
        // the static field never holds on to an activity.
        if (context != null) {
            applicationContext = context.getApplicationContext();
        }
    }

    private static int getDeviceTimeOffset(@Nullable Context context) {
        // With no context the offset is 0, and times are stored exactly as the server sent them.
        if (context == null) {
            return 0;
        }
        // The offset is in seconds and is added to epoch seconds; the preference defaults to 0
        // when it was never set.
        return AppVariables.getAppSharedPreferences(context).getInt(AppVariables.PREFERENCE_DEVICE_TIME_OFFSET_SECONDS, 0);
    }

    /* ------------------------------ JSON reading ------------------------------ */

    /**
     * Reads the answer's top-level object; null when the body is not a JSON object.
     */
    @Nullable
    private static Map<String, Object> readAnswer(InputStream inputStream) throws IOException {
        // The parser reads straight from the stream; with the factory's default settings, closing
        // the parser also closes the stream.
        JsonParser parser = JSON_FACTORY.createParser(inputStream);
        try {
            // An empty body (no token), a top-level array or a bare value all give null.
            if (parser.nextToken() != JsonToken.START_OBJECT) {
                return null;
            }
            // Only the first top-level object is read, and anything after its END_OBJECT is
            // ignored.
            return readObject(parser);
        } finally {
            // The parser is closed even when malformed JSON throws; the exception still reaches
            // the caller.
            parser.close();
        }
    }

    /**
     * Reads the object whose START_OBJECT is the current token, up to its END_OBJECT.
     */
    private static Map<String, Object> readObject(JsonParser parser) throws IOException {
        Map<String, Object> object = new LinkedHashMap<String, Object>();
        // The loop stops at the first token that isn't a field name, which for well-formed input
        // is the object's END_OBJECT, so an empty object gives an empty map.
        while (parser.nextToken() == JsonToken.FIELD_NAME) {
            String name = parser.getCurrentName();
            // This steps from the field name to its value, so readValue finds the value as the
            // current token.
            parser.nextToken();
            // For a repeated key, the later value replaces the earlier one but keeps the first
            // key's place in the map.
            object.put(name, readValue(parser));
        }
        return object;
    }

    private static Object readValue(JsonParser parser) throws IOException {
        // Nested objects and arrays recurse, and each returns with the parser on its own closing
        // token, so the caller's next nextToken continues after it.
        switch (parser.getCurrentToken()) {
            case START_OBJECT:
                return readObject(parser);
            case START_ARRAY:
                List<Object> array = new ArrayList<Object>();
                // Each nextToken moves to an element's first token, and readValue consumes the
                // whole element, so [] gives an empty list and [[1],2] a list holding a list and
                // 2.
                while (parser.nextToken() != JsonToken.END_ARRAY) {
                    array.add(readValue(parser));
                }
                return array;
            case VALUE_STRING:
                return parser.getText();
            case VALUE_NUMBER_INT:
                // JSON integers are kept as Long, so the int getters narrow them later.
                return parser.getLongValue();
            case VALUE_NUMBER_FLOAT:
                return parser.getDoubleValue();
            case VALUE_TRUE:
                return Boolean.TRUE;
            case VALUE_FALSE:
                return Boolean.FALSE;
            default:
                // JSON null lands here, so the key is stored with a null value: {"error":null}
                // passes a containsKey check, while getInt still returns its default.
                return null;
        }
    }

    /**
     * Writes a value read by readValue back as JSON text ("" for none), e.g. the "meta" objects
     * the screens parse themselves.
     */
    private static String toJson(@Nullable Object value) throws IOException {
        // Absent and explicit null both give "", never the text "null".
        if (value == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        JsonGenerator generator = JSON_FACTORY.createGenerator(writer);
        writeValue(generator, value);
        // Closing flushes the generator's buffered output into the writer before its text is
        // taken.
        generator.close();
        return writer.toString();
    }

    @SuppressWarnings("unchecked")
    private static void writeValue(JsonGenerator generator, @Nullable Object value) throws IOException {
        // Mirrors the types readValue produces, so a tree it read is written back with the same
        // shape and order.
        if (value instanceof Map) {
            generator.writeStartObject();
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) value).entrySet()) {
                generator.writeFieldName(entry.getKey());
                writeValue(generator, entry.getValue());
            }
            generator.writeEndObject();
        } else if (value instanceof List) {
            generator.writeStartArray();
            for (Object item : (List<Object>) value) {
                writeValue(generator, item);
            }
            generator.writeEndArray();
        } else if (value instanceof String) {
            generator.writeString((String) value);
        } else if (value instanceof Long) {
            // Longs and Doubles stay apart, so 3 is written as 3 and 3.0 as 3.0.
            generator.writeNumber((Long) value);
        } else if (value instanceof Double) {
            generator.writeNumber((Double) value);
        } else if (value instanceof Boolean) {
            generator.writeBoolean((Boolean) value);
        } else {
            // Null and any type readValue never produces are written as JSON null.
            generator.writeNull();
        }
    }

    @Nullable
    @SuppressWarnings("unchecked")
    private static Map<String, Object> getObject(Map<String, Object> object, String name) {
        Object value = object.get(name);
        // An array, a string or a missing field all give null, so callers must check before using
        // the result.
        return value instanceof Map ? (Map<String, Object>) value : null;
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> getObjects(Map<String, Object> object, String name) {
        // A list is always returned, so callers loop without a null check.
        List<Map<String, Object>> objects = new ArrayList<Map<String, Object>>();
        Object value = object.get(name);
        if (value instanceof List) {
            for (Object item : (List<Object>) value) {
                // Items that aren't objects are dropped silently: [1,{"id":2},null] yields one
                // map.
                if (item instanceof Map) {
                    objects.add((Map<String, Object>) item);
                }
            }
        }
        return objects;
    }

    private static String getString(Map<String, Object> object, String name, String defaultValue) {
        Object value = object.get(name);
        if (value instanceof String) {
            return (String) value;
        }
        // Numbers and booleans are turned into text: 12 becomes "12", 1.5 becomes "1.5" and true
        // becomes "true".
        if (value instanceof Number || value instanceof Boolean) {
            return String.valueOf(value);
        }
        // Null, objects and arrays give the default.
        return defaultValue;
    }

    private static long getLong(Map<String, Object> object, String name, long defaultValue) {
        Object value = object.get(name);
        if (value instanceof Number) {
            // Doubles are truncated toward zero, e.g. 1700000000.9 becomes 1700000000.
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            // Booleans read as 1 and 0, so "has_record":true is stored as 1.
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof String) {
            try {
                // The text is trimmed first, so " 42 " gives 42, while "4.5" fails to parse and
                // gives the default.
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private static int getInt(Map<String, Object> object, String name, int defaultValue) {
        // This is a plain narrowing cast: 4294967297 becomes 1. An int default passes through the
        // long unchanged.
        return (int) getLong(object, name, defaultValue);
    }

    private static double getDouble(Map<String, Object> object, String name) {
        Object value = object.get(name);
        if (value instanceof Number) {
            // There is no boolean branch here, so true reads as 0.
            return ((Number) value).doubleValue();
        }
        if (value instanceof String) {
            try {
                return Double.parseDouble(((String) value).trim());
            } catch (NumberFormatException e) {
                // Unparsable text such as "n/a" gives 0, the same as a missing field.
                return 0;
            }
        }
        return 0;
    }
}
