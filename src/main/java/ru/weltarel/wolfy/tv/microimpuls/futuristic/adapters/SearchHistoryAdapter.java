/*
 * Lists past search queries, with a text and a remove icon on each row. newView inflates
 * history_item and tags the row with a holder. bindView reads the query's _id and searchKeyText
 * from the cursor's first row. Tapping the remove icon posts RequestDeleteSearchRow with that id
 * on the default bus, so the actual deletion is left to whoever subscribes to that event.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.RequestDeleteSearchRow;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;

public class SearchHistoryAdapter extends FasterBaseAdapter {

    private final LayoutInflater mInflater;

	public SearchHistoryAdapter(Context context, FasterBaseAdapter.FasterAdapterDataSource fasterAdapterDataSource) {
		super(context, fasterAdapterDataSource);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View child = mInflater.inflate(R.layout.history_item, parent, false);
		HistoryRowHolder historyRowHolder = new HistoryRowHolder();
		historyRowHolder.historyText = (TextView) child.findViewById(R.id.historyText);
        // The icon whose click asks for this row to be deleted.
        historyRowHolder.closeIcon = (ImageView) child.findViewById(R.id.historyRowRemoveIcon);

		child.setTag(historyRowHolder);

		return child;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		HistoryRowHolder historyRowHolder = (HistoryRowHolder) view.getTag();
		
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			
			// Declared final so the click listener below can capture the id of the row being
			// bound.
			final int searchId = cursor.getInt(cursor.getColumnIndex("_id"));
			String searchTextOfSearchQuery = cursor.getString(cursor.getColumnIndex("searchKeyText"));

            // A new listener replaces the old one on every bind, so a recycled row always asks to
            // delete the query it now shows.
            historyRowHolder.closeIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BusProvider.postDefault(new RequestDeleteSearchRow(searchId));
                }
            });
			cursor.close();
			
			historyRowHolder.historyText.setText(searchTextOfSearchQuery);
		}
	}

   
	/**
	 * Caches the row's child views between newView and bindView.
	 */
	private static class HistoryRowHolder {
		TextView historyText;
        ImageView closeIcon;
	}
}
