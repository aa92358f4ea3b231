/*
 * The swap game, which adds no fields to the shared game.
 */
package com.dordezo.wap.dto.sdk.entities;

public class SwapGameDto extends GameDto {
}
