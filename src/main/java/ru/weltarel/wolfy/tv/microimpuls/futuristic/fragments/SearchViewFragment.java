/*
 * Runs the search screen: a search field, a list of earlier queries, and a child grid fragment
 * that shows the results. Queries go to a SearchPresenter, which arrives asynchronously through
 * onViewBounded, so every use of it checks for null. Results come back through setChannelsAdapter,
 * which switches between the result grid and the history list and sets the status label. Lifecycle
 * methods register the presenter on the event bus in onResume and unregister it in onPause.
 * Clicking a result posts a RequestStartPlayerAndUpdateNavigation event built from the row's
 * columns.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import im.micro.dimm.R;

import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.RequestStartPlayerAndUpdateNavigation;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter.SearchPresenter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter.SearchPresenterHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.PresenterHelper;

public class SearchViewFragment extends Fragment implements PresenterHelper.PresenterConnectedCallback {
	private ListView historyListView;
	private LinearLayout historyContainer;
	private FrameLayout frameChannels;
	@Nullable
	private GridViewAndroidFragment gridViewFragment;
	private TextView label;

	private SearchPresenterHelper helper;

	@Nullable
	private SearchPresenter presenter;
	private Bundle savedInstanceState;
	private boolean isStateSaved = false;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Kept so that onResume can pass it to the helper.
		this.savedInstanceState = savedInstanceState;
		this.isStateSaved = false;
		// The helper is created once per fragment instance and survives view recreation, unlike
		// the views bound below.
		if (helper == null) {
			helper = new SearchPresenterHelper(getActivity(), this);
		}
		final View inflatedView = inflater.inflate(R.layout.search, container, false);

		historyListView = (ListView) inflatedView.findViewById(R.id.listViewHistory);
		label = (TextView) inflatedView.findViewById(R.id.searchLabel);

		historyContainer = (LinearLayout) inflatedView.findViewById(R.id.historyContainer);
		frameChannels = (FrameLayout) inflatedView.findViewById(R.id.channelsListContainer);

		final SearchView searchView = (SearchView) inflatedView.findViewById(R.id.searchField);

		FragmentManager fragmentManager;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			fragmentManager = getChildFragmentManager();
		} else {
			fragmentManager = getChildFragmentManager();
		}
		// The result grid may be absent from the layout, so it is nullable and each use checks it.
		gridViewFragment = (GridViewAndroidFragment) fragmentManager.findFragmentById(R.id.fragmentGridViewSearchLayout);

		searchView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				searchView.setIconified(false);
			}
		});

		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayHistoryView();
			}
		});

		// Closing works like clearing the text: history is shown, the presenter's search is
		// cancelled and the label is reset. Returning false keeps SearchView's default close
		// handling.
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				displayHistoryView();
				if (presenter != null) {
					presenter.onSearchCancelled();
				}
				label.setText(R.string.searchViewSearchLabel);
				return false;
			}
		});

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(String query) {
				// An empty submit does nothing. If no presenter is bound yet, the query is not
				// sent, but the keyboard and history are still hidden.
				if (!TextUtils.isEmpty(query)) {
					if (presenter != null) {
						label.setText(R.string.searchViewSearchInProgressLabel);
						presenter.setSearchQuery(query);
					}

					hideKeyboard();
					historyContainer.setVisibility(View.INVISIBLE);
				}

				return false;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				// Clearing the text cancels the current search, so stale results do not stay on
				// screen.
				if (TextUtils.isEmpty(newText)) {
					displayHistoryView();
					if (presenter != null) {
						presenter.onSearchCancelled();
					}
				}
				return false;
			}

		});

		if (savedInstanceState != null) {
			savedInstanceState.getParcelable("grid");
		}

		historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				hideKeyboard();

				// History rows come from a Cursor adapter. A row with data fills the query with
				// its searchKeyText and submits it, which runs onQueryTextSubmit again. An empty
				// cursor just refreshes the list.
				Cursor item = (Cursor) parent.getItemAtPosition(position);
				if (item != null) {
					item.moveToFirst();
					if (item.getCount() > 0) {
						String string = item.getString(item.getColumnIndex("searchKeyText"));

						searchView.setIconified(false);
						searchView.setQuery(string, true);
					} else {
						updateHistoryListView();
					}
					// The cursor is closed after reading on both branches.
					item.close();
				}
			}
		});

		if (gridViewFragment != null) {
			gridViewFragment.setOnItemClickListener(new ProgramCategoriesViewFragment.OnCategoriesListClick() {
				@Override
				public void onItemClick(Cursor row) {
					// The url, channelId, parentControl and programName columns are read from the
					// first row of the clicked result.
					if (row != null) {
						row.moveToFirst();
						String url = row.getString(row.getColumnIndex("url"));
						int channelId = row.getInt(row.getColumnIndex("channelId"));
						int parentControl = row.getInt(row.getColumnIndex("parentControl"));
						String channelName = row.getString(row.getColumnIndex("programName"));

						BusProvider.postDefault(new RequestStartPlayerAndUpdateNavigation(parentControl, channelId, url, channelName));
					}
				}
			});

		}

		return inflatedView;
	}

	/**
	 * Needs an attached activity. Nothing happens when no view has focus.
	 */
	public void hideKeyboard() {
		FragmentActivity activity = getActivity();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		View f = activity.getCurrentFocus();
		if (null != imm && null != f) {
			imm.hideSoftInputFromWindow(f.getWindowToken(), 0);
		}
	}

	public void updateHistoryListView() {
		// setHistoryAdapter accepts any ListAdapter, but this cast needs a BaseAdapter.
		BaseAdapter adapter = (BaseAdapter) historyListView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	private void displayHistoryView() {
		updateHistoryListView();

		frameChannels.setVisibility(View.INVISIBLE);
		historyContainer.setVisibility(View.VISIBLE);
	}

	private void displayChannelsView() {
		frameChannels.setVisibility(View.VISIBLE);
		historyContainer.setVisibility(View.INVISIBLE);
	}


	public void setHistoryAdapter(ListAdapter adapter) {
		historyListView.setAdapter(adapter);
	}

	/**
	 * A null or empty adapter counts as no results: the label says so, history is shown and the
	 * grid is cleared.
	 */
	public void setChannelsAdapter(ListAdapter adapter) {
		if (adapter != null && adapter.getCount() > 0) {
			if (gridViewFragment != null) {
				gridViewFragment.setAdapter(adapter, -1, -1);
			}
			displayChannelsView();
			label.setText(R.string.searchViewSearchResultLabel);
		} else {
			label.setText(R.string.searchViewSearchNoResultLabel);
			displayHistoryView();
			if (gridViewFragment != null) {
				gridViewFragment.setAdapter(null, -1, -1);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		if (presenter != null) {
			BusProvider.register(presenter);
		}
		// The presenter may still be null here; the helper gets it together with the saved state
		// from onCreateView.
		helper.onResume(this, savedInstanceState, presenter);
	}

	@Override
	public void onPause() {
		// Mirrors onResume in reverse: the helper is paused first, then the presenter leaves the
		// bus.
		helper.onPause();
		if (presenter != null) {
			BusProvider.unregister(presenter);
		}

		hideKeyboard();
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Reset to false in onCreateView when the view is rebuilt.
		isStateSaved = true;
	}

	@Override
	public void onViewBounded(BasePresenter boundedPresenter) {
		// Until this runs, presenter is null and the listeners above skip calls to it. Binding can
		// happen before or after onResume, so registration here uses registerIfNotExists.
		this.presenter = (SearchPresenter) boundedPresenter;
		if (presenter != null) {
			BusProvider.registerIfNotExists(presenter);
		}
	}

	@Override
	public void onDestroyView() {
		if (!isStateSaved) {

		}
		super.onDestroyView();
	}
}
