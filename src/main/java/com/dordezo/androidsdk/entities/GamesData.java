package com.dordezo.androidsdk.entities;

import java.util.Map;

/**
 * The games stored on disk, keyed by zone id.
 */
public class GamesData {
    public Map<String, GameRecord> games;

    /**
     * No-argument constructor; games stays null until assigned.
     */
    public GamesData() {
    }
}
