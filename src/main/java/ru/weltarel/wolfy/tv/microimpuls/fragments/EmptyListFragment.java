/*
 * Subclasses ListFragment without adding anything, so it behaves as a plain ListFragment.
 */
package ru.weltarel.wolfy.tv.microimpuls.fragments;

import android.support.v4.app.ListFragment;

public class EmptyListFragment extends ListFragment {
}
