/*
 * Drives a search screen: each submitted query is saved to the search history table and turned
 * into a channel grid adapter that matches channel or program names with a SQL LIKE pattern, while
 * the history list is rebuilt from the database on init, cancel and row deletion. Channel results
 * are built only once the common model reports the channels-and-categories state ACTIVE, checked
 * at initView or signalled by a bus event. Whenever channel data becomes active or its database
 * entries change, a Handler is re-armed to post a channel list update request shortly after the
 * nearest program end time. The query field is shared state read by applyQuery and by the adapter
 * builder.
 */
package ru.weltarel.wolfy.tv.microimpuls.futuristic.presenter;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import im.micro.dimm.R;

import org.greenrobot.eventbus.Subscribe;

import ru.weltarel.wolfy.tv.appcore.adapters.FasterBaseAdapter;
import ru.weltarel.wolfy.tv.microimpuls.fragments.adapters.AndroidGridViewAdapter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.adapters.SearchHistoryAdapter;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.events.RequestDeleteSearchRow;
import ru.weltarel.wolfy.tv.microimpuls.futuristic.fragments.SearchViewFragment;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsAndCategoriesListStateSetsActiveEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.OnChannelsListDatabaseEntriesUpdatedEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestUpdateChannelsListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.mvp.presenters.BasePresenter;
import ru.weltarel.wolfy.tv.microimpuls.v2app.service.modules.ServiceModuleCommon;

public class SearchPresenter
	extends BasePresenter<ServiceModuleCommon, SearchViewFragment>
{
	private Application application;
	private String query;
	
	public SearchPresenter(Application application)
	{
		this.application = application;
	}
	@Override
	protected void initView()
	{
		// Covers channel data that was already ACTIVE before the view attached, when the ACTIVE
		// event has already been posted.
		if(model != null && model.getChannelsAndCategoriesStatus()== ServiceModuleCommon.State.ACTIVE){
			onChannelsDataLoadSuccess();
		}
		
		displayAllHistoryList();
	}
	
	@Subscribe
	public void onEvent(OnChannelsListDatabaseEntriesUpdatedEvent event)
	{
		onChannelsListUpdated();
	}

	@Subscribe
	public void onEvent(OnChannelsAndCategoriesListStateSetsActiveEvent event)
	{
		onChannelsDataLoadSuccess();
	}
	/**
	 * With no DBHelper nothing is deleted, but the history adapter is still rebuilt.
	 */
	@Subscribe
	public void onEvent(RequestDeleteSearchRow event){
		DBHelper dbHelper = DBHelper.getInstance();
		if(dbHelper!=null){
			dbHelper.deleteSearchRow(event.getSearchRowId());
		}
		displayAllHistoryList();
	}
	
	public void setSearchQuery(String query) {
		// Stored before applyQuery because that method and the adapter builder read the field, not
		// the argument.
		this.query = query;
		DBHelper dbHelper = DBHelper.getInstance();
		if(dbHelper!=null){
			dbHelper.addSearchMessage(query);
		}
		applyQuery();
		SearchViewFragment view = view();
		if(view != null){
			view.updateHistoryListView();
		}
	}
	public void onSearchCancelled(){
		displayAllHistoryList();
	}

	
	/**
	 * Null until the first schedule; replaced by a new handler each time a schedule is set.
	 */
	private Handler channelsListCallRequestUpdateHandler = null;
	/**
	 * Static, so a pending message keeps only the handler alive, not the presenter; the
	 * no-argument Handler constructor binds to the calling thread's Looper.
	 */
	private static class ChannelsListDownloadUpdateScheduler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			BusProvider.postDefault(new RequestUpdateChannelsListEvent());
		}
	}
	private void removeChannelsListUpdateScheduler(){
		if(channelsListCallRequestUpdateHandler!= null){
			// A null token removes every pending message and callback, so at most one update stays
			// queued.
			channelsListCallRequestUpdateHandler.removeCallbacksAndMessages(null);
		}
	}

	private void scheduleNextChannelsListUpdate()
	{
		long endTime = getNextChannelTelecastCompleteTime();
		
		// A negative value, returned when there is no DBHelper, leaves any existing schedule
		// untouched.
		if(endTime>=0){
			removeChannelsListUpdateScheduler();
			channelsListCallRequestUpdateHandler = new ChannelsListDownloadUpdateScheduler();
			// endTime is multiplied by 1000, so it is read as seconds; example: an end 30000 ms
			// away after the timezone offset gives 30000 + 10000 = 40000 ms, while one only 5000
			// ms away gives 15000, raised to the 20000 ms floor.
			long delayTime = endTime * 1000 - System.currentTimeMillis() + AppVariables.getTimezoneOffsetMilliseconds();
			delayTime+=10000;
			if(delayTime<20000L){
				delayTime = 20000L;
			}
			channelsListCallRequestUpdateHandler.sendMessageDelayed(channelsListCallRequestUpdateHandler.obtainMessage(), delayTime);
		}
	}
	private void onChannelsListUpdated(){
		scheduleNextChannelsListUpdate();
	}
	
	private void onChannelsDataLoadSuccess(){
		scheduleNextChannelsListUpdate();
		applyQuery();
	}
	
	private void applyQuery(){
		// A null or empty query returns early, leaving whatever channel adapter the view already
		// has.
		if(TextUtils.isEmpty(query) ){
			return;
		}
		if(model == null || model.getChannelsAndCategoriesStatus()!= ServiceModuleCommon.State.ACTIVE){
			return;
		}
		// A new adapter is built on every call, and an empty result is passed to the view as null
		// rather than as an adapter with no rows.
		AndroidGridViewAdapter channelsListAdapter = getChannelsListAdapter();
		SearchViewFragment view = view();
		if(view != null) {
			if (channelsListAdapter.getCount() > 0) {

				view.setChannelsAdapter(channelsListAdapter);
			} else {
				view.setChannelsAdapter(null);
			}
		}
	}
	private String getOrderingType()
	{
		SharedPreferences prefs = AppVariables.getAppSharedPreferences(application);
		String sortType = prefs.getString(application.getString(R.string.preferenceKeyChannelsNameSortType), "");
		String sqlQueryPostfixForChannelsNamesSort = ""; // необходимо для добавления правил сортировки к любому запросу
		// Only the exact values ASC and DESC add an ORDER BY; any other stored value, including
		// the default, leaves the query unsorted.
		if(sortType.equals("ASC") || sortType.equals("DESC"))
		{
			sqlQueryPostfixForChannelsNamesSort = " ORDER BY channelName " + sortType;
		}
		return sqlQueryPostfixForChannelsNamesSort;
	}
	private AndroidGridViewAdapter getChannelsListAdapter(){
		final String ordering = getOrderingType();
		// the search text is bound as a parameter instead of being concatenated into the SQL
		final String likePattern = "%"+query+"%";
		final String channelsOnCategorySelectQuery = "SELECT _id FROM channels WHERE isHidden != 1 " +
				" AND ( LOWER(channelName) LIKE LOWER (?) " +
				" OR LOWER(programName) LIKE LOWER (?) ) " +
				ordering+";";
		FasterBaseAdapter.FasterAdapterDataSource channelsAdapterDataSource = new FasterBaseAdapter.FasterAdapterDataSource(){
			@Override
			public Cursor getRowIds() {
				DBHelper dbHelper = DBHelper.getInstance();
				Cursor cursor;
				if(dbHelper != null) {
					cursor = dbHelper.rawQuery(channelsOnCategorySelectQuery, new String[]{likePattern, likePattern});
				}else {
					// An empty one-column cursor gives the adapter zero rows instead of a null
					// cursor.
					cursor = new MatrixCursor(new String[]{"_id"});
				}
				return cursor;
			}

			@Override
			public Cursor getRowById(long rowId) {
				DBHelper dbHelper = DBHelper.getInstance();
				if(dbHelper != null) {
					return  dbHelper.getChannelRowCursorById(rowId);
				}
				// Unlike the history data source, a missing DBHelper yields null here rather than
				// an empty cursor.
				return null;
			}
		};
		AndroidGridViewAdapter channelsAdapter = new AndroidGridViewAdapter(application,channelsAdapterDataSource , AppVariables.isSettingsChannelsIconsCacheEnabled());
		return channelsAdapter;
	}
	
	private long getNextChannelTelecastCompleteTime()
	{
		DBHelper dbHelper = DBHelper.getInstance();
		if(dbHelper != null)
		{
			return dbHelper.getNearCompletionTimeOfProgramInUTS();
		}
		// -1 tells scheduleNextChannelsListUpdate that there is nothing to schedule.
		return -1;
	}

	private void displayAllHistoryList()
	{
		FasterBaseAdapter.FasterAdapterDataSource searchListAdapterDataSource = new FasterBaseAdapter.FasterAdapterDataSource(){
			@Override
			public Cursor getRowIds() {
				DBHelper dbHelper = DBHelper.getInstance();
				Cursor cursor;
				if(dbHelper != null) {
					cursor = dbHelper.getSearchTableCursor();
				}else {
					cursor = new MatrixCursor(new String[]{"_id"});
				}
				return cursor;
			}

			@Override
			public Cursor getRowById(long rowId) {
				DBHelper dbHelper = DBHelper.getInstance();
				Cursor cursor;
				if(dbHelper != null) {
					cursor = dbHelper.getSearchRowCursorById(rowId);
				}else {
					cursor = new MatrixCursor(new String[]{"_id"});
				}
				return cursor;
			}
		};
		// The data source is still built when there is no view, but it is used only if a view is
		// attached.
		SearchViewFragment view = view();
		if(view != null){
			SearchHistoryAdapter historyAdapter = new SearchHistoryAdapter(application,searchListAdapterDataSource);
			view.setHistoryAdapter(historyAdapter);
		}
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Drops any pending update request when the presenter is finalized, so the handler does
		// not fire for a presenter that is gone.
		removeChannelsListUpdateScheduler();
		super.finalize();
	}
}
