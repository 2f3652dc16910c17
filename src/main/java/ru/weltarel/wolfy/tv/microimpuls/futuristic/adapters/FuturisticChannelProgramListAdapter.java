/*
 * Adds sticky date headers and fast-scroll sections to the program list of one channel. The
 * constructor turns a SparseArray, which maps the position where a section starts to its header
 * text, into two parallel arrays ordered by position. Each lookup scans for the last section start
 * at or before a position: getHeaderId uses that section index, and getHeaderView shows the
 * matching text. getSections returns an empty array.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SectionIndexer;
import android.widget.TextView;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.ProgramsListAdapter;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class FuturisticChannelProgramListAdapter extends ProgramsListAdapter 
implements StickyListHeadersAdapter, SectionIndexer {

	/**
	 * mSectionStrings[i] is the header text of the section that begins at list position
	 * mSectionIndices[i].
	 */
	private String [] mSectionStrings; 
    private int [] mSectionIndices;

    
	/**
	 * This Adapter used to show Program guide list for selected Channel
	 * @param context
	 * @param fasterAdapterDataSource
	 */
	public FuturisticChannelProgramListAdapter(Context context,
			FasterBaseAdapter.FasterAdapterDataSource fasterAdapterDataSource,
            SparseArray<String> positionIndicesAndHeaders,
						boolean disableRecordIcon) {
		super(context, fasterAdapterDataSource, disableRecordIcon);

        // Must fill both arrays before the list asks for any header or section.
        getSectionIndices(positionIndicesAndHeaders);
    }

	/**
	 * <b>StickyListHeadersAdapter members</b>
	 * 
	 */
	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		HeaderViewHolder holder;
		// A recycled header view reuses its tagged holder, so the child view is looked up only
		// once per inflated header.
		if (convertView == null) {
			holder = new HeaderViewHolder();
			convertView = mInflater.inflate(R.layout.program_date_header, parent, false);
			holder.text = (TextView) convertView.findViewById(R.id.dateTextView);
			convertView.setTag(holder);
		} else {
			holder = (HeaderViewHolder) convertView.getTag();
		}


        holder.text.setText(getHeaderTextForPosition(position));
		return convertView;
	}

    @Override
    public Object[] getSections() {
        return new Object[0];
    }

    @Override
    public int getPositionForSection(int section) {
        // With no sections every section maps to position 0.
        if (mSectionIndices.length == 0) {
            return 0;
        }

        // Out-of-range sections are clamped: with starts {0,5,12}, section 7 gives 12 and section
        // -1 gives 0.
        if (section >= mSectionIndices.length) {
            section = mSectionIndices.length - 1;
        } else if (section < 0) {
            section = 0;
        }
        return mSectionIndices[section];
    }

    private String getHeaderTextForPosition(int position) {
        // Finds the first section starting after position and uses the one before it: with starts
        // {0,5,12}, position 7 stops at i=2 and returns the text of section 1; position 20 matches
        // none and falls through to the last section.
        for (int i = 0; i < mSectionIndices.length; i++) {
            if (position < mSectionIndices[i]) {
                return mSectionStrings[i - 1];
            }
        }
        return mSectionStrings[mSectionIndices.length - 1];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Same scan as getHeaderTextForPosition, but it returns the section index instead of its
        // text.
        for (int i = 0; i < mSectionIndices.length; i++) {
            if (position < mSectionIndices[i]) {
                return i - 1;
            }
        }
        return mSectionIndices.length - 1;
    }

	@Override
	public long getHeaderId(int position) {
		// Rows in the same section share this id, which lets the sticky header stay in place until
		// the next section begins.
		return getSectionForPosition(position); 
	}

    private void getSectionIndices(SparseArray<String> positionIndicesAndHeaders) {
        int size = positionIndicesAndHeaders.size();
        mSectionIndices = new int[size];
        mSectionStrings = new String[size];

        for (int i = 0; i < size; ++i) {
            // SparseArray.keyAt walks the keys in ascending order, so both arrays come out sorted
            // by position, which the scans above rely on.
            int position = positionIndicesAndHeaders.keyAt(i);
            mSectionIndices[i] = position;
            mSectionStrings[i] = positionIndicesAndHeaders.get(position);
        }
    }

	/**
	 * <b>Internal class</b>
	 */
	private static class HeaderViewHolder {
		TextView text;
	}

}
