package com.dordezo.androidsdk.util;

import com.dordezo.wap.dto.sdk.entities.PositionDto;

import java.util.List;

/**
 * Scores the markers of the find differences game: 20 points for each difference that a marker
 * covers. Positions are fractions (0..1) of the 720 x 405 picture.
 */
public class DifferenceMatcher {

    // a marker is 90 units wide, so it covers a point 45 units from its centre
    private static final float TOLERANCE_X = 45f / 720f;
    private static final float TOLERANCE_Y = 45f / 405f;

    /**
     * Each difference scores at most once, however many markers cover it. One marker can score
     * several differences that lie close together. The tolerances are 0.0625 across and about
     * 0.111 down.
     */
    public static int computeScore(List<PositionDto> touched, List<PositionDto> differences) {
        int score = 0;
        for (PositionDto difference : differences) {
            for (PositionDto position : touched) {
                if (Math.abs(position.getX() - difference.getX()) <= TOLERANCE_X
                        && Math.abs(position.getY() - difference.getY()) <= TOLERANCE_Y) {
                    score += 20;
                    break;
                }
            }
        }
        return score;
    }
}
