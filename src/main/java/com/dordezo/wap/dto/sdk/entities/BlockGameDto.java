/*
 * The block game, which adds no fields to the shared game data.
 */
package com.dordezo.wap.dto.sdk.entities;

public class BlockGameDto extends GameDto {
}
