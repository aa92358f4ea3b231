package com.dordezo.androidsdk.service;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;

import com.dordezo.androidsdk.DordezoSDK;
import com.dordezo.androidsdk.task.GameResultsTask;
import com.dordezo.androidsdk.task.MediaDownloadTask;
import com.dordezo.androidsdk.util.UrlHasher;
import com.dordezo.androidsdk.util.log.Logger;
import com.dordezo.androidsdk.entities.GameRecord;
import com.dordezo.androidsdk.entities.GameStatus;
import com.dordezo.androidsdk.request.MediaDownloadListener;
import com.dordezo.wap.dto.sdk.entities.BubbleBlasterGameDto;
import com.dordezo.wap.dto.sdk.entities.CommunityQuestGameDto;
import com.dordezo.wap.dto.sdk.entities.GameDto;
import com.dordezo.wap.dto.sdk.entities.PathFinderGameDto;
import com.dordezo.wap.dto.sdk.entities.SpotGameDto;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Loads the media for a game record.
 * Changes the status of the game to MEDIA_LOADED.
 * Calls onAdLoadSuccess once all media of a game are on disk.
 */
public class GameMediaLoader
{
  private static final Logger log = new Logger(GameMediaLoader.class.getSimpleName());

  // prevents loading the medias of more than one game at the same time
  private static boolean mediaLoading = false;
  // contains all media urls which still have to be downloaded
  private static ConcurrentLinkedQueue<String> pendingUrls;

  /**
   * Processes the status of a game record.
   * Starts downloading of the medias if necessary.
   * Notifies the publisher if all medias of the game are already on disk.
   */
  public static void processGameStatus(Context context, GameRecord record)
  {
    log.debug("checkForMedia");
    switch (record.status)
    {
      case GAME_LOADED:
        log.debug("status is GAME_LOADED -> load medias");
        loadGameMedia(context, record);
        break;
      case MEDIA_LOADED:
        log.debug("status is MEDIA_LOADED, check if all medias are still on disk");
        // A MEDIA_LOADED record is trusted only while every file is still present; otherwise it
        // falls back to GAME_LOADED and downloads again.
        if (!areMediaOnDisk(context, record))
        {
          log.debug("media status was MEDIA_LOADED but medias were missing -> load media");
          record.status = GameStatus.GAME_LOADED;
          loadGameMedia(context, record);
        }
        else
        {
          log.debug("everything loaded --> notify that loading completed & rdy to go");
          DordezoSDK.getDordezoApplication().callbackInterface.onAdLoadSuccess();
        }
        break;
      case RUNNING:
        log.debug("status is RUNNING -> do nothing");
        break;
      case COMPLETED:
        log.debug("status is COMPLETED, remove it");
        if (DordezoSDK.getDordezoApplication().appGames!=null && DordezoSDK.getDordezoApplication().appGames.containsValue(record))
        {
          DordezoSDK.getDordezoApplication().appGames.values().remove(record);
          log.info("removed game from appGames");
        }
        // Saved even when the game was not in appGames, so the stored list is rewritten on every
        // COMPLETED call.
        DiskStorage.saveGames(context);
    }
  }

  private static void loadGameMedia(final Context context, final GameRecord record)
  {
    if (!NetworkStatus.isConnected(context))
    {
      log.debug("no connection available");
    }
    else
    {
      if (mediaLoading)
      {
        log.info("game media loading is already running");
      }
      else
      {
        // The flag is set before any download starts and cleared only in onMediaDownloadFinished
        // once pendingUrls is empty; if no download ever finishes, every later call is ignored.
        mediaLoading = true;
        // A fresh queue per run; a callback still arriving from an earlier run would touch this
        // new queue instead.
        pendingUrls = new ConcurrentLinkedQueue<String>();
        final GameDto gameDto = record.match.getGameDto();

        List<String> urls = new LinkedList<String>();
        final Map<String, List<String>> eventsMap = gameDto.getGameMediaTargetingDto().getGameMediaDto().getEventsMap();
        urls.add(gameDto.getGameMediaTargetingDto().getGameMediaDto().getMediaUrl());

        boolean useSharedCache;
        // Matching on simple class names means a subclass of one of these DTOs falls through to
        // the final else branch.
        if (gameDto.getClass().getSimpleName().equals(SpotGameDto.class.getSimpleName()))
        {
          useSharedCache = true;
          // Spot also downloads the banner logo
          urls.add(gameDto.getGameMediaTargetingDto().getBannerDto().getLogoUrl());
        }
        else if (gameDto.getClass().getSimpleName().equals(PathFinderGameDto.class.getSimpleName()))
        {
          useSharedCache = false;
          // for pathfinder we also download the game icon
          if (gameDto.getGameInfoDto()!=null && gameDto.getGameInfoDto().getIconUrl()!=null)
          {
            urls.add(gameDto.getGameInfoDto().getIconUrl());
          }
          // and the premium end card, if required
          if (gameDto.getGameMediaTargetingDto().getBannerDto().isPremiumEndcard() )
          {
            urls.add(gameDto.getGameMediaTargetingDto().getBannerDto().getLogoUrl());
          }
          // Repeats the assignment made at the top of this branch; the value stays false either
          // way.
          useSharedCache = false;
        }
        else if (gameDto.getClass().getSimpleName().equals(CommunityQuestGameDto.class.getSimpleName()) || gameDto.getClass().getSimpleName().equals(BubbleBlasterGameDto.class.getSimpleName()))
        {
          useSharedCache = true;
          //for community quest and bubble blaster we also download the game icon
          if (gameDto.getGameInfoDto()!=null && gameDto.getGameInfoDto().getIconUrl()!=null)
          {
            urls.add(gameDto.getGameInfoDto().getIconUrl());
          }
          //and the premiumEndcard, if required
          if (gameDto.getGameMediaTargetingDto().getBannerDto().isPremiumEndcard())
          {
            urls.add(gameDto.getGameMediaTargetingDto().getBannerDto().getLogoUrl());
          }
        }
        else
        {
          useSharedCache = false;
          urls.add(gameDto.getGameMediaTargetingDto().getBannerDto().getLogoUrl());
        }

        MediaDownloadListener downloadListener = new MediaDownloadListener()
        {
          @Override
          public void onDownloaded(String url)
          {
            log.debug("successfully loaded url " + url);
            record.mediaStates.put(url, true);
            pendingUrls.remove(url);
            onMediaDownloadFinished(context, record, eventsMap);
          }

          @Override
          public void onDownloadFailed(String url)
          {
            log.debug("error loading media url " + url);
            pendingUrls.remove(url);
            onMediaDownloadFinished(context, record, eventsMap);
          }
        };

        // An empty map means no earlier attempt, so the list built above is used; otherwise the
        // keys of mediaStates drive the retry and the freshly built list is ignored.
        if (record.mediaStates.isEmpty())
        {
          log.debug("no medias loaded yet, load all");
          for(String mediaUrl : urls){
            // Every url starts as false so a failed download keeps it in the retry set and blocks
            // MEDIA_LOADED.
            record.mediaStates.put(mediaUrl, false);
            // download media via AsyncTask
            MediaDownloadTask mediaDownloadTask = new MediaDownloadTask(context, mediaUrl, useSharedCache, downloadListener);
            // The url is queued before start() so a download finishing at once cannot leave the
            // queue empty before the next url is added.
            pendingUrls.add(mediaUrl);
            mediaDownloadTask.start();
          }
        }
        else
        {
          log.debug("already tried to download medias, retry");
          for (String mediaUrl : record.mediaStates.keySet())
          {
            if (!record.mediaStates.get(mediaUrl))
            {
              // download media via AsyncTask
              final MediaDownloadTask mediaDownloadTask = new MediaDownloadTask(context, mediaUrl, useSharedCache, downloadListener);
              pendingUrls.add(mediaUrl);
              mediaDownloadTask.start();
            }
            else
            {
              // check if the file is still on disk
              if (!DiskStorage.fileExists(DiskStorage.getStorageDir(context) + "/" + UrlHasher.hash(mediaUrl) + ".wag"))
              {
                MediaDownloadTask mediaDownloadTask = new MediaDownloadTask(context, mediaUrl, useSharedCache, downloadListener);
                pendingUrls.add(mediaUrl);
                mediaDownloadTask.start();
              }
            }
          }
        }

        // track download start
        if (eventsMap!=null && eventsMap.containsKey("MAIN_BANNER_DOWNLOAD_START"))
        {
          TrackingEvents.sendTrackingEvent(context, "MAIN_BANNER_DOWNLOAD_START", eventsMap.get("MAIN_BANNER_DOWNLOAD_START"), null);
        }

        // Pending game results are sent on every load attempt, including retries.
        RequestDispatcher.executeAsyncTask(new GameResultsTask(context));
      }
    }
  }

  private static void onMediaDownloadFinished(final Context context, final GameRecord record, Map<String, List<String>> eventsMap)
  {
    // checks if its the last media download for this game and if all loaded successfully
    if (pendingUrls.isEmpty())
    {
      log.info("finished loading medias");
      // Cleared before the retry timer is set up, so the delayed loadGameMedia call can start a
      // new run.
      mediaLoading = false;

      // checks if all required urls had been loaded successfully
      boolean allLoaded = true;
      for (String url : record.mediaStates.keySet())
      {
        // A single false entry keeps allLoaded false; an empty map counts as all loaded.
        allLoaded = !record.mediaStates.get(url) ? false : allLoaded;
      }

      if (allLoaded)
      {
        log.debug("successfully loaded all urls");
        // track download finish
        if (eventsMap!=null && eventsMap.containsKey("MAIN_BANNER_DOWNLOAD_FINISHED"))
        {
          TrackingEvents.sendTrackingEvent(context, "MAIN_BANNER_DOWNLOAD_FINISHED", eventsMap.get("MAIN_BANNER_DOWNLOAD_FINISHED"), null);
        }
          // a new status is set
          record.status = GameStatus.MEDIA_LOADED;
          // save latest status to disk
          DiskStorage.saveGames(context);
          // notify publisher
          DordezoSDK.getDordezoApplication().callbackInterface.onAdLoadSuccess();
      }
      else
      {
        log.debug("not all medias loaded successfully, increase counter");
        // increase the retry counter by 1
        record.retryCount++;
        // remove the game if the max retries were reached
        if (record.retryCount >= 5)
        {
          log.debug("maximum retries reached, remove game");
          record.status = GameStatus.COMPLETED;
          // now remove the game
          processGameStatus(context, record);
        }
        else
        {
          // retry to download the media after 5 seconds pause
          ValueAnimator retryTimer = ValueAnimator.ofFloat(1.0f);
          retryTimer.setDuration(5000L);
          retryTimer.addListener(new AnimatorListenerAdapter()
          {
            @Override
            public void onAnimationEnd(Animator animation)
            {
              // With no connection at this point nothing is retried and no further timer is set
              // until processGameStatus is called again.
              loadGameMedia(context, record);
            }
          });
          log.debug("maximum retries weren't reached yet, wait 5000 millis and repeat");
          retryTimer.start();
        }
      }
    }
  }

  private static boolean areMediaOnDisk(Context context, GameRecord record){
    boolean mediaOnDisk = true;
    // check for every url if the file exists on disk
    for (String mediaUrl : record.mediaStates.keySet())
    {
      // Every url is checked even after a miss, so each missing file is logged.
      if (!DiskStorage.fileExists(DiskStorage.getStorageDir(context) + "/" + UrlHasher.hash(mediaUrl) + ".wag"))
      {
        mediaOnDisk = false;
        log.debug("media was missing " + mediaUrl);
      }
    }

    return mediaOnDisk;
  }

  public static boolean isMediaLoaded(GameRecord gameRecord){
    // Stays false for every status other than MEDIA_LOADED, whatever is on disk.
    boolean allMediaInDiskStorage = false;

    // check first if all MEDIA was loaded
    if (gameRecord.status==GameStatus.MEDIA_LOADED)
    {
      log.debug("game status is MEDIA_LOADED");
      // if media was loaded we have to check now if the media were deleted in the meantime
      Context context = DordezoSDK.getDordezoApplication().activity;
      allMediaInDiskStorage = areMediaOnDisk(context, gameRecord);
    }
    else
    {
      log.debug("game status isn't MEDIA_LOADED");
    }

    return allMediaInDiskStorage;
  }
}
