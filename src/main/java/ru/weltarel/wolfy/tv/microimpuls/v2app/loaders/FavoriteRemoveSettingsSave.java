/*
 * Sends a request that removes one channel from favorites and reacts to the server's integer
 * answer. An answer of zero shows a removal toast. Any other answer, or a null one, shows a
 * connection error toast. In that case, if a DBHelper instance exists, it also sets the channel's
 * local favorite status back to 1 and posts an OnFavoritesListModifyEvent with 1, so the local
 * state returns to favorite when the server did not accept the removal.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.loaders;

import android.content.Context;
import android.widget.Toast;

import im.micro.dimm.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.model.TvMiddlewareRequestParser;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnFavoritesListModifyEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.AsyncGetJsonInputStreamParse;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

public class FavoriteRemoveSettingsSave extends AsyncGetJsonInputStreamParse<String, Void, Integer> {
    private final int unfavoriteChannel;

    public FavoriteRemoveSettingsSave(Context context, int unfavoriteChannel) {
        super(context);
        this.unfavoriteChannel = unfavoriteChannel;
    }

    @Override
    protected Map<String, String> buildGetRequestParams() {
        final Map<String, String> nameValuePairs = new HashMap<String, String>(4);
        // The channel id goes under the unfavoriteChannel key, and the other three entries match
        // the add request.
        nameValuePairs.put(context.getString(R.string.unfavoriteChannel), String.valueOf(unfavoriteChannel));
        nameValuePairs.put(context.getString(R.string.authkey), AppVariables.getAuthKey());
        nameValuePairs.put(context.getString(R.string.clientIdParamName), AppVariables.getClientId(context));
        nameValuePairs.put(context.getString(R.string.deviceParamName), AppVariables.getDeviceName());
        return nameValuePairs;
    }

    @Override
    protected Integer parseJsonResponseInBackground(Context context, InputStream inputStream) throws IOException {
        return TvMiddlewareRequestParser.settingSaveParseJackson(context, inputStream);
    }

    @Override
    protected void onPostExecute(Integer answerSettingSave) {
        super.onPostExecute(answerSettingSave);
        // Zero means the server accepted the change; a null result (no answer) counts as a failure.
        if (answerSettingSave != null && answerSettingSave == 0) {
            Toast.makeText(context, R.string.removeChannelFromFavorites, Toast.LENGTH_SHORT).show();
        } else {
            final DBHelper dbHelper = DBHelper.getInstance();
            // Without a DBHelper instance, the rollback and the bus event are skipped, but the
            // error toast still shows.
            if (dbHelper != null) {
                dbHelper.updateChannelFavoriteStatus(unfavoriteChannel, 1);
                // The event carries 1 here, while the add loader posts -1 for its rollback.
                BusProvider.postDefault(new OnFavoritesListModifyEvent(1));
            }
            Toast.makeText(context, R.string.connectionEstablishingError, Toast.LENGTH_SHORT).show();
        }
    }
}
