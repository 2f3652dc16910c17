/*
 * Holds one channel's playback fields, read from the first row of a database cursor. Each field
 * keeps its default ("" or -1) when the cursor is null or has no rows.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.db;

import android.database.Cursor;

public class ChannelRow {
    String url = "";
    int channelId = -1;
    int parentControl = -1;
    String programTitle = "";
    String telemeterAccountName = "";
    String telemeterTmsecName = "";

    /**
     * Moves the cursor to its first row, so the caller's cursor position changes. Any later rows
     * are ignored. Columns are looked up by name, and the "programName" column fills programTitle.
     */
    public ChannelRow(Cursor channelRowCursor) {
        if (channelRowCursor != null && channelRowCursor.getCount() > 0) {
            channelRowCursor.moveToFirst();
            this.url = channelRowCursor.getString(channelRowCursor.getColumnIndex("url"));
            this.channelId = channelRowCursor.getInt(channelRowCursor.getColumnIndex("channelId"));
            this.parentControl = channelRowCursor.getInt(channelRowCursor.getColumnIndex("parentControl"));
            this.programTitle = channelRowCursor.getString(channelRowCursor.getColumnIndex("programName"));
            this.telemeterAccountName = channelRowCursor.getString(channelRowCursor.getColumnIndex("telemeter_account_name"));
            this.telemeterTmsecName = channelRowCursor.getString(channelRowCursor.getColumnIndex("telemeter_tmsec_name"));
        }
    }

    public String getUrl() {
        return url;
    }

    public int getChannelId() {
        return channelId;
    }

    public int getParentControl() {
        return parentControl;
    }

    public String getProgramTitle() {
        return programTitle;
    }
}
