/*
 * Renders channel rows for a spinner as a name plus a channel icon. The closed spinner and the
 * dropdown inflate different layouts. bindView looks up spinnerText and categoryRowIcon by id on
 * every bind, so every layout used must contain both ids.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;

public class ChannelsSpinnerAdapter extends FasterBaseAdapter {

	private int dropdownRowResource;
	private final int rowResource;
	private final Context context;
	private final boolean usePermanentCache;

	public ChannelsSpinnerAdapter(Context context, FasterBaseAdapter.FasterAdapterDataSource renderContent, boolean usePermanentIconCache) {
		super(context, renderContent);
		this.context = context;
		rowResource = R.layout.channels_spinner_item;
		dropdownRowResource = R.layout.channels_dropdown_spinner_item;
		usePermanentCache = usePermanentIconCache;
	}

	/**
	 * Affects only dropdown views inflated after the call; views that already exist keep the
	 * layout they were built with.
	 */
	public void setDropDownViewResource(int layoutResID){
		dropdownRowResource = layoutResID;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused as it is, so it keeps whichever layout it was first inflated
		// with.
		if (convertView == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(this.context);
			convertView = layoutInflater.inflate(this.dropdownRowResource, parent, false);
		}

		return getView(position, convertView, parent);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View row = layoutInflater.inflate(this.rowResource, parent, false);
		return row;
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor) {
		// Binds only when the cursor is on a row; an empty cursor, or one past the end, leaves the
		// view unchanged.
		if (!cursor.isAfterLast() && cursor.getCount() > 0) {
			String channelName = cursor.getString(cursor.getColumnIndex("channelName"));
			String iconURL = cursor.getString(cursor.getColumnIndex("icon"));
			TextView textView = (TextView) row.findViewById(R.id.spinnerText);
			ImageView channelIcon = (ImageView) row.findViewById(R.id.categoryRowIcon);
			textView.setText(channelName);
			// A new worker is created on every bind, using the application context and the cache
			// mode given at construction.
			IconViewWorker iconViewWorker = new IconViewWorker(context.getApplicationContext(), usePermanentCache);
			// The worker ignores a null or empty URL, so the recycled row's icon is cleared first.
			if (TextUtils.isEmpty(iconURL)) {
				channelIcon.setImageDrawable(null);
			}
			iconViewWorker.setIconFromCacheOrReload(channelIcon, iconURL);
		}
	}

}
