/*
 * Two static flags coordinate requests. While gameRequestsBlocked is set, requestGame only notes
 * the request in gameRequestOutstanding. Otherwise a held, valid GameRecord for the zone goes
 * straight to GameMediaLoader; if there is none, a stamped play request is dispatched. A
 * successful answer becomes a GAME_LOADED record that is stored in the in-memory map and on disk
 * before media loading begins.
 */
package com.dordezo.androidsdk.service;

import android.content.Context;

import com.dordezo.androidsdk.DordezoSDK;
import com.dordezo.androidsdk.entities.GameRecord;
import com.dordezo.androidsdk.entities.GameStatus;
import com.dordezo.androidsdk.request.PostRequest;
import com.dordezo.androidsdk.request.ResponseCallback;
import com.dordezo.androidsdk.util.GsonProvider;
import com.dordezo.androidsdk.util.log.Logger;
import com.dordezo.wap.dto.sdk.request.PlayRequest;
import com.dordezo.wap.dto.sdk.response.PlayResponse;
import com.dordezo.wap.exception.sdk.SdkRestExceptionReason;
import com.dordezo.wap.exception.sdk.SdkRestExceptionResponseBody;

/**
 * Gets a game for a zone from the server (play request) unless a valid one is held, and has its
 * media loaded; GameMediaLoader reports onAdLoadSuccess.
 */
public class GameRequestHandler {
    private static final Logger log = new Logger(GameRequestHandler.class.getSimpleName());

    public static boolean gameRequestsBlocked;
    public static boolean gameRequestOutstanding;

    public static void requestGame(final Context context, final String zoneId) {
        if (gameRequestsBlocked) {
            log.debug("game requests are blocked, request later");
            // Nothing is queued; only the flag is set, so several blocked calls collapse into one
            // and the zone passed in is not kept.
            gameRequestOutstanding = true;
            return;
        }
        // The flag is cleared here, so a flag set while blocked is reset by the first call that
        // gets past the block.
        gameRequestOutstanding = false;

        GameRecord record = DordezoSDK.getDordezoApplication().appGames.get(zoneId);
        // A record that fails GameValidator is not used, and a fresh game is requested from the
        // server below.
        if (record != null && GameValidator.isValid(record)) {
            GameMediaLoader.processGameStatus(context, record);
            return;
        }

        PlayRequest playRequest = new PlayRequest();
        RequestStamper.stamp(playRequest);
        playRequest.setZoneId(zoneId);
        playRequest.setGameType(DordezoSDK.gameType);

        RequestDispatcher.executeRequest(new PostRequest<>(GsonProvider.toJson(playRequest), "play", new ResponseCallback<PlayResponse>() {
            @Override
            public void onSuccess(PlayResponse response) {
                GameRecord game = new GameRecord();
                game.gameId = response.getGameDto().getId();
                game.status = GameStatus.GAME_LOADED;
                game.match = response;
                // The new record replaces any older one for the zone and is persisted before media
                // loading starts.
                DordezoSDK.getDordezoApplication().appGames.put(zoneId, game);
                DiskStorage.saveGames(context);
                GameMediaLoader.processGameStatus(context, game);
            }

            @Override
            public void onError(SdkRestExceptionResponseBody errorResponse) {
                // NO_ADS_AVAILABLE is treated as an expected empty answer, while a missing body or
                // any other reason is logged as a failure; neither case retries or changes the
                // flags.
                if (errorResponse != null && errorResponse.getReason() == SdkRestExceptionReason.NO_ADS_AVAILABLE) {
                    log.info("no ads available");
                } else {
                    log.error("game request failed");
                }
            }
        }, PlayResponse.class));
    }

    public static boolean isGameLoaded(String zoneId) {
        GameRecord record = DordezoSDK.getDordezoApplication().appGames.get(zoneId);
        // This is true only when a record exists, passes validation and has its media on hand;
        // AppStateObserverService uses it to decide whether to request a game.
        return record != null && GameValidator.isValid(record) && GameMediaLoader.isMediaLoaded(record);
    }
}
