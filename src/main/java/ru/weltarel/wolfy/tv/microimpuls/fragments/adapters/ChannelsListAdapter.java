/*
 * Binds one row per channel in a list, showing the icon, the name, the current program with its
 * time range, a bar of elapsed airtime and an archive button. newView keeps the row's child views
 * in a holder tag that bindView reads back, so bindView works only on rows built by newView.
 * Tapping the archive button posts a sticky RequestProgramShowStickyEvent that carries the channel
 * id.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.micro.dimm.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestProgramShowStickyEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

public class ChannelsListAdapter extends FasterBaseAdapter {

	private final boolean isChannelNumbersEnabled = false;

	/**
	 * Protected so that subclasses can inflate their own layouts with it.
	 */
	protected final LayoutInflater mInflater;
	private final int listItemResource;
	private final SimpleDateFormat formatter;
	/**
	 * One worker serves the adapter for its whole lifetime and has no default image set, so failed
	 * loads fall back to the worker's own blank channel icon.
	 */
	private final IconViewWorker iconViewWorker;

	public ChannelsListAdapter(Context context, FasterBaseAdapter.FasterAdapterDataSource renderContent, boolean isIconCachePermanent) {
		super(context, renderContent);

		this.mInflater = LayoutInflater.from(context);
		this.listItemResource = R.layout.layout_channels_list_item;
		this.formatter = new SimpleDateFormat("HH:mm");
		// The formatter is pinned to the zone that is current at construction; later changes to
		// the default zone are not picked up.
		Calendar cal = Calendar.getInstance();
		TimeZone tz = cal.getTimeZone();
		this.formatter.setTimeZone(tz);
		iconViewWorker = new IconViewWorker(context.getApplicationContext(), isIconCachePermanent);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		View row = mInflater.inflate(listItemResource, parent, false);
		ChannelRowHolder channelRowHolder = new ChannelRowHolder();
		channelRowHolder.channelIcon = (ImageView) row.findViewById(R.id.channelIcon);
		channelRowHolder.channelName = (TextView) row.findViewById(R.id.channelName);
		channelRowHolder.programName = (TextView) row.findViewById(R.id.programName);
		channelRowHolder.progressBar = (ProgressBar) row.findViewById(R.id.progressBar);
		channelRowHolder.hasArchiveIcon = (ImageView) row.findViewById(R.id.hasArchiveIcon);

		row.setTag(channelRowHolder);
		return row;
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor) {
		// Kept in whole seconds, the same unit as the program times read below.
		long currentTimeInSeconds = Calendar.getInstance().getTimeInMillis() / 1000L;
		ChannelRowHolder channelRowHolder = (ChannelRowHolder) row.getTag();
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			cursor.getInt(cursor.getColumnIndex("_id"));
			final int channelId = cursor.getInt(cursor.getColumnIndex("channelId"));
			String channelName = cursor.getString(cursor.getColumnIndex("channelName"));
			String programName = cursor.getString(cursor.getColumnIndex("programName"));
			long programBeginTime = cursor.getLong(cursor.getColumnIndex("programBeginTime"));
			long programEndTime = cursor.getLong(cursor.getColumnIndex("programEndTime"));
			int hasRecord = cursor.getInt(cursor.getColumnIndex("hasRecord"));
			String iconURL = cursor.getString(cursor.getColumnIndex("icon"));

			// A new listener is set on every bind, so a recycled row posts the id of the channel
			// it now shows; channelId is final so that the listener can capture it.
			channelRowHolder.hasArchiveIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v){
					BusProvider.postStickyDefault(new RequestProgramShowStickyEvent(channelId));
				}
			});

			cursor.close();

			// A program from 1000 to 4600 seen at 2800 gives a max of 3600 and progress of 1800.
			// ProgressBar clamps progress to 0..max, so the bar is empty before the start and full
			// after the end.
			int maxProgress = (int) (programEndTime - programBeginTime);
			int currentProgress = (int) (currentTimeInSeconds - programBeginTime);

			String programDisplayName = buildProgramName(programName, programBeginTime, programEndTime);
			channelRowHolder.progressBar.setMax(maxProgress);
			channelRowHolder.progressBar.setProgress(currentProgress);
			channelRowHolder.channelName.setText(channelName);
			channelRowHolder.programName.setText(programDisplayName);

			// A hasRecord of 1 shows the icon in its own colors. Otherwise a row with no begin
			// time is tinted gray, and all remaining rows get a fixed highlight tint.
			if(hasRecord == 1){
				channelRowHolder.hasArchiveIcon.setColorFilter(null);
			} else if(programBeginTime <= 0){
				channelRowHolder.hasArchiveIcon.setColorFilter(Color.GRAY);
			} else {
				channelRowHolder.hasArchiveIcon.setColorFilter(Color.parseColor("#c3b009"));
			}

			// The worker ignores empty URLs, so the blank icon is set here to replace a recycled
			// row's previous icon.
			if(TextUtils.isEmpty(iconURL)){
				channelRowHolder.channelIcon.setImageResource(R.drawable.channel_blank_icon);
			} else {
				iconViewWorker.setIconFromCacheOrReload(channelRowHolder.channelIcon, iconURL);
			}
		}
	}

	/**
	 * Builds "start - end - name". The time range appears only when both times are positive, and
	 * the name is appended alone when it is non-empty; a null name counts as empty.
	 */
	private String buildProgramName(String programName, long start, long end){
		StringBuilder stringBuilder = new StringBuilder();
		if(start > 0 && end > 0){
			// Times arrive in seconds while Date expects milliseconds, so a value of 90 becomes
			// 90000.
			start = start * 1000;
			stringBuilder.append(formatter.format(new Date(start)));
			stringBuilder.append(" - ");
			end = end * 1000;
			stringBuilder.append(formatter.format(new Date(end)));
			if(!TextUtils.isEmpty(programName))
				stringBuilder.append(" - ");
		}
		if(!TextUtils.isEmpty(programName)){
			stringBuilder.append(programName);
		}
		return stringBuilder.toString();
	}

	/**
	 * Holder for a single row in a ListView
	 */
	private static class ChannelRowHolder {

		ImageView channelIcon;
		TextView channelName;
		TextView channelNumberField;
		TextView programName;
		ProgressBar progressBar;
		ImageView hasArchiveIcon;
	}
}
