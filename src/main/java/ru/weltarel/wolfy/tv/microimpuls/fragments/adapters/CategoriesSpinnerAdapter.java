/*
 * Renders category rows for a spinner, each with a scrolling name and an icon tinted in the
 * category's color. The closed spinner uses a transparent-background layout built by newView, and
 * the dropdown rows use a separate layout. Both layouts carry a holder tag with the same two
 * views, which bindView reads.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.appcore.utils.Logger;

public class CategoriesSpinnerAdapter extends FasterBaseAdapter {

	private final int row_resource;
	private final Context context;
	private int dropdown_row_resource;

	public CategoriesSpinnerAdapter(Context context, FasterBaseAdapter.FasterAdapterDataSource renderContent) {
		super(context, renderContent);
		this.context = context;
		row_resource = R.layout.categories_spinner_row_transparent_bg;
		dropdown_row_resource = R.layout.categories_spinner_row;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater layoutInflater = LayoutInflater.from(this.context);
			convertView = layoutInflater.inflate(this.dropdown_row_resource, parent, false);
		}

		// A holder is rebuilt and tagged on every call, whether the view is new or recycled.
		// Dropdown views therefore always carry the holder type that bindView casts to, which
		// means both layouts must share these two ids.
		CategoriesSpinnerRowHolder rowHolder = new CategoriesSpinnerRowHolder();
		rowHolder.categoryName = (TextView) convertView.findViewById(R.id.categoryRowName);
		rowHolder.categoryIcon = (ImageView) convertView.findViewById(R.id.categoryRowIcon);
		convertView.setTag(rowHolder);

		return getView(position, convertView, parent);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		CategoriesSpinnerRowHolder rowHolder = new CategoriesSpinnerRowHolder();
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View row = layoutInflater.inflate(this.row_resource, parent, false);

		rowHolder.categoryName = (TextView) row.findViewById(R.id.categoryRowName);
		rowHolder.categoryIcon = (ImageView) row.findViewById(R.id.categoryRowIcon);
		row.setTag(rowHolder);
		return row;
	}

	@Override
	public void bindView(View row, Context context, Cursor cursor) {
		// Reads the cursor at its current position; an empty cursor leaves the row unchanged.
		if (cursor.getCount() > 0) {
			CategoriesSpinnerRowHolder rowHolder = (CategoriesSpinnerRowHolder) row.getTag();

			String categoryName = cursor.getString(cursor.getColumnIndex("name"));
			rowHolder.categoryName.setText(categoryName);
			// Selected so that a marquee-ellipsized name can scroll.
			rowHolder.categoryName.setSelected(true);

			int color;
			// Colors are stored without the leading '#', so "ff8800" becomes "#ff8800". A null
			// value becomes "#null" and, like any malformed value, is logged as a warning and
			// falls back to yellow.
			String colorString = cursor.getString(cursor.getColumnIndex("color"));
			try {
				color = Color.parseColor("#" + colorString);
			} catch (IllegalArgumentException e) {
				Logger.captureException(e, Logger.ErrorLevel.WARNING, "Color category incorrect " + colorString);
				color = Color.YELLOW;
			}
			rowHolder.categoryIcon.setColorFilter(color);
		}
	}

	/**
	 * Holder for a single row in a SpinnerView
	 */
	private static class CategoriesSpinnerRowHolder {

		TextView categoryName;
		ImageView categoryIcon;
	}

}
