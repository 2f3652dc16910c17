// Stand-in for the operator's TV middleware (the /tvmiddleware/api server, its statistics
// collector, billing and stream servers, and the Mediascope meter), for the tests and for runs on
// this machine. It answers from its data file (system property "tv.middleware.data", default
// stubs/server/middleware/data.json): portal settings per client, accounts with sessions,
// channels and programmes laid out around the current time.
package middleware;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

public final class MiddlewareServer {

    private static final String API = "/tvmiddleware/api";
    private static final String STAT_PUSH = "/reports/api/stat/push/";
    /** The Mediascope meter's path; the meter puts its values into the path after it. */
    private static final String MEDIASCOPE_METER = "/V13a";
    /** The stream of every live channel ends after this long, or when the player disconnects. */
    private static final long LIVE_STREAM_MILLIS = 10 * 60 * 1000;
    private static final int TS_PACKET = 188;

    private final HttpServer httpServer;
    private final ExecutorService executor;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, List<Map<String, String>>> received = new HashMap<String, List<Map<String, String>>>();

    // The data and everything made from it since the last reset, guarded by this.
    private JSONObject data;
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final List<Map<String, String>> payments = new ArrayList<Map<String, String>>();
    private int nextAccountId;
    private static volatile long clockShiftSeconds;

    private static final class Session {
        final JSONObject account;
        final String clientId;
        boolean messagesDelivered;

        Session(JSONObject account, String clientId) {
            this.account = account;
            this.clientId = clientId;
        }
    }

    private MiddlewareServer(int port) throws IOException {
        reset();
        httpServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "middleware-stand-in");
                thread.setDaemon(true);
                return thread;
            }
        });
        httpServer.setExecutor(executor);
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dispatch(exchange);
                } catch (JSONException | RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", bytes(String.valueOf(e)));
                } finally {
                    exchange.close();
                }
            }
        });
        httpServer.start();
    }

    /** Starts serving on 127.0.0.1:port (0 = any free port). */
    public static MiddlewareServer start(int port) throws IOException {
        return new MiddlewareServer(port);
    }

    public static void main(String[] args) throws IOException {
        MiddlewareServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("TV middleware stand-in on " + server.getUrl());
    }

    public int getPort() {
        return httpServer.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        httpServer.stop(0);
        executor.shutdownNow();
    }

    /** Reloads the data file and drops the sessions, payments and what was recorded. */
    public synchronized void reset() throws IOException {
        String path = System.getProperty("tv.middleware.data", "stubs/server/middleware/data.json");
        try {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("unreadable data file " + path, e);
        }
        sessions.clear();
        payments.clear();
        synchronized (received) {
            received.clear();
        }
        nextAccountId = 2001;
        clockShiftSeconds = 0;
    }

    /**
     * The parameters (query and form) of each request to that path, in order; the path as the
     * client sent it, e.g. "/tvmiddleware/api/login/". The Mediascope meter's requests are under
     * "/V13a" with their whole path as "path"; the SMS the registration sends are under "sms"
     * (phone, abonement, password).
     */
    public List<Map<String, String>> received(String path) {
        synchronized (received) {
            List<Map<String, String>> list = received.get(path);
            return list == null ? new ArrayList<Map<String, String>>() : new ArrayList<Map<String, String>>(list);
        }
    }

    /** The payments created so far (payment_id, transaction_id, session_id, account, amount, status). */
    public synchronized List<Map<String, String>> payments() {
        return new ArrayList<Map<String, String>>(payments);
    }

    /**
     * Changes an account's state (active, blocked, debt, wait, disabled) as the operator would;
     * open sessions see it at their next account status check.
     */
    public synchronized void setAccountState(String abonement, String state) {
        try {
            JSONObject account = findAccount(abonement);
            if (account == null) {
                throw new IllegalArgumentException("no account " + abonement);
            }
            account.put("state", state);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void record(String path, Map<String, String> params) {
        synchronized (received) {
            List<Map<String, String>> list = received.get(path);
            if (list == null) {
                list = new ArrayList<Map<String, String>>();
                received.put(path, list);
            }
            list.add(Collections.unmodifiableMap(new LinkedHashMap<String, String>(params)));
        }
    }

    /* ------------------------------ dispatch ------------------------------ */

    private void dispatch(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> params = readParams(exchange);

        if (path.startsWith(MEDIASCOPE_METER)) {
            Map<String, String> meter = new LinkedHashMap<String, String>(params);
            meter.put("path", decode(path));
            record(MEDIASCOPE_METER, meter);
            send(exchange, 200, "image/gif", pixelGif());
            return;
        }
        if (path.startsWith("/stream/")) {
            stream(exchange, path.substring("/stream/".length()), params);
            return;
        }
        if (path.startsWith("/images/") && path.endsWith(".png")) {
            send(exchange, 200, "image/png", image(path.substring("/images/".length())));
            return;
        }
        if (path.equals("/pay/")) {
            payPage(exchange, params);
            return;
        }

        record(path, params);
        if (path.equals(STAT_PUSH)) {
            sendJson(exchange, 200, ok());
            return;
        }
        if (!path.startsWith(API)) {
            send(exchange, 404, "text/plain", bytes("not found"));
            return;
        }
        String call = path.substring(API.length());
        JSONObject answer;
        synchronized (this) {
            if (call.equals("/portal/settings/list/")) {
                answer = portalSettings(params);
            } else if (call.equals("/portal/client/list/")) {
                answer = childClients(params);
            } else if (call.equals("/login/")) {
                answer = login(exchange, params);
            } else if (call.equals("/account/register/")) {
                answer = register(params);
            } else if (call.equals("/account/status/")) {
                answer = accountStatus(params);
            } else if (call.equals("/logout/")) {
                // Ends the session if there is one; an app that logs out twice gets no 403.
                sessions.remove(params.get("authkey"));
                answer = ok();
            } else {
                Session session = sessions.get(params.get("authkey"));
                if (session == null) {
                    // The app answers a 403 with an account status check, which says the session
                    // is not found.
                    sendJson(exchange, 403, error(1, "session not found"));
                    return;
                }
                if (call.equals("/customer/info/")) {
                    answer = customerInfo(session);
                } else if (call.equals("/categories/list/")) {
                    answer = categories();
                } else if (call.equals("/channels/list/")) {
                    answer = channels(session);
                } else if (call.equals("/program/category/list/")) {
                    answer = programCategories();
                } else if (call.equals("/program/category/channel/list/")) {
                    answer = programCategoryChannels(session, params);
                } else if (call.equals("/programs/list/")) {
                    answer = programs(params);
                } else if (call.equals("/program/url/")) {
                    answer = programUrl(params);
                } else if (call.equals("/settings/save/")) {
                    answer = saveSettings(session, params);
                } else if (call.equals("/payment/merchant_url/")) {
                    answer = merchantUrl(params);
                } else if (call.equals("/payment/create/")) {
                    answer = createPayment(session, params);
                } else {
                    send(exchange, 404, "text/plain", bytes("not found"));
                    return;
                }
            }
        }
        sendJson(exchange, 200, answer);
    }

    /* ------------------------------ portal and accounts ------------------------------ */

    private JSONObject portalSettings(Map<String, String> params) throws JSONException {
        if (!"android".equals(params.get("device"))) {
            return error(1, "device not found");
        }
        JSONObject client = findClient(params.get("client_id"));
        if (client == null) {
            return error(2, "settings not found");
        }
        JSONObject settings = new JSONObject(data.getJSONObject("default_settings").toString());
        JSONObject own = client.optJSONObject("settings");
        if (own != null) {
            for (Iterator<String> keys = own.keys(); keys.hasNext(); ) {
                String key = keys.next();
                settings.put(key, own.get(key));
            }
        }
        settings.put("client_logo_url", absolute(settings.optString("client_logo_url")));
        settings.put("client_logo_login_url", absolute(settings.optString("client_logo_login_url")));
        return ok().put("settings", settings);
    }

    private JSONObject childClients(Map<String, String> params) throws JSONException {
        JSONObject operator = findClient(params.get("client_id"));
        if (operator == null) {
            return error(2, "client not found");
        }
        JSONArray list = new JSONArray();
        JSONArray clients = data.getJSONArray("clients");
        for (int i = 0; i < clients.length(); i++) {
            JSONObject client = clients.getJSONObject(i);
            if (client.has("parent") && client.getInt("parent") == operator.getInt("id")) {
                list.put(new JSONObject().put("id", client.getInt("id")).put("name", client.getString("name")));
            }
        }
        return ok().put("clients", list);
    }

    private JSONObject login(HttpExchange exchange, Map<String, String> params) throws JSONException {
        JSONObject account = findAccount(params.get("abonement"));
        if (account == null || !account.getString("password").equals(params.get("password"))) {
            return error(1, "wrong login or password");
        }
        String state = account.getString("state");
        if (!"active".equals(state)) {
            JSONObject refused = error(loginErrorOfState(state), "account is " + state);
            String reason = statusReason(state);
            if (reason != null) {
                refused.put("status_reason", reason);
            }
            return refused;
        }
        String authKey = newKey();
        sessions.put(authKey, new Session(account, params.get("client_id")));
        return ok()
                .put("authkey", authKey)
                .put("account_id", account.getInt("id"))
                .put("abonement", account.getString("abonement"))
                .put("first_name", account.optString("first_name"))
                .put("last_name", account.optString("last_name"))
                .put("ip_address", exchange.getRemoteAddress().getAddress().getHostAddress())
                .put("utc_time", now())
                .put("parent_code", account.optString("parent_code", "0000"))
                .put("activation_day_left", account.optInt("activation_day_left", -1))
                .put("status_reason", "ACTIVE");
    }

    private static int loginErrorOfState(String state) {
        if ("disabled".equals(state)) {
            return 2;
        } else if ("blocked".equals(state)) {
            return 3;
        } else if ("debt".equals(state)) {
            return 4;
        } else if ("wait".equals(state)) {
            return 5;
        }
        return 2;
    }

    private static String statusReason(String state) {
        if ("active".equals(state)) {
            return "ACTIVE";
        } else if ("blocked".equals(state)) {
            return "BLOCK";
        } else if ("debt".equals(state)) {
            return "DEBT";
        } else if ("wait".equals(state)) {
            return "WAIT";
        }
        return null;
    }

    /**
     * By phone (send_sms 1): the account is the phone number, its password goes by SMS. Automatic
     * (send_sms 0): one account per device, its login and password come back in the answer.
     */
    private JSONObject register(Map<String, String> params) throws JSONException {
        boolean sendSms = "1".equals(params.get("send_sms"));
        String deviceUid = params.get("device_uid");
        String abonement;
        if (sendSms) {
            String phone = params.get("phone");
            if (phone == null || !phone.matches("[0-9]{10,13}")) {
                return error(2, "wrong phone number");
            }
            if (findAccount(phone) != null) {
                return error(1, "phone already registered");
            }
            abonement = phone;
        } else {
            JSONArray accounts = data.getJSONArray("accounts");
            for (int i = 0; i < accounts.length(); i++) {
                if (deviceUid != null && deviceUid.equals(accounts.getJSONObject(i).optString("device_uid", null))) {
                    return error(6, "device already registered");
                }
            }
            abonement = String.valueOf(900000 + nextAccountId);
        }
        String password = String.valueOf(1000 + random.nextInt(9000));
        int activationDays = sendSms ? -1 : parseInt(params.get("auto_activation_period"), 7);
        JSONObject account = new JSONObject()
                .put("id", nextAccountId++)
                .put("abonement", abonement)
                .put("password", password)
                .put("state", "active")
                .put("first_name", "")
                .put("last_name", "")
                .put("parent_code", "0000")
                .put("activation_day_left", activationDays)
                .put("balance", 0)
                .put("monthly_payment", 0)
                .put("annual_payment", 0)
                .put("current_debt_amount", 0)
                .put("favorites", new JSONArray())
                .put("messages", new JSONArray())
                .put("device_uid", deviceUid == null ? "" : deviceUid)
                .put("comment", params.containsKey("comment") ? params.get("comment") : "");
        data.getJSONArray("accounts").put(account);
        if (sendSms) {
            Map<String, String> sms = new LinkedHashMap<String, String>();
            sms.put("phone", abonement);
            sms.put("abonement", abonement);
            sms.put("password", password);
            record("sms", sms);
            return ok();
        }
        return ok().put("abonement", abonement).put("password", password);
    }

    /**
     * 0 with the state's reason, 1 for no session, 2 for a disabled account, 3 once with the
     * account's messages.
     */
    private JSONObject accountStatus(Map<String, String> params) throws JSONException {
        Session session = sessions.get(params.get("authkey"));
        JSONObject answer = new JSONObject().put("utc_time", now());
        if (session == null) {
            return answer.put("status", 1).put("status_reason", "");
        }
        String state = session.account.getString("state");
        if ("disabled".equals(state)) {
            return answer.put("status", 2).put("status_reason", "");
        }
        answer.put("status", 0).put("status_reason", statusReason(state));
        JSONArray messages = session.account.optJSONArray("messages");
        if (!session.messagesDelivered && messages != null && messages.length() > 0) {
            session.messagesDelivered = true;
            answer.put("status", 3).put("messages", new JSONArray(messages.toString()));
        }
        return answer;
    }

    private JSONObject customerInfo(Session session) throws JSONException {
        JSONObject account = session.account;
        return ok()
                .put("balance", account.optDouble("balance", 0))
                .put("monthly_payment", account.optDouble("monthly_payment", 0))
                .put("annual_payment", account.optDouble("annual_payment", 0))
                .put("current_debt_amount", account.optDouble("current_debt_amount", 0));
    }

    private JSONObject saveSettings(Session session, Map<String, String> params) throws JSONException {
        JSONArray favorites = session.account.getJSONArray("favorites");
        if (params.containsKey("fav_channel")) {
            int channelId = parseInt(params.get("fav_channel"), -1);
            if (findChannel(channelId) == null) {
                return error(2, "channel not found");
            }
            if (indexOf(favorites, channelId) < 0) {
                favorites.put(channelId);
            }
        }
        if (params.containsKey("unfav_channel")) {
            int channelId = parseInt(params.get("unfav_channel"), -1);
            int index = indexOf(favorites, channelId);
            if (index >= 0) {
                favorites.remove(index);
            }
        }
        if (params.containsKey("parent_code")) {
            String code = params.get("parent_code");
            if (code == null || !code.matches("[0-9]{4}")) {
                return error(3, "parent code must be 4 digits");
            }
            session.account.put("parent_code", code);
        }
        return ok();
    }

    /* ------------------------------ payment ------------------------------ */

    private JSONObject merchantUrl(Map<String, String> params) throws JSONException {
        int amount = parseInt(params.get("amount"), 0);
        if (amount <= 0) {
            return error(1, "wrong amount");
        }
        return ok()
                .put("url", getUrl() + "/pay/?transaction_id=%transaction_id%&session_id=%session_id%&amount=" + amount)
                .put("name", data.getJSONObject("payment").getString("merchant_name"));
    }

    /** The billing stand-in: the payment is created unpaid and nothing ever pays it. */
    private JSONObject createPayment(Session session, Map<String, String> params) throws JSONException {
        int amount = parseInt(params.get("amount"), 0);
        if (amount <= 0) {
            return error(1, "wrong amount");
        }
        Map<String, String> payment = new LinkedHashMap<String, String>();
        payment.put("payment_id", String.valueOf(payments.size() + 1));
        payment.put("transaction_id", newKey().substring(0, 16));
        payment.put("session_id", newKey().substring(0, 16));
        payment.put("account", session.account.getString("abonement"));
        payment.put("amount", String.valueOf(amount));
        payment.put("template", params.get("payment_template"));
        payment.put("status", "unpaid");
        payments.add(payment);
        return ok()
                .put("payment_id", payment.get("payment_id"))
                .put("transaction_id", payment.get("transaction_id"))
                .put("session_id", payment.get("session_id"));
    }

    private void payPage(HttpExchange exchange, Map<String, String> params) throws IOException, JSONException {
        String status = "not found";
        synchronized (this) {
            for (Map<String, String> payment : payments) {
                if (payment.get("transaction_id").equals(params.get("transaction_id"))) {
                    status = payment.get("status");
                }
            }
        }
        String html = "<html><body><h1>" + data.getJSONObject("payment").getString("merchant_name") + "</h1>"
                + "<p>Transaction " + escape(params.get("transaction_id")) + ", amount " + escape(params.get("amount"))
                + ": " + status + "</p></body></html>";
        send(exchange, 200, "text/html; charset=utf-8", bytes(html));
    }

    /* ------------------------------ categories and channels ------------------------------ */

    private JSONObject categories() throws JSONException {
        JSONArray channels = data.getJSONArray("channels");
        JSONArray list = new JSONArray();
        list.put(new JSONObject().put("id", -1).put("name", data.getString("all_channels_name"))
                .put("color", "ffffff").put("channels_count", channels.length()));
        JSONArray categories = data.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            int count = 0;
            for (int c = 0; c < channels.length(); c++) {
                if (channels.getJSONObject(c).getInt("category_id") == category.getInt("id")) {
                    count++;
                }
            }
            list.put(new JSONObject().put("id", category.getInt("id")).put("name", category.getString("name"))
                    .put("color", category.getString("color")).put("channels_count", count));
        }
        return ok().put("categories", list);
    }

    private JSONObject channels(Session session) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray channels = data.getJSONArray("channels");
        long now = now();
        for (int i = 0; i < channels.length(); i++) {
            list.put(channelJson(session, channels.getJSONObject(i), now));
        }
        return ok().put("channels", list);
    }

    private JSONObject channelJson(Session session, JSONObject channel, long now) throws JSONException {
        int id = channel.getInt("id");
        JSONObject json = new JSONObject()
                .put("id", id)
                .put("name", channel.getString("name"))
                .put("url", getUrl() + "/stream/" + id)
                .put("icon", channel.getString("icon").startsWith("{base}")
                        ? absolute(channel.getString("icon")) : channel.getString("icon"))
                .put("category_id", channel.getInt("category_id"))
                .put("parent_control", channel.getInt("parent_control"))
                .put("archive_days", channel.getInt("archive_days"))
                .put("has_record", channel.getInt("archive_days") > 0 ? 1 : 0)
                .put("is_favorite", indexOf(session.account.getJSONArray("favorites"), id) >= 0 ? 1 : 0);
        for (String key : new String[]{"telemeter", "telemeter_account_name", "telemeter_tmsec_name",
                "telemeter_cat_id", "telemeter_vc_id", "telemeter_vc_version"}) {
            json.put(key, channel.optString(key));
        }
        json.put("meta", channel.optJSONObject("meta") == null ? new JSONObject() : channel.getJSONObject("meta"));
        JSONObject current = currentProgram(channel, now);
        if (current != null) {
            json.put("program", new JSONObject()
                    .put("id", current.getInt("id"))
                    .put("name", current.getString("name"))
                    .put("description", current.getString("description"))
                    .put("preview_url", current.getString("preview_url"))
                    .put("category", current.getString("category"))
                    .put("begin_time", current.getLong("begin_time"))
                    .put("end_time", current.getLong("end_time")));
        }
        return json;
    }

    private JSONObject programCategories() throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray categories = data.getJSONArray("program_categories");
        long now = now();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            list.put(new JSONObject()
                    .put("id", category.getInt("id"))
                    .put("name", category.getString("name"))
                    .put("icon_type", category.getString("icon_type"))
                    .put("has_channels", channelsShowing(category.getInt("id"), now).isEmpty() ? 0 : 1));
        }
        return ok().put("categories", list);
    }

    /** The channels now showing a programme of the category; all channels without a category. */
    private JSONObject programCategoryChannels(Session session, Map<String, String> params) throws JSONException {
        long now = now();
        List<JSONObject> showing;
        if (params.containsKey("category_id")) {
            showing = channelsShowing(parseInt(params.get("category_id"), -1), now);
        } else {
            showing = new ArrayList<JSONObject>();
            JSONArray channels = data.getJSONArray("channels");
            for (int i = 0; i < channels.length(); i++) {
                showing.add(channels.getJSONObject(i));
            }
        }
        JSONArray list = new JSONArray();
        for (JSONObject channel : showing) {
            list.put(channelJson(session, channel, now));
        }
        return ok().put("channels", list);
    }

    private List<JSONObject> channelsShowing(int programCategoryId, long now) throws JSONException {
        List<JSONObject> showing = new ArrayList<JSONObject>();
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            JSONObject current = currentProgram(channels.getJSONObject(i), now);
            if (current != null && current.getInt("category_id") == programCategoryId) {
                showing.add(channels.getJSONObject(i));
            }
        }
        return showing;
    }

    /* ------------------------------ programmes ------------------------------ */

    /**
     * With "date" (dd.MM.yyyy): the programmes beginning that day. With time_from and time_to
     * (epoch seconds): the recorded programmes beginning in that period.
     */
    private JSONObject programs(Map<String, String> params) throws JSONException {
        JSONObject channel = findChannel(parseInt(params.get("cid"), -1));
        if (channel == null) {
            return error(2, "channel not found");
        }
        long now = now();
        long from;
        long to;
        boolean archiveOnly;
        if (params.containsKey("date")) {
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy");
            try {
                from = format.parse(params.get("date")).getTime() / 1000;
            } catch (ParseException e) {
                return error(3, "wrong date");
            }
            Calendar end = Calendar.getInstance();
            end.setTimeInMillis(from * 1000);
            end.add(Calendar.DAY_OF_YEAR, 1);
            to = end.getTimeInMillis() / 1000;
            archiveOnly = false;
        } else {
            long a = parseLong(params.get("time_from"), -1);
            long b = parseLong(params.get("time_to"), -1);
            if (a < 0 || b < 0) {
                return error(3, "wrong period");
            }
            from = Math.min(a, b);
            to = Math.max(a, b);
            archiveOnly = true;
        }
        JSONArray list = new JSONArray();
        for (JSONObject program : programsBeginningIn(channel, from, to)) {
            boolean recorded = isRecorded(channel, program.getLong("begin_time"), now);
            if (archiveOnly && !recorded) {
                continue;
            }
            program.put("has_record", recorded ? 1 : 0);
            program.put("url", recorded ? archiveUrl(channel.getInt("id"), program.getInt("id"), program.getLong("begin_time")) : "");
            program.remove("category_id");
            list.put(program);
        }
        return ok().put("programs", list);
    }

    /** The stream of a recorded programme from the given time (seconds). */
    private JSONObject programUrl(Map<String, String> params) throws JSONException {
        JSONObject channel = findChannel(parseInt(params.get("cid"), -1));
        if (channel == null) {
            return error(2, "channel not found");
        }
        long time = parseLong(params.get("time"), -1);
        long now = now();
        if (time < 0 || time > now || !isRecorded(channel, time, now)) {
            return error(4, "no record at that time");
        }
        return ok().put("url", archiveUrl(channel.getInt("id"), parseInt(params.get("pid"), -1), time));
    }

    private String archiveUrl(int channelId, int programId, long time) {
        return getUrl() + "/stream/" + channelId + "?pid=" + programId + "&time=" + time;
    }

    private static boolean isRecorded(JSONObject channel, long begin, long now) throws JSONException {
        int depthDays = channel.getInt("archive_days");
        return depthDays > 0 && begin < now && begin >= now - depthDays * 86400L;
    }

    private JSONObject currentProgram(JSONObject channel, long now) throws JSONException {
        for (JSONObject program : programsBeginningIn(channel, now - 2 * 86400L, now + 1)) {
            if (program.getLong("begin_time") <= now && now < program.getLong("end_time")) {
                return program;
            }
        }
        return null;
    }

    /**
     * Lays the channel's day pattern out over local days (shifted by its shift_minutes): each
     * entry lasts until the next, the last one until the first of the next day.
     */
    private List<JSONObject> programsBeginningIn(JSONObject channel, long from, long to) throws JSONException {
        List<JSONObject> programs = new ArrayList<JSONObject>();
        JSONArray pattern = data.getJSONObject("schedules").getJSONArray(channel.getString("schedule"));
        long shift = channel.optLong("shift_minutes", 0) * 60;
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis((from - shift) * 1000);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_YEAR, -1);
        while (day.getTimeInMillis() / 1000 + shift < to) {
            long dayStart = day.getTimeInMillis() / 1000;
            Calendar next = (Calendar) day.clone();
            next.add(Calendar.DAY_OF_YEAR, 1);
            long nextDayStart = next.getTimeInMillis() / 1000;
            long epochDay = (dayStart + day.getTimeZone().getOffset(dayStart * 1000) / 1000) / 86400;
            for (int i = 0; i < pattern.length(); i++) {
                JSONObject entry = pattern.getJSONObject(i);
                long begin = dayStart + minutes(entry.getString("at")) * 60 + shift;
                long end = (i + 1 < pattern.length()
                        ? dayStart + minutes(pattern.getJSONObject(i + 1).getString("at")) * 60
                        : nextDayStart + minutes(pattern.getJSONObject(0).getString("at")) * 60) + shift;
                if (begin >= from && begin < to) {
                    int id = (int) (((epochDay % 10000) * 64 + i) * 1000 + channel.getInt("id"));
                    JSONObject category = findProgramCategory(entry.getInt("category"));
                    programs.add(new JSONObject()
                            .put("id", id)
                            .put("name", entry.getString("name"))
                            .put("short_name", entry.getString("name"))
                            .put("description", entry.optString("description"))
                            .put("category", category == null ? "" : category.getString("name"))
                            .put("category_id", entry.getInt("category"))
                            .put("rating", entry.optInt("rating", 0))
                            .put("preview_url", getUrl() + "/images/preview_" + channel.getInt("id") + "_" + i + ".png")
                            .put("meta", entry.optJSONObject("meta") == null ? new JSONObject() : entry.getJSONObject("meta"))
                            .put("begin_time", begin)
                            .put("end_time", end));
                }
            }
            day = next;
        }
        return programs;
    }

    private static int minutes(String hoursAndMinutes) {
        String[] parts = hoursAndMinutes.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /* ------------------------------ streams and images ------------------------------ */

    /**
     * MPEG-TS null packets: a live channel (or a recording) streams them chunked until the player
     * disconnects or LIVE_STREAM_MILLIS pass; a "finite" channel sends a short fixed body.
     */
    private void stream(HttpExchange exchange, String channelIdText, Map<String, String> params) throws IOException, JSONException {
        JSONObject channel;
        synchronized (this) {
            channel = findChannel(parseInt(channelIdText, -1));
        }
        if (channel == null) {
            send(exchange, 404, "text/plain", bytes("no such channel"));
            return;
        }
        Map<String, String> request = new LinkedHashMap<String, String>(params);
        request.put("channel", channelIdText);
        record("/stream/", request);
        // A recording gets the same null packets as a live channel: pid and time are only
        // recorded, and never pick a position in the stream.
        byte[] packets = new byte[TS_PACKET * 64];
        for (int offset = 0; offset < packets.length; offset += TS_PACKET) {
            packets[offset] = 0x47;
            packets[offset + 1] = 0x1F;
            packets[offset + 2] = (byte) 0xFF;
            packets[offset + 3] = 0x10;
            for (int i = 4; i < TS_PACKET; i++) {
                packets[offset + i] = (byte) 0xFF;
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "video/mp2t");
        if ("finite".equals(channel.optString("stream"))) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int i = 0; i < 16; i++) {
                body.write(packets);
            }
            exchange.sendResponseHeaders(200, body.size());
            exchange.getResponseBody().write(body.toByteArray());
            return;
        }
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        long until = System.currentTimeMillis() + LIVE_STREAM_MILLIS;
        try {
            while (System.currentTimeMillis() < until) {
                out.write(packets);
                out.flush();
                Thread.sleep(200);
            }
        } catch (IOException | InterruptedException e) {
            // The player went away or the server stops.
        }
    }

    /**
     * Every image, whether logo or preview, is drawn here from its name rather than read from
     * stored files. Any name ending in .png gets a 96x96 picture, so no image is ever missing.
     */
    private static byte[] image(String name) throws IOException {
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(name.hashCode() & 0xFFFFFF));
        graphics.fillRect(0, 0, 96, 96);
        graphics.setColor(Color.WHITE);
        graphics.fillOval(24, 24, 48, 48);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static byte[] pixelGif() {
        return new byte[]{0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0,
                (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x21, (byte) 0xF9, 4, 1, 0, 0, 0, 0, 0x2C, 0, 0, 0, 0,
                1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3B};
    }

    /* ------------------------------ data lookups ------------------------------ */

    private JSONObject findClient(String clientId) throws JSONException {
        int id = parseInt(clientId, Integer.MIN_VALUE);
        JSONArray clients = data.getJSONArray("clients");
        for (int i = 0; i < clients.length(); i++) {
            if (clients.getJSONObject(i).getInt("id") == id) {
                return clients.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject findAccount(String abonement) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("abonement").equals(abonement)) {
                return accounts.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject findChannel(int channelId) throws JSONException {
        JSONArray channels = data.getJSONArray("channels");
        for (int i = 0; i < channels.length(); i++) {
            if (channels.getJSONObject(i).getInt("id") == channelId) {
                return channels.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject findProgramCategory(int categoryId) throws JSONException {
        JSONArray categories = data.getJSONArray("program_categories");
        for (int i = 0; i < categories.length(); i++) {
            if (categories.getJSONObject(i).getInt("id") == categoryId) {
                return categories.getJSONObject(i);
            }
        }
        return null;
    }

    private static int indexOf(JSONArray array, int value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getInt(i) == value) {
                return i;
            }
        }
        return -1;
    }

    /** A data path ("/images/x.png" or "{base}/...") as an address on this server; "" stays "". */
    private String absolute(String path) {
        if (path.startsWith("{base}")) {
            return getUrl() + path.substring("{base}".length());
        }
        return path.startsWith("/") ? getUrl() + path : path;
    }

    /* ------------------------------ HTTP ------------------------------ */

    private static Map<String, String> readParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
            InputStream body = exchange.getRequestBody();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = body.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            parseForm(new String(bytes.toByteArray(), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            params.put(decode(name), decode(value));
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    private static void sendJson(HttpExchange exchange, int code, JSONObject json) throws IOException {
        send(exchange, code, "application/json; charset=utf-8", bytes(json.toString()));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("error", 0);
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", code).put("message", message);
    }

    private String newKey() {
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            key.append(Integer.toHexString(random.nextInt(16)));
        }
        return key.toString();
    }

    private static long now() {
        return System.currentTimeMillis() / 1000 + clockShiftSeconds;
    }

    /** Sets this server's clock that many seconds off the machine's, as a server whose clock differs from the device's. */
    public void setClockShift(long seconds) {
        clockShiftSeconds = seconds;
    }

    private static int parseInt(String text, int defaultValue) {
        try {
            return Integer.parseInt(text.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    private static long parseLong(String text, long defaultValue) {
        try {
            return Long.parseLong(text.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
