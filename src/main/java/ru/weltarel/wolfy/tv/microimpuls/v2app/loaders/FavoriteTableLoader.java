/*
 * Sends add-favorite requests for a table of queued channels, one after another. Each task reuses
 * the parent's request and parsing. On completion it sets the channel's favorite status to 1 if
 * the answer was 0 and removes the channel from the table whatever the answer. It then starts a
 * new task for the next entry while the table is non-empty, the next id is not negative and the
 * activity is not finishing.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2app.loaders;

import android.content.Context;

import ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity.MainActivity;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;

public class FavoriteTableLoader extends FavoriteAddSettingsSave {
    private final MainActivity mainActivity;

    public FavoriteTableLoader(MainActivity mainActivity,
                               Context context, int favoriteChannel) {
        super(context, favoriteChannel);
        this.mainActivity = mainActivity;
    }

    @Override
    protected void onPostExecute(Integer answerSettingSave) {
        // super.onPostExecute is not called, so the parent's toasts and rollback do not happen
        // here.
        final DBHelper dbHelper = DBHelper.getInstance();
        if (dbHelper != null) {
            if (answerSettingSave != null && answerSettingSave == 0) {
                dbHelper.updateChannelFavoriteStatus(favoriteChannel, 1);
            }
            dbHelper.removeFirstFromFavoritesTables(favoriteChannel);
        }
        if (dbHelper != null && dbHelper.isFavoritesTableNotNull() &&
                mainActivity != null && !mainActivity.isFinishing()) {
            final int channelFavoriteId = dbHelper.getFirstFavoriteChannelByTable();
            if (channelFavoriteId >= 0) {
                String url = AppVariables.getSettingsSaveUrl();
                FavoriteTableLoader loadFavorite = new FavoriteTableLoader(mainActivity, context, channelFavoriteId);
                loadFavorite.execute(url);
            }
        }
    }
}
