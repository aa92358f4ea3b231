/*
 * The find-differences game, which adds the list of positions where the differences lie.
 */
package com.dordezo.wap.dto.sdk.entities;

import java.util.List;

public class FindDifferencesGameDto extends GameDto {

    private List<PositionDto> differences;

    public List<PositionDto> getDifferences() {
        return differences;
    }
}
