package ru.weltarel.wolfy.tv.microimpuls;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import im.micro.dimm.R;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.AccountingService;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.player.activities.AndroidPlayerActivity;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnPlayActionStartEvent;
import ru.weltarel.wolfy.tv.vlc.VideoPlayer;

/**
 * Plays a channel or a programme in the classic UI: asks for the parental PIN where the channel
 * has parental control (an accepted PIN is valid for an hour), then starts the player chosen in
 * the settings for a result (MainActivity.onActivityResult) and the statistics service.
 */
public class PlayAction {

    private final Activity activity;
    private final int parentControl;
    private final int channelId;
    private final String url;
    private final String title;
    /**
     * The two telemeter names are set only by checkParentControlAndPlayChannel; for a programme
     * play they stay null and go to the player as null extras.
     */
    private String telemeterAccountName;
    private String telemeterTmsecName;

    public PlayAction(Activity activity, int parentControl, int channelId, String url, String title) {
        this.activity = activity;
        this.parentControl = parentControl;
        this.channelId = channelId;
        this.url = url;
        this.title = title;
    }

    /**
     * Plays the channel's live stream; the telemeter names go to the player with the other extras.
     */
    public void checkParentControlAndPlayChannel(String telemeterAccountName, String telemeterTmsecName) {
        this.telemeterAccountName = telemeterAccountName;
        this.telemeterTmsecName = telemeterTmsecName;
        // -1 for the programme id and both times marks a live stream.
        checkParentControlAndPlay(-1, -1, -1, false);
    }

    /**
     * Plays the url; programId, beginTime and endTime (UTC seconds) are -1 for a live stream, and
     * a recording with its bounds lets the player seek through the archive.
     */
    public void checkParentControlAndPlay(final long programId, final long beginTime, final long endTime, final boolean isArchive) {
        // Only a parentControl of exactly 1 asks for the PIN, and only when the last accepted
        // entry is older than one hour.
        if (parentControl == 1 && isParentPasswordValidationTimeExpired()) {
            requestParentPassword(new Runnable() {
                @Override
                public void run() {
                    // Runs only after a correct PIN; "No" or a wrong PIN plays nothing.
                    play(programId, beginTime, endTime, isArchive);
                }
            });
        } else {
            play(programId, beginTime, endTime, isArchive);
        }
    }

    private boolean isParentPasswordValidationTimeExpired() {
        SharedPreferences sharedPreferences = AppVariables.getAppSharedPreferences(activity);
        long savedMillis = sharedPreferences.getLong(AppVariables.PREFERENCE_PARENT_PASSWORD_ENTERED_TIME, -1);
        // -1 means no PIN was ever accepted. Math.abs also expires the PIN when the clock moved
        // back more than an hour. Example: accepted at 10:00, valid at 10:59, asked again at
        // 11:01.
        return -1 == savedMillis || Math.abs(System.currentTimeMillis() - savedMillis) > TimeUnit.HOURS.toMillis(1);
    }

    private void requestParentPassword(final Runnable onAccepted) {
        // Inflated without a parent; the dialog attaches the view itself.
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_parent_pin, null);
        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(dialogView).create();
        // Shown before the lookups: the dialog's content exists only from then on.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // Transparent, so only the layout's own background is seen.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        Button buttonNo = (Button) dialog.findViewById(R.id.button_no);
        Button buttonYes = (Button) dialog.findViewById(R.id.button_yes);
        final EditText pinTextField = (EditText) dialog.findViewById(R.id.editTextPin);

        buttonNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        buttonYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read before dismiss, while the field still exists.
                String code = pinTextField.getText().toString();
                dialog.dismiss();
                // If no parent code was stored, equals is false and every PIN is refused.
                if (code.equals(AppVariables.getParentCode())) {
                    AppVariables.getAppSharedPreferences(activity).edit()
                            .putLong(AppVariables.PREFERENCE_PARENT_PASSWORD_ENTERED_TIME, System.currentTimeMillis())
                            .apply();
                    onAccepted.run();
                } else {
                    // The dialog is already closed, so the user must start playback again to
                    // retry.
                    Toast.makeText(activity, activity.getString(R.string.codeIncorrect), Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Focus goes to the PIN field so typing lands there at once.
        pinTextField.requestFocus();
    }

    private void play(long programId, long beginTime, long endTime, boolean isArchive) {
        // A null URL is also logged; an empty one only shows a message.
        if (url == null) {
            Toast.makeText(activity, activity.getString(R.string.errorNullStreamUrl), Toast.LENGTH_SHORT).show();
            Logger.debugCapture("Trying play url, defined as null", Logger.ErrorLevel.DEBUG);
            return;
        }
        if (url.equals("")) {
            Toast.makeText(activity, activity.getString(R.string.errorEmptyStreamUrl), Toast.LENGTH_SHORT).show();
            return;
        }

        SharedPreferences sharedPreferences = AppVariables.getAppSharedPreferences(activity);
        String playerSelection = sharedPreferences.getString(activity.getString(R.string.preferenceKeyPlayerSelection),
                activity.getString(R.string.playerSelectionDefaultValueInteger));
        // The first value of the array is the VLC player, the second the device's own player; a
        // stored value that matches neither starts nothing.
        String[] playerSelectionValues = activity.getResources().getStringArray(R.array.playerSelectionValuesIntegers);
        Intent playerIntent;
        // Only the VLC player gets the channel, archive, auth and telemeter extras; the device
        // player gets the URL alone.
        if (playerSelection.equals(playerSelectionValues[0])) {
            playerIntent = new Intent(activity, VideoPlayer.class);
            playerIntent.putExtra("title", title);
            playerIntent.putExtra(VideoPlayer.PLAY_EXTRA_CHANNEL_ID, channelId);
            playerIntent.putExtra(VideoPlayer.PLAY_EXTRA_IS_ARCHIVE, isArchive);
            playerIntent.putExtra(VideoPlayer.PLAY_EXTRA_PROGRAM_ID, programId);
            playerIntent.putExtra(VideoPlayer.PLAY_EXTRA_ARCHIVE_BEGIN_TIME, beginTime);
            playerIntent.putExtra(VideoPlayer.PLAY_EXTRA_ARCHIVE_END_TIME, endTime);
            playerIntent.putExtra(VideoPlayer.PLAY_EXTRA_AUTH_KEY, AppVariables.getAuthKey());
            // This is the same offset preference the parser adds to stored programme times.
            playerIntent.putExtra(VideoPlayer.PLAY_EXTRA_DEVICE_TIME_OFFSET,
                    sharedPreferences.getInt(AppVariables.PREFERENCE_DEVICE_TIME_OFFSET_SECONDS, 0));
            playerIntent.putExtra(VideoPlayer.PLAY_EXTRA_ERROR_LAUNCH_COUNT, AppVariables.getPlayerLaunchErrorCount());
            playerIntent.putExtra(VideoPlayer.PLAY_EXTRA_MEDIASCOPE_ACCOUNT_NAME, telemeterAccountName);
            playerIntent.putExtra(VideoPlayer.PLAY_EXTRA_MEDIASCOPE_TMSEC_NAME, telemeterTmsecName);
        } else if (playerSelection.equals(playerSelectionValues[1])) {
            playerIntent = new Intent(activity, AndroidPlayerActivity.class);
        } else {
            Logger.debugCapture("Unknown player selection " + playerSelection, Logger.ErrorLevel.WARNING);
            return;
        }
        // Both players take the stream as the intent data.
        playerIntent.setData(Uri.parse(url));
        activity.startActivityForResult(playerIntent, AppVariables.ACTIVITY_REQUEST_CODE_PLAYER);

        // The statistics run until MainActivity stops the service on the player's result.
        Intent statisticIntent = new Intent(activity, AccountingService.class);
        statisticIntent.putExtra(AccountingService.CHANNEL_ID_EXTRA, channelId);
        // The session id is random in 0 to Integer.MAX_VALUE - 1, so it is never negative.
        statisticIntent.putExtra(AccountingService.CHANNEL_SESSION_EXTRA, new Random().nextInt(Integer.MAX_VALUE));
        activity.startService(statisticIntent);

        // The event is posted only after the player and the service were started; the early
        // returns post nothing.
        BusProvider.postDefault(new OnPlayActionStartEvent(channelId));
    }

    /**
     * Looks up the channel's stream URL in the database and, if its server answers with a
     * redirect, takes the redirect's target; the callback gets the URL on the main thread, or null
     * when the channel has no URL.
     */
    public static void resolveChannelUrlRedirect(Context context, int channelId, final ChannelUrlRedirectCallback callback) {
        // The database is read on the caller's thread; only the HTTP check goes to the executor.
        final String channelUrl = readChannelUrl(channelId);
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        // A null or non-HTTP URL skips the network check but is still posted, so the callback
        // always runs later on the main thread.
        if (channelUrl == null || !(channelUrl.startsWith("http://") || channelUrl.startsWith("https://"))) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResolve(channelUrl);
                }
            });
            return;
        }
        AppVariables.getAppExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final String resolvedUrl = followRedirect(channelUrl);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResolve(resolvedUrl);
                    }
                });
            }
        });
    }

    private static String readChannelUrl(int channelId) {
        DBHelper dbHelper = DBHelper.getInstance();
        // A database that isn't set up yet gives null, the same as a channel without a URL.
        if (dbHelper == null) {
            return null;
        }
        String channelUrl = null;
        Cursor cursor = dbHelper.getChannelRowCursorByChannelId(channelId);
        // A channel of the categorized lists may be missing from the channels table.
        if (cursor != null && cursor.getCount() <= 0) {
            cursor.close();
            cursor = dbHelper.rawQuery("SELECT url FROM " + DBHelper.CATEGORIZED_CHANNELS_LIST_TABLE_NAME
                    + " WHERE " + DBHelper.CHANNELS_KEY_CHANNEL_ID + " = ?", new String[]{Integer.toString(channelId)});
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Both queries must return a column named "url"; its absence gives index -1.
                channelUrl = cursor.getString(cursor.getColumnIndex("url"));
            }
            cursor.close();
        }
        return channelUrl;
    }

    /**
     * Asks the URL without following redirects; a 3xx answer with a Location gives that target,
     * anything else (or a failure) the URL itself.
     */
    private static String followRedirect(String channelUrl) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(channelUrl);
            connection = (HttpURLConnection) url.openConnection();
            // Redirects are not followed, so the Location header of the first answer can be read.
            connection.setInstanceFollowRedirects(false);
            // Connect and read share the short timeout, because this runs before each play.
            connection.setConnectTimeout(AsyncGetJsonInputStreamParse.CONNECT_TIMEOUT_MILLISECONDS_SHORT);
            connection.setReadTimeout(AsyncGetJsonInputStreamParse.CONNECT_TIMEOUT_MILLISECONDS_SHORT);
            connection.setRequestProperty("User-Agent", AppVariables.getUserAgent());
            int responseCode = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (responseCode >= 300 && responseCode < 400 && location != null) {
                // A relative Location is taken against the asked URL.
                return new URL(url, location).toString();
            }
        } catch (IOException e) {
            // On failure the original URL comes back, so playback is still tried.
            Logger.captureException(e, Logger.ErrorLevel.WARNING, "Channel url redirect check failed");
        } finally {
            if (connection != null) {
                // Disconnect also runs after the return inside the try.
                connection.disconnect();
            }
        }
        return channelUrl;
    }

    public interface ChannelUrlRedirectCallback {
        void onResolve(String resolvedChannelUrl);
    }
}
