/*
 * The bubble blaster game, which adds no fields to the shared game.
 */
package com.dordezo.wap.dto.sdk.entities;

public class BubbleBlasterGameDto extends GameDto {
}
