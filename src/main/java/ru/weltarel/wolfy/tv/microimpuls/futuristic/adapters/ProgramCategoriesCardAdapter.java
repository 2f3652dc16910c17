/*
 * Fills a category card grid from a cursor through the FasterBaseAdapter newView/bindView pair.
 * newView inflates the card_category layout once and tags it with a holder for its image and text.
 * bindView reads the category's icon type and name from the cursor's first row, sets the name, and
 * maps the icon type string to a drawable through a fixed switch.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.DrawableRes;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;

public class ProgramCategoriesCardAdapter extends FasterBaseAdapter {

    protected final LayoutInflater mInflater;
	/**
	 * Always card_category; it is fixed in the constructor.
	 */
	private final int listItemResource;

	public ProgramCategoriesCardAdapter(Context context, FasterBaseAdapter.FasterAdapterDataSource fasterAdapterDataSource) {
		super(context, fasterAdapterDataSource);

		mInflater = LayoutInflater.from(context);

		listItemResource = R.layout.card_category;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View card = mInflater.inflate(listItemResource, parent, false);

		RowHolder rowHolder = new RowHolder();
		rowHolder.imageView = (ImageView) card.findViewById(R.id.imageView);
		rowHolder.textView = (TextView) card.findViewById(R.id.imageText);

        // Storing the holder in the tag lets bindView reach the child views without searching the
        // layout again.
        card.setTag(rowHolder);

		return card;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		RowHolder rowHolder = (RowHolder) view.getTag();

		// If the cursor is empty, nothing is set, and the card keeps whatever it showed before.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			
			cursor.getInt(cursor.getColumnIndex("categoryId"));
			String category_img = cursor.getString(cursor.getColumnIndex("iconType"));
			String category_name = cursor.getString(cursor.getColumnIndex("name"));
			
			cursor.close();
		
			rowHolder.imageView.setImageResource(getIconDrawableResID(category_img));
			rowHolder.textView.setText(category_name);
		}
	}

	@DrawableRes
	private int getIconDrawableResID(String category_img) {
		// Matching is exact and case-sensitive: "sport" gives the sport icon, while "Sport" or any
		// unknown key falls to the generic section_icon.
		switch (category_img) {
			case "news":
				return R.drawable.section_icon_news;

			case "music":
				return R.drawable.section_icon_music;

			case "education":
				return R.drawable.section_icon_education;

			case "children":
				return R.drawable.section_icon_children;

			case "sport":
				return R.drawable.section_icon_sport;

			case "movies":
				return R.drawable.section_icon_movies;

			case "hd":
				return R.drawable.section_icon_hd;

			case "fun":
				return R.drawable.section_icon_fun;

			case "series":
				return R.drawable.section_icon_series;

			case "shows":
				return R.drawable.section_icon_shows;

			case "adults":
				return R.drawable.section_icon_adults;

			case "other":
				return R.drawable.section_icon_other;

			case "culture":
				return R.drawable.section_icon_culture;

			case "hobby":
				return R.drawable.section_icon_hobby;

			case "documentary":
				return R.drawable.section_icon_documentary;

			default:
				return R.drawable.section_icon;
		}
	}

	/**
	 * Caches the card's child views between newView and bindView.
	 */
	private static class RowHolder {
		TextView textView;
		ImageView imageView;
	}
}
