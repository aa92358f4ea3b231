package com.dordezo.androidsdk.game.pathfindergame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The path drawn in the PathFinder media (600 x 900), as ratios of the media size. Point 0 is the
 * top end at the finish line, the last point the bottom end where the player starts.
 */
class PathLayout {

    static class PathPoint {
        public final double xRatio;
        public final double yRatio;

        PathPoint(double xRatio, double yRatio) {
            this.xRatio = xRatio;
            this.yRatio = yRatio;
        }
    }

    /**
     * 19 points, about 0.052 apart in y, swinging between 0.22 and 0.78 in x; e.g. point 9 lies at
     * 132, 450 in the 600 x 900 media.
     */
    private static final double[][] POINTS = {
            {0.500, 0.030}, {0.640, 0.082}, {0.742, 0.134}, {0.780, 0.187}, {0.742, 0.239},
            {0.640, 0.291}, {0.500, 0.343}, {0.360, 0.396}, {0.258, 0.448}, {0.220, 0.500},
            {0.258, 0.552}, {0.360, 0.604}, {0.500, 0.657}, {0.640, 0.709}, {0.742, 0.761},
            {0.780, 0.813}, {0.742, 0.866}, {0.640, 0.918}, {0.500, 0.970}
    };

    // points that get a circle in the preview
    private static final Integer[] HIT_INDICES = {0, 2, 4, 6, 8, 10, 12, 14, 16, 18};

    private final List<PathPoint> points = new ArrayList<>();

    PathLayout() {
        for (double[] p : POINTS) {
            points.add(new PathPoint(p[0], p[1]));
        }
    }

    List<PathPoint> getPoints() {
        return points;
    }

    List<Integer> getHitIndices() {
        // A fixed-size view of the array: add and remove throw UnsupportedOperationException.
        return Arrays.asList(HIT_INDICES);
    }
}
