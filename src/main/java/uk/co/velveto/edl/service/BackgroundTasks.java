/*
 * Lazily created singleton around a five-thread ScheduledThreadPoolExecutor that runs
 * MessageSenderBase requests once or at a fixed rate. Each request is wrapped in an
 * HttpBackgroundTask, handed to the sender through setContext, and the wrapper forwards success
 * and failure to the caller's responder on the activity's UI thread. The Future from the pool is
 * kept in the wrapper so stopTask can cancel it; stopTaskScheduler shuts the pool down and drops
 * the singleton, so the next getTaskScheduler call builds a new pool.
 */
package uk.co.velveto.edl.service;

import android.app.Activity;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import uk.co.velveto.edl.comms.HttpResponse;
import uk.co.velveto.edl.comms.MessageSenderBase;

public class BackgroundTasks {

	public class HttpBackgroundTask implements HttpResponse, Runnable {
	
		MessageSenderBase _task;
		private HttpResponse _responder;
		private Activity _activity;
		// The pool's own wrapper of this task, through which stopTask stops it.
		private Future<?> _future;
	
		HttpBackgroundTask(MessageSenderBase task, Activity activity, HttpResponse responder) {
			_task = task;
			_task.setContext(this);
			_responder = responder;
			_activity = activity;
		}
	    
		@Override
		public void run() { 
			_task.begin(); 
		}
	
		@Override
		public void onResponseSuccess(final String response,final  Map<String, Object> responseData) {

			// With no activity or no responder the result is dropped; otherwise it is posted with
			// runOnUiThread so the responder may touch views.
			if (_activity != null && _responder != null) {
				_activity.runOnUiThread(new Runnable() {
					public void run() {
						_responder.onResponseSuccess(response, responseData);
					}
				});
			}
		}

		@Override
		public void onResponseFailure(final String response) {
			if (_activity != null && _responder != null) {
				_activity.runOnUiThread(new Runnable() {
					public void run() {
						_responder.onResponseFailure(response);
					}
				});
			}
		}
	}

	public static final int NUM_BACKGROUND_THREADS = 5;
	
	private static BackgroundTasks theTaskScheduler = null;
	private ScheduledThreadPoolExecutor _backgroundWorker = null;

	private BackgroundTasks() {
		_backgroundWorker = new ScheduledThreadPoolExecutor(NUM_BACKGROUND_THREADS);
	}

	public HttpBackgroundTask startHttpTask(MessageSenderBase task, Activity activity,HttpResponse responder) {
		HttpBackgroundTask myTask = null;
		try {
			if (_backgroundWorker != null) {
				myTask = new HttpBackgroundTask(task, activity, responder);
				// _future is set after submit returns; it is read only by stopTask.
				myTask._future = _backgroundWorker.submit(myTask);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myTask;
	}
	
	public HttpBackgroundTask startPeriodHttpTask(MessageSenderBase task, Activity activity,
			HttpResponse responder,int startDelay,int Period) {
		HttpBackgroundTask myTask = null;
		try {
			if (_backgroundWorker != null) {
				myTask = new HttpBackgroundTask(task, activity, responder);
				// Delay and period are in seconds, so 10 and 60 first run after 10 s and then
				// every 60 s. A period of zero or less makes scheduleAtFixedRate throw
				// IllegalArgumentException, caught below, and null is returned. If one run throws,
				// the executor suppresses every later run.
				myTask._future = _backgroundWorker.scheduleAtFixedRate(myTask, startDelay, Period, TimeUnit.SECONDS);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return myTask;
	}

	public void stopTask(HttpBackgroundTask task) {
		if (_backgroundWorker != null) {
			// cancel(false) lets a run already in progress finish and stops later runs; it returns
			// false when the task has already completed or been cancelled.
			if (task._future.cancel(false))
				Log.v("EthOS", "removed back ground task");
		}
	}
	
	private void stopAllTasks() {
		if (_backgroundWorker != null) {
			// By default shutdown still runs one-shot tasks already submitted but cancels
			// fixed-rate ones. Once the field is null, the start methods on this instance return
			// null.
			_backgroundWorker.shutdown();
			_backgroundWorker = null;
		}
	}

	public static void stopTaskScheduler() {
		if (theTaskScheduler != null) {
			theTaskScheduler.stopAllTasks();
			theTaskScheduler = null;
		}
	}
	
	public static BackgroundTasks getTaskScheduler() {
		// Creates the pool on first use, or again after stopTaskScheduler has discarded the
		// previous one.
		if (theTaskScheduler == null) 
			theTaskScheduler = new BackgroundTasks();
			
		return theTaskScheduler;
	}
}
