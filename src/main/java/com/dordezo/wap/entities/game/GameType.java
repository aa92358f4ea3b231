package com.dordezo.wap.entities.game;

/**
 * Enum of all available game types
 */
public enum GameType {

    /**
     * Constant names are the wire values, so renaming one breaks the mapping.
     */
    OneHandedBanditGame,
    BlockGame,
    FindDifferencesGame,
    RubberGame,
    CommunityQuestGame,
    PathFinderGame,
    MatchMakingMemoryGame,
    SwapGame,
    SpotGame,
    BubbleBlasterGame;
}
