/*
 * Lets callers reach the ListAdapter that an implementation wraps.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments.adapters;

import android.widget.ListAdapter;

public interface CardAdapterWrapper {

	ListAdapter getWrappedAdapter();
}
