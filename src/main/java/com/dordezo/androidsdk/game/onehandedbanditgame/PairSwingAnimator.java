package com.dordezo.androidsdk.game.onehandedbanditgame;

import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

/**
 * Intro animation of one reel column: two stacked images (the second one card height above the
 * first) scroll down together in a loop, like a spinning reel.
 */
class PairSwingAnimator {

    private static final long TURN_MS = 600;

    public final ValueAnimator animator;
    // phase at which start() begins, 0..1 of a turn
    public float offset = 0f;

    private final ImageView first;
    private final ImageView second;

    PairSwingAnimator(int height, ImageView first, ImageView second, boolean left) {
        this.first = first;
        this.second = second;
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(TURN_MS);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Both get the same translation; since the second sits one height above, at
                // fraction 1 it stands where the first began and the jump back to 0 is not seen.
                float y = (Float) animation.getAnimatedValue() * height;
                PairSwingAnimator.this.first.setTranslationY(y);
                PairSwingAnimator.this.second.setTranslationY(y);
            }
        });
    }

    void start() {
        animator.start();
        // Applied after start; e.g. offset 0.5 begins half a turn in, so columns can run out of
        // step.
        animator.setCurrentFraction(offset);
    }

    // stops the pair where it stands
    void stop() {
        animator.cancel();
    }

    void reset() {
        first.setTranslationY(0);
        second.setTranslationY(0);
    }
}
