/*
 * The stages a GameRecord's status field can hold.
 */
package com.dordezo.androidsdk.entities;

public enum GameStatus {
    GAME_LOADED, MEDIA_LOADED, RUNNING, COMPLETED
}
