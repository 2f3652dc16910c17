/*
 * A started service that reports viewing statistics for one channel and session at a fixed period.
 * Every start cancels the previous schedule. It then either stops, on a null intent or -1 in
 * either extra, or schedules a StatisticsSender to run at once and then every
 * AppVariables.STATISTIC_SEND_PERIOD_MINUTES. Each run launches a StatisticSendRequest whose
 * answer is only logged in onStatisticSendResultGet. onDestroy does the same cancellation as a new
 * start.
 */
package ru.weltarel.wolfy.tv.microimpuls.activities.mainActivity;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import ru.weltarel.wolfy.tv.appcore.utils.Logger;
import ru.weltarel.wolfy.tv.microimpuls.model.AppVariables;
import ru.weltarel.wolfy.tv.microimpuls.v2.requests.StatisticSendRequest;

public class AccountingService extends Service implements StatisticSendRequest.IStatisticSendResultListener {
	
	public static final String CHANNEL_ID_EXTRA = "channelId";
	public static final String CHANNEL_SESSION_EXTRA = "channelSession";
	/**
	 * This is also the default for a missing extra, so an intent without a channel or session
	 * stops sending.
	 */
	public static final int STOP_SENDING_VALUE = -1;
    private static final String LOG_TAG = "AccountingService";
	private ScheduledExecutorService scheduledExecutorService;
	private ScheduledFuture<?> scheduledFuture;
	/**
	 * -100 marks that no earlier start has been recorded.
	 */
	private int lastStartId = -100;
	
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        debugMsg("start");
        // Each new start cancels the previous schedule and ends its executor, so only one channel
        // is reported at a time.
        if (scheduledFuture != null) {
        	scheduledFuture.cancel(true);
        }
        if (scheduledExecutorService != null) {
        	scheduledExecutorService.shutdown();
        }
        if (lastStartId != -100) {
        	// stopSelfResult stops the service only when the id is the newest start; the current
        	// startId is newer, so this call does not end the service that the current start keeps
        	// running.
        	if (stopSelfResult(lastStartId)) {
        		debugMsg("service stopped");
        	}
        }
        
        lastStartId = startId;
        
		if (intent != null) {
			int channelId = intent.getIntExtra(CHANNEL_ID_EXTRA, -1);
			int session = intent.getIntExtra(CHANNEL_SESSION_EXTRA, -1);
			if (channelId == STOP_SENDING_VALUE || session == STOP_SENDING_VALUE) {
				stopSelf(startId);
			} else {
		        // A new executor for this start; the previous one was shut down above.
		        scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();  
		    	StatisticsSender statisticsSender = new StatisticsSender(channelId, session);
		    	
				// An initial delay of 0 sends the first report right away.
				scheduledFuture = scheduledExecutorService.scheduleAtFixedRate(statisticsSender, 0, AppVariables.STATISTIC_SEND_PERIOD_MINUTES, TimeUnit.MINUTES);
			}
		} else {
			stopSelf(startId);
		}
        // With START_STICKY, if the system kills and recreates the service it may call again with
        // a null intent, which leads to stopSelf above.
        return START_STICKY;
    }
	 
	private class StatisticsSender implements Runnable {
	    private final int channelId;
		private final int channelSession;

		StatisticsSender(int channelId, int channelSession) {
			this.channelId = channelId;
			this.channelSession = channelSession;
		}
	    
	    public void run() {
	    	Context context = getApplicationContext();
	    	String url = AppVariables.getStatisticCollectorUrl();
	    	StatisticSendRequest statisticSendRequest = new StatisticSendRequest(context, channelId, channelSession);
	    	statisticSendRequest.setStatisticSendResultListener(AccountingService.this);
	    	// Exceptions are caught because a task scheduled at a fixed rate stops repeating once
	    	// a run throws.
	    	try {
                statisticSendRequest.executeOnExecutor(AppVariables.getAppExecutor(), url);
			} catch (Exception e) {
				Logger.captureException(e, Logger.ErrorLevel.ERROR);
			}
	        // This is logged when the request is submitted, not when the collector answers.
	        debugMsg("Statistics transmitted: " + channelId);
	    }
	}

	@Override
	public void onStatisticSendResultGet(String result) {
		debugMsg("Statistic collector report: " + result);
	}

	@Override
	public void onDestroy() {
        if (scheduledFuture != null) {
        	scheduledFuture.cancel(true);
        }
        if (scheduledExecutorService != null) {
        	scheduledExecutorService.shutdown();
        }
        debugMsg("Destroy");
		super.onDestroy();
	}
	
	private void debugMsg(String msg) {
		Logger.debugCapture(LOG_TAG + " " + msg);
	}
}
