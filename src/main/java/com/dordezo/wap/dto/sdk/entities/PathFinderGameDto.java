/*
 * The path finder game, which adds no fields to the shared game.
 */
package com.dordezo.wap.dto.sdk.entities;

public class PathFinderGameDto extends GameDto {
}
