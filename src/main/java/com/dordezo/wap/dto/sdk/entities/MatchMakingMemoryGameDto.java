/*
 * The memory game, which adds a maximum number of cards to the shared game.
 */
package com.dordezo.wap.dto.sdk.entities;

public class MatchMakingMemoryGameDto extends GameDto {

    private int maxCards;

    public int getMaxCards() {
        return maxCards;
    }
}
