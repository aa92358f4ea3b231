package com.dordezo.wap.dto.sdk.entities;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The game's main medium and its tracking urls by event name.
 */
public class GameMediaDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mediaUrl;
    /**
     * Each event name maps to a list of urls. The map is returned as stored, so callers share it.
     */
    private Map<String, List<String>> eventsMap;

    public String getMediaUrl() {
        return mediaUrl;
    }

    public Map<String, List<String>> getEventsMap() {
        return eventsMap;
    }
}
