package ru.weltarel.wolfy.tv.microimpuls.v2.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.ChannelsListAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

/**
 * Channel list for a sticky-header list view that shows no headers: every row is in the same
 * section, whose header is an empty view of no height.
 */
public class StickyListHeadersListViewAdapterWithoutHeaders extends ChannelsListAdapter implements StickyListHeadersAdapter {

    public StickyListHeadersListViewAdapterWithoutHeaders(Context context, FasterBaseAdapter.FasterAdapterDataSource dataSource, boolean isIconCachePermanent) {
        super(context, dataSource, isIconCachePermanent);
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A plain View has no content and measures to zero height, so the shared header takes
            // no space.
            convertView = new View(parent.getContext());
        }
        return convertView;
    }

    @Override
    public long getHeaderId(int position) {
        // One header id for every row puts all rows in a single section.
        return 0;
    }
}
