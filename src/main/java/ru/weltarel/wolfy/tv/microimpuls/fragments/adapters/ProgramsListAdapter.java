/*
 * Binds each row of a programme cursor to a list item that shows the start time, name and rating,
 * plus a progress bar and a play icon depending on the row. getView moves the base adapter's
 * cursor (mRowIds) to the requested position. It inflates a row through newView only when no
 * recycled view is given, and then always calls bindView. newView keeps the row's child views in a
 * ProgramRowHolder tag so bindView can reach them without lookups. Because rows are recycled,
 * bindView sets every widget's visibility and the row's clickable state in each branch.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.micro.dimm.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;

public class ProgramsListAdapter extends FasterBaseAdapter {

    /**
     * Layout inflated for every row; newView looks up the holder's views by id inside it.
     */
    final private int rowResource = R.layout.layout_programs_list_item;

    protected LayoutInflater mInflater;

    final private Context context;
    /**
     * bindView applies this last, so when true it overrides the clickable state and icon
     * visibility that the branches chose.
     */
    private boolean makeAllClickable = false;

    public ProgramsListAdapter(Context context, FasterAdapterDataSource dataSource) {

        super(context, dataSource);
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
    }

    public ProgramsListAdapter(Context context, FasterAdapterDataSource dataSource, boolean makeAllClickable) {

        this(context, dataSource);
        this.makeAllClickable = makeAllClickable;
    }

    /**
     * Returns the shared cursor object itself after positioning it, so the caller must read it
     * before any other call moves it.
     */
    @Override
    public Object getItem(int position) {
        mRowIds.moveToPosition(position);
        return mRowIds;

    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        // With no cursor, the view passed in is returned unchanged, and it may be null.
        if (mRowIds != null) {
            mRowIds.moveToPosition(position);

            if (convertView == null) {
                convertView = newView(context, mRowIds, parent);
            }

            // Binding runs on both new and recycled views, so stale content from a reused row is
            // overwritten.
            bindView(convertView, context, mRowIds);
        }


        return convertView;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View row = mInflater.inflate(rowResource, parent, false);

        ProgramRowHolder programRowHolder = new ProgramRowHolder();
        programRowHolder.programStartTime = (TextView) row.findViewById(R.id.programStartTime);
        programRowHolder.programName = (TextView) row.findViewById(R.id.programName);
        programRowHolder.progressBar = (ProgressBar) row.findViewById(R.id.progressBar);
        programRowHolder.playStream = (ImageView) row.findViewById(R.id.playStream);
        programRowHolder.rating = (TextView) row.findViewById(R.id.programRatingTextView);
        // The holder travels with the view, so recycled rows keep the children already looked up.
        row.setTag(programRowHolder);

        return row;

    }

    @Override
    public void bindView(View row, Context context, Cursor cursor) {

        // A cursor past its last row has nothing to read, so the row is left as it was.
        if (cursor != null && !cursor.isAfterLast()) {

            ProgramRowHolder programRowHolder = (ProgramRowHolder) row.getTag();

            String programNameText = cursor.getString(cursor.getColumnIndex("programName"));
            long programBeginTime = cursor.getLong(cursor.getColumnIndex("programBeginTime"));
            long programEndTime = cursor.getLong(cursor.getColumnIndex("programEndTime"));
            int hasRecord = cursor.getInt(cursor.getColumnIndex("hasRecord"));
            String programUrl = cursor.getString(cursor.getColumnIndex("url"));
            String programRating = cursor.getString(cursor.getColumnIndex("programRating"));

            // Begin and end times are stored in seconds. The formatter needs milliseconds, hence
            // the multiplication by 1000, while the current time is brought down to seconds for
            // the comparison.
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
            formatter.setTimeZone(TimeZone.getDefault());
            Date currentDate = new Date();
            long currentTimeInSeconds = currentDate.getTime() / 1000;
            long programBeginTimeInMillis = programBeginTime * 1000;

            programRowHolder.rating.setText(context.getString(R.string.programRatingTextField, programRating));
            programRowHolder.programName.setText(programNameText);
            programRowHolder.programStartTime.setText(formatter.format(programBeginTimeInMillis));

            if (isProgramLiveStreamingNow(currentTimeInSeconds, programBeginTime, programEndTime)) {
                // program is on air now: show its progress and a highlighted play icon

                int maxProgress = (int) (programEndTime - programBeginTime);
                // Both values are counts of seconds. For example, begin 1000, end 4600 and now
                // 2800 give a max of 3600 and a progress of 1800, a half-full bar.
                int currentProgress = (int) (currentTimeInSeconds - programBeginTime);

                programRowHolder.progressBar.setVisibility(View.VISIBLE);
                programRowHolder.progressBar.setMax(maxProgress);
                programRowHolder.progressBar.setProgress(currentProgress);

                // The yellow filter marks the live icon; the record branch clears it because a
                // recycled row may still carry it.
                programRowHolder.playStream.setColorFilter(Color.YELLOW);
                programRowHolder.playStream.setVisibility(View.VISIBLE);
                row.setClickable(false);
            } else if (hasRecord != 0 && !programUrl.equals("")) {
                // program has a record with a non-empty url
                programRowHolder.playStream.clearColorFilter();
                programRowHolder.playStream.setVisibility(View.VISIBLE);
                row.setClickable(false);
                programRowHolder.progressBar.setVisibility(View.GONE);
            } else {
                programRowHolder.playStream.setVisibility(View.INVISIBLE);
                row.setClickable(true);
                programRowHolder.progressBar.setVisibility(View.GONE);
            }

            if (makeAllClickable) {
                row.setClickable(false);
                programRowHolder.playStream.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only strictly between begin and end, so a programme whose begin or end equals now is
     * not live.
     */
    private boolean isProgramLiveStreamingNow(long currentTimeInSeconds, long programBeginTime, long programEndTime) {
        return currentTimeInSeconds > programBeginTime && currentTimeInSeconds < programEndTime;
    }


    /**
     * Holds a row's child views; filled once in newView and read in every bindView.
     */
    private static class ProgramRowHolder {
        TextView programStartTime;
        TextView programName;
        ProgressBar progressBar;
        ImageView playStream;
        TextView rating;
    }
}
