/*
 * Adds category headers and section jumps to a channel list adapter, for a sticky-header list
 * view. The constructor flattens a SparseArray into two parallel arrays. The SparseArray maps each
 * category's first channel position to the category name. The header text, section number and
 * header id for a position all come from a scan of the start positions for the first one greater
 * than that position. Because getHeaderId reuses the section number, every channel in one category
 * shares a single header.
 */
package ru.weltarel.wolfy.tv.microimpuls.v2.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.ChannelsListAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class StickyHeadersChannelsListAdapter extends ChannelsListAdapter implements SectionIndexer, StickyListHeadersAdapter {
    /**
     * Parallel to mSectionStrings, with the same length. Index i holds the start position of
     * section i, and the values are in ascending order.
     */
    private int[] mSectionIndices;
    private String[] mSectionStrings;

    public StickyHeadersChannelsListAdapter(Context context, FasterBaseAdapter.FasterAdapterDataSource dataSource, SparseArray<String> channelIndicesAndCategoryNames, boolean usePermanentIconCache) {
        super(context, dataSource, usePermanentIconCache);

        // Must run here, because every header and section method reads the arrays it fills.
        getSectionIndices(channelIndicesAndCategoryNames);
    }

    // -------------------------------------------------------------
    // the following code is for StickyListHeaders
    // -------------------------------------------------------------

    private static class HeaderViewHolder {
        /**
         * Cached on the header view's tag, so a recycled header skips findViewById.
         */
        TextView text;
    }

    @Override
    public View getHeaderView(int position, View convertView, ViewGroup parent) {
        HeaderViewHolder viewHolder;

        // Inflate only when there is no recycled view. Otherwise the tag set here on an earlier
        // call supplies the holder.
        if (convertView == null) {
            viewHolder = new HeaderViewHolder();
            convertView = mInflater.inflate(R.layout.layout_channels_list_header, parent, false);
            viewHolder.text = (TextView) convertView.findViewById(R.id.list_header_title);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (HeaderViewHolder) convertView.getTag();
        }

        viewHolder.text.setText(getHeaderTextForPosition(position));

        return convertView;
    }

    @Override
    public Object[] getSections() {
        // not in use, see getPositionForSection, getSectionForPosition and getSectionIndices
        return new Object[0];
    }

    /**
     * Clamps an out-of-range section to the nearest valid one. With starts {0, 5, 12}, section 7
     * becomes 2 and gives 12, section -1 becomes 0 and gives 0, and an empty array gives 0.
     */
    @Override
    public int getPositionForSection(int section) {
        if (mSectionIndices.length == 0) {
            return 0;
        }

        if (section >= mSectionIndices.length) {
            section = mSectionIndices.length - 1;
        } else if (section < 0) {
            section = 0;
        }

        return mSectionIndices[section];
    }

    /**
     * With starts {0, 5, 12}, position 7 first satisfies 7 < 12 at i = 2, so it returns the name
     * of section 1.
     */
    private String getHeaderTextForPosition(int position) {
        for (int i = 0; i < mSectionIndices.length; i++) {
            if (position < mSectionIndices[i]) {
                // A position below the first start (i = 0) has no section, so no header text.
                return i > 0 ? mSectionStrings[i - 1] : "";
            }
        }
        // Reached for positions in the last section, and also when there are no sections, which
        // give no header text.
        return mSectionIndices.length > 0 ? mSectionStrings[mSectionIndices.length - 1] : "";
    }

    /**
     * With starts {0, 5, 12}, position 3 stops at i = 1 and returns 0, and position 20 passes
     * every start and returns 2. A position before the first start returns -1, and so does any
     * position when there are no sections.
     */
    @Override
    public int getSectionForPosition(int position) {
        for (int i = 0; i < mSectionIndices.length; i++) {
            if (position < mSectionIndices[i]) {
                return i - 1;
            }
        }
        return mSectionIndices.length - 1;
    }

    /**
     * Every position before the first start, and every position when the list has no sections,
     * shares the id -1.
     */
    @Override
    public long getHeaderId(int position) {
        // we want to get a unique id for every header
        // our section number is same as a header id
        return getSectionForPosition(position);
    }

    /**
     * Despite its name, this fills both fields. SparseArray.keyAt walks keys in ascending order,
     * so mSectionIndices comes out sorted, which the scans depend on. An empty SparseArray leaves
     * both arrays at length zero.
     */
    private void getSectionIndices(SparseArray<String> channelIndicesAndCategoryNames) {
        int size = channelIndicesAndCategoryNames.size();
        mSectionIndices = new int[size];
        mSectionStrings = new String[size];

        int channelIndex;
        for (int i = 0; i < size; i++) {
            channelIndex = channelIndicesAndCategoryNames.keyAt(i);
            mSectionIndices[i] = channelIndex;
            mSectionStrings[i] = channelIndicesAndCategoryNames.get(channelIndex);
        }
    }
    // -------------------------------------------------------------
    // the above is the code for StickyListHeaders
    // -------------------------------------------------------------
}
