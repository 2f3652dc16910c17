/*
 * Tracks whether categories and channels are loaded into the local database, and restarts loading
 * or offers a retry dialog when they are not. The constructor keeps the application context,
 * creates Dialogs and clears the first-run flag. A connectivity change runs checkChannelsLoaded.
 * If the database state is not updated, that method cancels the pending loader, records the IP,
 * starts the categories loader and posts a sticky channel-load request; otherwise it checks the
 * database counts in checkDataLoaded. The categories result arrives as a bus event and the
 * channels result arrives through onChannelsDataLoaded, and each failure shows a connection error
 * dialog whose OK starts the matching load again.
 */
package ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import im.micro.dimm.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import ru.weltarel.wolfy.tv.appcore.utils.Connectivity;
import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.db.DBHelper;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.ConnectivityStatusChangeEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.events.RequestLoadChannelsListEvent;
import ru.weltarel.wolfy.tv.microimpuls.v2.interfaces.fragments.IChannelsListLoadedListener;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.CategoriesListLoader;
import ru.weltarel.wolfy.tv.microimpuls.v2.loaders.ChannelsListLoaderV2;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.BusProvider;
import ru.weltarel.wolfy.tv.microimpuls.v2app.events.OnLoadedCategorizedTvCategoriesEvent;

@Deprecated
public class Core implements IChannelsListLoadedListener {
	private final Context impulsAppContext;
    private final AppVariables appVariables;


	/**
	 * Static, so the pending loader is shared by all Core instances; it is cancelled on reload and
	 * cleared when the channel load reports back.
	 */
	private static ChannelsListLoaderV2 channelsListLoader;
	private Dialogs dialogs;

	public Core(Activity activity, AppVariables appVariables) {
		impulsAppContext = activity.getApplicationContext();
		this.appVariables = appVariables;
		init(activity);
	}

	public Context getImpulsAppContext() {
		return impulsAppContext;
	}

	public AppVariables getAppVariables() {
		return appVariables;
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ConnectivityStatusChangeEvent event) {
		checkChannelsLoaded();
	}

	/**
	 * Sticky, so a request posted before registration still arrives here; removing it stops it
	 * from being delivered again. The call is only reported to the logger and nothing is thrown.
	 */
	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(RequestLoadChannelsListEvent event) {
		EventBus.getDefault().removeStickyEvent(RequestLoadChannelsListEvent.class);
		Logger.captureException(new AssertionError("this method shouldn't called"));
	}

	private void init(Activity activity) {
        // This is a local constant false, so Dialogs is always created and the first-run check
        // always runs.
        boolean isTvServiceVersion = false;
        if (!isTvServiceVersion) {
			dialogs = new Dialogs(activity);
			if (appVariables.isSettingsFirstRun()) {
				setFirstRunFalse();
			}
		}
    }

	private void checkChannelsLoaded() {
		// A database state other than updated is treated as not ready. Loading is then restarted: the
		// pending loader is cancelled, the current IP is recorded, and categories and channels are
		// requested.
		if (appVariables.getDatabaseState() != AppVariables.DATABASE_UPDATED) {
			cancelLoadingChannels();
			AppVariables.setCurrentIpAddressAsLast();
			loadCategoriesListInBackground();
            // Posted sticky so a subscriber that registers later still receives the request.
            BusProvider.postStickyDefault(new RequestLoadChannelsListEvent());
		} else {
			// In this branch an IP change only updates the recorded address; no reload starts.
			if (isIpChanged()) {
				AppVariables.setCurrentIpAddressAsLast();
			}
			if (appVariables.getDatabaseState() == AppVariables.DATABASE_UPDATED) {
				deployChannelsDataToFragment();
			}
		}
	}
	
	private void cancelLoadingChannels() {
		if (channelsListLoader != null) {
			channelsListLoader.cancel(true);
		}
	}
	
	private boolean isIpChanged() {
		String ipAddress = Connectivity.getIPAddress(true);
		// True when the current address differs from the last one recorded by
		// setCurrentIpAddressAsLast.
		return !ipAddress.equals(AppVariables.getLastIpAddress());
	}
	
	/**
	 * Clears the first-run flag both in memory and in the shared preferences, under the key taken
	 * from the firstRunSharedPrefs string.
	 */
	private void setFirstRunFalse() {
		SharedPreferences sharedPrefs = AppVariables.getAppSharedPreferences(impulsAppContext);
		SharedPreferences.Editor editor = sharedPrefs.edit();

		appVariables.setSettingsFirstRun(false);
		final String firstRunSharedPrefs = impulsAppContext.getString(R.string.firstRunSharedPrefs);
		editor.putBoolean(firstRunSharedPrefs, false);

		editor.apply();
	}
	
	private void loadCategoriesListInBackground() {
		String url = AppVariables.getCategoriesListUrl();
        CategoriesListLoader categoriesListLoader = new CategoriesListLoader(impulsAppContext);
		// Runs on the shared app executor; its result comes back as an
		// OnLoadedCategorizedTvCategoriesEvent.
		categoriesListLoader.executeOnExecutor(AppVariables.getAppExecutor(), url);
	}
	
	/**
	 * Without a thread mode, EventBus delivers this on the thread that posted the event.
	 */
	@Subscribe
	public void onEvent(OnLoadedCategorizedTvCategoriesEvent event) {
		boolean categoriesListLoaded = event.getCategorizedCategoriesListLoaded();
		appVariables.setCategoriesListLoaded(categoriesListLoaded);
		// Channel data is deployed only when the database is updated; a failure offers a retry
		// that reloads the categories.
		if (categoriesListLoaded) {
			if (appVariables.getDatabaseState() == AppVariables.DATABASE_UPDATED) {
				deployChannelsDataToFragment();
			}
		} else {
			DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					loadCategoriesListInBackground();
				}
			};
			dialogs.showConnectionErrorDialog(okClickListener);
		}
	}

	@Override
	public void onChannelsDataLoaded(boolean success) {
		// The loader has finished, so the reference is dropped before anything else.
		channelsListLoader = null;
		appVariables.setChannelsListLoaded(success);
		if (success) {
			// Success re-runs checkChannelsLoaded, which verifies the counts when the database is
			// updated and starts loading again in any other state.
			checkChannelsLoaded();
		} else {
			DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The retry posts a non-sticky request, so only subscribers registered at that
					// moment receive it.
					BusProvider.postDefault(new RequestLoadChannelsListEvent());
				}
			};
			dialogs.showConnectionErrorDialog(okClickListener);
		}
    }

	/**
	 * Builds the start intent for AccountingService; passing -1 as the id or the session makes the
	 * service stop sending.
	 */
	private Intent makeStatisticSenderInitIntent(int id, int session) {
		Intent intent = new Intent(impulsAppContext, AccountingService.class);
		intent.putExtra(AccountingService.CHANNEL_ID_EXTRA, id);
		intent.putExtra(AccountingService.CHANNEL_SESSION_EXTRA, session);
		return intent;
	}
	
	private void deployChannelsDataToFragment() {
        	checkDataLoaded();
	}

	/**
	 * Categories are checked before channels. No categories marks them not loaded and retries the
	 * categories; otherwise, no channels marks them not loaded and retries the channel list. When
	 * both counts are positive, or no DBHelper instance exists, nothing happens.
	 */
	private void checkDataLoaded() {
		DBHelper dbHelper = DBHelper.getInstance();
		if (dbHelper != null) {
			if (dbHelper.getCategoriesCount() <= 0) {
				appVariables.setCategoriesListLoaded(false);

				DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						loadCategoriesListInBackground();
					}
				};
				dialogs.showConnectionErrorDialog(okClickListener);
			} else if (dbHelper.getChannelsCount() <= 0) {
				appVariables.setChannelsListLoaded(false);

				DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						BusProvider.postDefault(new RequestLoadChannelsListEvent());
					}
				};
				dialogs.showConnectionErrorDialog(okClickListener);
			}
		}
	}
}
