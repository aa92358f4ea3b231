/*
 * Runs network requests, callbacks and background tasks on one shared thread pool, and sends
 * stored game results and error logs in batches. The public paused flag stops executeRequest,
 * executeCallback and sendGameResults, but enqueueTrackingEvent and executeAsyncTask ignore it.
 * sendGameResults uses resultsSending as a batch lock, which markResultSent releases once every
 * request of the batch has answered. queueErrorLog keeps unacknowledged error logs in
 * pendingErrorLogs and sends the whole list again each time a new log is queued.
 */
package com.dordezo.androidsdk.service;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.dordezo.androidsdk.DordezoSDK;
import com.dordezo.androidsdk.task.EvaluateRequestTask;
import com.dordezo.androidsdk.task.ErrorLogTask;
import com.dordezo.androidsdk.task.GameResultsTask;
import com.dordezo.androidsdk.util.log.Logger;
import com.dordezo.androidsdk.entities.LogLevel;
import com.dordezo.androidsdk.entities.TrackingEvent;
import com.dordezo.androidsdk.request.BackgroundTaskWrapper;
import com.dordezo.androidsdk.request.CallbackTask;
import com.dordezo.androidsdk.request.PostRequest;
import com.dordezo.androidsdk.request.ResponseCallback;
import com.dordezo.wap.dto.sdk.request.ErrorRequest;
import com.dordezo.wap.dto.sdk.request.EvaluateRequest;
import com.dordezo.wap.entities.targeting.OperatingSystem;
import com.dordezo.wap.exception.sdk.SdkRestExceptionResponseBody;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Dispatches requests and background tasks on a shared executor.
 */
public class RequestDispatcher
{
  private static Logger log = new Logger(RequestDispatcher.class.getSimpleName());

  private static final int cpuCount = Runtime.getRuntime().availableProcessors();

  /**
   * Threads are named "AsyncTask #1", "AsyncTask #2" and so on, with an atomic counter so that
   * threads created at the same time still get distinct numbers.
   */
  private static final ThreadFactory threadFactory = new ThreadFactory() {
    private final AtomicInteger threadCount = new AtomicInteger(1);

    public Thread newThread(Runnable r) {
      return new Thread(r, "AsyncTask #" + threadCount.getAndIncrement());
    }
  };

  /**
   * Bounded queue that holds at most 128 waiting tasks.
   */
  private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>(128);

  /**
   * Keeps 5 core threads and adds threads up to 20 only when the 128-slot queue is full; the extra
   * threads die after 1 second idle. With 20 busy threads and a full queue, the default handler
   * rejects new tasks with RejectedExecutionException.
   */
  public static final Executor executor = new ThreadPoolExecutor(
      5, 20, 1, TimeUnit.SECONDS, workQueue, threadFactory);

  /**
   * True while a batch from sendGameResults still awaits answers, so that a second call cannot
   * start an overlapping batch.
   */
  private static boolean resultsSending = false;

  /**
   * While true, executeRequest, executeCallback and sendGameResults drop their work instead of
   * queuing it.
   */
  public static boolean paused = false;

  /**
   * Error logs whose send has not yet succeeded; they are sent again on each later queueErrorLog
   * call.
   */
  private static List<ErrorRequest> pendingErrorLogs = new LinkedList<ErrorRequest>();

  public static void executeRequest(PostRequest<?> request)
  {
    if (!paused)
    {
      new BackgroundTaskWrapper(request).executeOnExecutor(executor);
    }
  }

  public static void executeCallback(CallbackTask callback)
  {
    if (!paused)
    {
      new BackgroundTaskWrapper(callback).executeOnExecutor(executor);
    }
  }

  /**
   * Sends all game results which were saved in the DiskStorage
   */
  synchronized public static void sendGameResults(final Context context)
  {
    log.info("sendGameResults");
    // prevent sending new requests as long as the evaluateRequests are still sending
    if (!paused && !resultsSending)
    {
      // Stored evaluate requests, keyed by game id.
      final Map<String, EvaluateRequest> requests = DiskStorage.loadEvaluateRequests(context);
      if (requests == null || requests.isEmpty())
      {
        log.info("no evaluateRequests to send");
      }
      else
      {
        resultsSending = true;
        final Map<String, Boolean> sentResults = new HashMap<String, Boolean>();
        for (String gameId : requests.keySet())
        {
          log.info("sending evaluateRequest for gameID " + gameId);
          final EvaluateRequest request = requests.get(gameId);
          // Only onSuccess calls removeEvaluateRequest, so a failed request stays stored for a
          // later call. Both paths count it as answered.
          new EvaluateRequestTask(new ResponseCallback<Object>()
          {
            @Override
            public void onSuccess(Object response)
            {
              DiskStorage.removeEvaluateRequest(context, request);
              markResultSent(sentResults, request);
            }

            @Override
            public void onError(SdkRestExceptionResponseBody serviceError)
            {
              markResultSent(sentResults, request);
            }
          }, request).send();
          // Records the game as awaiting an answer; markResultSent later flips the entry to true.
          sentResults.put(request.getGameId(), false);
        }
      }
    }
  }

  private static void markResultSent(Map<String, Boolean> sentResults, EvaluateRequest request)
  {
    sentResults.put(request.getGameId(), true);
    boolean allSent = true;
    for (String gameId : sentResults.keySet())
    {
      // Once any entry is false, allSent stays false. For example, {a:true, b:false, c:true} gives
      // false, and the batch stays locked until b answers.
      allSent = !sentResults.get(gameId) ? false : allSent;
    }

    if (allSent)
    {
      // Releases the lock so that the next sendGameResults call can start a new batch.
      resultsSending = false;
    }
  }

  /**
   * Calls the background service to send a tracking event
   */
  public static void enqueueTrackingEvent(Context context, TrackingEvent trackingEvent)
  {
    // Hands the event to BackgroundRequestService instead of the executor, and does not check
    // paused.
    Intent intent = new Intent(context, BackgroundRequestService.class);
    intent.putExtra("trackingEvent", trackingEvent);
    context.startService(intent);
  }

  /**
   * Runs the given task on the shared executor.
   */
  public static void executeAsyncTask(GameResultsTask task)
  {
    // Runs regardless of paused.
    task.executeOnExecutor(executor);
  }

  /**
   * Log an app error by using the error log API.
   */
  public static void logError(LogLevel level, String title, String msg, Exception e)
  {
    StringWriter exceptionString = new StringWriter();
    // The full stack trace text is appended to msg after a single space.
    e.printStackTrace(new PrintWriter(exceptionString));
    queueErrorLog(level, title, msg + " " + exceptionString.toString(), null, null);
  }

  /**
   * Log an app error by using the error log API.
   */
  public static void logErrorWithIds(LogLevel level, String title, String msg, Exception e, String gameResultId, String requestId)
  {
    StringWriter exceptionString = new StringWriter();
    e.printStackTrace(new PrintWriter(exceptionString));
    queueErrorLog(level, title, msg + " " + exceptionString.toString(), gameResultId, requestId);
  }

  public static void queueErrorLog(LogLevel level, String title, String msg, String gameResultId, String requestId)
  {
    try
    {
      final ErrorRequest errorRequest = new ErrorRequest();
      errorRequest.setTimestamp(ServerClock.getServerTime());
      errorRequest.setMsg(msg);
      errorRequest.setAdvertiserId(DordezoSDK.getDordezoApplication().advertiserId);
      errorRequest.setDeviceId(DordezoSDK.getDordezoApplication().deviceId);
      errorRequest.setOperatingSystem(OperatingSystem.ANDROID.toString());
      errorRequest.setPublisherAppKey(DordezoSDK.getDordezoApplication().publisherAppKey);
      errorRequest.setSdkVersion("1.6.4");
      errorRequest.setSecondaryId(DordezoSDK.getDordezoApplication().secondaryId);
      errorRequest.setLevel(level.toString());
      errorRequest.setOsVersion(Build.VERSION.SDK_INT + "");
      errorRequest.setTitle(title);
      // Each id is set only when it is non-null and non-empty, so blank ids are left unset on the
      // request.
      if (requestId != null && !requestId.isEmpty())
      {
        errorRequest.setRequestId(requestId);
      }
      if (gameResultId != null && !gameResultId.isEmpty())
      {
        errorRequest.setGameResultId(gameResultId);
      }

      // add the log to the list and try to send all pending logs
      pendingErrorLogs.add(errorRequest);

      log.debug("new Error log");
      // Sends every pending log, including logs that failed on earlier calls, and not just the new
      // one; only a successful reply removes a log from the list.
      for (int i = 0; i < pendingErrorLogs.size(); i++)
      {
        log.debug("sending error log");
        final ErrorRequest request = pendingErrorLogs.get(i);
        new ErrorLogTask(request, new ResponseCallback<Object>()
        {
          @Override
          public void onSuccess(Object response)
          {
            log.debug("sending error log successful");
            pendingErrorLogs.remove(request);
          }

          @Override
          public void onError(SdkRestExceptionResponseBody serviceError)
          {
            log.debug("sending error log failure " + serviceError);
          }
        }).send();
      }
    }
    catch (Exception e)
    {
      // Any exception while building or sending is logged and swallowed, so reporting an error
      // never throws to the caller.
      log.error("sending error log exception", e);
    }
  }
}
