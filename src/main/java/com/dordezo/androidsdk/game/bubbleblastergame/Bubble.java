package com.dordezo.androidsdk.game.bubbleblastergame;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.view.View;
import android.widget.ImageView;

import java.util.Random;

/**
 * One bubble of the Bubble Blaster game: a random spot (in layout units, for a 120 x 120 bubble)
 * over the video, and whether it was shown and hit.
 */
public class Bubble {

    /**
     * One shared generator for all bubbles, rather than a new seed per bubble.
     */
    private static final Random random = new Random();

    private final int x;
    private final int y;
    private boolean displayed;
    private boolean clicked;

    public Bubble() {
        // inside the 1280 x 690 video area above the progress strip, 40 units from its edges
        x = 40 + random.nextInt(1280 - 120 - 80);
        // Likewise nextInt(490) puts y at 40..529, so the bottom edge is at most 649.
        y = 40 + random.nextInt(690 - 120 - 80);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public boolean isDisplayed() {
        return displayed;
    }

    public void setDisplayed(boolean displayed) {
        this.displayed = displayed;
    }

    public boolean isClicked() {
        return clicked;
    }

    /**
     * Floats the placed view 100 units up over 3 s and fades it out at the end. A tap on it
     * before then counts as a hit and pops it.
     */
    public void animate(final ImageView view, int offsetX, int offsetY, double scale) {
        final ObjectAnimator rise = ObjectAnimator.ofFloat(view, "translationY", 0f, (float) (-100 * scale));
        rise.setDuration(3000);
        rise.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.animate().alpha(0f).setDuration(300).withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.GONE);
                    }
                });
            }
        });
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicked = true;
                // Listeners go first because cancel also fires onAnimationEnd, which would start
                // the fade on a popped bubble.
                rise.removeAllListeners();
                rise.cancel();
                view.setVisibility(View.GONE);
            }
        });
        rise.start();
    }
}
