package ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Plain text rows (e.g. a loading or error message) for the program guide's sticky-header list,
 * with no visible header.
 */
public class SingleLineProgramInfoAdapter<T> extends ArrayAdapter<T> implements StickyListHeadersAdapter {

    public SingleLineProgramInfoAdapter(Context context, int resource, T[] objects) {
        super(context, resource, objects);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // An empty view as the header, so no header is visible; a recycled one is reused.
            convertView = new View(parent.getContext());
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // Every row has header id 0, so all rows form one section and the header never changes.
        return 0;
    }
}
