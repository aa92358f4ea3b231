package com.dordezo.androidsdk.game.blockgame;

/**
 * State of one board tile: untouched, part of the path, or touched off the path.
 */
public enum TileState {
    /**
     * BlockTile maps each state to its own tile image.
     */
    DEFAULT, CORRECT, FAULTY
}
