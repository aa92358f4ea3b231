package com.dordezo.androidsdk.game.onehandedbanditgame;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

/**
 * One column of the bandit in the reel container: the two edge strips stand still, the three
 * middle reels scroll their strip downwards in a loop, with the second copy stacked above it.
 */
class BanditReel {

    /**
     * One full reel height scrolls past per 400 ms turn.
     */
    private static final long TURN_MS = 400;

    private final int height;
    private final ImageView spinner;
    private final ImageView blur;
    private final ValueAnimator animator;
    private boolean spinning = false;
    // fraction of the height the strip stood scrolled when last stopped, -1 before any stop
    private float stopPosition = -1;

    BanditReel(int stripWidth, int reelWidth, int height, int top, int index, ImageView spinner, ImageView blur) {
        this.height = height;
        this.spinner = spinner;
        this.blur = blur;
        boolean edge = index == 0 || index == 4;
        // Index 0 sits at 0, index n at stripWidth + (n - 1) * reelWidth; e.g. strip 50, reel 100:
        // index 4 starts at 350.
        int x = index == 0 ? 0 : stripWidth + (index - 1) * reelWidth;
        place(spinner, x, top, edge ? stripWidth : reelWidth);
        if (blur != null) {
            place(blur, x, top, reelWidth);
            // The blur copy starts one reel height above, where the strip scrolls in from.
            blur.setTranslationY(-height);
        }
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(TURN_MS);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Fraction 0..1 becomes 0..height pixels; the blur stays exactly one height above
                // the strip.
                float y = (Float) animation.getAnimatedValue() * BanditReel.this.height;
                BanditReel.this.spinner.setTranslationY(y);
                if (BanditReel.this.blur != null) {
                    BanditReel.this.blur.setTranslationY(y - BanditReel.this.height);
                }
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // each turn starts the next one while the reel spins
                if (spinning) {
                    animator.start();
                }
            }
        });
    }

    private void place(ImageView view, int x, int y, int width) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.setMargins(x, y, 0, 0);
        view.setLayoutParams(params);
    }

    boolean isSpinning() {
        return spinning;
    }

    void spin() {
        spinning = true;
        animator.start();
        // a reel that was stopped before goes on from where it stands
        animator.setCurrentFraction(stopPosition < 0 ? 0 : stopPosition);
    }

    void stop() {
        // Cleared before cancel, since cancel fires onAnimationEnd and would otherwise start the
        // next turn.
        spinning = false;
        animator.cancel();
        // E.g. a translation of 30 with height 120 gives 0.25.
        stopPosition = spinner.getTranslationY() / height;
    }

    /**
     * @return -1 if the reel was never stopped, else how far its last stop lies from the aligned
     * position, as a share of the reel height: 0 aligned … 0.5 worst.
     */
    float getStopOffset() {
        if (stopPosition < 0) {
            return -1;
        }
        // E.g. a stop at 0.9 is 0.1 from the next aligned position; 0.25 stays 0.25.
        return Math.min(stopPosition, 1 - stopPosition);
    }
}
