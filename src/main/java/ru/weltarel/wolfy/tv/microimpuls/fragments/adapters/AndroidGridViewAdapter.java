/*
 * Binds channel rows to grid cards, each showing the channel name, the current program with its
 * start time in bold, a preview image and a bar of elapsed airtime. It inherits the parent list
 * adapter's inflater but uses a card layout. newView stores the card's child views in a holder tag
 * that bindView casts back, so bindView works only on views built by newView.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import im.micro.dimm.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;

public class AndroidGridViewAdapter extends ChannelsListAdapter {

	private final int cardResource;
	private final SimpleDateFormat formatter;
	/**
	 * Kept so that each IconViewWorker created during a bind uses the same cache mode that was
	 * passed to the parent.
	 */
	private final boolean isChannelsIconsCachePermanent;

	public AndroidGridViewAdapter(Context context, FasterBaseAdapter.FasterAdapterDataSource renderContent, boolean isIconCachePermanent){
		super(context, renderContent, isIconCachePermanent);

		cardResource = R.layout.card_channel;
		this.formatter = new SimpleDateFormat("HH:mm");
		isChannelsIconsCachePermanent = isIconCachePermanent;
	}

	@Override
	public Cursor getItem(int position){
		return (Cursor) super.getItem(position);
	}

	@Override
	public long getItemId(int position){
		return super.getItemId(position);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent){

		View row = mInflater.inflate(cardResource, parent, false);
		((TextView) row.findViewById(R.id.channelName)).setSelected(true);
		ChannelCardRowHolder channelRowHolder = new ChannelCardRowHolder();
		channelRowHolder.channelName = (TextView) row.findViewById(R.id.channelName);
		channelRowHolder.programName = (TextView) row.findViewById(R.id.programName);
		channelRowHolder.previewImage = (ImageView) row.findViewById(R.id.channelImage);
		channelRowHolder.progressBar = (ProgressBar) row.findViewById(R.id.progressBar);
		row.setTag(channelRowHolder);
		return row;
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor){

		// Kept in whole seconds, the same unit as the program times read from the cursor.
		long currentTimeInSeconds = Calendar.getInstance().getTimeInMillis() / 1000L;
		ChannelCardRowHolder channelRowHolder = (ChannelCardRowHolder) row.getTag();
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			String channelName = cursor.getString(cursor.getColumnIndex("channelName"));
			String programName = cursor.getString(cursor.getColumnIndex("programName"));
			long programBeginTime = cursor.getLong(cursor.getColumnIndex("programBeginTime"));
			long programEndTime = cursor.getLong(cursor.getColumnIndex("programEndTime"));
			String iconURL = cursor.getString(cursor.getColumnIndex("programPreviewUrl"));
			cursor.close();

			String htmlProgramName = buildHtmlProgramName(programName, programBeginTime, programEndTime);
			// Both values are in seconds. A program from 1000 to 4600 seen at 2800 gives a max of
			// 3600 and progress of 1800, so the bar is half full. ProgressBar clamps progress to
			// 0..max, so the bar is empty before the program starts and full after it ends.
			int maxProgress = (int) (programEndTime - programBeginTime);
			int currentProgress = (int) (currentTimeInSeconds - programBeginTime);

			channelRowHolder.channelName.setText(channelName);
			// The fromHtml overload that takes flags exists only from API 24 on; older releases
			// have only the single-argument form.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
				channelRowHolder.programName.setText(Html.fromHtml(htmlProgramName, Html.FROM_HTML_MODE_LEGACY));
			} else {
				channelRowHolder.programName.setText(Html.fromHtml(htmlProgramName));
			}
			channelRowHolder.progressBar.setMax(maxProgress);
			channelRowHolder.progressBar.setSecondaryProgress(currentProgress);

			// The worker ignores a null or empty URL and would leave a recycled card's old picture
			// in place, so the banner is set directly here.
			if(iconURL != null && !"".equals(iconURL)){
				IconViewWorker iconViewWorker = new IconViewWorker(context.getApplicationContext(), isChannelsIconsCachePermanent);
				// The banner also becomes Picasso's error image if the download fails.
				iconViewWorker.setDefaultImage(R.drawable.banner);
				iconViewWorker.setIconFromCacheOrReload(channelRowHolder.previewImage, iconURL);
			} else {
				channelRowHolder.previewImage.setImageResource(R.drawable.banner);
			}
		}
	}

	/**
	 * Builds markup for Html.fromHtml: the start time as bold HH:mm, two spaces, then the name. A
	 * start or end of 0 drops the time, and a null or empty name drops both the name and the
	 * spaces. The end time only decides whether the start is shown and never appears itself.
	 */
	private String buildHtmlProgramName(String programName, long start, long end){
		StringBuilder stringBuilder = new StringBuilder();
		if(start > 0 && end > 0){
			start = start * 1000;
			stringBuilder.append("<b>");
			stringBuilder.append(formatter.format(new Date(start)));
			stringBuilder.append("</b>");
			if(!TextUtils.isEmpty(programName)){
				stringBuilder.append("  ");
			}
		}
		if(!TextUtils.isEmpty(programName)){
			stringBuilder.append(programName);
		}
		return stringBuilder.toString();
	}

	@Override
	public int getCount(){
		return super.getCount();
	}

	@Override
	public int getItemViewType(int position){
		return super.getItemViewType(position);
	}

	/**
	 * Holder for a single card in the grid
	 */
	private static class ChannelCardRowHolder {

		TextView channelName;
		TextView programName;
		ImageView previewImage;
		ProgressBar progressBar;
	}
}
