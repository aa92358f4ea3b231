package com.dordezo.androidsdk.entities;

import com.dordezo.wap.dto.sdk.response.PlayResponse;

import java.util.HashMap;
import java.util.Map;

/**
 * A loaded game of one zone: the server's play response and the state of its media.
 */
public class GameRecord {
    public String gameId;
    public GameStatus status;
    public PlayResponse match;
    /**
     * Starts as an empty map, so media states can be put without a null check.
     */
    public Map<String, Boolean> mediaStates = new HashMap<>();
    public int retryCount;
}
