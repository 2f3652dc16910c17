package ru.weltarel.wolfy.tv.appcore.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Adapter over a cursor of row ids only: each visible row is read on its own through the data
 * source, so long lists don't hold every column in memory.
 */
public abstract class FasterBaseAdapter extends BaseAdapter {

    /**
     * Where the rows come from: the ids (column 0) of all rows in list order, and one row by id.
     */
    public interface FasterAdapterDataSource {

        Cursor getRowIds();

        Cursor getRowById(long rowId);
    }

    private final Context mContext;
    private final FasterAdapterDataSource mDataSource;
    protected Cursor mRowIds;

    public FasterBaseAdapter(Context context, FasterAdapterDataSource dataSource) {
        this.mContext = context;
        this.mDataSource = dataSource;
        // The id cursor is read once here and replaced only by notifyDataSetChanged, so rows added
        // to the data source stay unseen until then.
        this.mRowIds = dataSource.getRowIds();
    }

    @Override
    public int getCount() {
        return mRowIds != null ? mRowIds.getCount() : 0;
    }

    /**
     * A cursor holding the row at this position; the caller closes it.
     */
    @Override
    public Object getItem(int position) {
        // A position past the end asks the data source for row id -1.
        return mDataSource.getRowById(getItemId(position));
    }

    @Override
    public long getItemId(int position) {
        // If moveToPosition fails, the id is -1; getItem passes that id on to getRowById.
        if (mRowIds != null && mRowIds.moveToPosition(position)) {
            return mRowIds.getLong(0);
        }
        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cursor rowCursor = (Cursor) getItem(position);
        rowCursor.moveToFirst();
        // newView runs only when no recycled view is given; every row still gets bindView.
        View row = convertView != null ? convertView : newView(mContext, rowCursor, parent);
        bindView(row, mContext, rowCursor);
        // The row cursor is closed once bindView returns, so bindView must not keep it.
        rowCursor.close();
        return row;
    }

    @Override
    public void notifyDataSetChanged() {
        Cursor oldRowIds = mRowIds;
        mRowIds = mDataSource.getRowIds();
        // The old cursor is closed only when the data source returned a different one; closing the
        // same cursor would leave the adapter on a closed cursor.
        if (oldRowIds != null && oldRowIds != mRowIds) {
            oldRowIds.close();
        }
        super.notifyDataSetChanged();
    }

    public abstract View newView(Context context, Cursor cursor, ViewGroup parent);

    public abstract void bindView(View view, Context context, Cursor cursor);
}
